package com.telbenix.tt.informer;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(url, body): POSTs body to url when it is not empty, else GETs url. The result is the
 * reply text, or "" when the request fails.
 */
public class GetData extends AsyncTask<String, Void, String> {

    Context ctx;

    public GetData(Context context) {
        ctx = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(params[0]).openConnection();
            if (!params[1].isEmpty()) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(params[1].getBytes("UTF-8"));
                os.close();
            }
            InputStream is = c.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > 0) {
                reply.write(buffer, 0, len);
            }
            is.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // the progress timer (ProgressShowDialog.isShowProgresBar) hides the dialog once this is false
    @Override
    protected void onPostExecute(String result) {
        ProgressShowDialog.isWorking = false;
    }
}
