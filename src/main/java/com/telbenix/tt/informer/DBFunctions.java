package com.telbenix.tt.informer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBFunctions
{
    public static String LOG_TAG   = "my_log";
    public static String[] GetDataFromTTDataTable(SQLiteDatabase db)
    {
        Log.d(LOG_TAG, "--- Rows in mytable: ---");
        // делаем запрос всех данных из таблицы ttData, получаем Cursor
        Cursor c = db.query("ttData", null, null, null, null, null, null);
        String[] ar =  new String[]{"","","",""};
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst())
        {
            // определяем номера столбцов по имени в выборке
            int idColIndex = c.getColumnIndex("id");
            int loginColIndex = c.getColumnIndex("login");
            int passwordColIndex = c.getColumnIndex("password");
            int userIDColIndex = c.getColumnIndex("userID");
            int groupIDColIndex = c.getColumnIndex("groupID");

            {
                // получаем значения по номерам столбцов и пишем в лог (без пароля)
                Log.d(LOG_TAG,
                        "ID = " + c.getInt(idColIndex) +
                                ", login = " + c.getString(loginColIndex) +
                                ", password = ***" +
                                ", groupID = " + c.getString(groupIDColIndex));
                ar[0] = c.getString(loginColIndex);
                ar[1] = c.getString(passwordColIndex);
                ar[2] = c.getString(userIDColIndex);
                ar[3] = c.getString(groupIDColIndex);
            }
        }
        else Log.d(LOG_TAG, "0 rows");
        c.close();
        return ar;
    }


}
