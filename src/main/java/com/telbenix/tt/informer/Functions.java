package com.telbenix.tt.informer;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Functions {

    /**
     * The five "appSettigs" strings in SettingsActivity's order: spinner position, sound, quiet
     * hours, from time, to time. Empty when nothing is saved.
     */
    public ArrayList<String> GetSetings(Context context) {
        SharedPreferences settPref = context.getSharedPreferences("appSettigs", Context.MODE_PRIVATE);
        ArrayList<String> settings = new ArrayList<String>();
        if (settPref.contains("spinnerID")) {
            settings.add(settPref.getString("spinnerID", ""));
            settings.add(settPref.getString("soundCheckBox", ""));
            settings.add(settPref.getString("timeCheckBox", ""));
            settings.add(settPref.getString("fromTime", ""));
            settings.add(settPref.getString("toTime", ""));
        }
        return settings;
    }

    // Spinner positions 0, 1 and 2 stand for 7, 5 and 3 days; throws when nothing is saved.
    public Integer GetSettingsNotifDays(Context context) {
        int[] days = {7, 5, 3};
        return days[Integer.parseInt(GetSetings(context).get(0))];
    }

    /**
     * Reads the operator's contacts and news. A news item whose id was not seen before sets
     * "isNewsMess" in "MainSettings". Runs the request synchronously, so not on the UI thread.
     */
    public void ContactAndNewsParse(Context context) {
        try {
            GetData req = new GetData(context);
            req.execute(MainActivity.domain + "newsAndContacts.php?operator=" + MainActivity.operatorID, "");
            JSONObject json = new JSONObject(URLDecoder.decode(req.get(), "UTF-8"));

            JSONArray contacts = json.getJSONArray("contacts");
            MainActivity.contactsTexts.clear();
            for (int i = 0; i < contacts.length(); i++) {
                MainActivity.contactsTexts.add(contacts.getString(i));
            }

            SharedPreferences settings = context.getSharedPreferences("MainSettings", Context.MODE_PRIVATE);
            Set<String> seenNews = new HashSet<String>(settings.getStringSet("seenNews", new HashSet<String>()));
            boolean isNewsMess = false;
            JSONArray news = json.getJSONArray("news");
            MainActivity.newsTexts.clear();
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                MainActivity.newsTexts.add(item.getString("date") + " " + item.getString("title") + "\n" + item.getString("text"));
                if (seenNews.add(item.getString("id"))) {
                    isNewsMess = true;
                }
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putStringSet("seenNews", seenNews);
            if (isNewsMess) {
                editor.putBoolean("isNewsMess", true);
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
