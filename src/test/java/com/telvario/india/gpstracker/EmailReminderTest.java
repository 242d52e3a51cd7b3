/*
 * Checks the reminder dialog that asks users without a valid email to add one. The reminder is
 * shown at most once per calendar day, and the time it was shown is kept under
 * check_email_last_time in the preferences. An account whose email was bound on the server gets no
 * reminder and no stored time. A server that answers an account query with an empty list must not
 * throw on any thread. Helpers count shown dialogs by their message text and wait until OkHttp has
 * no running or queued call before draining the main looper.
 */
package com.telvario.india.gpstracker;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvario.india.gpstracker.model.CheckEmail;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmailReminderTest extends AppTestBase {
    /**
     * Matched exactly against each shown dialog's standard message view.
     */
    private static final String REMINDER = "Reminder: Please fill-in your email address in settings for "
            + "verification if you forget your password.";
    /**
     * Preference key that holds the time, in milliseconds, when the reminder was last shown.
     */
    private static final String KEY = "check_email_last_time";

    @Test
    public void reminderIsShownOnceADayWithoutAValidEmail() throws Exception {
        signIn();
        long before = System.currentTimeMillis();
        startMain();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reminders() == 1;
            }
        });
        // The stored time is no earlier than the start of this test, so it was written when the
        // reminder appeared.
        assertTrue(SharedPreferencesUtils.getInstance().getLong(KEY) >= before);
        ShadowDialog.getLatestDialog().dismiss();

        // A second start on the same day must not show the reminder again.
        startMain();
        waitForRequests();
        assertEquals(1, reminders());

        // last shown a year ago today: another day, so shown again
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        SharedPreferencesUtils.getInstance().putLong(KEY, yearAgo.getTimeInMillis());
        startMain();
        waitForRequests();
        assertEquals(2, reminders());
    }

    @Test
    public void noReminderWhenTheAccountHasAValidEmail() throws Exception {
        signIn();
        // the account's email was bound elsewhere: code requested and confirmed on the server
        bindEmail("BeginBindEmailVerify", "");
        bindEmail("EndBindEmailVerify", mServer.getLastEmailCode());
        startMain();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "demo@example.com".equals(AppApplication.getNewSession().getUserDao()
                        .load(DataUtil.getUser().getId()).getEmail());
            }
        });
        waitForRequests();
        assertEquals(0, reminders());
        // The reminder time was never recorded for an account with a valid email.
        assertEquals(0, SharedPreferencesUtils.getInstance().getLong(KEY));
    }

    @Test
    public void anEmptyAccountListIsNoCrash() throws Exception {
        signIn();
        // a server that finds no account for the request answers with an empty list
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("[]".getBytes());
                ex.close();
            }
        });
        empty.start();
        // Points the app's requests at this server through the gpstracker.server property.
        System.setProperty("gpstracker.server", "http://127.0.0.1:" + empty.getAddress().getPort());
        // Exceptions from any thread are recorded here so the test can fail on a crash in a
        // background callback.
        final Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                uncaught[0] = e;
            }
        });
        try {
            new CheckEmail().check(RuntimeEnvironment.getApplication());
            waitForRequests();
            // the callback's thread ends after the call is counted done
            Thread.sleep(300);
            assertNull(uncaught[0]);
            assertEquals(0, reminders());
        } finally {
            // Restores the previous handler and stops the server even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            empty.stop(0);
        }
    }

    private static void startMain() {
        start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Waits until the app's requests, the email check among them, are answered.
     */
    private static void waitForRequests() throws Exception {
        // Counts queued calls as well as running ones, so a request waiting for a free slot is not
        // missed.
        final Dispatcher dispatcher = AppApplication.getOkHttpClient().dispatcher();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
            }
        });
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Dialogs without a standard message view return null and are skipped.
     */
    private static int reminders() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null && REMINDER.equals(message.getText().toString())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends the two JSON fields for the given Account endpoint. The code is empty for the request
     * that begins verification.
     */
    private void bindEmail(String path, String code) throws Exception {
        post("Account/" + path, "\"EmailAddress\":\"demo@example.com\",\"VerifyCode\":\"" + code + "\"");
    }
}
