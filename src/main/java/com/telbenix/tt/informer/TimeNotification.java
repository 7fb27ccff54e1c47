/*
 * Alarm receiver that runs the periodic background check and reschedules itself. When a network is
 * active it starts a thread that reads the stored login data, skips the work during the quiet
 * hours, calls Functions.ContactAndNewsParse, fetches the balance and saves a balance string. That
 * thread also posts at most one low-balance warning per day and updates every widget id listed in
 * the idsList preference. The fields carry per-broadcast state from onReceive into that thread.
 * onReceive then sets a one-shot alarm that sends the same intent again after 30 minutes online,
 * or 60 seconds for the first two offline checks in a row.
 */
package com.telbenix.tt.informer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeNotification extends BroadcastReceiver {

    Context ctx;
    SharedPreferences sPref;
    SharedPreferences settPref;
    public List<String> listNotifDays = new ArrayList<String>();
    Integer standardTimerConst = 5;
    Intent intent_;

    /**
     * Delay in seconds until the next alarm; it is multiplied by 1000 when scheduling.
     */
    Integer standardTimer = 1800;
    Integer AlarmCount = 0;
    /**
     * Reset to true at the start of each thread run and cleared when the current time falls in the
     * quiet hours.
     */
    boolean isMakeCheck = true;

    @Override
    public void onReceive(final Context context, Intent intent) {
        ctx = context;
        intent_ = intent;

        settPref = ctx.getSharedPreferences("appSettigs", Context.MODE_PRIVATE);

        // Consecutive offline checks are counted across broadcasts in the appSettigs preferences;
        // the increment counts the current check before knowing whether it is offline.
        AlarmCount = settPref.getInt("AlarmCount", 0);
        AlarmCount += 1;

        //Если есть интернет
        if (isOnline()) {

            AlarmCount = 0;
            // onReceive returns without waiting for this thread, so the alarm below is set while
            // the check may still be running.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {

                        // ... запускаем запрос
                        SQLiteDatabase database = new DBHelper(context).getWritableDatabase();

                        //получаем логин токен и id
                        String[] userData = DBFunctions.GetDataFromTTDataTable(database);
                        database.close();

                        // Without a stored login or token the thread ends early, with no checks or
                        // widget updates; onReceive still reschedules the alarm.
                        if (userData[0].isEmpty() || userData[1].isEmpty()) {
                            return;
                        }

                        //проверка на время
                        boolean isCheckTime = Boolean.parseBoolean(settPref.getString("timeCheckBox", "false"));
                        String fromTime = settPref.getString("fromTime", "22:00");
                        String toTime = settPref.getString("toTime", "09:00");

                        // Splitting at the colon turns "22:00" into 22 and 0; a stored value
                        // without a colon throws here, and the outer catch ends this run.
                        int tt_timeFrom = Integer.parseInt(fromTime.substring(0, fromTime.indexOf(":")));
                        int tt_timeFrom_min = Integer.parseInt(fromTime.substring(fromTime.indexOf(":") + 1));
                        int tt_timeTo = Integer.parseInt(toTime.substring(0, toTime.indexOf(":")));
                        int tt_timeTo_min = Integer.parseInt(toTime.substring(toTime.indexOf(":") + 1));

                        Calendar currentTime = Calendar.getInstance();
                        int tt_TimeNow_hours = currentTime.get(Calendar.HOUR_OF_DAY);
                        int tt_TimeNow_min = currentTime.get(Calendar.MINUTE);

                        // Minutes since midnight; for example 14:30 gives 870.
                        int tt_TimeNow = tt_TimeNow_hours * 60 + tt_TimeNow_min;

                        System.out.println("1212 ch: "+isCheckTime+" timeNow:" + tt_TimeNow);
                        isMakeCheck = true;
                        if (isCheckTime) {

                            tt_timeFrom = tt_timeFrom * 60 + tt_timeFrom_min;
                            tt_timeTo = tt_timeTo * 60 + tt_timeTo_min;

                            // A start later than the end means the interval wraps past midnight.
                            // With the defaults, 22:00 is 1320 and 09:00 is 540, so a check is
                            // skipped when now is above 1320 or below 540.
                            boolean tt_checkFromTimeToTime = tt_timeFrom > tt_timeTo; // проверяем вариант от большего к меньшему

                            System.out.println("1212 ch: " + isCheckTime + " " + tt_timeFrom + " >"+ tt_TimeNow +"< " + tt_timeTo + " " + tt_checkFromTimeToTime);

                            if (tt_checkFromTimeToTime == false) {
                                // Both bounds are exclusive, so a check still runs at exactly the
                                // start or end minute; for 13:00 to 15:00 it is skipped only from
                                // 781 to 899.
                                if (tt_TimeNow > tt_timeFrom && tt_TimeNow < tt_timeTo) {
                                    System.out.println("111");
                                    isMakeCheck = false;
                                }
                            }
                            if (tt_checkFromTimeToTime == true) {
                                if (tt_TimeNow > tt_timeFrom || tt_TimeNow < tt_timeTo) {
                                    System.out.println(tt_checkFromTimeToTime + " 222 tn " + tt_TimeNow + " tf " + tt_timeFrom + " tt " + tt_timeTo);
                                    isMakeCheck = false;
                                }
                            }
                            // Whatever interval is chosen, any time from 00:01 to 08:59 (1 to 539
                            // minutes) also skips the check while the time check is enabled;
                            // midnight itself, value 0, does not.
                            if (tt_TimeNow > 0 && tt_TimeNow < 540) {
                                System.out.println(tt_checkFromTimeToTime + " 333 tn " + tt_TimeNow + " tf " + tt_timeFrom + " tt " + tt_timeTo);
                                isMakeCheck = false;
                            }
                        }

                        System.out.println("go next");
                        if (isMakeCheck == true) {

                            //проверка на новые сообщения
                            Functions fn = new Functions();
                            fn.ContactAndNewsParse(ctx);

                            //проверка баланса
                            CheckBalanceInfo balanceInfo = new CheckBalanceInfo(ctx);
                            List<String> balInfo = balanceInfo.checkInfoFromServer();

                            // Items 0 and 1 of the server reply must parse as a number and a whole
                            // day count; a failure throws, and the outer catch skips the warning
                            // and the widget updates.
                            Double balance = Double.parseDouble(balInfo.get(0));
                            Long daysRemain = Long.valueOf(balInfo.get(1));

                            System.out.println("1111 " + balInfo.get(7) + " " + balInfo.get(6));

                            //строка баланса для виджета
                            String balanceWidget = balance + " " + balInfo.get(11);

                            // The stored string is the balance in Double formatting, such as
                            // "150.5", then a space and item 11 of the reply. sPref is kept in a
                            // field because the same preferences object is passed to
                            // Widget.updateWidget below.
                            sPref = ctx.getSharedPreferences("balance", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putString("balance", balanceWidget);
                            ed.commit();

                            Log.d("LOG_TAG", "widget update try");
                            SharedPreferences sharedPref = context.getSharedPreferences("MainSettings", Context.MODE_PRIVATE);
                            boolean isNewsMess = sharedPref.getBoolean("isNewsMess", false);


                            ////////////////////////////////////////////////////////////////////////////////////////
                            //сообщение о оставшемся времени
                            ////////////////////////////////////////////////////////////////////////////////////////
                            System.out.println("time notif 111");
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                            builder.setSmallIcon(android.R.drawable.ic_dialog_info);

                            Intent intent = new Intent(ctx, TimeNotification.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.putExtra("taskID", 1); //передача номера задания в активити (например если заданий два)

                            builder.setContentIntent(PendingIntent.getActivity(ctx, 0, TimeNotification.this.intent_, 0));

                            Functions fSettinsNotif = new Functions();

                            // Seven days is the threshold when GetSettingsNotifDays throws.
                            Integer settingsDaysCount = 7;
                            try {
                                settingsDaysCount = fSettinsNotif.GetSettingsNotifDays(ctx);
                            } catch (Exception ex) {

                            }

                            String warningText = "";

                            System.out.println(daysRemain + " daysRamain " + settingsDaysCount);
                            // The comparison is strictly less, so with a threshold of 7 a warning
                            // is considered only at 6 days or fewer.
                            if (daysRemain < settingsDaysCount) {

                                //получаем текущую дату
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                // A yyyyMMdd stamp of today; once it is stored, later runs on the
                                // same day find it and send no warning.
                                String currentDate = sdf.format(new Date());

                                //проверяем сохранена ли дата, если да то сообщение не пишем, если нет то в сохранненых устанавливаем
                                SharedPreferences sharedPreferences = ctx.getSharedPreferences("todayNotify", Context.MODE_PRIVATE);
                                Boolean isNotifieyd = false;
                                String isMessage = sharedPreferences.getString("todayNotify", "");
                                System.out.println(isMessage+" "+currentDate);
                                try{
                                    if (isMessage.contains(currentDate)){
                                        isNotifieyd = true;
                                        System.out.println(isMessage+" "+currentDate+" "+isNotifieyd);
                                    }
                                }catch (Exception ex){}
                                System.out.println("isNotifieyd "+isNotifieyd);
                                if(!isNotifieyd){
                                    System.out.println("11");
                                    String warningTitle = "Ваш баланс скоро иссякнет";
                                    warningText = "Осталось " + daysRemain + " "+InfoActivity.getLatnamesDays(daysRemain);

                                    // Zero days replaces the count text; the status check below
                                    // runs after this and overrides both text and title when item
                                    // 7 contains that word.
                                    if(daysRemain == 0){
                                        warningText = "Отключение сегодня";
                                    }

                                    //если услуга отключена выводим соответствующую надпись
                                    if (balInfo.get(7).contains("Отключена")){
                                        warningText = balInfo.get(7);
                                        warningTitle = "Ваша учетная запись интернет";
                                    }

                                    //записываем сегодняшнюю дату в общие файлы

                                    SharedPreferences.Editor editor = ctx.getSharedPreferences("todayNotify", Context.MODE_PRIVATE).edit();
                                    // The stamp is saved before posting, so even a failure while
                                    // posting suppresses further warnings today.
                                    editor.putString("todayNotify", currentDate); // Saving string
                                    editor.apply();

                                    System.out.println("22");
                                    // Task ID "1" makes the pre-Android 8.0 path post under
                                    // notification id 1, so a later warning replaces this one.
                                    SendNotify sendNotify = new SendNotify(warningTitle, warningText + ".\nНа счету: " + balance+" "+balInfo.get(11), "1", ctx, false, warningText, "На счету: " + balance+" "+balInfo.get(11), "");

                                    System.out.println("33");
                                    sendNotify.createNotification(warningTitle, ctx);
                                }
                                System.out.println("Size "+listNotifDays.size());

                            }

                            ////////////////////////////////////////////////////////////////////////////////////////
                            ////////////////////////////////////////////////////////////////////////////////////////
                            //очередь обновления виджетов
                            ////////////////////////////////////////////////////////////////////////////////////////
                            SharedPreferences idsListPref = ctx.getSharedPreferences("idsList", Context.MODE_PRIVATE);
                            // With nothing saved, getString returns the same "" literal given as
                            // the default, so the identity check ends the run before any widget
                            // update.
                            String idsList = idsListPref.getString("idsList", "");
                            if (idsList == "") {
                                return;
                            }
                            System.out.println(idsList);
                            // Widget ids are stored colon-separated, so "12:15" updates widgets 12
                            // and 15; a non-numeric id throws and stops the loop there.
                            String[] arrayIdsList = idsList.split(":");
                            System.out.println(arrayIdsList[0]);
                            if (arrayIdsList.length == 0){
                                return;
                            }
                            System.out.println("arrayIdsList.length "+arrayIdsList.length);
                            for (int w = 0; w < arrayIdsList.length; w++) {

                                Widget.updateWidget(ctx, AppWidgetManager.getInstance(ctx),
                                        sPref, Integer.valueOf(arrayIdsList[w]), isNewsMess);
                                Log.d("LOG_TAG", "end widget update try");

                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            t.start();
            //поток запущен

            //заходим на таймер проверки 30 минут, если нет интернета то 60 сек
            standardTimerConst = 1800;
            standardTimer = standardTimerConst;
        } else {
            // Offline counts of 1 and 2 retry after 60 seconds, and the third resets the count to
            // 0 and waits 1800 seconds. Starting from a stored 0, the offline delays therefore run
            // 60, 60, 1800 and repeat.
            if (AlarmCount == 1 || AlarmCount == 2) {
                standardTimer = 60;
            } else {
                AlarmCount = 0;
                standardTimer = 1800;
            }
        }

        //записываем в счетчик сколько раз подряд проверка была без интернета
        SharedPreferences.Editor settPrefE = settPref.edit();
        System.out.println("AlarmCount " + AlarmCount);
        // Persisting the count lets the next broadcast continue the offline streak.
        settPrefE.putInt("AlarmCount", AlarmCount);
        settPrefE.apply();


        Log.d("LOG_TAG", "Timer " + standardTimer);
        //conect to alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The next alarm broadcasts the same intent that triggered this one. FLAG_CANCEL_CURRENT
        // with request code 0 replaces any earlier pending intent, leaving one scheduled check.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (standardTimer * 1000), alarmIntent);
    }

    /**
     * Uses ctx, so it must run after onReceive stores the context; a null active network counts as
     * offline, and a network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
