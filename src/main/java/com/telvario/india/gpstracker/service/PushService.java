/*
 * Keeps a long-lived TCP connection to a push server for the logged-in user and turns incoming
 * packets into system notifications, plus a popup activity for fence events. A work HandlerThread
 * runs the blocking login and read loop. A util HandlerThread drives three self-rescheduling
 * timers: a state check that queues a new login when disconnected, a heartbeat write, and a
 * periodic token update. Both threads share the mConnect and mStartLogin flags to decide when a
 * login may be queued. onDestroy stops the loop, closes the socket and quits both loopers.
 */
package com.telvario.india.gpstracker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.ui.NotificationsActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertDialog;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
    private static final String TAG = "PushService";
    /**
     * True from the start of doLogin until it finishes; lets reLogin skip one state check while a
     * login attempt is still running.
     */
    private boolean mStartLogin;
    /**
     * Set only in onDestroy; ends the read loop in handlerMessage at its next iteration.
     */
    private boolean mStop;
    private Socket mClient;
    /**
     * True only while the server has confirmed the user id and the read loop is running; reLogin
     * and sendHeartbeat both act on it.
     */
    private boolean mConnect;
    private NotificationManager mNM;
    /**
     * Counts failed heartbeat writes; a successful write does not reset it, only releasing the
     * socket does.
     */
    private int mHeartbeatFailure;
    private PushServiceHandler mWorkHandler;
    private PushServiceHandler mUtilHandler;
    /**
     * Default push server host; doLogin reads the gpstracker.push.host system property first and
     * falls back to this.
     */
    private static final String HOST = "203.0.113.10";
    private static final int PORT = 6860;
    /**
     * Message codes 34 to 37 are dispatched by PushServiceHandler; LOGIN is sent to the work
     * thread, the other three to the util thread.
     */
    private static final int LOGIN = 34;
    private static final int CHECK_STATE_INTERVAL = 10000;
    private static final int HEARTBEAT_INTERVAL = 30000;
    /**
     * 10 * 60 * 1000 = 600000 ms, so the token refresh runs every ten minutes.
     */
    private static final int UPDATE_TOKEN_INTERVAL = 10 * 60 * 1000;
    private static final int CHECK_STATE = 35;
    private static final int HEARTBEAT = 36;
    private static final int UPDATE_TOKEN = 37;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request checks the connection; START_STICKY asks the system to recreate the
        // service after it is killed, which runs onCreate and this method again.
        reLogin();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // The work thread blocks for as long as the socket is open, so the timers need their own
        // thread to keep firing.
        HandlerThread workThread = new HandlerThread("workThread");
        workThread.start();


        HandlerThread utilThread = new HandlerThread("utilThread");
        utilThread.start();

        mWorkHandler = new PushServiceHandler(this, workThread.getLooper());
        mUtilHandler = new PushServiceHandler(this, utilThread.getLooper());


        // Each timer handler re-posts its own message, so these three posts start repeating
        // schedules of 10 s, 30 s and 10 min.
        mUtilHandler.sendEmptyMessageDelayed(CHECK_STATE, CHECK_STATE_INTERVAL);
        mUtilHandler.sendEmptyMessageDelayed(HEARTBEAT, HEARTBEAT_INTERVAL);
        mUtilHandler.sendEmptyMessageDelayed(UPDATE_TOKEN, UPDATE_TOKEN_INTERVAL);
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    /**
     * Re-posts itself before calling reLogin so the 10 s cycle continues whatever reLogin does.
     */
    private void checkState() {
        mUtilHandler.sendEmptyMessageDelayed(CHECK_STATE, CHECK_STATE_INTERVAL);
        reLogin();
    }

    /**
     * Runs on the util thread. When not connected but a login is still marked as started, it
     * clears the mark and waits for the next check. An attempt therefore gets one check interval
     * of grace before the old socket is released and another LOGIN is queued on the work thread.
     */
    private void reLogin() {
        if (!mConnect) {
            if (mStartLogin) {
                mStartLogin = false;
                return;
            }
            releaseClient();
            mWorkHandler.sendEmptyMessage(LOGIN);
        }
    }

    /**
     * Writes the fixed prefix "10002" followed by the user id, e.g. id 42 sends "1000242"; nothing
     * is written while mConnect is false.
     */
    private void sendHeartbeat() {
        mUtilHandler.sendEmptyMessageDelayed(HEARTBEAT, HEARTBEAT_INTERVAL);
        if (mConnect) {
            try {
                String heartbeat = "10002" + DataUtil.getUser().getUserId();
                mClient.getOutputStream().write(heartbeat.getBytes());
            } catch (IOException e) {
                mHeartbeatFailure++;
                // On the sixth counted failure the counter is reset and the socket closed. The
                // blocked read on the work thread then ends with an exception, doLogin clears
                // mConnect, and the next state check logs in again.
                if (mHeartbeatFailure > 5) {
                    mHeartbeatFailure = 0;
                    releaseClient();
                }
            }
        }
    }

    /**
     * Runs on the work thread and blocks there: it connects, sends the login JSON, then stays
     * inside handlerMessage until the connection ends. Whether the login is refused, the loop ends
     * or an exception occurs, both flags are cleared on the way out so the next state check starts
     * a new attempt.
     */
    private void doLogin() {
        try {
            mStartLogin = true;
            int port = PORT;
                Log.d(TAG, "use port " + port);
                mClient = new Socket(System.getProperty("gpstracker.push.host", HOST), port);
                OutputStream output = mClient.getOutputStream();
                output.write(getUserInfo().getBytes());

                InputStream reader = mClient.getInputStream();
                // The reply is read once into 64 bytes and decoded as UTF-8. trim strips
                // whitespace and zero padding, so for user id 42 a reply of "42" followed by
                // unused zero bytes counts as success.
                byte[] auth = new byte[64];
                reader.read(auth, 0, auth.length);
                int userId = DataUtil.getUser().getUserId();
                if (Integer.toString(userId).equals(new String(auth, "utf-8").trim())) {
                    Log.d(TAG, "connect socket success");
                    // Set before entering the loop so reLogin and sendHeartbeat treat the
                    // connection as live while handlerMessage runs.
                    mConnect = true;
                    handlerMessage(reader);
                } else {
                    Log.d(TAG, "connect socket failure");
                }
            mStartLogin = false;
            mConnect = false;
        } catch (Exception e) {
            mConnect = false;
            mStartLogin = false;
        }
    }

    /**
     * Treats each read as one whole packet in a fresh 1024-byte buffer. Only trimmed text starting
     * with "20007" is acted on; those five characters are stripped and the rest parsed as JSON. A
     * read of -1 or mStop ends the loop, and IO exceptions propagate to doLogin.
     */
    private void handlerMessage(InputStream reader) throws IOException {

        while (!mStop) {
            byte[] message = new byte[1024];
            // If input has been shut down no read is done, and the blank buffer trims to an empty
            // string, which matches no prefix.
            if (!mClient.isInputShutdown()) {
                if (reader.read(message, 0, message.length) == -1) {
                    // connection closed by the server
                    break;
                }
            }
            String text = new String(message, "utf-8").trim();
            Log.d(TAG, text);
            //ver-cmd + json
            if (text.startsWith("20007")) {
                text = text.substring(5);
                notification(text);
            }
        }
        Log.d(TAG, "exit handler message");
    }

    /**
     * GPSCallMessage goes to the message notification. Any other TypeId must be mapped by
     * getAlarmById or the packet is dropped. The two fence types also open the zone alert dialog
     * before the alarm notification is posted.
     */
    private void notification(String json) {
        JSONObject object = JSONUtil.string2JSONObject(json);
        if (object != null) {
            String typeId = object.optString("TypeId");
            if (!typeId.equals("GPSCallMessage")) {
                String type = getAlarmById(typeId);
                if (type != null) {
                    if ("GPSOutFences".equals(typeId) || "GPSInFences".equals(typeId)) {
                        popupZoneAlert(object, type);
                    }
                    pushAlarmNotification(object, type);
                }
            } else {
                pushMessageNotification(object);
            }
        }
    }

    private void popupZoneAlert(JSONObject object, String type) {
        Intent intent = new Intent(this, ZoneAlertDialog.class);
        // Needed because the activity is started from a service context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Time arrives in seconds and is converted to milliseconds, e.g. 2 becomes 2000.
        intent.putExtra("extra_time", object.optLong("Time") * 1000);
        intent.putExtra("extra_message", object.optString("Message"));
        intent.putExtra("extra_serialnumber", object.optString("SerialNumber"));
        intent.putExtra("extra_type", type);
        startActivity(intent);
    }

    /**
     * Maps the server TypeId to display text. Any id not listed, including the empty string
     * optString gives for a missing field, returns null, which notification treats as a packet to
     * ignore.
     */
    private String getAlarmById(String typeId) {
        String type = null;
        switch (typeId) {
            case "GPSMovingAlarmUpload":
                type = "Motion Alert";
                break;
            case "GPSLowPowerAlarmUpload":
                type = "Low Battery Alert";
                break;
            case "GPSBreakPowerAlarmUpload":
                type = "Power Cut Alert";
                break;
            case "GPSKeepAlarmAlarmUpload":
                type = "Continuous Alert";
                break;
            case "GPSOutFences":
                type = "Exit Fence Alert";
                break;
            case "GPSInFences":
                type = "Enter Fence Alert";
                break;
            case "DownAlarmUpload":
                type = "Drop Alert";
                break;

            case "GPSSpeedAlarm":
                type = "Over Speed Alert";
                break;
            case "GPSFenceAlarm":
                type = "GeoFence Alert";
                break;
            case "Drop":
                type = "Drop alert with GPS location";
                break;
            case "PointSOS":
                type = "SOS Alert";
                break;
            case "PointAdsorption":
                type = "Open Alert";
                break;
            case "StorageBatteryLowPower":
                type = "Low Voltage Alert";
                break;
            case "StorageBatteryBad":
                type = "Bad Battery Alert";
                break;
            case "StorageBatteryStart":
                type = "Ignition On ";
                break;
            case "StorageBatteryAlarm":
                type = "Fuel Cut Alert";
                break;
            case "MoveTriggerAlarm":
                type = "Motion Alert";
                break;
            case "LightTriggerAlarm":
                type = "Environment Sensor Alert";
                break;

        }
        return type;
    }

    /**
     * Uses R.id.push_service_alarm as both notification id and pending intent request code, so a
     * new alarm replaces the one shown. FLAG_UPDATE_CURRENT lets the tap intent carry the latest
     * serial number.
     */
    private void pushAlarmNotification(JSONObject object, String type) {
        long date = object.optLong("Time");
        String serialNumber = object.optString("SerialNumber");
        GPSDevice device = new GPSDevice();
        device.setSerialNumber(serialNumber);
        mNM.notify(R.id.push_service_alarm, new android.support.v7.app.NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker("Device Alarm")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Device Alarm")
                .setContentText(String.format("Type: %s", type))
                .setStyle(new NotificationCompat.InboxStyle()
                        .setBigContentTitle("Device Alarm")
                        .addLine(String.format("Date: %s", getFormatDate(date)))
                        .addLine(String.format("SerialNumber: %s", serialNumber))
                        .addLine(String.format("Alarm Type: %s", type)))
                .setContentIntent(PendingIntent.getActivity(this, R.id.push_service_alarm, new Intent(getApplicationContext(), NotificationsActivity.class).putExtra(Constant.EXTRA_ACTIVATED_DEVICE, device), PendingIntent.FLAG_UPDATE_CURRENT))
                .build());

    }

    /**
     * Expects seconds since the epoch and formats in the device's default time zone and locale.
     */
    private String getFormatDate(long seconds) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    private void pushMessageNotification(JSONObject object) {
        String content = object.optString("Message");
        String serialNumber = object.optString("SerialNumber");
        // Adds a serial number line only when the text does not already contain "Serial"; e.g.
        // Message "Low fuel" with SerialNumber "A1" becomes "SerialNumber: A1", a newline, then
        // "Low fuel".
        if (!content.contains("Serial")) {
            content = TextUtils.concat("SerialNumber: ", serialNumber, "\n", content).toString();
        }
        GPSDevice device = new GPSDevice();
        device.setSerialNumber(serialNumber);
        // Replaces in place like the alarm notification but under its own id, so one alarm and one
        // message can be shown at the same time.
        mNM.notify(R.id.push_service_message, new android.support.v7.app.NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker("New Message")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New Message")
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle("New Message")
                        .bigText(content))
                .setContentIntent(PendingIntent.getActivity(this, R.id.push_service_message, new Intent(getApplicationContext(), NotificationsActivity.class).putExtra(Constant.EXTRA_ACTIVATED_DEVICE, device), PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /**
     * Builds the login packet: the prefix "10001" followed by a JSON object with Id 0 and the
     * stored user's name, password and client type.
     */
    private String getUserInfo() throws JSONException {

        JSONObject json = new JSONObject();
        User user = DataUtil.getUser();
        json.put("Id", 0);
        json.put("Pwd", user.getPassword());
        json.put("User", user.getUserName());
        json.put("ClientType", user.getClientType());

        Log.d(TAG, "login user " + user.getUserName());
        return "10001".concat(json.toString());
    }

    /**
     * Shuts down both directions before closing and nulls the field so a later call does nothing;
     * exceptions are only printed, so callers continue.
     */
    private void releaseClient() {
        try {
            if (mClient != null) {
                mClient.shutdownOutput();
                mClient.shutdownInput();
                mClient.close();
                mClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so the read loop's condition fails once the socket close below interrupts its
        // read.
        mStop = true;
        mStartLogin = false;
        mConnect = false;
        releaseClient();
        // Removing pending messages before quitting the loopers stops the self-rescheduling timers
        // from firing again.
        mUtilHandler.removeCallbacksAndMessages(null);
        mWorkHandler.removeCallbacksAndMessages(null);
        mUtilHandler.getLooper().quit();
        mWorkHandler.getLooper().quit();

        mNM.cancelAll();
    }

    /**
     * Re-posts itself first to keep the ten-minute cycle; the update is only attempted when the
     * device is online.
     */
    private void updateToken() {
        mUtilHandler.sendEmptyMessageDelayed(UPDATE_TOKEN, UPDATE_TOKEN_INTERVAL);
        if (NetworkUtils.isOnline(this)) {
            DataUtil.updateToken(null);
        }
    }

    /**
     * 内部Handler
     */
    private static final class PushServiceHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the service reachable. Both handlers share
         * this dispatch and differ only in their looper, and so in the thread they run on.
         */
        WeakReference<PushService> mPushServiceWeakReference;

        public PushServiceHandler(PushService pushService, Looper looper) {
            super(looper);
            mPushServiceWeakReference = new WeakReference<>(pushService);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    mPushServiceWeakReference.get().doLogin();
                    break;
                case CHECK_STATE:
                    mPushServiceWeakReference.get().checkState();
                    break;
                case HEARTBEAT:
                    mPushServiceWeakReference.get().sendHeartbeat();
                    break;
                case UPDATE_TOKEN:
                    mPushServiceWeakReference.get().updateToken();
                    break;
            }
        }
    }
}
