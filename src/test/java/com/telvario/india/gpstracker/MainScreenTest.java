package com.telvario.india.gpstracker;

import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.ui.DeviceProfileActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.ui.SettingActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void devicesLoadAndTappedDeviceShowsOnMap() throws Exception {
        signIn();
        final MainActivity main = start(MainActivity.class, null);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_devices);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == 3;
            }
        });
        List<GPSDevice> stored = AppApplication.getNewSession().getGPSDeviceDao().loadAll();
        System.out.println("stored " + stored.size());
        final GoogleMap map = mapOf(main);
        tap(list.getChildAt(0));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 1;
            }
        });
        Marker marker = map.getMarkers().get(0);
        System.out.println(marker.getPosition() + " " + map.getCameraPosition().zoom);
        android.graphics.Bitmap b = com.telvario.india.gpstracker.utils.GMapUtil.getHeadPortraitBitmap(main, 72, null);
        android.graphics.Bitmap c = com.telvario.india.gpstracker.utils.GMapUtil.getHeadPortraitBitmap(main, 80, null);
        System.out.println("mode " + org.robolectric.annotation.GraphicsMode.class + " " + b.getWidth() + "x" + b.getHeight() + " same " + b.sameAs(c));
        try { System.out.println(((org.robolectric.shadows.ShadowBitmap) org.robolectric.shadow.api.Shadow.extract(b)).getDescription()); } catch (Throwable t) { System.out.println(t); }
        map.performMarkerClick(marker);
        System.out.println(shadowOf(main).getNextStartedActivity());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        ListView menu = (ListView) main.findViewById(R.id.nav_menu_view);
        System.out.println("open " + drawer.isDrawerOpen(GravityCompat.START) + " " + menu.getChildCount());
        menu.performItemClick(menu.getChildAt(4), 4, menu.getAdapter().getItemId(4));
        settle(drawer);
        System.out.println("open " + drawer.isDrawerOpen(GravityCompat.START)+ " " + drawer.isDrawerVisible(GravityCompat.START));
        System.out.println(shadowOf(main).getNextStartedActivity());
    }

    private static GoogleMap mapOf(MainActivity main) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** Runs the frames of the drawer's slide, as drawing would. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private static void tap(View child) {
        RecyclerView parent = (RecyclerView) child.getParent();
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }
}
