/*
 * Checks MainActivity's login screen against the stub server: its fonts, a login by button or by
 * the keyboard's done action, the toast shown for each failure, the auto-login with saved details,
 * and the days-left value handed to InfoActivity. Successful logins are read from the started
 * activity and service intents and from the saved database row, and some tests change the network
 * or the domain between taps.
 */
package com.telbenix.tt.informer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsLoginFieldsInFont1() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.loginField));
        // All four views use font1, the name FontCache turns into "fonts/font1.ttf".
        for (int id : new int[]{R.id.textView, R.id.passwordText, R.id.passwordField, R.id.loginButton}) {
            TextView view = activity.findViewById(id);
            assertEquals("fonts/font1.ttf", shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
        }
    }

    @Test
    public void loginButtonSavesLoginStartsServiceAndOpensAccount() {
        tapLogin("ivanov", "qwerty1");
        Intent info = nextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Иванов Иван Иванович", info.getStringExtra("fio"));
        assertEquals(2L * LocalDate.now().lengthOfMonth(), info.getLongExtra("daysRamain", -1));
        // The row that later auto-logins read holds login then password.
        String[] saved = DBFunctions.GetDataFromTTDataTable(new DBHelper(app).getReadableDatabase());
        assertEquals("ivanov", saved[0]);
        assertEquals("qwerty1", saved[1]);
        assertEquals(NotificationServiceLT.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void doneOnPasswordLogsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.loginField)).setText("sidorov");
        EditText password = main.findViewById(R.id.passwordField);
        password.setText("qwerty3");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Сидоров Сидор Сидорович", nextStartedActivity().getStringExtra("fio"));
    }

    @Test
    public void eachLoginErrorShowsItsToastAndARetryWorks() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the toast appears at once and no progress dialog is created, so
        // no request was sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = tapLogin("ivanov", "wrong");
        assertEquals("Приложению необходимо подключение к интернет.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(network);
        main.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ProgressShowDialog.dialog.isShowing());

        // A bad address yields the unexpected-reply toast; the dialog must be hidden before the
        // next tap.
        MainActivity.domain = server.address() + "missing/";
        ((EditText) main.findViewById(R.id.passwordField)).setText("qwerty1");
        main.findViewById(R.id.loginButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Неожианый ответ сервера."));
        waitFor(() -> !ProgressShowDialog.dialog.isShowing());

        MainActivity.domain = server.address();
        main.findViewById(R.id.loginButton).performClick();
        assertEquals(InfoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // After the retry succeeds, exactly one account screen has been opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void autoLoginWithSavedLoginUnlessBackWasPressed() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ivanov", nextStartedActivity().getStringExtra("login"));

        // Back from the account screen suppresses the very next auto-login only; the third start
        // logs in again.
        info.onBackPressed();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ivanov", nextStartedActivity().getStringExtra("login"));
    }

    @Test
    public void daysLeftAtLoginFollowTheRentKind() throws Exception {
        useData(dataWith(
                account("dayUnder", 100, 150, 0, 1, "Активна", 0, "5656"),
                account("dayAbove", 400, 150, 50, 1, "Активна", 0, "5656"),
                account("dayBetween", 180, 150, 50, 1, "Активна", 0, "5656"),
                account("monthEnough", 500, 200, 200, 0, "Активна", 0, "5656"),
                account("monthShort", 100, 200, 200, 0, "Активна", 0, "5656"),
                account("monthOff", 100, 200, 200, 0, "Отключена", 0, "5656"),
                account("monthCredit", 150, 100, 100, 0, "Активна", 100, "5656")));
        LocalDate today = LocalDate.now();
        int days = today.lengthOfMonth();
        long toMonthEnd = days - today.getDayOfMonth();
        MainActivity main = tapLogin("dayUnder", PASSWORD);
        // For dayUnder in a 30-day month: 100/(150/30)=20 days.
        assertEquals(Math.round(100 / (150.0 / days)), nextStartedActivity().getLongExtra("daysRamain", -1));
        // dayAbove in a 30-day month is expected as 400/(200/30)=60, dividing by 200 rather than
        // 150.
        assertEquals(Math.round(400 / (200.0 / days)), daysAtLogin(main, "dayAbove"));
        assertEquals(Math.round(180 / (150.0 / days)), daysAtLogin(main, "dayBetween"));
        // On the 10th of a 30-day month monthEnough expects 60+20=80, monthShort 20 and monthOff
        // 0; monthCredit expects the same as monthEnough.
        assertEquals(2 * 30 + toMonthEnd, daysAtLogin(main, "monthEnough"));
        assertEquals(toMonthEnd, daysAtLogin(main, "monthShort"));
        assertEquals(0, daysAtLogin(main, "monthOff"));
        assertEquals(2 * 30 + toMonthEnd, daysAtLogin(main, "monthCredit"));
    }

    private long daysAtLogin(MainActivity main, String login) {
        ((EditText) main.findViewById(R.id.loginField)).setText(login);
        main.findViewById(R.id.loginButton).performClick();
        return nextStartedActivity().getLongExtra("daysRamain", -1);
    }

    @Test
    public void otherOperatorsAccountIsRefused() {
        tapLogin("tvviewer", "qwerty5");
        // An account of another operator is refused with ktvErrorText, and no screen opens.
        waitFor(() -> app.getString(R.string.ktvErrorText).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ProgressShowDialog.dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
