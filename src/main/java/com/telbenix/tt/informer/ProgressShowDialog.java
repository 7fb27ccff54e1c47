/*
 * Static helpers around one shared blocking progress dialog. dialogShow sets isWorking and shows
 * an indeterminate, non-cancelable dialog for the given activity. isShowProgresBar starts a daemon
 * Timer whose task hides that dialog whenever isWorking is false. The AsyncTask base does no work.
 */
package com.telbenix.tt.informer;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressShowDialog extends AsyncTask<Void, Void, Void> {

    public static ProgressDialog dialog;
    public static boolean isWorking;
    static Context ctx;
    public static Activity ACT;
    private static ListActivity activity_;
    public ProgressShowDialog(){

    }

    /**
     * Each call overwrites the shared dialog reference, so only the newest dialog can be dismissed
     * through dialogHide.
     */
    public static void dialogShow(Activity activity, String msg){
        isWorking = true;
        Log.d("my_log", "pr start");
        dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static  void dialogHide() {
        try {
            // Any exception, such as a null dialog before dialogShow is first called, is caught
            // and discarded.
            dialog.dismiss();
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

    static class UpdateTimeTask extends TimerTask {
        public void run() {
            if (!isWorking){
                dialogHide();
            }
        }
    }

    static Timer timer;

    /**
     * Polls every 1000 ms from time zero and hides the dialog once isWorking becomes false; the
     * Timer keeps running after that, until the next call replaces it.
     */
    public static void isShowProgresBar() {
        if (timer != null) timer.cancel();
        timer = new Timer(true);
        timer.schedule(new UpdateTimeTask(), 0, 1000);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

}
