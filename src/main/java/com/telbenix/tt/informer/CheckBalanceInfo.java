/*
 * Fetches the subscriber's account data from the server and estimates how many days the balance
 * will last. The constructor reads the saved login and password from the local ttData table.
 * checkInfoFromServer sends them to getData.php through a GetData task and waits for the result.
 * It URL-decodes the JSON reply, parses it into the public fields, computes the days remaining and
 * returns twelve strings.
 */
package com.telbenix.tt.informer;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBalanceInfo
{
    public Context ctx;
    DBHelper dbHelper;
    String savedLogin;
    String savedPassword;
    final String LOG_TAG = "My_logs";
    /**
     * A value of 1 selects the per-day formula for days remaining; any other value selects the
     * monthly one.
     */
    public Integer  dailyRent;
    public Integer  daysInMonth;
    public List<String> listNotifDays = new ArrayList<>();
    public Integer  dayToday;
    public String   currency;
    public String   statusMessage;
    public String   fio;
    public String   nDogovora;
    public String   kodOplati;
    public String   tarif;
    public String   accountStatus;
    public Double  tarifCost;
    public Double  balance;
    public Long    daysRamain;
    public Integer daysRamainInt;
    public boolean  errorStatus;
    public Double   servicesCost;
    public String daysName;
    private JSONObject jsonObject;

    public CheckBalanceInfo (Context context)//запрос данных на прямую
    {
        System.out.println("onCreate checkB");
        dbHelper = new DBHelper(context);
        // Index 0 is the login and index 1 the password; both are empty strings when the table has
        // no rows.
        String[] ar = DBFunctions.GetDataFromTTDataTable(dbHelper.getWritableDatabase());// получаем логин и пароль из бд
        savedLogin = ar[0];
        savedPassword = ar[1];
        dbHelper.close();
        ctx=context;
    }

    public List<String> checkInfoFromServer()
    {
        GetData task = new GetData(ctx);
        task.execute(MainActivity.domain + "getData.php",
                "login="    + Uri.encode(savedLogin) +
                "&password="+ Uri.encode(savedPassword)
        );
        try
        {
            // Waits for the task to finish. An interrupt or a task failure is only printed, and
            // control then reaches the list building below.
            String result = task.get();
            System.out.println(result);
            try
            {
                jsonObject = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                System.out.println("Lent " + jsonObject.length());
                //get data
                try
                {
                // A missing or mistyped key stops reading at that key, and later fields keep their
                // previous values. The calculation below still runs.
                statusMessage = jsonObject.getString("statusMessage");
                errorStatus   = jsonObject.getBoolean("errorStatus");
                //result
                fio = jsonObject.getString("fio");
                balance = jsonObject.getDouble("balance");
                nDogovora = jsonObject.getString("nDogovora");
                kodOplati = jsonObject.getString("kodOplati");
                tarif = jsonObject.getString("tarif");
                accountStatus = jsonObject.getString("accountStatus");
                tarifCost =  jsonObject.getDouble("tarifCost");
                daysInMonth = jsonObject.getInt("daysInMonth");
                dailyRent = jsonObject.getInt("dailyRent");
                dayToday = jsonObject.getInt("dayToday");
                currency = jsonObject.getString("currency");
                servicesCost =  jsonObject.getDouble("servicesCost");

                } catch (JSONException e) { e.printStackTrace(); }

                Long daysCount = Math.round(balance / (tarifCost / daysInMonth));
                // дней до конца месяца
                long daysToMonthEnd = daysInMonth - dayToday;
                // Monthly billing counts whole multiples of servicesCost as 30 days each, plus the
                // rest of this month. With balance 250, servicesCost 100, daysInMonth 30 and
                // dayToday 10, this gives 2*30+20=80. A balance below servicesCost gives just 20.
                if(dailyRent != 1){
                    if(balance >= servicesCost) {
                        System.out.println("11111111111 "+ ((balance  % servicesCost ) * 30.0 ));
                        daysCount = (long) Math.floor(balance / servicesCost ) * 30L + daysToMonthEnd;
                    }
                    else daysCount = daysToMonthEnd;
                }
                else
                {
                    // Per-day billing divides balance by a daily rate, and services count toward
                    // that rate only once the balance covers tariff plus services. With tarifCost
                    // 300, servicesCost 100 and 30 days, a balance of 150 gives 15. A balance of
                    // 500 gives 500/(400/30)=37.5, which rounds to 38.
                    if(balance <= tarifCost) daysCount = Math.round(balance / (tarifCost / daysInMonth));
                    else if(balance >= tarifCost + servicesCost) daysCount=Math.round(balance / ((tarifCost+servicesCost) / daysInMonth));
                    else daysCount = Math.round(balance / (tarifCost / daysInMonth));
                }
                daysRamain = daysCount;
                // A negative balance gives a negative count, so the count is clamped at zero.
                if(daysRamain < 0) daysRamain = 0L;
                System.out.println ("Осталось дней: "+ daysRamain + " " + daysRamain);
                daysName = InfoActivity.getLatnamesDays(daysRamain);
            } catch (JSONException e) { e.printStackTrace(); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        }
        catch (InterruptedException e)
            { e.printStackTrace(); }
        catch (ExecutionException e)  { e.printStackTrace(); }
        // Callers rely on this order: balance, days remaining, fio, balance again, contract
        // number, payment code, tariff, status, tariff cost, days in month, today, currency. A
        // field still null here makes its toString call throw.
        List<String> balanceInfo = new ArrayList<>();
        balanceInfo.add (balance.toString());
        balanceInfo.add (daysRamain.toString());
        balanceInfo.add (fio);
        balanceInfo.add (balance.toString());
        balanceInfo.add (nDogovora);
        balanceInfo.add  (kodOplati);
        balanceInfo.add (tarif);
        balanceInfo.add (accountStatus);
        balanceInfo.add (tarifCost.toString());
        balanceInfo.add (daysInMonth.toString());
        balanceInfo.add (dayToday.toString());
        balanceInfo.add (currency);
        return balanceInfo;
    }
}
