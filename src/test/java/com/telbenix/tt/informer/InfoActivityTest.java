/*
 * Exercises InfoActivity after a real login against the stub server: the fields and colours it
 * shows, its tabs and web pages, refresh with its 60-second limit, credit, card payment, links and
 * the speed test. Some tests swap the account data or the domain partway through to reach the
 * error paths. The static helpers getLatnamesDays and FileDownloadClass.round are checked directly
 * with worked values.
 */
package com.telbenix.tt.informer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest extends ServerTest {

    private static String text(InfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void accountScreenShowsEveryFieldAndTheTabs() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        // This account's expected days are twice the current month's length, 62 in a 31-day month.
        long days = 2L * LocalDate.now().lengthOfMonth();
        assertEquals("Иванов Иван Иванович", text(info, R.id.textViewFio));
        assertEquals("Посуточный 100 Мбит", text(info, R.id.textViewTarif));
        assertEquals("300.0 грн", text(info, R.id.textViewBalance));
        assertEquals("70011001", text(info, R.id.textViewKodOplati));
        assertEquals("D-1001", text(info, R.id.textViewNDogovora));
        assertEquals("Активна", text(info, R.id.textViewStatus));
        assertEquals(days + " " + InfoActivity.getLatnamesDays(days), text(info, R.id.textViewDaysRamain));
        assertEquals("Не установлен", text(info, R.id.textViewCreditStatus));
        // Only counts under four days turn red; petrov's 0 days below shows that case.
        assertNotEquals(Color.RED, ((TextView) info.findViewById(R.id.textViewDaysRamain)).getCurrentTextColor());
        TextView balance = info.findViewById(R.id.textViewBalance);
        assertEquals("fonts/font1.ttf", shadowOf(balance.getTypeface()).getFontDescription().getFamilyName());

        // Tab tags do not follow display order: tag5 comes before tag3, and tag4 is not added at
        // all.
        String[][] tabs = {{"tag1", "Главная"}, {"tag2", "Новости"}, {"tag5", "Тарифы"}, {"tag3", "Контакты"}};
        for (String[] tab : tabs) {
            assertEquals(tab[1], shadowOf(shadowOf(info.tabHost).getSpecByTag(tab[0])).getIndicatorLabel());
        }
        assertNull(shadowOf(info.tabHost).getSpecByTag("tag4"));
        assertEquals(MainActivity.domain + "newsAndContacts.php?operator=3&firstLoad=true",
                shadowOf((WebView) info.findViewById(R.id.WebView)).getLastLoadedUrl());
        assertEquals(MainActivity.domain + "newsAndContacts.php?operator=3&getContacts=true",
                shadowOf((WebView) info.findViewById(R.id.WebView2)).getLastLoadedUrl());
        // The tariff page gets "5656" as operator while the news and contacts pages get 3.
        assertEquals(MainActivity.domain + "tarif.php?operator=5656&login=ivanov&token=" + info.token + "&app=true",
                shadowOf((WebView) info.findViewById(R.id.WebViewPayCards)).getLastLoadedUrl());
    }

    @Test
    public void underFourDaysIsMarkedRed() {
        InfoActivity below = loginToInfo("petrov", "qwerty2").get();
        assertEquals("0 дней", text(below, R.id.textViewDaysRamain));
        assertEquals(Color.RED, ((TextView) below.findViewById(R.id.textViewDaysRamain)).getCurrentTextColor());
        assertNotEquals(Color.RED, ((TextView) below.findViewById(R.id.textViewStatus)).getCurrentTextColor());
    }

    @Test
    public void disconnectedAccountIsMarkedRed() {
        InfoActivity off = loginToInfo("kozlov", "qwerty4").get();
        assertEquals(Color.RED, ((TextView) off.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        // A disconnected account also hides the payment code and the credit button.
        assertEquals(View.GONE, off.findViewById(R.id.textViewKodOplati).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.buttonCredit).getVisibility());
    }

    @Test
    public void refreshFromButtonAndOnResumeWithTheWaitMessageInside60s() throws IOException {
        useData(dataWith(account("monthly", 300, 200, 200, 0, "Активна", 0, "5656")));
        ActivityController<InfoActivity> controller = loginToInfo("monthly", PASSWORD);
        InfoActivity info = controller.get();
        TextView balance = info.findViewById(R.id.textViewBalance);
        balance.setText("");
        ((TextView) info.findViewById(R.id.textViewDaysRamain)).setText("");
        info.findViewById(R.id.buttonCheckState).performClick();
        waitFor(() -> balance.getText().toString().equals("300.0 грн"));
        // Expected days are 30 plus the days left in this month; on the 10th of a 31-day month,
        // 30+31-10=51.
        long days = 30 + LocalDate.now().lengthOfMonth() - LocalDate.now().getDayOfMonth();
        assertEquals(days + " " + InfoActivity.getLatnamesDays(days), text(info, R.id.textViewDaysRamain));

        // A second tap inside 60 seconds shows the wait message instead of refreshing.
        info.findViewById(R.id.buttonCheckState).performClick();
        waitFor(() -> true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Обновление информации в биллинге происходит не чаще"));

        // Clearing this store removes the 60-second limit, so the resume below may refresh again.
        info.getSharedPreferences("LoadInfoFromInet", 0).edit().clear().commit();
        balance.setText("");
        controller.pause().resume();
        waitFor(() -> balance.getText().toString().equals("300.0 грн"));
    }

    @Test
    public void refreshErrorsShowTheServersMessageOrAnUnknownError() throws IOException {
        useData(dataWith(account("changed", 300, 150, 0, 1, "Активна", 0, "5656")));
        InfoActivity info = loginToInfo("changed", PASSWORD).get();
        // The default data does not hold "changed", so the refresh is answered as a wrong login.
        useData(OperatorServer.DATA);
        info.findViewById(R.id.buttonCheckState).performClick();
        waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ProgressShowDialog.dialog.isShowing());

        info.getSharedPreferences("LoadInfoFromInet", 0).edit().clear().commit();
        // An address under "missing/" gives a reply the app cannot read, which it reports as an
        // unknown error.
        MainActivity.domain = server.address() + "missing/";
        info.findViewById(R.id.buttonCheckState).performClick();
        waitFor(() -> "Неизвестная ошибка.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ProgressShowDialog.dialog.isShowing());
    }

    @Test
    public void creditIsGrantedToAnAccountBelowZero() {
        InfoActivity info = loginToInfo("petrov", "qwerty2").get();
        TextView status = info.findViewById(R.id.textViewCreditStatus);
        assertEquals("Не установлен", status.getText().toString());
        info.findViewById(R.id.buttonCredit).performClick();
        waitFor(() -> status.getText().toString().equals("Установлен"));
        assertEquals("Кредит установлен на сумму 150 грн", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditIsRefusedWhileDaysAreLeft() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        // ivanov still has days left, so the refusal toast appears at once and the status stays
        // unchanged.
        info.findViewById(R.id.buttonCredit).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Вы в кредите пока не нуждаетесь."));
        waitFor(() -> true);
        assertEquals("Не установлен", text(info, R.id.textViewCreditStatus));
    }

    @Test
    public void dayWordFollowsTheLastDigits() {
        assertEquals("день", InfoActivity.getLatnamesDays(1L));
        // The word follows the last digits: 1 and 21 take "день", 3 takes "дня", 5 and 11 take
        // "дней".
        assertEquals("дня", InfoActivity.getLatnamesDays(3L));
        assertEquals("дней", InfoActivity.getLatnamesDays(5L));
        assertEquals("дней", InfoActivity.getLatnamesDays(11L));
        assertEquals("день", InfoActivity.getLatnamesDays(21L));
    }

    @Test
    public void payByCardOpensCardsPageWithLoginAndToken() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        info.findViewById(R.id.buttonPayCard).performClick();
        PayCards pay = Robolectric.buildActivity(PayCards.class, nextStartedActivity()).setup().get();
        assertFalse(info.token.isEmpty());
        assertEquals(MainActivity.domain + "cards.php?login=ivanov&token=" + info.token,
                shadowOf((WebView) pay.findViewById(R.id.WebViewPayCards)).getLastLoadedUrl());
    }

    @Test
    public void balanceLogoAndTerminalsOpenTheirPages() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        info.findViewById(R.id.textViewBalance).performClick();
        assertEquals(info.getString(R.string.url_oplati), nextStartedActivity().getDataString());
        info.findViewById(R.id.imageView).performClick();
        assertEquals(info.getString(R.string.site_url), nextStartedActivity().getDataString());
        info.findViewById(R.id.buttonTer).performClick();
        assertEquals("https://app.operator.example/terminals.php?city=1", nextStartedActivity().getDataString());
    }

    @Test
    public void speedTestDownloadsTheChosenFileAndShowsTheResult() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        // The proxy properties send the app's HTTP downloads to the stub server, and they are
        // cleared in finally so other tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        try {
            info.findViewById(R.id.buttonSpeedTest).performClick();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // The speed test shows two dialogs at once; the last one shown is on top and answered
            // first.
            AlertDialog servers = (AlertDialog) dialogs.get(dialogs.size() - 2);
            AlertDialog sizes = (AlertDialog) dialogs.get(dialogs.size() - 1);
            sizes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            servers.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor(() -> "Результаты теста".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(result.startsWith("Направление: Донецк\nВремя загрузки 16 Мегабайт:"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void roundGoesHalfUpAndTakesAtLeastOnePlace() {
        // 0.125 is exact in binary, so 0.13 shows true half-up rounding; 2.56 with 0 places gives
        // 2.6, so at least one place is kept.
        assertEquals(0.13, FileDownloadClass.round(0.125, 2), 0);
        assertEquals(3.14, FileDownloadClass.round(3.14159, 2), 0);
        assertEquals(2.6, FileDownloadClass.round(2.56, 0), 0);
    }
}
