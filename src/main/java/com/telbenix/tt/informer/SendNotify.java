/*
 * Builds and posts a notification from the header, text, task ID and three lines given to the
 * constructor. createNotification first plays the default notification sound when the stored sound
 * setting is true. On Android 8.0 and later it then posts through NotificationUtils with a fixed
 * id of 0 and MainActivity as the tap target. On older versions it calls sendNotif, which picks
 * the tap target from the stored isActive flag and uses the task ID as the notification id.
 */
package com.telbenix.tt.informer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class SendNotify {

    public String header_;
    public String msgText_;
    public String taskID_;
    public Context context_;
    public boolean showNewsTab_;
    public String firstLine_;
    public String secondtLine_;
    public String thirdLine_;
    public NotificationManager nm;

    public SendNotify(String header, String msgText, String taskID, Context ctx, boolean showNewsTab, String firstLine, String secondtLine, String thirdLine){
        header_ = header;
        msgText_ = msgText;
        taskID_ = taskID;
        context_ = ctx;
        showNewsTab_ = showNewsTab;
        firstLine_ = firstLine;
        secondtLine_ = secondtLine;
        thirdLine_ = thirdLine;
    }

    private NotificationManager notifManager;
    public void createNotification(final String notificationTitle, final Context context) {

        final String NOTIFICATION_CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
        String CHANNEL_NAME = context.getString(R.string.default_notification_channel_title);

        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        try{
            // Index 1 of the settings list is the sound checkbox value that SettingsActivity saves
            // as text; a list shorter than two throws, and the catch leaves the notification
            // silent.
            boolean isSoundNotif = Boolean.valueOf(new Functions().GetSetings(context_).get(1));
            System.out.println("isSoundNotif "+isSoundNotif);
            if (isSoundNotif) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context_, notification);
                r.play();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Id 0 is fixed on this path, so each new notification replaces the previous one posted
        // here, and the tap intent carries no taskID extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            NotificationUtils notificationUtils = new NotificationUtils(context);
            Notification.Builder notification = notificationUtils.getAndroidChannelNotification(header_, msgText_, firstLine_, secondtLine_, thirdLine_, pendingIntent);
            notificationUtils.getManager().notify(0, notification.build());

        } else {

            sendNotif();


        }
    }

    public void sendNotif(){
        System.out.println("111");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context_);
        builder.setSmallIcon(R.drawable.net48);

        //проверка открыто ли приложение
        SharedPreferences prefs = context_.getSharedPreferences("ActivityIsActive", Context.MODE_PRIVATE);
        // A flag that was never saved reads as false, which sends the tap to MainActivity.
        boolean isActive = prefs.getBoolean("isActive", false);

        System.out.println(isActive);
        Class<?> cls;
        Intent intent ;
        if (isActive) {
            //если открыто то открываем текущее
            cls = InfoActivity.class;
            intent = new Intent(context_, cls);
        } else {
            //если закрыто то основное
            cls = MainActivity.class;
            intent = new Intent(context_, cls);
        }

        // If the target activity already exists in the task, the activities above it are cleared
        // and it receives the new intent in onNewIntent rather than being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("taskID", taskID_); //передача номера задания в активити (например если заданий два)

        // The task ID is the request code, so each task keeps its own PendingIntent and taskID extra.
        builder.setContentIntent(PendingIntent.getActivity(context_, Integer.parseInt(taskID_), intent, 0));
        builder.setLargeIcon(BitmapFactory.decodeResource(context_.getResources(), R.drawable.net60));
        builder.setContentTitle(header_);
        builder.setContentText(msgText_);
        builder.setAutoCancel(true);
        System.out.println("333");
        NotificationManager nm = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        // taskID_ must parse as an int here, or NumberFormatException is thrown; posting again
        // with the same ID, such as the "1" used by TimeNotification, replaces the earlier
        // notification.
        nm.notify(Integer.parseInt(taskID_), builder.build());
        System.out.println("444");

    }

}
