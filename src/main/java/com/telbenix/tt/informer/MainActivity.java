/*
 * Login screen of the account informer. It loads the saved credentials from the local ttData table
 * into the form, then logs in when the button is pressed, when Done is pressed on the password
 * keyboard, or automatically in onStart when both saved values are non-empty and the back-press
 * flag is unset. loginFunction checks for a network, then on a worker thread sends the credentials
 * and operatorID to getData.php through GetData, blocks on its result, URL-decodes it and parses
 * the JSON into the public fields. From those fields it works out how many paid days remain and
 * rejects accounts whose operator code is outside a fixed set. The result returns to the UI thread
 * through statusField.post on a successful parse, or through the hErrorShow handler when the
 * response cannot be read.
 */
package com.telbenix.tt.informer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields hold the result of one login: the worker thread in loginFunction writes them, and
 * the Runnable it posts to the UI thread reads them when it builds the InfoActivity intent.
 */
public class MainActivity extends AppCompatActivity {
    private TextView text;
    private TextView statusField;
    public Double balance; // Баланс
    private GetData req;
    private EditText login;
    private EditText password;
    /**
     * Text for the hErrorShow toast, set only when the response cannot be URL-decoded or parsed as
     * JSON.
     */
    public String errorStatusShow;
    public Double tarifCost; //Стоимость тарифа
    public Double credit;//кредит
    public Double servicesCost; //Стоимость доп услуг
    public String terminalMap;
    public ProgressDialog dialog;
    public String statusMessage; //Сообщение об ошибке
    public boolean errorStatus; // true - есть ошибка
    /**
     * Derived, not read from the response; clamped to zero or more before being passed to
     * InfoActivity.
     */
    public long daysRamain; //Дней осталось
    public String nDogovora; //№ Договора
    public String kodOplati; //Код оплаты
    public String fio; //ФИО
    public String tarif; //Тариф
    public String version; //Версия приложения
    public Integer versionNumber; //номер версии приложения
    public String apkLink; //Ссылка на скачивание обновления
    public Integer daysInMonth; //Дней в текущем месяце
    /**
     * A value of 1 selects the per-day calculation of daysRamain; any other value selects the
     * monthly one.
     */
    public long dailyRent; // Поосуточность
    public Integer dayToday; //Дата сегодня (число)
    /**
     * daysInMonth minus dayToday, e.g. 31 and 10 give 21; added to the monthly estimate of
     * remaining days.
     */
    public Integer daysToMonthEnd; //оставшиеся дни тек месяца
    public String currency;
    public String accountStatus;
    public String abonEmail;
    public Handler h,hErrorShow;
    public boolean creditUsed;
    public String abAddress;
    /**
     * Checked against a fixed set of codes after a successful parse; any other non-null value
     * turns the login into an error.
     */
    public String operatorIDfServ; // Код оператора при авторизации
    public String token; //токен
    public SharedPreferences mSettings;
    /**
     * Set true when the installed versionCode is below the server's versionNumber or when h
     * receives message 1; sent to InfoActivity as the needUpdate extra.
     */
    public boolean needUpdate=false;
    /**
     * Reset to false at the start of each attempt; true only when the response could not be
     * decoded or parsed, which routes the message to hErrorShow instead of the posted Runnable.
     */
    public Boolean errorShow = false;
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to InfoActivity.
     */
    boolean isNewsMess;
    static public List<String> contactsTexts = new ArrayList<String>();
    static public List<String> newsTexts = new ArrayList<String>();
    /**
     * Static, so phone and creditMessage keep the values of the last successful parse across
     * activity instances.
     */
    static public String phone;
    static public String creditMessage;
    static public ArrayList<BoxAdapter.Comments> taskListAL = new ArrayList<BoxAdapter.Comments>();
    public static String LOG_TAG = "my_log";
    /**
     * Base address; loginFunction appends getData.php to it for the login request.
     */
    static public String domain = "https://app.operator.example/";
    static public String applicationName;
    /**
     * Sent as the operatorID parameter of every login request; separate from operatorIDfServ,
     * which the server returns.
     */
    static public String operatorID = "3";
    static public String fileSize = "16";

    Button btnLogin;
    DBHelper dbHelper;

    /**
     * Credentials with all spaces removed, set on the worker thread, then put into the
     * InfoActivity intent and saved to ttData on success.
     */
    public String loginStr;
    public String passwordStr;

    PendingIntent alarmIntent;

    /**
     * Binds the form, applies the font to the labels, the password field and the button, wires
     * both login triggers, creates the handlers on the main thread and fills the form from ttData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        applicationName = getString(R.string.app_name);

        login = (EditText) findViewById(R.id.loginField);
        password = (EditText) findViewById(R.id.passwordField);
        text = (TextView) findViewById(R.id.textView);
        statusField = (TextView) findViewById(R.id.loginField);
        btnLogin = (Button) findViewById(R.id.loginButton);

        TextView tv = (TextView)findViewById(R.id.textView1);
        Bindings.setFont(tv, "font1");
        tv = (TextView)findViewById(R.id.textView);
        Bindings.setFont(tv, "font1");
        tv = (TextView)findViewById(R.id.passwordText);
        Bindings.setFont(tv, "font1");
        tv = (TextView)findViewById(R.id.passwordField);
        Bindings.setFont(tv, "font1");
        tv = (TextView)findViewById(R.id.textView);
        Bindings.setFont(tv, "font1");
        Bindings.setFont(btnLogin, "font1");


        System.out.println("App start");
        View.OnClickListener oclBtnLogin = new View.OnClickListener() {
            public void onClick(View v) {
                // Authorization
                loginFunction();
            }
        };
        btnLogin.setOnClickListener(oclBtnLogin);

        // Pressing Done on the password keyboard logs in just like the button; returning true only
        // for Done leaves other editor actions to their default handling.
        password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginFunction();
                    handled = true;
                }
                return handled;
            }
        });

        ProgressShowDialog.isShowProgresBar();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        isNewsMess = intent.getBooleanExtra("isNewsMess",false);

        // Created in onCreate, so it is bound to the main thread's looper; message what 1 marks
        // that an update is needed, and any other value is ignored.
        h = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 1){
                    needUpdate = true;
                }
            }
        };

        //handler showing errors
        hErrorShow = new Handler() {
            // Runs on the main thread, which lets the login worker thread show a toast; the toast
            // appears only when the bundle's isErrorShow is true.
            public void handleMessage(android.os.Message msg) {
                Bundle b = msg.getData();
                System.out.println("errorShow errorShow H "+b.toString());
                Boolean isError = b.getBoolean("isErrorShow");
                String errorText = b.getString("errorText");

                if(isError) {
                    Toast toast = Toast.makeText(MainActivity.this, errorText, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        };

        dbHelper = new DBHelper(this);

        // Index 0 holds the login and index 1 the password from the ttData table, which
        // loginFunction rewrites after each successful login.
        String[] dbData = DBFunctions.GetDataFromTTDataTable(dbHelper.getWritableDatabase());
        String loginDb = dbData[0], passwordDb = dbData[1];
        login.setText(loginDb);
        password.setText(passwordDb);
    }



    /**
     * True when there is an active network that is connected or still connecting; with no active
     * network the info is null, so the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Compares the given class name with the component class name of each running service and
     * returns true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancelling the broadcast PendingIntent for TimeNotification before setting it again,
     * together with FLAG_CANCEL_CURRENT, leaves at most one such alarm scheduled.
     */
    private void restartNotify(){
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, TimeNotification.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC, 1000L*60, pendingIntent);

    }

    //Authorize
    public void loginFunction() {
        // Without a network the attempt stops at a toast and no request is sent.
        if(!isOnline()){
            Toast toast = Toast.makeText(this,   "Приложению необходимо подключение к интернет.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            System.out.println("Нет инета!");
        } else {
            try {
                errorShow=false;
                ProgressShowDialog.dialogShow(this, "Авторизация...");

                // The request and the blocking get() below run here; on the main thread the wait
                // would stall the UI.
                new Thread(new Runnable() {
                    public void run() {
                        loginStr = login.getText().toString();
                        passwordStr = password.getText().toString();

                        // All spaces are removed, so " abc 12 " is sent as "abc12"; both values
                        // are URL-encoded before they go into the parameter string.
                        loginStr = loginStr.replaceAll(" ", "");
                        passwordStr = passwordStr.replaceAll(" ", "");

                        GetData req = new GetData(MainActivity.this);
                        req.execute(domain + "getData.php", "login=" + Uri.encode(loginStr) + "&password=" + Uri.encode(passwordStr)+"&operatorID="+operatorID);

                        String strJson = "";

                        try {
                            // get() blocks this worker thread until GetData finishes. If it
                            // throws, strJson stays empty.
                            strJson = req.get();
                            System.out.println("Result strJson:" + strJson);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            errorStatus = true;
                            statusMessage = "Передача данных внезапно прервана";
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            errorStatus = true;
                            statusMessage = "Ошибка при передаче данных";
                        }
                        // Called after every request, whatever its outcome, before the main
                        // response is parsed.
                        new Functions().ContactAndNewsParse(MainActivity.this);

                        try {
                            // The response is URL-decoded as UTF-8 before parsing, so a
                            // percent-encoded JSON body is accepted.
                            JSONObject json = new JSONObject(URLDecoder.decode(strJson, "UTF-8"));

                            statusMessage = json.getString("statusMessage");
                            errorStatus = json.getBoolean("errorStatus");
                            // Account fields are read only when the server reports no error; any
                            // missing key throws JSONException, which turns the attempt into an
                            // error with a fixed message.
                            if(errorStatus == false) {
                                try {
                                    fio = json.getString("fio");
                                    balance = json.getDouble("balance");
                                    nDogovora = json.getString("nDogovora");
                                    kodOplati = json.getString("kodOplati");
                                    tarif = json.getString("tarif");
                                    accountStatus = json.getString("accountStatus");
                                    tarifCost = json.getDouble("tarifCost");
                                    daysInMonth = json.getInt("daysInMonth");
                                    dayToday = json.getInt("dayToday");
                                    version = json.getString("version");
                                    versionNumber = json.getInt("versionNumber");
                                    apkLink = json.getString("apkLink");
                                    currency = json.getString("currency");
                                    servicesCost = json.getDouble("servicesCost");
                                    dailyRent = json.getLong("dailyRent");
                                    abonEmail = json.getString("email");
                                    phone = json.getString("phone");
                                    credit = json.getDouble("credit");
                                    creditMessage = json.getString("creditMessage");
                                    operatorIDfServ = json.getString("operatorID");
                                    creditUsed = json.getBoolean("creditUsed");
                                    terminalMap = json.getString("terminalMap");
                                    abAddress = json.getString("abAddress");
                                    token = json.getString("token");
                                    //Дней до конца месяца
                                    daysToMonthEnd = daysInMonth - dayToday;


                                    System.out.println(balance + credit + " balance+credit");
                                    // Monthly case, where the cost per period becomes
                                    // servicesCost. With balance 250, credit 0, servicesCost 100,
                                    // a 30-day month and today the 10th, floor(250/100) = 2
                                    // periods give 2*30 + 20 = 80 days.
                                    if (dailyRent != 1) {
                                        tarifCost = servicesCost; //со стоимостью услуги
                                        if ((balance + credit) >= tarifCost) {
                                            System.out.println("11111111111 " + balance % tarifCost * 30);
                                            daysRamain = (long) Math.floor((balance + credit) / tarifCost) * 30 + daysToMonthEnd;
                                        } else {
                                            // Not enough for one period: only the rest of the
                                            // current month counts, or zero when there is no
                                            // credit and accountStatus lacks the active-status
                                            // word.
                                            daysRamain = daysToMonthEnd;
                                            // Если кредита нет и учетная запись не активна, то дней осталось = 0
                                            if (credit == 0 && accountStatus.indexOf("Активна") == -1) {
                                                daysRamain = 0;
                                            }
                                        }
                                    } else {
                                        //посуточная поддержка
                                        //У абонента недостаточно средств на активацию услуги
                                        if (balance + credit <= tarifCost) {
                                            // Per-day case with a daily price of
                                            // tarifCost/daysInMonth. With tarifCost 300 over 30
                                            // days (10 a day) and balance plus credit 155, 155/10
                                            // = 15.5 rounds to 16.
                                            daysRamain = Math.round((balance + credit) / (tarifCost / daysInMonth));
                                        } else if (balance + credit >= tarifCost + servicesCost) { //средств достаточно на тариф и доп услуги
                                            // Enough for the tariff and the extra services, so the
                                            // daily price includes servicesCost: (300+60)/30 = 12
                                            // a day, and 720 gives 60 days.
                                            daysRamain = Math.round((balance + credit) / ((tarifCost + servicesCost) / daysInMonth));
                                        } else {
                                            // Between the two thresholds only the tariff's daily
                                            // price is used, e.g. 330 at 10 a day gives 33.
                                            daysRamain = Math.round((balance + credit) / (tarifCost / daysInMonth));
                                        }
                                    }
                                    //предотвращаем отрицательное кол-во дней
                                    if (daysRamain < 0) daysRamain = 0;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errorStatus = true;
                                    statusMessage = "Непредвиденная ошибка. Возможно вы пытаетесь войти под учетной записью КТВ.";
                                }
                                //работа только с разрешенными операторами
                                if (operatorIDfServ != null) {
                                    // Seven codes are accepted; a non-null code outside them
                                    // replaces success with the ktvErrorText message, and a null
                                    // code skips the check.
                                    if (!operatorIDfServ.equals("5656") && !operatorIDfServ.equals("51938") && !operatorIDfServ.equals("34305") && !operatorIDfServ.equals("59408") && !operatorIDfServ.equals("66456") && !operatorIDfServ.equals("31769") && !operatorIDfServ.equals("77540")) {
                                        errorStatus = true;
                                        statusMessage = getString(R.string.ktvErrorText);
                                    }
                                }
                            }
                            // Posting through a view runs the Runnable on the main thread, where
                            // the toasts, the database write and the activity start take place.
                            statusField.post(new Runnable() {
                                public void run() {
                                    if(errorStatus){
                                        Toast toast = Toast.makeText(MainActivity.this,   statusMessage,  Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    System.out.println("isNewsMess " + isNewsMess);
                                    System.out.println("Error: " + errorStatus);


                                    if (!errorStatus) {

                                        // Every extra comes from the fields filled on the worker
                                        // thread; balance is passed as a string.
                                        Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                                        intent.putExtra("login", loginStr);
                                        intent.putExtra("password", passwordStr);
                                        intent.putExtra("balance", balance.toString());
                                        intent.putExtra("nDogovora", nDogovora);
                                        intent.putExtra("kodOplati", kodOplati);
                                        intent.putExtra("tarif", tarif);
                                        intent.putExtra("accountStatus", accountStatus);
                                        intent.putExtra("fio", fio);
                                        intent.putExtra("daysRamain", daysRamain);
                                        intent.putExtra("apkLink", apkLink);
                                        intent.putExtra("isNewsMess", isNewsMess);
                                        intent.putExtra("version", version);
                                        intent.putExtra("currency", currency);
                                        intent.putExtra("abonEmail", abonEmail);
                                        intent.putExtra("phone", phone);
                                        intent.putExtra("dailyRent", dailyRent);
                                        intent.putExtra("credit", credit);
                                        intent.putExtra("creditMessage", creditMessage);
                                        intent.putExtra("creditUsed", creditUsed);
                                        intent.putExtra("terminalMap", terminalMap);
                                        intent.putExtra("token", token);
                                        intent.putExtra("operatorIDfServ", operatorIDfServ);
                                        intent.putExtra("abAddress", abAddress);

                                        System.out.println("fio " + fio);
                                        String yourVersion = "";
                                        int verCode = 0;
                                        try {
                                            // Reads the installed versionName and versionCode; if
                                            // the lookup fails they stay empty and 0, which marks
                                            // an update as needed whenever versionNumber is
                                            // positive.
                                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                            yourVersion = packageInfo.versionName;
                                            verCode = packageInfo.versionCode;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        intent.putExtra("yourVersion", yourVersion);
                                        // With versionCode 5 installed and versionNumber 6 from
                                        // the server, needUpdate becomes true; equal values leave
                                        // it as it was.
                                        if(verCode<versionNumber){
                                            needUpdate = true;
                                        }
                                        intent.putExtra("needUpdate", needUpdate);

                                        // сохраняем логин и пароль
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        // Deleting every row first keeps ttData at a single
                                        // credential row, the one that onCreate and onStart load
                                        // into the form.
                                        db.delete("ttData", null,null);
                                        // создаем объект для данных
                                        ContentValues cv = new ContentValues();
                                        // подготовим данные для вставки в виде пар: наименование столбца - значение
                                        cv.put("login", loginStr);
                                        cv.put("password", passwordStr);
                                        // вставляем запись

                                        db.insert("ttData", null, cv);
                                        System.out.println("Service is "+isMyServiceRunning(NotificationServiceLT.class));
                                        // startService is called only when no running service has
                                        // this class name, so repeated logins do not call it
                                        // again.
                                        if(isMyServiceRunning(NotificationServiceLT.class)==false) {
                                            startService(new Intent(MainActivity.this, NotificationServiceLT.class)); // запускаем сервис
                                        }
                                        startActivity(intent);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // Unreadable or non-JSON responses end here, including the empty
                            // string left by a failed get(). Because this is still the worker
                            // thread, the message goes through hErrorShow.
                            e.printStackTrace();
                            errorShow = true;
                            errorStatusShow = "Неожианый ответ сервера. Вожно проблемы с доступом к серверу.";
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            errorShow = true;
                            errorStatusShow = "Неожианый ответ сервера. Вожно проблемы с доступом к серверу.";
                        }
                        // The bundle carries both the text and the flag; hErrorShow shows its
                        // toast only when the flag is true.
                        if(errorShow){
                            Message msg = hErrorShow.obtainMessage();
                            Bundle b = new Bundle();
                            b.putString("errorText", errorStatusShow);
                            b.putBoolean("isErrorShow", errorShow);
                            msg.setData(b);
                            System.out.println("handle isErrorShow");
                            hErrorShow.sendMessage(msg);
                        }
                    }}).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after onCreate and each time the activity becomes visible again. It reloads the saved
     * credentials, reads and clears the isBackPressed flag, and logs in automatically unless the
     * flag was set or a saved value is empty.
     */
    @Override
    public void onStart(){
        super.onStart();

        Log.v("ContentValues", "++ ON START ++");

        String[] dbData = DBFunctions.GetDataFromTTDataTable(dbHelper.getWritableDatabase());
        String loginDb = dbData[0], passwordDb = dbData[1];
        login.setText(loginDb);
        password.setText(passwordDb);

        // The flag is reset to false on every start, so one set flag suppresses the automatic
        // login only once.
        SharedPreferences mSettings = getSharedPreferences("BackPressSettings", MODE_PRIVATE);
        boolean isBackPressed = mSettings.getBoolean("isBackPressed", false);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("isBackPressed", false);
        editor.apply();

        // E.g. a saved "abc12" and "pw" with the flag unset start loginFunction at once, while an
        // empty saved password leaves the form for a manual login.
        if(!loginDb.isEmpty()  && !passwordDb.isEmpty()  && !isBackPressed) {

            loginFunction();
        }
    }

}
