/*
 * Checks where the welcome screen goes next. With no stored user it opens login, and with a stored
 * logged-in user it opens the main screen and loads that user from storage.
 */
package com.telvario.india.gpstracker;

import android.content.Intent;

import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.WelcomeActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    private Intent launch() {
        // Three seconds of main-looper time are run so the welcome screen's delayed start of the
        // next screen happens, and that intent is returned.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void noStoredUserGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedLoggedInUserGoesToMainScreen() throws Exception {
        signIn();
        // Clearing the in-memory user makes the launch load the user from the database, as the
        // name check afterwards shows.
        DataUtil.setUser(null);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("demo", DataUtil.getUser().getUserName());
    }
}
