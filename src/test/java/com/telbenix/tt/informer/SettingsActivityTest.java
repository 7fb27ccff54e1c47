/*
 * Tests that SettingsActivity saves its spinner, two check boxes and a from–to time range into the
 * "appSettigs" preferences and then returns to InfoActivity. A second SettingsActivity built from
 * the same intent must show the saved values again. A second test shows that a malformed stored
 * value stops the restore before later entries are applied. Times are set through the
 * TimePickerDialog that tapping a time label opens.
 */
package com.telbenix.tt.informer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTest {

    /**
     * Taps a time label and confirms the picker that the tap opens. Confirming with the positive
     * button is what writes the chosen time back to the label.
     */
    private static void pickTime(SettingsActivity settings, int label, int hour, int minute) {
        settings.findViewById(label).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsAreSavedAndShownAgain() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        info.findViewById(R.id.settingsButton).performClick();
        Intent open = nextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkBox2)).setChecked(true);
        // Single-digit values are picked here so the saved text can show zero padding: 7 and 5 are
        // stored as "07:05".
        pickTime(settings, R.id.fromTime, 23, 15);
        pickTime(settings, R.id.toTime, 7, 5);
        // Idles the main looper once, so callbacks that the dialogs posted run before Save reads
        // the labels.
        waitFor(() -> true);
        settings.findViewById(R.id.saveSettingsButton).performClick();

        SharedPreferences saved = settings.getSharedPreferences("appSettigs", 0);
        // The spinner position is stored as a string, not an int.
        assertEquals("2", saved.getString("spinnerID", ""));
        assertEquals("23:15", saved.getString("fromTime", ""));
        assertEquals("07:05", saved.getString("toTime", ""));
        assertEquals(InfoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Spinner position 2 yields 3 from GetSettingsNotifDays, per this assertion.
        assertEquals(3, (int) new Functions().GetSettingsNotifDays(settings));

        // The same intent is reused, so any values shown can only come from the saved preferences.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox2)).isChecked());
        assertEquals("23:15", ((TextView) again.findViewById(R.id.fromTime)).getText().toString());
        assertEquals("07:05", ((TextView) again.findViewById(R.id.toTime)).getText().toString());
    }

    @Test
    public void restoreStopsAtAMalformedEntry() {
        // Only spinnerID is malformed, yet the check box stays unchecked and fromTime keeps its
        // default "22:00" instead of "20:00". Restore therefore stops at the bad entry rather than
        // skipping it and going on.
        RuntimeEnvironment.getApplication().getSharedPreferences("appSettigs", 0).edit()
                .putString("spinnerID", "null").putString("soundCheckBox", "true").putString("timeCheckBox", "true")
                .putString("fromTime", "20:00").putString("toTime", "06:00").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBox)).isChecked());
        assertEquals("22:00", ((TextView) settings.findViewById(R.id.fromTime)).getText().toString());
    }
}
