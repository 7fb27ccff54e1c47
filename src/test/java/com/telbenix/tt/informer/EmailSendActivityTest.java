/*
 * Covers EmailSendActivity as opened from the account screen: a help request with a message, a
 * call-back request without one, and refusal of a too-short message. Each test logs in, taps one
 * button on InfoActivity and builds the screen from the intent that tap produced; the results are
 * read from toasts, the stub server's recorded requests and the "emailSettigs" preferences.
 */
package com.telbenix.tt.informer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailSendActivityTest extends ServerTest {

    /** Opens EmailSendActivity from the account screen's button. */
    private static Intent requestScreenFrom(int button) {
        // The button decides which request form the returned intent opens, so the same intent can
        // rebuild the same form later.
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        info.findViewById(button).performClick();
        return nextStartedActivity();
    }

    @Test
    public void helpRequestIsSentShownAndItsEmailAndPhoneRemembered() {
        Intent request = requestScreenFrom(R.id.buttonSendMail);
        EmailSendActivity screen = Robolectric.buildActivity(EmailSendActivity.class, request).setup().get();
        EditText email = screen.findViewById(R.id.emailText);
        assertEquals("ivanov@mail.example", email.getText().toString());

        email.setText("home@mail.example");
        ((EditText) screen.findViewById(R.id.phone)).setText("+380671234567");
        ((EditText) screen.findViewById(R.id.problemMsg)).setText("Нет интернета & ТВ с утра");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "Заявка №1 принята. Мы свяжемся с вами.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Нет интернета & ТВ с утра", server.helpRequests.get(0).get("message"));
        assertEquals("+380671234567", server.helpRequests.get(0).get("phone"));
        assertEquals(InfoActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Rebuilding from the same intent shows the edited address rather than the account's,
        // proving the address was stored on sending.
        EmailSendActivity again = Robolectric.buildActivity(EmailSendActivity.class, request).setup().get();
        assertEquals("home@mail.example", ((EditText) again.findViewById(R.id.emailText)).getText().toString());
        assertEquals("+380671234567", screen.getSharedPreferences("emailSettigs", 0).getString("phone", ""));
    }

    @Test
    public void callBackRequestHidesMessageAndAddressAndIsSent() {
        EmailSendActivity screen = Robolectric.buildActivity(EmailSendActivity.class,
                requestScreenFrom(R.id.buttonBackCall)).setup().get();
        // In the call-back form all four of these views are gone, so only contact details are
        // sent.
        for (int id : new int[]{R.id.problemMsg, R.id.abDddress, R.id.textView6, R.id.textView8}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Заявка на обратный звонок №1"));
        assertEquals("true", server.helpRequests.get(0).get("isCall"));
    }

    @Test
    public void helpRequestUnderThreeCharactersIsRefusedWithoutSending() {
        EmailSendActivity screen = Robolectric.buildActivity(EmailSendActivity.class,
                requestScreenFrom(R.id.buttonSendMail)).setup().get();
        ((EditText) screen.findViewById(R.id.problemMsg)).setText("ab");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Вы не написали текст вашего сообщения.", ShadowToast.getTextOfLatestToast());
        // The pause lets a wrongly started send reach the server before the empty list is checked.
        waitFor(() -> true);
        assertTrue(server.helpRequests.isEmpty());
    }
}
