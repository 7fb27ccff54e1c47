/*
 * Opens the local SQLite database TroubleTicketDB at schema version 1. On first creation it builds
 * the ttData table, which holds the saved login, password, user id and group id as text.
 */
package com.telbenix.tt.informer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DBHelper extends SQLiteOpenHelper
{
    String LOG_TAG = "LOG_TAG";
    public DBHelper(Context context) {
        // конструктор суперкласса
        super(context, "TroubleTicketDB", null, 1);
        Log.d(LOG_TAG, "--- context TroubleTicketDB ---");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(LOG_TAG, "--- onCreate database ---");
        // создаем таблицу с полями login pass userID groupID
        db.execSQL("CREATE TABLE ttData ("
                + "id integer primary key autoincrement,"
                + "login text,"
                + "password text,"
                + "userID text,"
                + "groupID text"
                + ");");
    }

    /**
     * Upgrading does nothing, so raising the version passed to super leaves the existing table and
     * its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
