/*
 * Checks login. A successful sign-in stores the user from the server, with its id, display name,
 * logged-in flag and the same token as the in-memory user. A missing password is refused on the
 * screen, and a wrong one is refused by the server without starting any screen.
 */
package com.telvario.india.gpstracker;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void logInStoresTheLoggedInUser() throws Exception {
        signIn();
        // The first stored row is the one written by this sign-in.
        User user = AppApplication.getNewSession().getUserDao().loadAll().get(0);
        assertEquals("demo", user.getUserName());
        assertEquals(1001, user.getUserId());
        assertEquals("Demo User", user.getDisplayName());
        assertTrue(user.getLoginState());
        assertEquals(user.getToken(), DataUtil.getUser().getToken());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_user_name, "demo");
        click(login, R.id.btn_login);
        // The missing password is caught locally, so the toast is read at once without waiting.
        assertEquals("Введите пароль", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edit_password, "wrong");
        click(login, R.id.btn_login);
        // The refusal needs the server's answer, so the toast is awaited. No next screen is
        // started.
        waitForToast(login.getString(R.string.validation_incorrect_username_password));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
