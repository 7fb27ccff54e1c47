/*
 * Runs a home-screen widget that shows a stored balance string and, on an update broadcast,
 * fetches fresh account data on a background thread. onUpdate saves the colon-joined ids of the
 * widgets it is given in the "idsList" preferences and redraws each one through updateWidget.
 * updateWidget reads the "balance" preference and redraws only while IsOnline reports a
 * connection. onReceive starts a thread for every broadcast: for the update action it posts the
 * stored login to getData.php through GetData, saves the returned balance and currency, then
 * redraws the first widget id carried by the intent.
 */
package com.telbenix.tt.informer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends AppWidgetProvider {

    final static String LOG_TAG = "my_logs";
    static final String ACTION_CLICK = "click.to.widget";
    /**
     * Action set on the intent built in onUpdate and matched in onReceive, where it shows the
     * intent's "msg" extra as a toast.
     */
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    private Handler handler;
    public static Handler handlerRefresh;

    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled");
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Sent back to this class, this broadcast makes onReceive toast "Hello".
        Intent active = new Intent(context, Widget.class);
        active.setAction(ACTION_WIDGET_RECEIVER);
        active.putExtra("msg", "Hello");

        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0,
                active, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget);
        views.setOnClickPendingIntent(R.id.imageView6, actionPendingIntent);
        Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
        SharedPreferences sPref;
        sPref = context.getSharedPreferences("balance", Context.MODE_PRIVATE);
        SharedPreferences shar = context.getSharedPreferences("MainSettings", Context.MODE_PRIVATE);
        boolean isNewsMess = shar.getBoolean("isNewsMess", false);
        String ids = "";
        // The first id is added alone and later ones follow a colon, so ids 5 and 9 give "5:9".
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, sPref, appWidgetId, isNewsMess);
            if (ids != "") ids = ids + ":" + appWidgetId;
            else ids = ids + appWidgetId;
        }
        sPref = context.getSharedPreferences("idsList", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("idsList", ids);
        // commit writes synchronously, so the list is saved before onUpdate returns.
        ed.commit();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");
    }


    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             SharedPreferences sPref, int widgetID, boolean isNewMess) {
        Log.d(LOG_TAG, "updateWidget " + widgetID);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.widget);


        IsOnline isonline = new IsOnline();
        // While offline nothing is redrawn, and the widget keeps whatever it showed before.
        if (isonline.GetStatus(context)) {

            String text = sPref.getString("balance", null);
            Log.d(LOG_TAG, "setTextViewText " + text);
            // With no balance saved yet, the widget is left untouched rather than showing an empty
            // text.
            if (text == null) {
                return;
            }

            Intent configIntent = new Intent(context, MainActivity.class);
            // Using widgetID as the request code keeps each widget's PendingIntent distinct
            // instead of sharing one.
            PendingIntent pIntent = PendingIntent.getActivity(context, widgetID, configIntent, 0);

            Intent serviceIntent = new Intent(context, Widget.class);
            serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Carries only this widget's id, so the [0] lookup in onReceive refreshes exactly the
            // widget whose image was tapped.
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});

            PendingIntent servicePending = PendingIntent.getBroadcast(context,
                    widgetID, serviceIntent, 0);
            widgetView.setOnClickPendingIntent(R.id.imageView5, servicePending);

            System.out.println("isNewMess w: " + isNewMess);

            // The same new_mess image is set in both branches; only its visibility follows the
            // flag.
            if (isNewMess) {
                widgetView.setImageViewResource(R.id.imageView4, R.drawable.new_mess);
                widgetView.setViewVisibility(R.id.imageView4, View.VISIBLE);
            } else {
                widgetView.setImageViewResource(R.id.imageView4, R.drawable.new_mess);
                widgetView.setViewVisibility(R.id.imageView4, View.GONE);
            }
            Intent updateIntent = new Intent(context, MainActivity.class);
            // Fixed request code 2 with FLAG_UPDATE_CURRENT means every widget shares one
            // PendingIntent for opening MainActivity.
            PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 2,
                    updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            widgetView.setOnClickPendingIntent(R.id.imageView4, updatePendingIntent);
            widgetView.setTextViewText(R.id.tv, text);
            appWidgetManager.updateAppWidget(widgetID, widgetView);

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_WIDGET_RECEIVER.equals(action)) {
            String msg = "null";
            try {
                msg = intent.getStringExtra("msg");
            } catch (NullPointerException e) {
                Log.e("Error", "msg = null");
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        // The network wait and database read run here, off the thread that delivers the broadcast;
        // context and intent are captured from the enclosing call.
        new Thread(new Runnable() { public void run() {
        // Stays 0 when the intent has no extras, and 0 is then the id passed to updateWidget.
        Integer appID =0;
        IsOnline isonline = new IsOnline();
        if (isonline.GetStatus(context)) {

            if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    appID = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0];
                }

                SharedPreferences sPref;
                sPref = context.getSharedPreferences("balance", Context.MODE_PRIVATE);

                DBHelper dbHelper = new DBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Index 0 is sent as the login and index 1 as the password.
                String[] myLogin = DBFunctions.GetDataFromTTDataTable(db);
                dbHelper.close();


                // Uri.encode percent-encodes the values so characters such as & or = cannot break
                // the form body.
                String login = "login=" + Uri.encode(myLogin[0]);
                login += "&password=" + Uri.encode(myLogin[1]);

                GetData task = new GetData(context);
                task.execute(MainActivity.domain + "getData.php", login);
                // If waiting fails, result stays empty, JSON parsing then throws, and the catch
                // below skips the update.
                String result = "";
                SharedPreferences.Editor ed;
                try {
                    result = task.get();
                    System.out.println(result);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject mainObject = null;
                    try {
                        // The response is URL-decoded before parsing; a missing statusMessage or
                        // errorStatus throws and skips the whole update.
                        mainObject = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                        String statusMessage = mainObject.getString("statusMessage");
                        Boolean errorStatus = mainObject.getBoolean("errorStatus");
                        double balance = 0.0;
                        String currency = "";
                        // Fields are read in order, so a missing later field keeps the earlier
                        // values; if currency alone is missing, balance 125 is saved as "125.0 ".
                        try {
                            balance = mainObject.getDouble("balance");
                            double tarifCost = mainObject.getDouble("tarifCost");
                            int daysInMonth = mainObject.getInt("daysInMonth");
                            currency = mainObject.getString("currency");
                            // days left at the current daily tariff cost
                            double d_one_day = tarifCost / daysInMonth;
                            double d_day = balance / d_one_day;
                            Long daysLeft = Math.round(d_day);
                            Log.d(LOG_TAG, "run: " + balance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The saved balance is replaced only when the server reports no error;
                        // otherwise the old string remains.
                        if (!errorStatus) {
                            sPref = context.getSharedPreferences("balance", Context.MODE_PRIVATE);
                            ed = sPref.edit();
                            // Stored as the double followed by a space and the currency, e.g. 125
                            // and X give "125.0 X", which updateWidget shows as is.
                            ed.putString("balance", balance + " " + currency);
                            ed.commit();

                            try {
                                // Waits one second before redrawing, and an interrupt only prints
                                // a trace and continues.
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SharedPreferences settings = context.getSharedPreferences("MainSettings", Context.MODE_PRIVATE);
                            boolean isNewsMess = settings.getBoolean("isNewsMess", false);
                            // Reads the new-message flag fresh, after the fetch, rather than using
                            // a value taken before the request.
                            updateWidget(context, AppWidgetManager.getInstance(context), sPref,
                                    appID, isNewsMess);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // When offline nothing is fetched and the saved balance is left unchanged.
            new ShowToast();
        }
        }}).start();
        // super.onReceive passes standard widget broadcasts on to onUpdate and the other
        // callbacks, so an update broadcast both starts the fetch thread and redraws right away
        // from the previously saved balance.
        super.onReceive(context, intent);
    }

}
