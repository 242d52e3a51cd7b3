/*
 * Shows the alarm events one GPS device reported on one calendar day, newest first, in a
 * pull-to-refresh list. The day comes from a date picker and the device from a single-choice
 * dialog over the user's stored devices. A new day, a new device, a swipe or the first onStart
 * each call queryData. queryData writes the day's bounds in epoch seconds and the current serial
 * number into the shared mParams map, posts it, and passes the JSON array reply to
 * DataUtil.checkToken. With a valid token the nested adapter is cleared, refilled with the events
 * filterMessageByType lets through, sorted and redrawn; with an invalid one the new token is
 * stored in mParams for the next request.
 */
package com.telvario.india.gpstracker.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.dao.GPSDevice;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.interfaces.CheckTokenCallback;
import com.telvario.india.gpstracker.interfaces.OnTokenUpdateDone;
import com.telvario.india.gpstracker.model.NotificationBean;
import com.telvario.india.gpstracker.ui.widget.VerticalSpaceItemDecoration;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
    DatePickerDialog.OnDateSetListener {

  private static final String TAG = "NotificationActivity";
  /**
   * Labels looked up by AlarmType as the array index; the 41 entries cover types 0 to 40.
   */
  private static final String[] NOTIFICATION_STRING_ARRAY = new String[]{
      "Initial location of the device",
      "The first location of the day",
      "Registration",
      "Change Password",
      "Motion Alert",
      "Low Battery Alert",
      "Power Cut Alert",
      "Continuous Alert",
      "ACC On",
      "ACC Off",
      "Device On",
      "Device Reboot",
      "Command Received",
      "Command Replies",
      "Exit Fence Alert",
      "Enter Fence Alert",
      "Drop Alert",
      "Over Speed Alert",
      "GeoFence Alert",
      "Time Error Date",
      "Registration failed",
      "HeartBeat Data",
      "Photo Data",
      "Alert with GPS location",
      "Drop alert with GPS location",
      "Red Light On",
      "Green Light On",
      "LED Off",
      "Timing GPS location",
      "Real-time Location",
      "Stops Location",
      "SOS Alert",
      "Open Alert",
      "Low Voltage Alert",
      "Bad Battery Alert",
      "Ignition On",
      "Fuel Cut On",
      "Fuel Cut Off",
      "Fuel Cut Alert",
      "Motion Alert",
      "Environment Sensor Alert",
  };

  /**
   * Start and end of the selected day in epoch seconds, recomputed by setRequestTime before every
   * request.
   */
  private long mStart;
  private long mEnd;
  private RecyclerView mNotificationsView;
  private SwipeRefreshLayout mRefreshLayout;
  /**
   * Request body shared by every query; built once, then only its time, serial and token entries
   * are overwritten.
   */
  private Map<String, Object> mParams;
  private NotificationAdapter mNotificationAdapter;
  /**
   * Keeps onStart from querying again when the activity returns from the background.
   */
  private boolean mInitialized;
  private String mCurrentSerialNumber;
  private View mEmptyView;

  /**
   * Selected date, starting at today; the month is zero-based like Calendar.MONTH because
   * setRequestTime hands it straight to Calendar.set.
   */
  private int mYear;
  private int mMonth;
  private int mDay;
  /**
   * Index into mOtherDeviceList of the row picked in the device dialog, read when OK is pressed.
   */
  private int mSelectedDevice;
  /**
   * Loaded from the database on the first dialog and reused afterwards, so devices added later in
   * the session are not picked up here.
   */
  private List<GPSDevice> mOtherDeviceList;

  /**
   * The device passed in the launching intent becomes the first one queried.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notifications);
    final Calendar cal = Calendar.getInstance();
    mYear = cal.get(Calendar.YEAR);
    mMonth = cal.get(Calendar.MONTH);
    mDay = cal.get(Calendar.DAY_OF_MONTH);
    mCurrentSerialNumber =
        ((GPSDevice) getIntent().getSerializableExtra(Constant.EXTRA_ACTIVATED_DEVICE)).getSerialNumber();
    setupToolbar();
    setupView();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.notification_activity_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_other_device:
        showOtherDeviceDialog();
      default:
        return super.onOptionsItemSelected(item);
      case R.id.menu_select_date:
        final DatePickerDialog dpd = DatePickerDialog.newInstance(this, mYear, mMonth, mDay);
        dpd.show(getFragmentManager(), "DatePickerDialog");
        return true;
    }
  }

  /**
   * If no stored device matches mCurrentSerialNumber, checked stays 0 and the first device is
   * preselected.
   */
  private void showOtherDeviceDialog() {
    if (mOtherDeviceList == null) {
      User user = AppApplication.getNewSession().getUserDao().load(DataUtil.getUser().getId());
      mOtherDeviceList = user.getGPSDeviceList();
    }

    int checked = 0;
    String[] deviceDisplayName = new String[mOtherDeviceList.size()];
    for (int i = 0; i < mOtherDeviceList.size(); i++) {
      GPSDevice device = mOtherDeviceList.get(i);
      deviceDisplayName[i] = device.getDisplayName();
      if (device.getSerialNumber().equals(mCurrentSerialNumber)) {
        checked = i;
      }
    }
    // OK without a tap keeps the device shown as checked.
    mSelectedDevice = checked;
    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogOrange);
    builder.setTitle("Другое устройство");
    builder.setNegativeButton("CANCEL", null);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // The serial is written into mParams before queryData so the new request carries the
        // chosen device.
        GPSDevice device = mOtherDeviceList.get(mSelectedDevice);
        mCurrentSerialNumber = device.getSerialNumber();
        changeSerialNumberParams();
        queryData(false);
      }
    });
    builder.setSingleChoiceItems(deviceDisplayName, checked, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        mSelectedDevice = which;
      }
    });
    builder.show();
  }

  @Override protected void onStart() {
    super.onStart();
    if (!mInitialized) {
      mInitialized = true;
      // Posted to the view's queue, so the first query and its spinner start after onStart
      // returns.
      mRefreshLayout.post(new Runnable() {
        @Override public void run() {
          queryData(false);
        }
      });
    }
  }

  private void setupView() {
    mEmptyView = findViewById(android.R.id.empty);
    mNotificationsView = (RecyclerView) findViewById(R.id.recycler_view_notifications);
    // 5dp converted to pixels for the current screen density and used as the gap between list
    // rows.
    final int divHeight =
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            getResources().getDisplayMetrics());
    mNotificationsView.addItemDecoration(new VerticalSpaceItemDecoration(divHeight));

    mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_notification_layout);
    mRefreshLayout.setColorSchemeColors(Color.parseColor("#f96805"));
    mRefreshLayout.setOnRefreshListener(this);
  }

  /**
   * A swipe already shows the spinner, so only calls from code switch it on here.
   */
  private void queryData(boolean fromSwipeRefresh) {
    if (!fromSwipeRefresh) {
      mRefreshLayout.setRefreshing(true);
    }
    setRequestParams();
    OkUtil.postEnqueue("http://api.gpstracker.example/WebApi/GPSData/GetHistoryEventDataByTime",
        mParams, new okhttp3.Callback() {
          @Override public void onFailure(Call call, IOException e) {
            // OkHttp runs this callback off the main thread, so the spinner and toast are handled
            // through the main handler.
            Utils.getMainHandler().post(new Runnable() {
              @Override public void run() {
                mRefreshLayout.setRefreshing(false);
                showToastShort(getString(R.string.request_time_out));
              }
            });
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            String responseBody = response.body().string();
            JSONArray jsonArray = JSONUtil.string2JSONArray(responseBody);
            DataUtil.checkToken(jsonArray, new CheckTokenCallback() {
              @Override public void onTokenValidation(@NonNull JSONArray jsonArray) {
                mRefreshLayout.setRefreshing(false);
                int count = jsonArray.length();
                // An empty reply still clears the adapter, so the previous day's or device's rows
                // do not stay on screen.
                if (count == 0) {
                  checkAdapterIsNull();
                  mEmptyView.setVisibility(View.VISIBLE);
                } else {
                  mEmptyView.setVisibility(View.GONE);
                  checkAdapterIsNull();
                  addItemToAdapter(jsonArray, count);
                  mNotificationAdapter.sort();
                  // All events can be filtered out; for example three events of type 21 give count
                  // 3 but an adapter size of 0, so the empty view is shown again.
                  if (mNotificationAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                  }
                }
                mNotificationAdapter.notifyDataSetChanged();
              }

              // The failed request is not resent; the refreshed token only goes into mParams for
              // the next query.
              @Override public void onTokenInvalidation() {
                mRefreshLayout.setRefreshing(false);
                DataUtil.updateToken(new OnTokenUpdateDone() {
                  @Override public void onUpdateTokenSuccess(String newToken) {
                    mParams.put("TokenPass", newToken);
                  }
                });
                showToastShort(getString(R.string.validation_token_failure));
              }
            });
          }
        });
  }

  /**
   * Events whose AlarmType filterMessageByType rejects are dropped, so the adapter size can be
   * smaller than count.
   */
  private void addItemToAdapter(@NonNull JSONArray jsonArray, int count) {
    for (int i = 0; i < count; i++) {
      JSONObject object = jsonArray.optJSONObject(i);
      final int type = object.optInt("AlarmType");
      if (!filterMessageByType(type)){
        mNotificationAdapter.add(new NotificationBean(object.optLong("EventTime"),
            object.optString("SerialNumber"),
            object.optInt("AlarmType"),
            object.optString("Message")));
      }
    }
    Log.d(TAG, "count = " + mNotificationAdapter.getItemCount());
  }

  /**
   * Creates and attaches the adapter on the first reply, and clears it on later replies so each
   * query replaces the list instead of adding to it.
   */
  private void checkAdapterIsNull() {
    if (mNotificationAdapter == null) {
      mNotificationAdapter = new NotificationAdapter(new ArrayList<NotificationBean>());
      mNotificationsView.setAdapter(mNotificationAdapter);
    } else {
      mNotificationAdapter.clear();
    }
  }

  /**
   * mParams is created once; after that the serial only changes through changeSerialNumberParams,
   * while the time bounds are refreshed on every call.
   */
  private void setRequestParams() {
    setRequestTime();
    if (mParams == null) {
      mParams = DataUtil.getRequestParamsMap();
      changeSerialNumberParams();
    }

    mParams.put("StartTime", mStart);
    mParams.put("EndTime", mEnd);
  }

  private void changeSerialNumberParams() {
    mParams.put("SerialNumber", mCurrentSerialNumber);
  }

  /**
   * Both bounds use the default time zone and are truncated to whole seconds, so a day without a
   * clock change spans 86399 seconds, from 00:00:00 to 23:59:59.
   */
  private void setRequestTime() {
    final Calendar cal = Calendar.getInstance();
    cal.set(mYear, mMonth, mDay, 0, 0, 0);
    mStart = cal.getTimeInMillis() / 1000;
    cal.set(mYear, mMonth, mDay, 23, 59, 59);
    mEnd = cal.getTimeInMillis() / 1000;
  }

  @Override public void onRefresh() {
    queryData(true);
  }

  // Alarm types that are not shown in the notification list
  private boolean filterMessageByType(int typeId) {
    // Through NOTIFICATION_STRING_ARRAY these are the initial location, first location of the day,
    // device reboot, heartbeat, red light, green light and LED off events.
    switch (typeId) {
      case 0:
      case 1:
      case 11:
      case 21:
      case 25:
      case 26:
      case 27:
        return true;
      default:
        return false;
    }
  }

  /**
   * Changing the date keeps the current device and reloads the list for the new day.
   */
  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    mYear = year;
    mMonth = monthOfYear;
    mDay = dayOfMonth;
    queryData(false);
  }

  /**
   * Owns the list it is given; the activity fills it through clear, add and sort, then calls
   * notifyDataSetChanged.
   */
  private static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private List<NotificationBean> mNotifications;
    private int mFixMargin;

    /**
     * Sorts by event time in descending order; for example times 100 and 200 end up as 200 then
     * 100, and equal times compare as 0.
     */
    public void sort() {
      Collections.sort(mNotifications, new Comparator<NotificationBean>() {
        @Override public int compare(NotificationBean lhs, NotificationBean rhs) {
          return lhs.getDate() > rhs.getDate() ? -1 : (lhs.getDate() == rhs.getDate() ? 0 : 1);
        }
      });
    }

    public void add(NotificationBean notification) {
      mNotifications.add(notification);
    }

    public void clear() {
      mNotifications.clear();
    }

    public static class NotificationHolder extends RecyclerView.ViewHolder {

      private TextView mDate;
      private TextView mType;
      private TextView mSerialNumber;
      private TextView mMessage;

      public NotificationHolder(View itemView) {
        super(itemView);
        mDate = (TextView) itemView.findViewById(R.id.notification_date);
        mType = (TextView) itemView.findViewById(R.id.notification_type);
        mSerialNumber = (TextView) itemView.findViewById(R.id.notification_serial_number);
        mMessage = (TextView) itemView.findViewById(R.id.notification_message);
      }
    }

    public NotificationAdapter(List<NotificationBean> list) {
      this.mNotifications = list;
    }

    @Override public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View notification =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.view_notification_item, parent, false);
      // Before Lollipop each inflated row gets 5dp side margins, and the pixel value is computed
      // once on first use and cached in mFixMargin.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        if (mFixMargin == 0) {
          mFixMargin =
              (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f,
                  notification.getContext().getResources().getDisplayMetrics());
        }
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(notification.getLayoutParams());
        lp.setMargins(mFixMargin, 0, mFixMargin, 0);
        notification.setLayoutParams(lp);
      }
      return new NotificationHolder(notification);
    }

    @Override public void onBindViewHolder(NotificationHolder holder, int position) {
      final NotificationBean notificationBean = mNotifications.get(position);
      // A new formatter per bind uses the device locale and default time zone.
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
      // Event times are stored in seconds, so they are multiplied by 1000 to get the milliseconds
      // Date expects.
      holder.mDate.setText(String.format("Date:%s", sdf.format(new Date(notificationBean.getDate() * 1000))));
      holder.mSerialNumber.setText(String.format(Locale.getDefault(), "SerialNumber:%s",
          notificationBean.getSerialNumber()));
      holder.mType.setText(String.format(Locale.getDefault(), "Type:%s",
          NOTIFICATION_STRING_ARRAY[notificationBean.getType()]));
      final String message = notificationBean.getMessage();
      // An empty message or the literal text "null" hides the message view, so rows without text
      // take no space.
      if (message.isEmpty() || message.equals("null")) {
        holder.mMessage.setText("");
        holder.mMessage.setVisibility(View.GONE);
      } else {
        holder.mMessage.setText(notificationBean.getMessage());
        holder.mMessage.setVisibility(View.VISIBLE);
      }
    }

    @Override public int getItemCount() {
      return mNotifications.size();
    }
  }
}
