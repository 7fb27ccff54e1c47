/*
 * Robolectric tests of the news check and the home-screen widget against the server that
 * ServerTest starts. They call Functions.ContactAndNewsParse directly, log in through the
 * ServerTest helpers, and drive widgets that ShadowAppWidgetManager creates. The state they check
 * is shared through SharedPreferences: "isNewsMess" in MainSettings marks unseen news, "balance"
 * keeps the last balance text, and "idsList" keeps the widget ids.
 */
package com.telbenix.tt.informer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NewsAndWidgetTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A key that was never written reads as false, so the flag is only true after something sets
     * it.
     */
    private boolean newsFlag() {
        return app.getSharedPreferences("MainSettings", 0).getBoolean("isNewsMess", false);
    }

    @Test
    public void newsCheckReadsContactsAndNewsAndFlagsOnlyUnseenNews() {
        // The parse fetches contacts and news from MainActivity.domain and fills the static lists
        // on MainActivity.
        new Functions().ContactAndNewsParse(app);
        assertEquals(Arrays.asList("+380621234567", "+380501234567"), MainActivity.contactsTexts);
        assertEquals(2, MainActivity.newsTexts.size());
        assertTrue(MainActivity.newsTexts.get(1).startsWith("10.12.2026 Профилактика"));
        assertTrue(newsFlag());

        // With the flag cleared, a second parse of the same news must leave it false, so it is
        // raised only by news not seen before.
        app.getSharedPreferences("MainSettings", 0).edit().putBoolean("isNewsMess", false).commit();
        new Functions().ContactAndNewsParse(app);
        assertFalse(newsFlag());
    }

    @Test
    public void unseenNewsAtLoginOpensTheNewsTab() {
        InfoActivity info = loginToInfo("ivanov", "qwerty1").get();
        // The login leaves unseen news, so InfoActivity opens on the news tab, and showing that
        // tab clears the flag (next line).
        assertEquals("Новости", shadowOf(shadowOf(info.tabHost).getCurrentTabSpec()).getIndicatorLabel());
        assertFalse(newsFlag());
    }

    @Test
    public void widgetPlacedAfterLoginShowsBalanceAndNewsIconRefreshesAndOpensTheApp() throws IOException {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // No login is saved yet, so the widget keeps the layout's placeholder text.
        int beforeLogin = widgets.createWidget(Widget.class, R.layout.widget);
        assertEquals("Баланс", balanceText(widgets, beforeLogin));

        // The balance 42 is widened to the double 42.0, so the server sends "42.0" and the widget
        // shows "42.0 грн".
        useData(dataWith(account("widgetuser", 42, 150, 0, 1, "Активна", 0, "5656")));
        saveLogin("widgetuser", PASSWORD);
        app.getSharedPreferences("MainSettings", 0).edit().putBoolean("isNewsMess", true).commit();
        int widget = widgets.createWidget(Widget.class, R.layout.widget);
        // The widget fetches the balance off the main thread, so the looper is idled until the
        // text arrives.
        waitFor(() -> "42.0 грн".equals(balanceText(widgets, widget)));
        assertEquals("42.0 грн", app.getSharedPreferences("balance", 0).getString("balance", null));
        assertEquals(String.valueOf(widget), app.getSharedPreferences("idsList", 0).getString("idsList", ""));
        assertEquals(View.VISIBLE, widgets.getViewFor(widget).findViewById(R.id.imageView4).getVisibility());

        // useData restarts the server on a new port with balance 77; tapping imageView5 must fetch
        // again, which proves the refresh icon works.
        useData(dataWith(account("widgetuser", 77, 150, 0, 1, "Активна", 0, "5656")));
        widgets.getViewFor(widget).findViewById(R.id.imageView5).performClick();
        waitFor(() -> "77.0 грн".equals(balanceText(widgets, widget)));

        widgets.getViewFor(widget).findViewById(R.id.imageView4).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    private static String balanceText(ShadowAppWidgetManager widgets, int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.tv)).getText().toString();
    }
}
