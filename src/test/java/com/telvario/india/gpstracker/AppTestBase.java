package com.telvario.india.gpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.service.FetchAddressIntentService;
import com.telvario.india.gpstracker.ui.LoginActivity;
import com.telvario.india.gpstracker.ui.MainActivity;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh stub server for each test, points the app's settings at it and resets the
 * app's static state that outlives one Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String CAR = "860001000000011";
    protected static final String BIKE = "860001000000022";
    protected static final String[] SEND_SMS = {Manifest.permission.SEND_SMS};
    protected StubServer mServer;

    @Before
    public void startStub() throws Exception {
        mServer = StubServer.start(0);
        System.setProperty("gpstracker.server", mServer.getBaseUrl());
        System.setProperty("gpstracker.push.host", "127.0.0.1");
        DataUtil.setUser(null);
        Field instance = SharedPreferencesUtils.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SharedPreferencesUtils.initializeInstance(RuntimeEnvironment.getApplication());
        // SmsManager's default instance, and so its record, outlives a test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void stopStub() {
        mServer.stop();
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds, for up to
     * ten seconds.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits for the next activity that the given one starts and checks its class.
     */
    protected static Intent nextStarted(final Activity from, Class<?> expected) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /**
     * Logs in with the seeded account through the login screen, as a user does.
     */
    protected LoginActivity signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_user_name, "demo");
        type(login, R.id.edit_password, "demo123");
        click(login, R.id.btn_login);
        nextStarted(login, MainActivity.class);
        return login;
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Clicks the button of the latest AlertDialog. */
    protected static void answerPrompt(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** A finger's tap on the list's row at that position. */
    protected static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Midnight of the day that many days from today. */
    protected static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    protected static GPSDevice device(String serialNumber, String name) {
        GPSDevice device = new GPSDevice();
        device.setSerialNumber(serialNumber);
        device.setDisplayName(name);
        return device;
    }

    /**
     * Starts the main screen and waits until it lists the account's three devices (stored by then).
     */
    protected static MainActivity mainWithDevices() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView devices = (RecyclerView) main.findViewById(R.id.rv_devices);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return devices.getAdapter() != null && devices.getAdapter().getItemCount() == 3;
            }
        });
        return main;
    }

    /**
     * Picks the main screen's drawer item and waits for the screen it opens. Robolectric draws no
     * frames, so the drawer slides without animation.
     */
    protected static Intent pickFromDrawer(MainActivity main, int item, Class<?> screen) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf((ListView) main.findViewById(R.id.nav_menu_view)).performItemClick(item);
        drawer.closeDrawer(GravityCompat.START, false);
        return nextStarted(main, screen);
    }

    /**
     * Signs in, waits for the main screen's devices and picks the drawer item (its first device
     * activated by default). The day's email reminder counts as shown, so no dialog of the main
     * screen mixes with the screen's own.
     */
    protected Intent drawerIntent(int item, Class<?> screen) throws Exception {
        SharedPreferencesUtils.getInstance().putLong("check_email_last_time", System.currentTimeMillis());
        signIn();
        return pickFromDrawer(mainWithDevices(), item, screen);
    }

    /** Opens the drawer item as {@link #drawerIntent} does and starts its screen. */
    protected <T extends Activity> T openFromDrawer(int item, Class<T> screen) throws Exception {
        return start(screen, drawerIntent(item, screen));
    }

    /** The map of the screen's map fragment (the stand-in hands the same map to each caller). */
    protected static GoogleMap mapOf(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** Waits until the map shows one marker. */
    protected static void awaitOneMarker(final GoogleMap map) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 1;
            }
        });
    }

    /**
     * Runs the address lookup that the screen started (Robolectric does not run services itself).
     */
    protected static void runAddressService(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedService();
                return started[0] != null;
            }
        });
        assertEquals(FetchAddressIntentService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildIntentService(FetchAddressIntentService.class, started[0]).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    protected static ShadowSmsManager.TextSmsParams sentText() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Reports the last text's send result as the radio would and returns the latest dialog. */
    protected static Dialog sendResult(int resultCode) {
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sentText().getSentIntent())
                .getSavedIntent(), null, null, null, resultCode, null, null);
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Hands a report to the stub's device-report intake, as a tracker would. */
    protected void report(String kind, String json) throws Exception {
        send("/report/" + kind, json);
    }

    /** Posts to the service's WebApi as the signed-in account and returns the reply. */
    protected String post(String path, String fields) throws Exception {
        return send("/WebApi/" + path, "{\"Id\":1001,\"ClientType\":1,\"TokenPass\":\""
                + DataUtil.getUser().getToken() + "\"," + fields + "}");
    }

    private String send(String path, String json) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(mServer.getBaseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().body().string();
    }
}
