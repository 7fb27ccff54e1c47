/*
 * Lets the user edit and save notification settings: a spinner of day counts, a sound checkbox,
 * and a quiet interval made of an enable checkbox and two HH:mm time fields. onCreate binds the
 * views and applies fonts. It then fills the controls from Functions.GetSetings in the order
 * spinner position, sound, quiet flag, from time, to time, and wires the listeners. Tapping a time
 * field sets isFrom and opens a TimePickerDialog whose callback writes the chosen time back to
 * that field. Save writes the same five values as strings to the appSettigs preferences and starts
 * InfoActivity.
 */
package com.telbenix.tt.informer;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingsActivity extends Activity {

    private CheckBox isSoundNotificationOnCheckBox;
    private CheckBox timeCheckBox;
    private TextView fromTime;
    private TextView toTime;
    private Button btnSave;
    private ImageView imgVievlogo;
    /**
     * Position of the selected spinner item; it stays null until onItemSelected runs, and the save
     * handler would then store the text "null".
     */
    public Integer spinnerID;
    /**
     * Tells the shared time callback which field to fill; the click listeners set it just before
     * showing the picker.
     */
    public boolean isFrom;
    TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String hoursText = String.valueOf(hourOfDay);
            String minutesText = String.valueOf(minute);

            // Padding to two digits keeps the HH:mm form that TimeNotification splits at the
            // colon; for example 7 and 5 give "07:05".
            if (hourOfDay < 10){
                hoursText = "0" + hoursText;
            }

            if (minute < 10){
                minutesText = "0" + minutesText;
            }

            if(isFrom) {
                fromTime.setText(hoursText+":"+minutesText);
            }else{
                toTime.setText(hoursText+":"+minutesText);
            }
            System.out.println("Time is " + hoursText + " hours " + minutesText + " minutes");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        imgVievlogo = (ImageView) findViewById(R.id.imageView);
        imgVievlogo.setImageResource(R.drawable.net);

        //кнопка сохранить настройки
        btnSave = (Button) findViewById(R.id.saveSettingsButton);

        //спинер настройки дней до отключения
        Spinner spinner = (Spinner) findViewById(R.id.spinner);

        isSoundNotificationOnCheckBox = (CheckBox) findViewById(R.id.checkBox);
        timeCheckBox = (CheckBox) findViewById(R.id.checkBox2);
        fromTime = (TextView)findViewById(R.id.fromTime);
        toTime = (TextView)findViewById(R.id.toTime);

        //Set portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //получаем элементы, которым задаем шрифт
        TextView textView1 = (TextView) findViewById(R.id.textView1);
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        // These locals use the same ids as the fromTime and toTime fields, so they refer to the
        // same views and the fonts also apply to the fields.
        TextView fromTime = (TextView) findViewById(R.id.fromTime);
        TextView toTime = (TextView) findViewById(R.id.toTime);
        TextView Text5 = (TextView) findViewById(R.id.Text5);
        CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkBox);
        CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkBox2);

        //и применяем изменения
        Bindings.setFont(textView1, "font1");
        Bindings.setFont(textView3, "font1");
        Bindings.setFont(fromTime, "font1");
        Bindings.setFont(toTime, "font1");
        Bindings.setFont(Text5, "font1");
        Bindings.setFont(checkBox1, "font1");
        Bindings.setFont(checkBox2, "font1");
        Bindings.setFont(btnSave, "font1");

        //нажатие на кнопку сохранить настройки
        View.OnClickListener oclBtnSave = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences.Editor settPref = getSharedPreferences("appSettigs", MODE_PRIVATE).edit();

                //переводим все данные из настроек в строки
                String spinerId = String.valueOf(spinnerID);
                String isSoundNotificaiton = String.valueOf(isSoundNotificationOnCheckBox.isChecked());
                String isTimeLock = String.valueOf(timeCheckBox.isChecked());
                // toString drops the underline span added when the settings were loaded, so the
                // stored text is plain HH:mm.
                String timeFrom = fromTime.getText().toString();
                String timeTo = toTime.getText().toString();

                //закидываем все параметры и сохраняем
                settPref.putString("spinnerID", spinerId);
                settPref.putString("soundCheckBox", isSoundNotificaiton);
                settPref.putString("timeCheckBox", isTimeLock);
                settPref.putString("fromTime", timeFrom);
                settPref.putString("toTime", timeTo);
                // commit writes synchronously, so the values are stored before InfoActivity
                // starts.
                settPref.commit();

                ShowToast showToast = new ShowToast();
                showToast.Show(SettingsActivity.this, "Сохраняем...", Gravity.CENTER, Toast.LENGTH_SHORT);
                Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
                startActivity(intent);

            }
        };
        btnSave.setOnClickListener(oclBtnSave);

        //настраиваем спинер
        String[] data = {"7 дней", "5 дней", "3 дня"};
        // Adapter positions 0, 1 and 2 hold the 7, 5 and 3 day labels; the position is what gets
        // saved, not the number of days.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, data);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // заголовок
        spinner.setPrompt("Title");

        Functions fn = new Functions();
        ArrayList<String> settings = fn.GetSetings(this);


        // An empty list leaves the layout defaults; a shorter list or a non-numeric position
        // throws, and the catch stops filling the remaining controls.
        if(settings.size() > 0){
            try{
                System.out.println("111111111111 "+settings.get(0));
                spinner.setSelection(Integer.valueOf(settings.get(0)));
                System.out.println(spinner.getId());
                System.out.println("222222222222 "+settings.get(1));
                isSoundNotificationOnCheckBox.setChecked(Boolean.parseBoolean(settings.get(1)));
                timeCheckBox.setChecked(Boolean.parseBoolean(settings.get(2)));
                fromTime.setText(settings.get(3));
                toTime.setText(settings.get(4));
                System.out.println("333333333333 "+isSoundNotificationOnCheckBox.isChecked());

                // Wrapping the loaded times in u tags underlines them; a newly picked time
                // replaces this with plain text.
                Spanned fromText = Html.fromHtml("<u>"+fromTime.getText()+"</u>");
                fromTime.setText(fromText);
                Spanned toText = Html.fromHtml("<u>"+toTime.getText()+"</u>");
                toTime.setText(toText);

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        //нажатие на выбор времени окончания тихого режима
        View.OnClickListener oclTimeTo = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isFrom = false;
                System.out.println("11111");
                // Ids 1 and 2 keep a separate managed picker for each field.
                showDialog(1);
            }
        };
        toTime.setOnClickListener(oclTimeTo);

        //нажатие на выбор времени начала тихого режима
        View.OnClickListener oclTimeFrom = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("11111");
                isFrom = true;
                showDialog(2);
            }
        };
        fromTime.setOnClickListener(oclTimeFrom);

        //нажатие на выбор значения в спинере
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressWarnings("deprecation")
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The spinner's first child is the view showing the selection; it is recolored and
                // resized on every selection.
                spinnerID = position;
                ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                ((TextView) parent.getChildAt(0)).setTextSize(12);

            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    @Override
    protected Dialog onCreateDialog(int id) {
            // The activity creates each managed dialog once per id and reuses it, so this runs at
            // most once per id while the activity lives. Both pickers start at 22:00 in 24-hour
            // mode, whatever times are stored.
            TimePickerDialog tpd = new TimePickerDialog(this, myCallBack, 22, 0, true);
        return tpd;
    }

}
