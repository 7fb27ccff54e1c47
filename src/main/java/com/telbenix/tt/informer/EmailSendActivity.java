/*
 * Shows a form for sending a help or callback request to the server, prefilled from intent extras
 * and from the "emailSettigs" preferences. When Send is pressed, the form is checked and a
 * progress dialog is shown. A new worker thread then runs GetData with form-encoded parameters and
 * waits for its result. The result goes back through the hEmail handler, which saves the email and
 * phone to preferences, shows a toast and opens InfoActivity with the response.
 */
package com.telbenix.tt.informer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

public class EmailSendActivity extends Activity{
  private EditText emailText;
  private EditText abDddress;
  private EditText phone;
  private EditText problemMsg;
  private CheckBox isSoundNotificationOnCheckBox;
    private TextView fromTime;
  private CheckBox timeCheckBox;
    private ImageView imgVievlogo;
  private Button btnSend;
    /**
     * The String fields from operatorID to isCall are filled from same-named intent extras in
     * onCreate and later become the request parameters; the only exception is "email", which
     * arrives as abonEmail.
     */
    public String operatorID;
    public String password;
    public String login;
    public String fio;
    public boolean isFrom;
    public String abonEmail;
    public String phoneNum;
    public String abAddress;
    public Integer spinnerID;
    public Handler hEmail;
    public String isCall;

  @Override
  protected void onCreate(Bundle saveInstanceState){

    super.onCreate(saveInstanceState);
    setContentView(R.layout.email_window);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.net);

    btnSend = (Button) findViewById(R.id.btnSend);
        Bindings.setFont((TextView) findViewById(R.id.textView3), "font1");
        Bindings.setFont((TextView) findViewById(R.id.textView5), "font1");
        Bindings.setFont((TextView) findViewById(R.id.textView6), "font1");
        Bindings.setFont((EditText) findViewById(R.id.emailText), "font1");
        Bindings.setFont((EditText) findViewById(R.id.phone), "font1");
        Bindings.setFont((EditText) findViewById(R.id.problemMsg), "font1");
        Bindings.setFont((EditText) findViewById(R.id.abDddress), "font1");
        Bindings.setFont(btnSend, "font1");

        operatorID = getIntent().getStringExtra("operatorID");
        fio = getIntent().getStringExtra("fio");
        login = getIntent().getStringExtra("login");
        password = getIntent().getStringExtra("password");
        abonEmail = getIntent().getStringExtra("email");
        phoneNum = getIntent().getStringExtra("phone");
        abAddress = getIntent().getStringExtra("abAddress");
        // isCall is compared against the literal strings "true" and "false", so only those two
        // values change behaviour: "true" hides the message and address fields and skips the
        // message-length check.
        isCall = getIntent().getStringExtra("isCall");

      // The preference file is written only by hEmail after a send, so on first launch both values
      // are the empty default.
      SharedPreferences MyPref= getSharedPreferences("emailSettigs",MODE_PRIVATE);
      String emailTextValue = MyPref.getString("email","");
      String phoneTestValue = MyPref.getString("phone","");

      abDddress = (EditText)findViewById(R.id.abDddress);
      emailText = (EditText)findViewById(R.id.emailText);
      phone = (EditText)findViewById(R.id.phone);
      problemMsg = (EditText)findViewById(R.id.problemMsg);


        if(isCall.equals("true")){
            findViewById(R.id.textView6).setVisibility(View.GONE);
            findViewById(R.id.textView8).setVisibility(View.GONE);
            problemMsg.setVisibility(View.GONE);
            abDddress.setVisibility(View.GONE);

        }



      abDddress.setText(abAddress);
        problemMsg.setHint("Укажите вашу проблему, например не работает интернет");

      // A saved email wins over the intent extra; the extra is used only while nothing has been
      // saved yet.
      if(emailTextValue.isEmpty()){
          emailText.setText(abonEmail);
      }else{
          emailText.setText(emailTextValue);
      }

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      phone.setText("");

      problemMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                System.out.println(actionId);
                // Returning true consumes every editor action, not just this one.
                if ( actionId == EditorInfo.IME_ACTION_UNSPECIFIED){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                return true;
            }
        });

        // Created on the UI thread in onCreate, so handleMessage runs on the main looper; the
        // worker thread hands its result over under the Bundle key "strJson".
        hEmail = new Handler(){
        @Override
        public void handleMessage(Message msg) {

          String strJson=msg.getData().getString("strJson");

            System.out.println("EmAIL "+strJson);

            strJson = (strJson == "") ? "Неизвестная ошибка." : strJson;



            final SharedPreferences prefs = getSharedPreferences("emailSettigs",MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
            // Only non-empty fields overwrite the saved values, so clearing a field before sending
            // keeps the previously stored email or phone.
            if(!emailText.getText().toString().isEmpty()){
                editor.putString("email", emailText.getText().toString());
            }
            if(!phone.getText().toString().isEmpty()){
                editor.putString("phone", phone.getText().toString());
            }


          System.out.println(strJson);

          // commit writes synchronously, so the values are stored before InfoActivity starts.
          editor.commit();
            Intent intentInfoInetent = new Intent(EmailSendActivity.this, InfoActivity.class);
            new ShowToast().Show(EmailSendActivity.this,strJson,Gravity.CENTER,Toast.LENGTH_LONG);


            // Together these sleeps block the UI thread for about 1.51 seconds while the toast is
            // queued, before InfoActivity is launched.
            SystemClock.sleep(10);
        SystemClock.sleep(1500);

        // InfoActivity receives the raw server reply under the key "emailResond".
        intentInfoInetent.putExtra("emailResond",strJson);
        startActivity(intentInfoInetent);

        }
      };

    View.OnClickListener sendClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          try {


              // Example: a message of "ab" (length 2) with isCall "false" only shows the toast and
              // sends nothing; with isCall "true" the same text is sent.
              if (problemMsg.getText().toString().length() < 3 && "false".equals(isCall)) {
                  new ShowToast().Show(EmailSendActivity.this, "Вы не написали текст вашего сообщения.", Gravity.CENTER, Toast.LENGTH_LONG);

              } else {
                  ProgressShowDialog.dialogShow(EmailSendActivity.this, "Отправка...");

                  Runnable myRunnable = new Runnable() {
                      @Override
                      public void run() {

                          // The endpoint is resolved at send time from the static
                          // MainActivity.domain.
                          final String url = MainActivity.domain + "sendHelpRequest.php";

                          GetData connGetData = new GetData(EmailSendActivity.this);
                          // User-entered values are URL-encoded with Uri.encode, while operatorID
                          // and isCall are appended as they are.
                          connGetData.execute(url, "login=" + Uri.encode(login) + "&password=" + Uri.encode(password) + "&fio=" + Uri.encode(fio) + "&message=" + Uri.encode(problemMsg.getText().toString()) + "&operatorID=" + operatorID + "&abAddress=" + Uri.encode(abDddress.getText().toString()) + "&phone=" + Uri.encode(phone.getText().toString()) + "&isCall=" + isCall);
                          // If get() is interrupted or GetData fails, strJson stays empty and is
                          // still posted to the handler, so the UI flow continues.
                          String strJson = "";
                          try {
                              strJson = connGetData.get();
                          } catch (InterruptedException e) {
                              e.printStackTrace();
                          } catch (ExecutionException e) {
                              e.printStackTrace();
                          }

                          System.out.println("11111");
                          Message msgObj = hEmail.obtainMessage();
                          Bundle b = new Bundle();
                          b.putString("strJson", strJson);
                          msgObj.setData(b);
                          System.out.println("handle ema");
                          hEmail.sendMessage(msgObj);

                      }
                  };

                  // Each accepted click starts its own thread, so the network wait stays off the
                  // UI thread.
                  Thread mythread = new Thread(myRunnable);
                  mythread.start();
              }

          }catch (Exception apiException){
              apiException.printStackTrace();
          }
      }
    };
    btnSend.setOnClickListener(sendClickListener);


  }

}
