/*
 * Shows a subscriber's account screen: onCreate reads account data from the launching Intent,
 * draws it through SetTextInfo, and builds four tabs whose WebViews load news, tariffs and
 * contacts pages from MainActivity.domain. A refresh goes through refreshFunction, which checks
 * connectivity, a 60-second throttle kept in SharedPreferences and a local credit rule. It then
 * posts the credentials to getData.php on a worker thread, parses the JSON reply into the fields
 * and works out the days remaining. Control comes back to the main thread through handlerRefresh,
 * which redraws, or through hEmail, which shows an error toast. Lifecycle callbacks record in
 * SharedPreferences whether the screen is active, and onResume refreshes on every resume except
 * the first one after creation.
 */
package com.telbenix.tt.informer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * The fields below are shared between the main thread and the refresh worker thread: the worker
 * writes them, and SetTextInfo reads them after the handler message arrives.
 */
public class InfoActivity extends Activity{

    /**
     * These strings start from the launching Intent; a successful refresh overwrites fio,
     * nDogovora, kodOplati, tarif, accountStatus, terminalMap and abAddress with the values from
     * the server reply.
     */
    public String balance, fio, tarif, kodOplati, nDogovora, abAddress, token, apkLink;
    public String operatorIDfServ, login, password, phone;
    public String accountStatus, terminalMap, currVersion, yourVersion;
    public String currency, abonEmail;
    /**
     * daysRamain drives the days label and the red warning. A dailyRent of exactly 1 selects the
     * per-day rent formula and shows the credit controls; any other value, including the Intent
     * default 0, selects the monthly formula.
     */
    public Long daysRamain, dailyRent, daysRamainL;
    /**
     * balanceL is parsed from the "balance" extra in onCreate, while tarifCost and servicesCost
     * are set only by a refresh reply.
     */
    public Double balanceL, credit, tarifCost, servicesCost;
    public Integer daysInMonth, dayToday;
    private ImageView imgVievlogo, imgVievlogo2, imgVievlogo3;
    private Button btnRefresh, buttonTer, btnSpeedTest, buttonSendMail, buttonCallBack, buttonCredit;
    Button btnSettings;
    private Button buttonPayCard;
    private TextView textViewBalance, textViewFio, textViewTarif;
    private TextView textViewKodOplati, textView10, textViewNDogovora, textViewStatus;
    private TextView textViewDaysRamain, textView16, textView12, textViewCreditStatus;
    /**
     * loginFlag is set true in onCreate so that the onResume that follows creation shows the
     * Intent data instead of fetching it again; onResume then clears it.
     */
    public boolean needUpdate, loginFlag = false;
    /**
     * hEmail and handlerRefresh are created in onCreate on the main thread, so their handleMessage
     * runs there even when the worker thread sends the message.
     */
    public Handler hEmail, h, handlerRefresh;
    private Handler handler;
    public TabHost tabHost;
    public String strJson = "", creditMessage, statusMessage;
    public boolean creditUsed;
    public boolean errorStatus;
    /**
     * Starts at 60, and countRefresh starts its counter only when this value is 0; the counter
     * then stops at 300.
     */
    public Integer lastRefresh = 60;
    final Context context = this;
    /* Переменные касающиеся вывода информации на вкладках  */
    BoxAdapter tListBoxAdapter;
    /**
     * Index into MainActivity.contactsTexts for the contacts tap handler; it wraps back to 0 after
     * the last entry.
     */
    private int callCount = 0;

    /**
     * Keeps the countRefresh loop running until lastRefresh passes 300.
     */
    public Boolean whileFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.main_window);
        ImageView imageView = (ImageView) findViewById(R.id.imageView); ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        ImageView imageView3 = (ImageView) findViewById(R.id.imageView3); ImageView imageViewTer = (ImageView) findViewById(R.id.imageViewTer);
        imageView.setImageResource(R.drawable.net); imageView2.setImageResource(R.drawable.net);
        imageView3.setImageResource(R.drawable.net); imageViewTer.setImageResource(R.drawable.net);
        // Marks a fresh entry from login, because onResume runs right after onCreate and would
        // otherwise start a refresh at once.
        loginFlag = true;

        textViewFio = (TextView) findViewById(R.id.textViewFio);
        textViewTarif = (TextView) findViewById(R.id.textViewTarif);
        textViewBalance = (TextView) findViewById(R.id.textViewBalance);
        textViewKodOplati = (TextView) findViewById(R.id.textViewKodOplati);
        textView10 = (TextView) findViewById(R.id.textView10);
        textViewNDogovora = (TextView) findViewById(R.id.textViewNDogovora);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        textViewCreditStatus = (TextView)findViewById(R.id.textViewCreditStatus);
        textView16 = (TextView) findViewById(R.id.textView16);
        textView12 = (TextView) findViewById(R.id.textView12);
        textViewDaysRamain = (TextView) findViewById(R.id.textViewDaysRamain);

        btnRefresh = (Button) findViewById(R.id.buttonCheckState);
        buttonTer = (Button) findViewById(R.id.buttonTer);
        buttonSendMail = (Button) findViewById(R.id.buttonSendMail);
        buttonCallBack = (Button) findViewById(R.id.buttonBackCall);
        buttonCredit = (Button) findViewById(R.id.buttonCredit);
        buttonPayCard = (Button)findViewById(R.id.buttonPayCard);
        btnSpeedTest = (Button) findViewById(R.id.buttonSpeedTest);

        btnSettings = (Button) findViewById(R.id.settingsButton);
        imgVievlogo = (ImageView) findViewById(R.id.imageView);
        // A null login or password, or any parse failure such as a missing "balance" extra
        // (Double.parseDouble needs a text like "125.5"), sends the user back to MainActivity
        // through loginExeption.
        try {
            balance = getIntent().getStringExtra("balance"); fio = getIntent().getStringExtra("fio"); System.out.println("fio i " + fio);
            nDogovora = getIntent().getStringExtra("nDogovora"); kodOplati = getIntent().getStringExtra("kodOplati");
            tarif = getIntent().getStringExtra("tarif"); token = getIntent().getStringExtra("token");
            accountStatus = getIntent().getStringExtra("accountStatus"); terminalMap = getIntent().getStringExtra("terminalMap");
            // If the Intent has no "daysRamain" extra, the value defaults to 0 days.
            daysRamain = getIntent().getLongExtra("daysRamain", 0); login = getIntent().getStringExtra("login");
            password = getIntent().getStringExtra("password"); operatorIDfServ = getIntent().getStringExtra("operatorIDfServ");
            token = getIntent().getStringExtra("token");
            abAddress = getIntent().getStringExtra("abAddress");
            if(login == null || password == null) loginExeption();
            apkLink = getIntent().getStringExtra("apkLink");
            needUpdate = getIntent().getBooleanExtra("needUpdate", false);
            currVersion = getIntent().getStringExtra("version");
            yourVersion = getIntent().getStringExtra("yourVersion");
            currency = getIntent().getStringExtra("currency");
            abonEmail = getIntent().getStringExtra("abonEmail");
            phone = getIntent().getStringExtra("phone");
            balanceL = Double.parseDouble(balance);
            // A missing "dailyRent" extra defaults to 0, which selects the monthly mode in
            // refreshFunction and SetTextInfo.
            dailyRent = getIntent().getLongExtra("dailyRent", 0);
            credit = getIntent().getDoubleExtra("credit", 0);
            creditMessage = getIntent().getStringExtra("creditMessage");
            creditUsed = getIntent().getBooleanExtra("creditUsed", false);
        } catch (Exception e) {
            loginExeption();
        }

        Bindings.setFont(textViewBalance, "font1");
        Bindings.setFont(textViewFio, "font1");
        Bindings.setFont(textViewTarif, "font1");
        Bindings.setFont(textViewKodOplati, "font1");
        Bindings.setFont(textViewNDogovora, "font1");
        Bindings.setFont(textViewStatus, "font1");
        Bindings.setFont(textViewDaysRamain, "font1");
        Bindings.setFont(btnRefresh, "font1");
        Bindings.setFont(buttonTer, "font1");
        Bindings.setFont(buttonSendMail, "font1");
        Bindings.setFont(buttonCredit, "font1");
        Bindings.setFont(buttonPayCard, "font1");
        TextView txt = (TextView) findViewById(R.id.textView16); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textViewCreditStatus); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView10); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView12); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView2); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView13); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView4); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView6); Bindings.setFont(txt, "font1");
        txt = (TextView) findViewById(R.id.textView8); Bindings.setFont(txt, "font1");

        // Tapping the balance opens the payment address from the url_oplati string resource in
        // whatever app handles ACTION_VIEW.
        textViewBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_oplati)));
                startActivity(i);
            }
        });

        // A credit request goes through the normal refresh with "&credit=true" appended to the
        // POST parameters; refreshFunction may decline it locally before any network call.
        buttonCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "Устанавливаем кредит";
                refreshFunction("&credit=true", message, false);
            }
        });

        // Opens PayCards with the subscriber's login and token so that screen can act for the same
        // account.
        buttonPayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(InfoActivity.this, PayCards.class);
                i.putExtra("login", login.toString());
                i.putExtra("token", token.toString());
                startActivity(i);
            }
        });

        // JavaScript is enabled on the news, contacts and tariffs views but not on the terminals
        // view.
        WebView webView = (WebView) findViewById(R.id.WebView);
        WebView webView4 = (WebView) findViewById(R.id.WebViewTerm);
        WebView webView2 = (WebView) findViewById(R.id.WebView2);
        WebView webView5 = (WebView) findViewById(R.id.WebViewPayCards);
        webView5.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView2.getSettings().setJavaScriptEnabled(true);
        /* News loading */
        webView.loadUrl(MainActivity.domain + "newsAndContacts.php?operator=" + MainActivity.operatorID + "&firstLoad=true");
        // MyWebViewClient keeps links tapped inside these pages in the same WebView.
        webView.setWebViewClient(new MyWebViewClient());
        /* Contacts loading */
        webView2.loadUrl(MainActivity.domain + "newsAndContacts.php?operator=" + MainActivity.operatorID + "&getContacts=true");
        webView2.setWebViewClient(new MyWebViewClient());
        /* Terminals loading*/
        webView4.loadUrl(MainActivity.domain + "newsAndContacts.php?operator=" + MainActivity.operatorID + "&getTerminals=true&firstLoad=true");
        webView4.setWebViewClient(new MyWebViewClient());

        // Unlike the operator-wide pages above, the tariffs page is per subscriber: it carries
        // operatorIDfServ, login, token and app=true in the query.
        webView5.loadUrl(MainActivity.domain + "tarif.php?operator="
                + operatorIDfServ + "&login=" + login + "&token=" + token
                + "&app=true");
        webView5.setWebViewClient(new MyWebViewClient());
        System.out.println("tarif url " + MainActivity.domain + "tarif.php?operator="
                + operatorIDfServ + "&login=" + login);

        // Each tap builds a dial intent for the next number in MainActivity.contactsTexts,
        // wrapping round; with three numbers the index runs 0, 1, 2, 0.
        webView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Click");
                Intent intent = new Intent(Intent.ACTION_CALL).setData(
                        Uri.parse("tel:" + MainActivity.contactsTexts.get(callCount).toString()));
                callCount++;
                if (callCount >= MainActivity.contactsTexts.size()) callCount = 0;
            }
        });


        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This first handler shows its "strJson" text as a toast; it is replaced near the end of
        // onCreate by a handler that redraws the fields.
        getLatnamesDays(daysRamain); handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("11111111111111"); String strJson = msg.getData().getString("strJson");
                System.out.println("EmAIL " + strJson); Toast.makeText(getApplicationContext(), strJson, Toast.LENGTH_LONG).show();
            }
        }; h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // showRefreshError sends refresh failures here; an empty message is replaced by a generic
        // unknown-error text before the toast is shown.
        hEmail = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String strJson = msg.getData().getString("strJson");
                System.out.println("EmAIL " + strJson);
                if (strJson.isEmpty()) strJson = "Неизвестная ошибка.";
                ShowToast toast = new ShowToast();
                toast.Show(InfoActivity.this, strJson, Gravity.CENTER, Toast.LENGTH_LONG);
            }
        };
        // The refresh thread sends here after a reply without errorStatus; SetTextInfo changes
        // views, so it must run on the main thread.
        handlerRefresh = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SetTextInfo();
            }
        };

        // First drawing from the Intent data; an exception, for example from a null accountStatus
        // or creditMessage, sends the user back to login.
        try {
            SetTextInfo();
            // Fewer than 4 days, for example 3, shows the days label red and underlined.
            if (daysRamain < 4) {
                textViewDaysRamain.setTextColor(Color.RED); textViewDaysRamain.setPaintFlags(textViewDaysRamain.
                        getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            // indexOf returning 0 means the status text begins with "Отключена", so only statuses
            // starting with that word are highlighted.
            if (accountStatus.indexOf("Отключена") == 0) {
                textViewStatus.setTextColor(Color.RED); textViewStatus.setPaintFlags(textViewStatus.
                        getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) { loginExeption(); }

        View.OnClickListener oclAbout = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, SettingsActivity.class); startActivity(intent);
            }
        };

        btnSettings.setOnClickListener(oclAbout);

        // The terminal map address comes from the Intent or from the last refresh and opens in
        // whatever app handles it.
        View.OnClickListener oclGetTerminalMap = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri intentUri = Uri.parse(terminalMap); Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                startActivity(intent);
            }
        };

        // A manual refresh passes resume=false, so a throttled attempt shows the waiting-time
        // toast.
        View.OnClickListener oclRefresh = new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                String message = "Обновление информации...";
                refreshFunction("", message, false);
            }
        };


        View.OnClickListener oclGoSite = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri intentUri = Uri.parse(getString(R.string.site_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, intentUri); startActivity(intent);
            }
        };

        // Requires the WiFi radio to be switched on; isWifiEnabled does not check for an active
        // connection.
        View.OnClickListener oclSpeedTest = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                if(!wifi.isWifiEnabled()){
                    ShowToast toast = new ShowToast();
                    toast.Show(InfoActivity.this, "WiFi подключение отсутствует!", Gravity.CENTER, Toast.LENGTH_LONG);
                    return;
                }


                // Each size button only stores the size in the static MainActivity.fileSize as
                // "128", "64" or "16" and closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
                builder.setMessage("Выберите размер загружаемого файла, чем больше - тем дольше тест, и тем точнее").setCancelable(false)
                        .setPositiveButton("128 Мегабайт", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.fileSize = "128";
                                dialog.cancel();
                            }
                        });
                builder.setNeutralButton("64 Мегайбайт", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.fileSize = "64";
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("16 Мегабайт", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.fileSize = "16";
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();

                // Only the "Донецк" button starts a download; it builds the file name from
                // fileSize, so "16" gives "16mb.bin". The other two buttons only close the dialog.
                AlertDialog.Builder mgb = new AlertDialog.Builder(InfoActivity.this);
                mgb.setMessage("Выберите сервер")
                        .setCancelable(false)
                        .setPositiveButton("Франция", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                mgb.setNeutralButton("Киев", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                mgb.setNegativeButton("Донецк", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        String url = "http://isp.example/support/" + MainActivity.fileSize + "mb.bin";
                        FileDownloadClass.downloadFile(url, InfoActivity.this, "Донецк");
                    }
                });

                // Both dialogs are shown at once; the size dialog, shown last, sits on top and is
                // answered first, so fileSize is already set when a server is picked.
                AlertDialog alertServerList = mgb.create();
                alertServerList.show();
                alertDialog.show();
            }
        };

        // Sends the account details to EmailSendActivity with isCall "false"; the callback
        // listener below opens the same screen with "true", both passed as strings.
        View.OnClickListener oclSendMail = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, EmailSendActivity.class);

                intent.putExtra("login", login.toString()); intent.putExtra("password", password.toString());
                intent.putExtra("fio", fio.toString()); intent.putExtra("email", abonEmail.toString());
                intent.putExtra("operatorID", MainActivity.operatorID.toString());
                intent.putExtra("phone", phone.toString());
                intent.putExtra("abAddress", abAddress.toString());
                intent.putExtra("isCall", "false");
                startActivity(intent);
            }
        };

        View.OnClickListener oclMakeCallBack = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("ISCALL = TRUE");
                Intent intent = new Intent(InfoActivity.this, EmailSendActivity.class);
                intent.putExtra("login", login.toString()); intent.putExtra("password", password.toString());
                intent.putExtra("fio", fio.toString()); intent.putExtra("email", abonEmail.toString());
                intent.putExtra("operatorID", MainActivity.operatorID.toString());
                intent.putExtra("phone", phone.toString());
                intent.putExtra("abAddress", abAddress.toString());
                intent.putExtra("isCall", "true");
                startActivity(intent);
            }
        };


        buttonTer.setOnClickListener(oclGetTerminalMap);
        btnRefresh.setOnClickListener(oclRefresh);
        imgVievlogo.setOnClickListener(oclGoSite);
        buttonSendMail.setOnClickListener(oclSendMail);
        buttonCallBack.setOnClickListener(oclMakeCallBack);
        btnSpeedTest.setOnClickListener(oclSpeedTest);

        TabWidget tabWidget; setTitle("TabHost");
        tabHost = (TabHost)findViewById(R.id.tabHost); tabHost.setup();
        // The order of the addTab calls fixes the tab indices: 0 Главная, 1 Новости, 2 Тарифы, 3
        // Контакты.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1"); tabSpec.setContent(R.id.tab1); tabSpec.setIndicator("Главная");
        tabHost.addTab(tabSpec); tabSpec = tabHost.newTabSpec("tag2"); tabSpec.setContent(R.id.tab2); tabSpec.setIndicator("Новости");
        tabHost.addTab(tabSpec);
        // The terminals tab is prepared but not added
        tabSpec = tabHost.newTabSpec("tag4"); tabSpec.setContent(R.id.tab4); tabSpec.setIndicator("Адреса терминалов");
        tabSpec = tabHost.newTabSpec("tag5"); tabSpec.setContent(R.id.tab5); tabSpec.setIndicator("Тарифы");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag3"); tabSpec.setContent(R.id.tab3); tabSpec.setIndicator("Контакты");
        tabHost.addTab(tabSpec);
        tabWidget = tabHost.getTabWidget();
        // Takes the second child of each tab indicator as its label, centers it on API 17 and
        // above, and sizes it at 12sp, or 10sp for index 3 (Контакты).
        for(int i = 0; i < tabWidget.getChildCount(); i++)  {
            TextView tv = (TextView) ((ViewGroup) tabWidget.getChildAt(i)).getChildAt(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }

            switch (i) {
                case 0: tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); break;
                case 1: tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); break;
                case 2: tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); break;
                case 3: tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10); break;
                case 5: tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); break;
                default: break;

            }
        }


        // Replaces the toast handler created earlier, so after onCreate a message sent to handler
        // redraws the fields.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                /* Метод, который отображает всю информацию в полях */
                SetTextInfo();
            }
        };
        }

    /**
     * Opens MainActivity and finishes this screen, so pressing back does not return to an account
     * screen without valid data.
     */
    private void loginExeption() {
        startActivity(new Intent(InfoActivity.this,MainActivity.class));
        super.finish();
    }

    /**
     * Returning true after loadUrl keeps followed links inside the WebView instead of handing them
     * to an external browser.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Переходим по ссылке
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Picks the Russian plural of "day" for a count, using its absolute value so that negatives
     * work: 1 and 21 give "день", 3 and 24 give "дня", 0, 5 and -7 give "дней".
     */
    public static String getLatnamesDays(Long daysCount) { String str = String.valueOf(Math.abs(daysCount));
        Integer lastDigit = Integer.valueOf(Character.toString(str.charAt(str.length() - 1)));
        String daysStr;
        if (lastDigit == 0 || lastDigit >= 5) { daysStr = "дней"; } else {
            if (lastDigit == 2 || lastDigit == 3 || lastDigit == 4) {
                daysStr = "дня";
            } else { daysStr = "день"; }
        }
        // Numbers ending in 11 to 19 take "дней" whatever their last digit, so 12 and 113 give
        // "дней" rather than "дня".
        if (str.length() >= 2) {
            Integer tensDigit = Integer.valueOf(Character.toString(str.charAt(str.length() - 2)));
            if (tensDigit == 1) { daysStr = "дней"; }
        }
        return daysStr;
    }


    /*  !!!!!!!!!! Функция обновления !!!!!!!!!!! */

    public void refreshFunction(final String isSetCredit, String title, boolean resume) {
        // isSetCredit is appended to the POST parameters, a non-empty title shows a progress
        // dialog, and resume=true silences the throttle toast. The order of checks is
        // connectivity, then the credit rule, then the throttle, then the network call.
        if(!isOnline()) {
            ShowToast toast = new ShowToast();
            toast.Show(InfoActivity.this, "Приложению необходимо подключение к интернет.", Gravity.CENTER, Toast.LENGTH_LONG);
            System.out.println("Нет инета!");
            return;
        } else {
            // Keeps the time of the last network refresh, in seconds, under "Date"; on the first
            // ever refresh old is 0, so summ is far above 60 and the call goes through.
            final SharedPreferences prefs = getSharedPreferences("LoadInfoFromInet", MODE_PRIVATE );
            SharedPreferences.Editor editor; Long old = prefs.getLong("Date", 0);
            Long now = System.currentTimeMillis() / 1000; final Long summ = now - old;
            System.out.println("Now " + now + " old " + old + " summ:" + summ);
            // The new time is only staged here and is committed by apply() in the last branch, so
            // refused attempts do not restart the 60-second window.
            editor = prefs.edit(); editor.putLong("Date", now);
            System.out.println("Now2 " + summ);
            if(title != "") ProgressShowDialog.dialogShow(InfoActivity.this, title);
            // A credit request is declined locally while days remain above 0 and no credit is set,
            // because credit is for a negative balance.
            if(isSetCredit == "&credit=true" &&  daysRamain > 0 && credit == 0) {
                ProgressShowDialog.dialogHide();
                Toast toast = Toast.makeText(this, "Вы в кредите пока не нуждаетесь. Кредит можно установить при отрицательном балансе.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
            } else if (summ <= 60 && isSetCredit != "&credit=true") {
                ProgressShowDialog.dialogHide();
                Toast toast = Toast.makeText(this, "Обновление информации в биллинге происходит не чаще чем раз в 10 минут! Обновление будет доступно через " + (60 - summ) + " сек.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The throttle toast appears only for titled, non-resume calls; onResume passes
                // resume=true, so an early resume refreshes nothing and stays silent.
                if(title != "" && !resume) {
                    toast.show();
                }

            } else {
                editor.apply();
                btnRefresh.setEnabled(false);

                try {
                    // Runs the request on a new thread because getData.get() blocks until GetData
                    // finishes, and the UI thread must not wait on it.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Login and password are URL-encoded, and isSetCredit, for example
                                // "&credit=true", is added to the end.
                                String urlParameters = "login=" + Uri.encode(login) + "&password=" + Uri.encode(password);
                                GetData getData = new GetData(InfoActivity.this);
                                String link = MainActivity.domain + "getData.php";
                                getData.execute(link, urlParameters + isSetCredit);
                                String result = "";
                                try {
                                    result = getData.get(); System.out.println(result);
                                } catch (final InterruptedException e) {
                                    e.printStackTrace();
                                } catch (final ExecutionException e) {
                                    e.printStackTrace();
                                }
                                JSONObject jObject = null;
                                try {
                                    // The reply is URL-decoded as UTF-8 before parsing. A missing
                                    // key throws JSONException, which the inner catch rethrows to
                                    // the outer catch below.
                                    jObject = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                                    statusMessage = jObject.getString("statusMessage");
                                    errorStatus = jObject.getBoolean("errorStatus");
                                    try {
                                        fio = jObject.getString("fio"); balanceL = jObject.getDouble("balance");
                                        nDogovora = jObject.getString("nDogovora"); kodOplati = jObject.getString("kodOplati");
                                        tarif = jObject.getString("tarif"); accountStatus = jObject.getString("accountStatus");
                                        tarifCost = jObject.getDouble("tarifCost"); daysInMonth = jObject.getInt("daysInMonth");
                                        dayToday = jObject.getInt("dayToday"); currency = jObject.getString("currency");
                                        creditMessage = jObject.getString("creditMessage");
                                        servicesCost = jObject.getDouble("servicesCost");
                                        // Per-day cost is tarifCost / daysInMonth; a balance of
                                        // 300 with tarifCost 150 over 30 days gives 300 / 5 = 60
                                        // days.
                                        daysRamainL = Math.round(balanceL / (tarifCost / daysInMonth));
                                        creditUsed = jObject.getBoolean("creditUsed");
                                        credit = jObject.getDouble("credit");
                                        terminalMap = jObject.getString("terminalMap");
                                        abAddress = jObject.getString("abAddress");
                                    } catch (JSONException e) { e.printStackTrace(); throw e; }

                                    daysRamain = Math.round(balanceL / (tarifCost / daysInMonth));

                                    // Monthly mode counts the days left in this month and adds 30
                                    // for each whole servicesCost the balance covers: with 30
                                    // days, day 10, balance 250 and servicesCost 100, the result
                                    // is 20 + 2 * 30 = 80.
                                    long daysAdd2MaxMonthDays = daysInMonth - dayToday;
                                    if(dailyRent != 1) {
                                        tarifCost = servicesCost;
                                        if (balanceL >= tarifCost) {
                                            System.out.println("11111111111 " + balanceL % tarifCost * 30);
                                            daysAdd2MaxMonthDays += ((long) Math.floor(balanceL / tarifCost)) * 30;
                                            daysRamain = daysAdd2MaxMonthDays;
                                        } else {
                                            daysRamain = daysAdd2MaxMonthDays;
                                        }
                                    } else {
                                        // Daily mode with tarifCost 150, servicesCost 30 and 30
                                        // days: a balance of 120 gives 120 / 5 = 24, a balance of
                                        // 360 gives 360 / 6 = 60, and a balance of 160 falls
                                        // between and gives 160 / 5 = 32.
                                        if (balanceL <= tarifCost) {
                                            daysRamain = Math.round(balanceL / (tarifCost / daysInMonth));
                                        } else if (balanceL >= (tarifCost + servicesCost)) {
                                            daysRamain = Math.round(balanceL / ((tarifCost + servicesCost) / daysInMonth));
                                        } else {
                                            daysRamain = Math.round(balanceL / (tarifCost / daysInMonth));
                                        }
                                    }

                                    // A negative balance would give negative days, so the count is
                                    // clamped to 0.
                                    if (daysRamain < 0) daysRamain = Long.valueOf(0);
                                    System.out.println("Error: " + errorStatus);
                                    // Only replies whose errorStatus is false update the screen;
                                    // otherwise the server's statusMessage is shown as a toast.
                                    if(!errorStatus) {
                                        Message msg = handlerRefresh.obtainMessage();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("balanceL", balanceL.toString());
                                        bundle.putString("currency", currency);
                                        bundle.putString("daysRamainL", daysRamain.toString());
                                        bundle.putString("creditMessage", creditMessage.toString());
                                        bundle.putBoolean("creditUsed", creditUsed);
                                        msg.setData(bundle);
                                        handlerRefresh.sendMessage(msg);
                                    } else showRefreshError(statusMessage);
                                } catch (JSONException e) { e.printStackTrace();
                                    // On a parse failure the statusMessage is shown if the object
                                    // was parsed, or "" otherwise, which hEmail turns into the
                                    // unknown-error text.
                                    showRefreshError(jObject == null ? "" : jObject.optString("statusMessage")); }
                            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                } btnRefresh.setEnabled(true);

            }
        }
    }

    /** Hides the refresh's progress dialog and shows its error; "" shows as an unknown error. */
    private void showRefreshError(String message) {
        ProgressShowDialog.dialogHide();
        Message msg = hEmail.obtainMessage(); Bundle bundle = new Bundle();
        bundle.putString("strJson", message); msg.setData(bundle); hEmail.sendMessage(msg);
    }

    /**
     * Runs on the main thread, both from onCreate and from handlerRefresh after a refresh, so it
     * first hides any refresh progress dialog before writing every field.
     */
    public void SetTextInfo() {
        System.out.println(balanceL + " 33");
        ProgressShowDialog.dialogHide();
        System.out.println("fio " + fio);
        textViewFio.setText(fio); textViewTarif.setText(tarif);
        textViewBalance.setText(balanceL + " " + currency);
        textViewKodOplati.setText(kodOplati); textViewNDogovora.setText(nDogovora);
        textViewStatus.setText(accountStatus); String daysStr = getLatnamesDays(daysRamain);
        textViewDaysRamain.setText(daysRamain + " " + daysStr);
        String creditText = "";
        System.out.println(creditUsed + " " + creditMessage);
        // Credit status: credit above 0 gives green "Установлен"; credit 0 with creditUsed gives
        // red "Уже использован"; credit 0 without creditUsed gives "Не установлен".
        if(credit > 0) {
            textViewCreditStatus.setTextColor(getResources().getColor(R.color.colorGeen));
            creditText = "Установлен";
        } else {
            creditText = "Не установлен";
        }
        if(credit == 0 && creditUsed) {
            textViewCreditStatus.setTextColor(Color.RED);
            creditText = "Уже использован";
        }
        System.out.println(creditText);
        textViewCreditStatus.setText(creditText);
        // A non-empty creditMessage appears as a toast on every redraw, including the first one
        // from the Intent data.
        if (creditMessage.length() != 0) {
            ShowToast toastCredit = new ShowToast();
            toastCredit.Show(InfoActivity.this, creditMessage, Gravity.CENTER, Toast.LENGTH_LONG);
        }
        // For operators whose id contains these digits, the payment-code label and its value are
        // hidden.
        if (operatorIDfServ.contains("31769")) {
            textView10.setVisibility(View.GONE); textViewKodOplati.setVisibility(View.GONE);
        }

        // Credit controls exist only in daily rent mode; monthly mode hides the credit label, its
        // status and the button.
        if (dailyRent == 1) {
            System.out.println("YES");
            buttonCredit.setVisibility(View.VISIBLE);
        } else {
            textView16.setVisibility(View.GONE);
            textViewCreditStatus.setVisibility(View.GONE);
            buttonCredit.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when an active network is connected or still connecting, and false when there
     * is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Starts a counter thread only when lastRefresh is 0; it adds one per second and stops once
     * the value reaches 300.
     */
    public void countRefresh(){
        if(lastRefresh ==  0) {
            Thread threadRefresh = new Thread(new Runnable() {
                @Override
                public void run() {
                    whileFlag = true;
                    while (whileFlag) {
                        lastRefresh++;
                        if(lastRefresh > 300) {
                            lastRefresh = 300; whileFlag = false;
                        }
                        System.out.println("count " + lastRefresh);
                        try { Thread.sleep(1000); } catch (InterruptedException e) {
                            e.printStackTrace(); }
                    }
                }
            });
            threadRefresh.start();
        }

    }


    public void setFont(View view) {
        ViewGroup viewG = (ViewGroup) view;
        for (int i = 0; i < viewG.getChildCount(); ++i) {
            viewG.getChildAt(i);
        }
    }

    /**
     * Marks the screen as active in the "ActivityIsActive" preferences; the isNewsMess value is
     * read here only for logging.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "++ ON START ++");
        SharedPreferences.Editor sPrefsIsActive = getSharedPreferences("ActivityIsActive", MODE_PRIVATE).edit();
        sPrefsIsActive.putBoolean("isActive", true); sPrefsIsActive.apply();
        SharedPreferences prefsIsNew = getSharedPreferences("MainSettings", MODE_PRIVATE);
        boolean isNewsMess = prefsIsNew.getBoolean("isNewsMess", false); System.out.println("isNewsMess: " + isNewsMess);
    }

    /**
     * Marks the screen as active again, then refreshes silently unless this is the first resume
     * after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume(); Log.v(TAG, "+ ON RESUME +");
        SharedPreferences.Editor sPrefsIsActive = getSharedPreferences("ActivityIsActive", MODE_PRIVATE).edit();
        sPrefsIsActive.putBoolean("isActive", true); sPrefsIsActive.apply();

        System.out.println("loginFlag " + loginFlag);
        if(loginFlag) { loginFlag = false; } else {
            String title = "Обновление информации...";
            refreshFunction("", title, true);
        }
        System.out.println("loginFlag " + loginFlag);

        SharedPreferences prefsIsNew = getSharedPreferences("MainSettings", MODE_PRIVATE);
        boolean isNewsMess = prefsIsNew.getBoolean("isNewsMess", false); System.out.println("isNewsMess: " + isNewsMess);


        // When isNewsMess is set, the screen opens on the news tab, clears the flag so this
        // happens only once, and reloads the news page; otherwise it opens on the main tab.
        if (isNewsMess == false) {
            tabHost.setCurrentTab(0);
        } else {tabHost.setCurrentTab(1);
            SharedPreferences.Editor sPrefsNews = getSharedPreferences("MainSettings", MODE_PRIVATE).edit();

            sPrefsNews.putBoolean("isNewsMess", false); sPrefsNews.apply();
            WebView newsWV = (WebView) findViewById(R.id.WebView);
            newsWV.getSettings().setJavaScriptEnabled(true);
            /* News loading */
            newsWV.loadUrl(MainActivity.domain + "newsAndContacts.php?operator=" + MainActivity.operatorID + "&firstLoad=true");
            newsWV.setWebViewClient(new MyWebViewClient());
        }
    }

    @Override
    public void onPause() {
        super.onPause(); Log.v(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() { super.onStop();
         Log.v(TAG, "-- ON STOP --");
    }

    /**
     * Clears the "isActive" flag before the activity is torn down, so readers of those preferences
     * see the screen as gone.
     */
    @Override
    public void onDestroy() {
        SharedPreferences.Editor sPrefsIsActive = getSharedPreferences("ActivityIsActive", MODE_PRIVATE).edit();
        sPrefsIsActive.putBoolean("isActive", false); sPrefsIsActive.apply();
        Log.v(TAG, "- ON DESTROY -"); super.onDestroy();
    }

    /**
     * Records "isBackPressed" in "BackPressSettings" before the default back handling closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor sPrefsBackPressed = getSharedPreferences("BackPressSettings", MODE_PRIVATE).edit();
        sPrefsBackPressed.putBoolean("isBackPressed", true); sPrefsBackPressed.apply();
        Log.v(TAG, "- ON BackPressed -"); super.onBackPressed();
    }
}
