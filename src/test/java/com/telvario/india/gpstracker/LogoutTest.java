/*
 * Checks token renewal and logout. A stale token is renewed and the device query is retried. A
 * token refresh that first fails to connect is retried once the server is reachable, and still
 * reaches its callback. Logging out from the drawer opens login with the last user name but no
 * password, and the stored user is marked logged out.
 */
package com.telvario.india.gpstracker;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LogoutTest extends AppTestBase {

    /**
     * A stale token gets LogOut; it is renewed and the retried device query goes through.
     */
    @Test
    public void staleTokenIsRenewedAndTheRequestRetried() throws Exception {
        signIn();
        DataUtil.getUser().setToken("stale");
        mainWithDevices();
        assertFalse("stale".equals(DataUtil.getUser().getToken()));
    }

    /**
     * A refresh that finds no network is tried again, so its caller still gets the new token.
     */
    @Test
    public void tokenRefreshWithoutNetworkIsTriedAgain() throws Exception {
        signIn();
        final String[] renewed = new String[1];
        // Loopback port 1, where the first refresh attempt is expected to fail to connect.
        System.setProperty("gpstracker.server", "http://127.0.0.1:1");
        DataUtil.updateToken(new OnTokenUpdateDone() {
            @Override
            public void onUpdateTokenSuccess(String token) {
                renewed[0] = token;
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppApplication.getOkHttpClient().dispatcher().runningCallsCount() == 0;
            }
        });
        // The retry reaches mServer only if the base URL is read again after this point.
        System.setProperty("gpstracker.server", mServer.getBaseUrl());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return renewed[0] != null;
            }
        });
        assertEquals(DataUtil.getUser().getToken(), renewed[0]);
    }

    @Test
    public void logoutGoesToLoginWithTheLastUserRemembered() throws Exception {
        signIn();
        MainActivity main = mainWithDevices();
        // Drawer item 7 is logout. The login screen is built from the intent that logout started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                pickFromDrawer(main, 7, LoginActivity.class)).setup().get();
        assertEquals("demo", text(login, R.id.edit_user_name));
        // the password is not kept in the preferences after logout, so it is typed again
        assertEquals("", text(login, R.id.edit_password));
        assertEquals("", SharedPreferencesUtils.getInstance().getString(SharedPreferencesUtils.KEY_LAST_PASSWORD));
        User stored = AppApplication.getNewSession().getUserDao().loadAll().get(0);
        // The stored user row remains but is marked logged out.
        assertFalse(stored.getLoginState());
    }
}
