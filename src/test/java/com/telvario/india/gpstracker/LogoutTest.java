package com.telvario.india.gpstracker;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTestBase {

    /**
     * Also covers the token refresh: a stale token gets LogOut, is renewed, and the retried device
     * query goes through.
     */
    @Test
    public void staleTokenIsRenewedThenLogoutRemembersTheLastUser() throws Exception {
        signIn();
        DataUtil.getUser().setToken("stale");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView devices = (RecyclerView) main.findViewById(R.id.rv_devices);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return devices.getAdapter() != null && devices.getAdapter().getItemCount() == 3;
            }
        });
        assertFalse("stale".equals(DataUtil.getUser().getToken()));

        // Robolectric draws no frames, so the drawer's slide is played without animation.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        shadowOf(menu).performItemClick(7);
        drawer.closeDrawer(GravityCompat.START, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                nextStarted(main, LoginActivity.class)).setup().get();
        assertEquals("demo", ((android.widget.EditText) login.findViewById(R.id.edit_user_name)).getText().toString());
        assertEquals("demo123", ((android.widget.EditText) login.findViewById(R.id.edit_password)).getText().toString());
        User stored = AppApplication.getNewSession().getUserDao().loadAll().get(0);
        assertFalse(stored.getLoginState());
    }
}
