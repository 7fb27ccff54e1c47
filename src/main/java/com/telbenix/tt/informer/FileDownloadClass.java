/*
 * Runs a download speed test: downloadFile streams a URL into a temporary file on a background
 * thread and reports progress as a percentage in a dialog. It then shows the elapsed time and
 * speed in an alert. Timing and speed are worked out from MainActivity.fileSize, read as
 * megabytes, rather than from the bytes actually received. The activity, server name and timer are
 * kept in static fields shared by the task's callbacks.
 */
package com.telbenix.tt.informer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadClass {
    public static Activity activity;
    /**
     * Holds the start time in milliseconds while downloading, then is overwritten with the elapsed
     * time in seconds.
     */
    public static double timeout;
    public static String serverName;
    public static Activity finalAct;
    static DBHelper dbHelper;
    static String firstText;

    public static void downloadFile(String url, Activity act, final String graphServerName) {
        activity = act;

        FileDownloadClass.finalAct = act;
        final ProgressDialog dialog = new ProgressDialog(act);
        FileDownloadClass.serverName = graphServerName;
        new AsyncTask<String, Integer, File>() {
            private Exception m_error = null;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so the database read
                // and the dialog setup finish before the download starts.
                dbHelper = new DBHelper(FileDownloadClass.finalAct);
                DBFunctions.GetDataFromTTDataTable(dbHelper.getWritableDatabase());
                firstText = "\nПожалуйста, помните, что скорость больше 30-40 Мегабит мобильное устройство, обычно, не выдает.";
                dialog.setTitle("Тестирование скорости ...");
                dialog.setMessage("Направление: " + serverName + firstText);
                dialog.setCancelable(false);
                // The maximum of 100 matches the percentage computed in onProgressUpdate.
                dialog.setMax(100);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.show();

            }

            @Override
            protected File doInBackground(String... args) {
                try {
                    // The timer starts before connect, so connection setup counts toward the
                    // measured time.
                    timeout = System.currentTimeMillis();

                    URL url = new URL(args[0]);
                    System.out.println(url);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoInput(true);
                    c.connect();

                    File file = File.createTempFile("Mustachify", "download");
                    FileOutputStream fos = new FileOutputStream(file);

                    InputStream is = c.getInputStream();

                    int len1 = 0;
                    // getContentLength returns -1 when the server sends no length, which becomes
                    // the divisor in onProgressUpdate.
                    int fileLength = c.getContentLength();
                    int total = 0;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len1 = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len1);
                        total += len1;
                        publishProgress(total, fileLength);
                    }

                    fos.close();
                    is.close();

                    return file;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    m_error = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    m_error = e;
                }
                // Reached only after an exception; m_error is then set, and onPostExecute checks
                // it before using the null file.
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Example: 512 of 2048 bytes gives 0.25 × 100 = 25.
                int percentage = (int) ((float) progress[0] / progress[1] * 100);
                dialog.setProgress(percentage);
            }


            @Override
            protected void onPostExecute(File result) {
                if (m_error != null) {
                    m_error.printStackTrace();
                    dialog.hide();
                    new ShowToast().Show(activity, "Ошибка при передаче данных", Gravity.CENTER, Toast.LENGTH_LONG);
                    return;
                } else {
                    // Example: 4000 ms becomes 4.0 seconds; with fileSize "10" the speed is 10 / 4
                    // = 2.5 megabytes per second, shown as 20 megabits after multiplying by 8.
                    timeout = System.currentTimeMillis() - timeout;
                    timeout = timeout / 1000;
                    double transferSpeed = Integer.valueOf(MainActivity.fileSize) / timeout;
                    System.out.println("Время скачки " + timeout + ", скорость " + Math.round(transferSpeed) + " Мегабит.");
                    dialog.hide();
                    // The temporary file exists only to receive the data and is removed once the
                    // time is measured.
                    result.delete();

                    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                    ad.setTitle("Результаты теста");  // заголовок
                    ad.setMessage("Направление: " + serverName + "\nВремя загрузки " + MainActivity.fileSize + " Мегабайт: " + round(timeout, 1) + " секунд." + "\nСкорость загрузки: " + round(transferSpeed, 2) + " Мегабайт или " + round((Integer.valueOf(MainActivity.fileSize) / timeout) * 8, 2) + " Мегабит." ); // сообщение
                    ad.setIcon(android.R.drawable.ic_dialog_info);
                    ad.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.cancel();
                        }
                    });

                    ad.create();
                    ad.show();



                }

            }

        }.execute(url);

    }

    /**
     * Rounds half up by scaling with k, where k is 10 raised to places, or 10 when places is below
     * 1. Example: round(2.346, 2) uses k = 100 and value 234.6; the fraction 0.6 ≥ 0.5 gives 235,
     * which returns 2.35.
     */
    public static double round(double value, int places) {
        int k = 10;
        for (int i = 1; i < places; i = i + 1) k = k * 10;
        value = value * k;
        int vi = (int) value;
        vi = (int) ((value - vi) >= 0.5 ? ++value : value);
        return ((double) vi) / k;
    }
}
