/*
 * Drives the periodic background check under Robolectric: login starts NotificationServiceLT, its
 * alarm fires TimeNotification, and the outcome is read from the alarm shadow, the notification
 * manager, the "balance" preferences and the widget. runCheck calls the receiver directly, so each
 * scenario sets its own clock, network and account data first.
 */
package com.telbenix.tt.informer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Keys follow the order Functions.GetSetings reads them; spinnerID picks the threshold through
     * GetSettingsNotifDays, so "0" means 7 days and "1" means 5.
     */
    private void saveSettings(String spinnerID, String quietHours, String from, String to) {
        app.getSharedPreferences("appSettigs", 0).edit().putString("spinnerID", spinnerID).putString("soundCheckBox", "false")
                .putString("timeCheckBox", quietHours).putString("fromTime", from).putString("toTime", to).commit();
    }

    private String widgetBalance() {
        return app.getSharedPreferences("balance", 0).getString("balance", null);
    }

    /** Runs TimeNotification as its alarm would; waits for its check when one is expected. */
    private void runCheck(boolean checkExpected) throws InterruptedException {
        // Clearing first means a stored balance afterwards can only come from this run.
        app.getSharedPreferences("balance", 0).edit().clear().commit();
        new TimeNotification().onReceive(app, new Intent(app, TimeNotification.class));
        if (checkExpected) {
            waitFor(() -> widgetBalance() != null);
        }
        // The pause gives a check that ought to be skipped time to write a balance anyway, so a
        // slow check is not taken for a skipped one.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(checkExpected, widgetBalance() != null);
    }

    private long secondsToNextAlarm() {
        // Rounded because the alarm time was set a few milliseconds earlier; 1799.994 s left gives
        // 1800.
        return Math.round((alarms.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void afterLoginTheAlarmChainChecksWarnsUpdatesWidgetsAndGoesOn() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(Widget.class, R.layout.widget);
        tapLogin("petrov", "qwerty2");
        nextStartedActivity();
        Robolectric.buildService(NotificationServiceLT.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(TimeNotification.class.getName(), shadowOf(first.operation).getSavedIntent().getComponent().getClassName());

        // Firing runs the check in the background, so the widget text is awaited before the
        // notification and the next alarm are read; 1800 seconds are expected after a completed
        // check.
        alarms.fireAlarm(first);
        TextView balance = widgets.getViewFor(widget).findViewById(R.id.tv);
        waitFor(() -> "-20.0 грн".equals(balance.getText().toString()));
        Notification warning = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ваш баланс скоро иссякнет", shadowOf(warning).getContentTitle().toString());
        assertTrue(shadowOf(warning).getContentText().toString().startsWith("Отключение сегодня."));
        assertEquals(1800, secondsToNextAlarm());
    }

    @Test
    public void warningOnlyUnderTheThresholdAndOnceADay() throws Exception {
        useData(dataWith(account("fiveDays", 25, 150, 0, 1, "Активна", 0, "5656")));
        saveLogin("fiveDays", PASSWORD);
        // With a threshold of 5 and the 5 days the warning text later shows, nothing is posted, so
        // the comparison under test is strictly below.
        saveSettings("1", "false", "22:00", "09:00");
        runCheck(true);
        assertEquals(0, shadowOf(notifications).size());

        saveSettings("0", "false", "22:00", "09:00");
        runCheck(true);
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString()
                .startsWith("Осталось 5 дней."));

        // A third check on the same day posts nothing even though 5 is under 7, which pins the
        // once-a-day rule.
        notifications.cancelAll();
        runCheck(true);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationsBelowAndroidOOpenTheirOwnTask() {
        new SendNotify("Задание", "Первое", "1", app, false, "", "", "").sendNotif();
        new SendNotify("Задание", "Второе", "2", app, false, "", "", "").sendNotif();
        for (int task = 1; task <= 2; task++) {
            // Notification ids 1 and 2 follow the task numbers, and each content intent keeps its
            // own taskID, so the second post did not overwrite the first one's extras.
            Intent open = shadowOf(shadowOf(notifications).getNotification(task).contentIntent).getSavedIntent();
            assertEquals(String.valueOf(task), open.getStringExtra("taskID"));
        }
    }

    @Test
    public void quietHoursSkipTheCheck() throws Exception {
        saveLogin("ivanov", "qwerty1");
        TimeZone zone = TimeZone.getDefault();
        try {
            // At 13:00 a 14:00–16:00 window lets the check run and 12:00–14:00 skips it; 23:00
            // falls inside the overnight 22:00–09:00 window; at 03:00 no check is expected even
            // with 10:00–11:00.
            setClock(13);
            saveSettings("0", "true", "14:00", "16:00");
            runCheck(true);
            saveSettings("0", "true", "12:00", "14:00");
            runCheck(false);
            setClock(23);
            saveSettings("0", "true", "22:00", "09:00");
            runCheck(false);
            setClock(3);
            saveSettings("0", "true", "10:00", "11:00");
            runCheck(false);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Makes the local time hour:00 through the default time zone. */
    private static void setClock(int hour) {
        // Works in minutes: the UTC minute of day is taken from the wanted one and folded into
        // -720…719. At 10:37 UTC with hour 13, 780-637+720=863, floorMod keeps 863, minus 720 is
        // 143, so GMT+02:23 makes local time 13:00.
        long offset = Math.floorMod(hour * 60 - System.currentTimeMillis() / 60000 % (24 * 60) + 720, 24 * 60) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
        assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void offlineRetriesAfter60sTwiceThenWaits1800s() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each offline run schedules the next alarm: two 60-second retries, one 1800-second wait,
        // then the count starts over at 60.
        long[] expected = {60, 60, 1800, 60};
        for (long seconds : expected) {
            new TimeNotification().onReceive(app, new Intent(app, TimeNotification.class));
            assertEquals(seconds, secondsToNextAlarm());
        }
        assertNull(widgetBalance());
    }
}
