package com.telbenix.tt.informer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity after a login: starts the TimeNotification alarm chain, whose runs then
 * schedule each other.
 */
public class NotificationServiceLT extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarm = new Intent(this, TimeNotification.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L * 60, pendingIntent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
