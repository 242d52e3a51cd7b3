/*
 * Runs the main screen, which shows a Google map, a side navigation menu and the signed-in user's
 * GPS devices. On resume it fetches the device list from the server, first showing any copy
 * already in the database, then saves the result through the DAO session and refreshes the list; a
 * failed fetch retries after two seconds. Tapping a device sends two chained requests, one for its
 * last position and one for its power value, then places a marker with an icon built from those
 * values; tapping an activated device hides its marker instead. A menu pick is stored and acted on
 * only after the drawer has finished closing. The map controls and device taps need the handler
 * created in onMapReady, so until then they show a toast.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.DeviceAdapter;
import com.telvario.india.gpstracker.adapter.NavMenuAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.GPSDeviceDao;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.listener.RecyclerItemClickListener;
import com.telvario.india.gpstracker.model.CheckEmail;
import com.telvario.india.gpstracker.model.MenuBean;
import com.telvario.india.gpstracker.service.PushService;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.GMapUtil;
import com.telvario.india.gpstracker.utils.HImageLoader;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.NetworkUtils;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动应用,主界面
 */
public class MainActivity extends BaseActivity
        implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {

    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Set once a server fetch returns a device array; after that, checkDeviceIsLoaded starts no
     * new fetch on later resumes.
     */
    private boolean mDevicesUpdated;
    private RecyclerView mRecyclerView;
    private HandlerGoogleMap mHandlerGoogleMap;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Animation mImageViewClickAnimation;
    /**
     * Maps a serial number to whether its position request is still pending; true makes repeat
     * taps on that device do nothing. It is created lazily on the first tap.
     */
    private HashMap<String, Boolean> mProcessQueue;
    private DeviceAdapter mAdapter;
    /**
     * True from the start of queryDevices until its callback runs, so a resume during that time
     * does not start a second fetch.
     */
    private boolean mStartingQueryDevices;

    /**
     * Menu item id picked in the drawer, or -1 for none; only positive values are acted on when
     * the drawer closes.
     */
    private int mItemToOpenWhenDrawerCloses = -1;

    /**
     * Passes each drawer event on to mDrawerToggle, when it exists, so the toolbar icon follows
     * the drawer; the close event also opens the pending screen.
     */
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerClosed(drawerView);
            }

            // Stays null when the pending id matches no case, so no screen is started.
            Class activityClass = null;

            if (mItemToOpenWhenDrawerCloses > 0) {
                switch (mItemToOpenWhenDrawerCloses) {
                    case R.id.menu_real_time_track:
                        activityClass = TrackerActivity.class;
                        break;
                    case R.id.menu_navigating:
                        activityClass = NavigatingActivity.class;
                        break;
                    case R.id.menu_location_history:
                        activityClass = LocationHistoryActivity.class;
                        break;
                    case R.id.menu_command:
                        activityClass = OnlineCommandActivity.class;
                        break;
                    case R.id.menu_settings:
                        activityClass = SettingActivity.class;
                        break;
                    case R.id.menu_notifications:
                        activityClass = NotificationsActivity.class;
                        break;
                    case R.id.menu_alerts:
                        activityClass = ZoneAlertsActivity.class;
                        break;
                    // Returns at once, because logout opens the login screen and finishes this
                    // activity itself.
                    case R.id.menu_logout:
                        logout();
                        return;
                }

                // Cleared so that closing the drawer later without a new pick does not open the
                // same screen again.
                mItemToOpenWhenDrawerCloses = -1;
            }
            if (activityClass != null) {
                Intent intent = new Intent(MainActivity.this, activityClass);
                // Every target screen gets the device that the adapter reports as activated.
                intent.putExtra(Constant.EXTRA_ACTIVATED_DEVICE, mAdapter.getActivatedDevice());
                startActivity(intent);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        }
    };

    /**
     * Links the toolbar's drawer toggle to the layout; syncState makes the icon match whether the
     * drawer is open right now.
     */
    private void setupDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                (Toolbar) findViewById(R.id.toolbar),
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerListener);
        mDrawerToggle.syncState();
    }

    /**
     * Stops the push service, saves the user as logged out through a new DAO session and clears
     * all shared preferences. It then opens the login screen and finishes this one, so Back cannot
     * return here.
     */
    private void logout() {
        stopService(new Intent(this,PushService.class));
        DataUtil.getUser().setLoginState(false);
        AppApplication.getNewSession().update(DataUtil.getUser());
        SharedPreferencesUtils.getInstance().clear();
        startActivity(new Intent(this,LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back only closes it; the activity is left only with the drawer
        // shut.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout-stable flag exists from API 16 onward, so it is set only there, before the
        // content view is created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupViews();
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously and onMapReady creates mHandlerGoogleMap; until then device
        // taps and map buttons show a toast.
        mapFragment.getMapAsync(this);
        // The push service starts on every creation, and logout is the only place here that stops
        // it.
        startService(new Intent(this, PushService.class));
    }

    protected void setupViews() {
        setupToolbar();

        // The action bar is read right after setupToolbar, and the up arrow is turned off on this
        // screen.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        setupDrawerLayout();
        setupMenuView();

        findViewById(R.id.iv_map_screen_switch).setOnClickListener(this);
        findViewById(R.id.iv_map_type_switch).setOnClickListener(this);
        findViewById(R.id.iv_zoom_down).setOnClickListener(this);
        findViewById(R.id.iv_zoom_up).setOnClickListener(this);

        // Hides the first child of the first child of map_menu_container, so the result depends on
        // that layout's child order.
        ViewGroup mapMenuParent = (ViewGroup) findViewById(R.id.map_menu_container);
        ViewGroup menuParent = (ViewGroup) mapMenuParent.getChildAt(0);
        menuParent.getChildAt(0).setVisibility(View.GONE);

    }

    /**
     * The row id is cast to int and stored as the pending menu id, which onDrawerClosed matches
     * against the R.id menu constants. This works only if the adapter reports each MenuBean's id
     * as the row id.
     */
    private void setupMenuView() {
        ListView menu = (ListView) findViewById(R.id.nav_menu_view);
        NavMenuAdapter adapter = new NavMenuAdapter(this);
        adapter.addAll(getMenus());
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu picks are refused with a toast until at least one device is loaded, because
                // each target screen is handed the activated device.
                if (mAdapter == null || mAdapter.getItemCount() == 0) {
                    showToastShort("have no devices");
                } else {
                    mItemToOpenWhenDrawerCloses = (int) id;
                    mDrawerLayout.closeDrawers();
                }
            }
        });
    }

    /**
     * The eight entries in display order; each id here must match a case in onDrawerClosed, or
     * picking that entry opens nothing.
     */
    private List<MenuBean> getMenus() {
        List<MenuBean> menuBeanList = new ArrayList<>(1);
        menuBeanList.add(new MenuBean(R.id.menu_real_time_track, "GPS трекер онлайн", R.mipmap.ic_menu_tracker));
        menuBeanList.add(new MenuBean(R.id.menu_navigating, "Навигация", R.mipmap.ic_menu_navigating));
        menuBeanList.add(new MenuBean(R.id.menu_location_history, "История", R.mipmap.ic_menu_history));
        menuBeanList.add(new MenuBean(R.id.menu_command, "Программирование", R.mipmap.ic_menu_online_command));
        menuBeanList.add(new MenuBean(R.id.menu_settings, "Настройки", R.mipmap.ic_menu_settings));
        menuBeanList.add(new MenuBean(R.id.menu_notifications, "Сообщения", R.mipmap.ic_menu_notifications));
        menuBeanList.add(new MenuBean(R.id.menu_alerts, "Зона тревоги", R.mipmap.ic_menu_alerts));
        menuBeanList.add(new MenuBean(R.id.menu_logout, "Выйти", R.mipmap.ic_menu_logout));
        return menuBeanList;
    }


    /**
     * Runs for the cached list and again after a fresh load; each call puts a new DeviceAdapter
     * over the given list.
     */
    private void setupRecyclerView(List<GPSDevice> devices) {

        // Checked before mRecyclerView is reassigned; non-null means an earlier call already
        // registered the tap listener.
        boolean listenerAdded = mRecyclerView != null;
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_devices);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Drawable alpha runs from 0 to 255, so 128 makes the list background about half
        // transparent over the map.
        mRecyclerView.getBackground().setAlpha(128);
        mAdapter = new DeviceAdapter(devices);
        mRecyclerView.setAdapter(mAdapter);

        // A reload from the database sets up the list again; the tap listener is added only once.
        if (listenerAdded) {
            return;
        }

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mHandlerGoogleMap == null) {
                    showToastShort("google play service loading failure");
                } else {
                    // The item is looked up in the current mAdapter at tap time, so after a reload
                    // taps resolve against the newest adapter.
                    String serialNumber = mAdapter.getItem(position).getSerialNumber();
                    handlerDeviceClick(position, serialNumber);
                }
            }
        }));
    }

    /**
     * Toggles one device's marker. Example: the first tap on serial A stores A→true, marks the row
     * as requesting and starts the requests, and a second tap before any reply returns early. When
     * a callback of addMarkerToMap runs, A is set back to false; if the adapter then reports the
     * row activated, the next tap hides A's marker.
     */
    private void handlerDeviceClick(int position, String serialNumber) {

        if (mProcessQueue == null) {
            mProcessQueue = new HashMap<>(1);
        }
        // A missing key counts as not pending, so the first tap on any device goes through.
        if (mProcessQueue.containsKey(serialNumber)
                && mProcessQueue.get(serialNumber)) {
            return;
        }
        if (mAdapter.isActivated(position)) {
            mAdapter.setState(position, false, false);
            mHandlerGoogleMap.hideMarker(serialNumber);
        } else {
            // Marked pending before the request is sent, so taps made while it is pending are
            // ignored.
            mProcessQueue.put(serialNumber, true);
            mAdapter.setRequesting(position, true);
            mAdapter.notifyItemChanged(position);
            addMarkerToMap(position, serialNumber);
        }
    }

    /**
     * Requests the device's last track point. Any reply or failure clears the pending flag. An
     * empty result shows "No Data" and resets the row, and a non-empty one passes its first object
     * to queryDevicePowerInfo. If the token check fails, the stored token is cleared and the row
     * is reset.
     */
    private void addMarkerToMap(final int position, final String serialNumber) {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("ListSerialNumber", serialNumber);
        OkUtil.postEnqueue("http://v5.gps-tracker.example/WebApi/GPSData/GetLastTrackPoiDataBySns",
                params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Cleared on failure as well, so the device can be tapped again after a
                        // timeout.
                        mProcessQueue.put(serialNumber, false);
                        // The row reset and toast are posted to the main handler because they
                        // touch views.
                        Utils.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setState(position, false, false);
                                showToastShort(getString(R.string.request_time_out));
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        mProcessQueue.put(serialNumber, false);
                        // The response body can be read only once, so it is kept in a local for
                        // logging and parsing.
                        String body = response.body().string();
                        Log.d(TAG, body);
                        JSONArray jsonArray = JSONUtil.string2JSONArray(body);
                        DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
                            @Override
                            public void onTokenValidation(@NonNull JSONArray result) {
                                if (result.length() == 0) {
                                    mAdapter.setState(position, false, false);
                                    showToastShort("No Data");
                                } else {
                                    JSONObject object = result.optJSONObject(0);
                                    queryDevicePowerInfo(object, serialNumber, position);
                                }
                            }

                            @Override
                            public void onTokenInvalidation() {
                                DataUtil.updateToken(null);
                                showToastShort(getString(R.string.validation_token_failure));
                                mAdapter.setState(position,false,false);
                            }
                        });

                    }
                });
    }

    /**
     * Second request of the chain; the position comes from the earlier reply and the power from
     * this one. optDouble gives NaN when Lat or Lng is missing. If the power array is empty, the
     * marker is drawn with a power of 0.
     */
    private void queryDevicePowerInfo(final JSONObject object, final String serialNumber, final int position) {
        Map<String, Object> powerParams = DataUtil.getRequestParamsMap();
        powerParams.put("ListSerialNumber", serialNumber);

        OkUtil.postEnqueue("http://v5.gps-tracker.example/WebApi/GPSData/GetLastPowerDataBySns", powerParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setState(position,false,false);
                        showToastShort("request time out");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final double lat = object.optDouble("Lat");
                final double lng = object.optDouble("Lng");
                final String powerResponseBody = response.body().string();
                final JSONArray powerArray = JSONUtil.string2JSONArray(powerResponseBody);

                DataUtil.checkToken(powerArray, new CheckTokenCallback() {
                    @Override
                    public void onTokenValidation(@NonNull JSONArray powerArray) {
                        // The row leaves the requesting state as soon as the token check passes,
                        // before the marker is added.
                        mAdapter.setState(position, false, true);
                        //add marker to map
                        if (powerArray.length() > 0) {
                            JSONObject powerObject = powerArray.optJSONObject(0);
                            // Only the first power record is used; optInt gives 0 when PowerValue
                            // is absent.
                            int power = powerObject.optInt("PowerValue");
                            generateMarker(power, lat, lng, serialNumber);
                        } else {
                            generateMarker(0, lat, lng, serialNumber);
                        }
                    }

                    @Override
                    public void onTokenInvalidation() {
                        mAdapter.setState(position,false,false);
                        DataUtil.updateToken(null);
                        showToastShort(getString(R.string.validation_token_failure));
                    }
                });


            }
        });
    }

    /**
     * Combines the cached portrait bitmap for this serial with the power value to make the marker
     * icon. The marker is registered under the serial number, so hideMarker and
     * getSerialNumberByMarker can find it. The camera then moves to the point at zoom level 15.
     */
    private void generateMarker(int power, double lat, double lng, final String serialNumber) {
        Bitmap headPortrait = HImageLoader.getInstance().getBitmap(serialNumber);
        Bitmap markerBitmap = GMapUtil.getHeadPortraitBitmap(this, power, headPortrait);
        LatLng latLng = new LatLng(lat, lng);
        mHandlerGoogleMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)), serialNumber);
        mHandlerGoogleMap.animateMoveCameraAndSetZoom(latLng, 15);
    }

    /**
     * Shows devices from the database at once, then asks the server for the account's devices. On
     * failure it retries after two seconds. A reply that is an array is taken as the device list.
     * A JSON object whose ErrorCode is "LogOut" triggers a token refresh and then a retry, and any
     * other reply leaves the list as it is.
     */
    private void queryDevices() {
        mStartingQueryDevices = true;
        loadDeviceFromDataBase();
        OkUtil.postEnqueue("http://v5.gps-tracker.example/WebApi/Device/GetDevicesByAccount", DataUtil.getRequestParamsMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mStartingQueryDevices = false;
                queryDevicesRetry();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mStartingQueryDevices = false;
                String responseBody = response.body().string();
                Log.d(TAG, "response body == " + responseBody);
                JSONArray jsonArray = JSONUtil.string2JSONArray(responseBody);
                // A null array means the body is not a JSON array, so it is read again as an error
                // object.
                if (jsonArray == null) {
                    JSONObject object = JSONUtil.string2JSONObject(responseBody);
                    if (object != null && object.length() >= 0) {
                        if (object.optString("ErrorCode").equals("LogOut")) {
                            DataUtil.updateToken(new OnTokenUpdateDone() {
                                @Override
                                public void onUpdateTokenSuccess(String token) {
                                    queryDevicesRetry();
                                }
                            });
                        }
                    }
                } else {
                    // Set before the list is processed, so later resumes do not fetch again; the
                    // e-mail check runs only after a successful list.
                    mDevicesUpdated = true;
                    queryDevicesSuccess(jsonArray);
                    new CheckEmail().check(MainActivity.this);
                }
            }
        });
    }

    /**
     * Turns each array element into a GPSDevice that has a display name, a serial number and the
     * owner id; optString gives "" for a missing field. An empty array gives an empty list.
     */
    public static List<GPSDevice> parseListByJSONArray(JSONArray jsonArray, long userId) {
        List<GPSDevice> deviceList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            GPSDevice device = new GPSDevice();
            device.setDisplayName(object.optString("DisplayName"));
            device.setSerialNumber(object.optString("SerialNumber"));
            device.setUserId(userId);
            deviceList.add(device);
        }
        return deviceList;
    }

    /**
     * A null mRecyclerView means no cached devices were shown, so this is the first save;
     * otherwise the server list is merged with the rows already shown.
     */
    private void queryDevicesSuccess(JSONArray jsonArray) {
        final long key = DataUtil.getUser().getId();
        final List<GPSDevice> devices = parseListByJSONArray(jsonArray, key);
        if (mRecyclerView == null) {
            insertFirst(devices);
        } else {
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateIfDeviceModify(key, devices);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Merges the server list into the shown rows. Example: if 3 rows are shown and the server
     * returns 4, the 3 are deleted, the 4 are inserted and the adapter gets the user's reloaded
     * list. If both counts are 3, each server device whose serial matches a shown row copies its
     * display name to that row, and all rows are then updated.
     */
    private void updateIfDeviceModify(long key, List<GPSDevice> devices) {
        DaoSession session = AppApplication.getSession();
        GPSDeviceDao gpsDeviceDao = session.getGPSDeviceDao();
        // Only the counts are compared, so a same-size list with different serials takes the
        // name-copy branch.
        if (devices.size() != mAdapter.getItemCount()) {
            gpsDeviceDao.deleteInTx(mAdapter.getObjects());
            gpsDeviceDao.insertInTx(devices);
            User userLoad = session.getUserDao().load(key);
            mAdapter.setObjects(userLoad.getGPSDeviceList());
        } else {
            for (int i = 0; i < devices.size(); i++) {
                GPSDevice tempEntity = devices.get(i);
                for (GPSDevice entity : mAdapter.getObjects()) {
                    if (tempEntity.getSerialNumber().equals(entity.getSerialNumber())) {
                        entity.setDisplayName(tempEntity.getDisplayName());
                        break;
                    }
                }
            }
            gpsDeviceDao.updateInTx(mAdapter.getObjects());
        }
    }

    /**
     * Inserts the first device list through a new session. resetGPSDeviceList clears the user's
     * cached device list so that it is read from the database again. The list view is then built
     * on the main handler from the user reloaded in that session.
     */
    private void insertFirst(List<GPSDevice> devices) {
        final DaoSession session = AppApplication.getNewSession();
        GPSDeviceDao gpsDeviceDao = session.getGPSDeviceDao();
        gpsDeviceDao.insertInTx(devices);
        DataUtil.getUser().resetGPSDeviceList();
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                User user = session.getUserDao().load(DataUtil.getUser().getId());
                setupRecyclerView(user.getGPSDeviceList());
            }
        });
    }

    /**
     * An empty list skips setup and leaves mRecyclerView null, and queryDevicesSuccess treats that
     * as the first save. The list is copied so the adapter does not share the user's own list.
     */
    private void loadDeviceFromDataBase() {
        List<GPSDevice> devices = DataUtil.getUser().getGPSDeviceList();
        if (!devices.isEmpty()) {
            setupRecyclerView(new ArrayList<>(devices));
        }
    }

    /**
     * After 2000 ms it fetches again only if the device is online; otherwise it shows a toast and
     * stops. The next resume tries again, because neither flag is then set.
     */
    private void queryDevicesRetry() {
        Utils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isOnline(MainActivity.this)) {
                    queryDevices();
                } else {
                    Toast.makeText(MainActivity.this, "Please check network", Toast.LENGTH_SHORT).show();
                }
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks that the device list is loaded, then applies any device profile edit saved while
        // another screen was open.
        checkDeviceIsLoaded();
        checkDeviceProfileUpdate();
    }

    /**
     * Reads a device edit saved as JSON under edit_device_profile. An id of 0, which optLong also
     * returns when id is missing, is ignored. Otherwise the device is loaded by id in a new
     * session, the adapter row is updated and the key is emptied, so each edit is applied once.
     */
    private void checkDeviceProfileUpdate() {
        SharedPreferencesUtils instance = SharedPreferencesUtils.getInstance();
        String profileJsonStr = instance.getString("edit_device_profile");
        if (!TextUtils.isEmpty(profileJsonStr)) {
            JSONObject profileJSONObject = JSONUtil.string2JSONObject(profileJsonStr);
            if (profileJSONObject != null) {
                long id = profileJSONObject.optLong("id");
                if (id != 0) {
                    DaoSession session = AppApplication.getNewSession();
                    GPSDevice device = session.getGPSDeviceDao().load(id);
                    mAdapter.updateItem(device);
                    instance.putString("edit_device_profile", "");
                }
            }
        }

    }

    private void checkDeviceIsLoaded() {
        // A fetch starts only when none has succeeded and none is pending.
        if (!mDevicesUpdated && !mStartingQueryDevices) {
            if (NetworkUtils.isOnline(this)) {
                queryDevices();
            } else {
                showToastShort("Please check network,query devices failure");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared portrait bitmap cache when this screen is destroyed.
        HImageLoader.getInstance().evictAll();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Creates the map wrapper that device taps, map buttons and marker taps all depend on.
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
        mHandlerGoogleMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mHandlerGoogleMap == null) {
            showToastShort("google play service loading failure");
            return;
        }
        // The click animation is loaded once and reused for each map button.
        if (mImageViewClickAnimation == null) {
            mImageViewClickAnimation = AnimationUtils.loadAnimation(this, R.anim.image_view_click);
        }
        v.startAnimation(mImageViewClickAnimation);
        switch (v.getId()) {
            case R.id.iv_map_type_switch:
                // Each tap flips the button's activated state; activated shows satellite, and not
                // activated shows the normal map.
                boolean isActivated = setViewActivated(v);
                mHandlerGoogleMap.setMapType(isActivated ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.iv_map_screen_switch: //全屏显示地图
                ActionBar actionBar = getSupportActionBar();
                // Activated hides the action bar to give the map the full screen, and a second tap
                // shows it again.
                if (setViewActivated(v)) {
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                } else {
                    if (actionBar != null) {
                        actionBar.show();
                    }
                }
                break;
            case R.id.iv_zoom_up:
                mHandlerGoogleMap.zoomUp();
                break;
            case R.id.iv_zoom_down:
                mHandlerGoogleMap.zoomDown();
                break;
        }
    }


    /**
     * Flips the view's activated flag and returns the new value, so a caller can both toggle and
     * branch with one call.
     */
    private boolean setViewActivated(View v) {
        v.setActivated(!v.isActivated());
        return v.isActivated();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // An empty serial number means the marker was not registered by generateMarker, so nothing
        // opens.
        String serialNumber = mHandlerGoogleMap.getSerialNumberByMarker(marker);
        if (!serialNumber.isEmpty()) {
            GPSDevice device = mAdapter.getItemBySerialNumber(serialNumber);
            startActivity(new Intent(this, DeviceProfileActivity.class)
                    .putExtra("gps_device", device));
        }
        // Returning true marks the click as handled, so the map skips its default marker behavior.
        return true;
    }
}
