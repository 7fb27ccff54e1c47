package com.telbenix.tt.informer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.OperatorServer;

/** Runs each test against its own stand-in operator server, with MainActivity.domain pointed at it. */
abstract class ServerTest {

    OperatorServer server;

    @Before
    public void startServer() throws IOException {
        useData(OperatorServer.DATA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void useData(Path data) throws IOException {
        if (server != null) server.stop();
        server = new OperatorServer(data, 0);
        MainActivity.domain = server.address();
    }

    /** The stand-in's data with these account rows added. */
    static Path dataWith(String... rows) throws IOException {
        String text = new String(Files.readAllBytes(OperatorServer.DATA), StandardCharsets.UTF_8);
        int header = text.indexOf("login\t");
        int end = text.indexOf('\n', header) + 1;
        text = text.substring(0, end) + String.join("\n", rows) + "\n" + text.substring(end);
        Path file = Files.createTempFile("operator-data", ".tsv");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The password of every account that account() makes: it holds characters that a URL reserves. */
    static final String PASSWORD = "p&w+#1";

    /** An account row of the data file. */
    static String account(String login, double balance, double tarifCost, double servicesCost, int dailyRent,
                          String status, double credit, String operatorID) {
        return String.join("\t", login, PASSWORD, "Тест " + login, "" + balance, "Тариф", "" + tarifCost, "" + servicesCost,
                "" + dailyRent, status, "" + credit, "false", operatorID, "грн", login + "@mail.example",
                "+380500000000", "D-" + login, "K-" + login, "ул. Тестовая, 1", "https://app.operator.example/t");
    }

    /** Saves a login as a past login would. */
    static void saveLogin(String login, String password) {
        ContentValues cv = new ContentValues();
        cv.put("login", login);
        cv.put("password", password);
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("ttData", null, cv);
    }

    /** Idles the main looper until done holds, while background threads work. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    static Intent nextStartedActivity() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts MainActivity, enters the login and password and taps the login button. */
    static MainActivity tapLogin(String login, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.loginField)).setText(login);
        ((EditText) main.findViewById(R.id.passwordField)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
        return main;
    }

    /** Logs in and opens the InfoActivity that the login starts. */
    static ActivityController<InfoActivity> loginToInfo(String login, String password) {
        tapLogin(login, password);
        return Robolectric.buildActivity(InfoActivity.class, nextStartedActivity()).setup();
    }
}
