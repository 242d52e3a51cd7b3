package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the stub server, points the app's settings at it and runs
 * the app from its launcher activity under Robolectric, printing each screen it reaches. With
 * -Dstart.user and -Dstart.password it also logs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("gpstracker.server", server.getBaseUrl());
        System.setProperty("gpstracker.push.host", "127.0.0.1");
        try {
            Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            print(screen);
            screen = next(screen, 3000);
            String user = System.getProperty("start.user");
            if (user != null && screen.findViewById(R.id.btn_login) != null) {
                ((EditText) screen.findViewById(R.id.edit_user_name)).setText(user);
                ((EditText) screen.findViewById(R.id.edit_password)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.btn_login).performClick();
                screen = next(screen, 10000);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the app for up to the given time until the screen starts another, then opens and
     * prints that one.
     */
    private static Activity next(Activity from, long millis) throws Exception {
        Intent intent = null;
        for (long waited = 0; intent == null && waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return from;
        }
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        print(screen);
        return screen;
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Reached " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
