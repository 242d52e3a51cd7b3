/*
 * Shows a single zone alert as a screen whose text comes entirely from Intent extras: serial
 * number, time, type and message. The fields are bound once in onCreate, and fillData repopulates
 * them both at creation and when an existing instance receives a new Intent, so the latest alert
 * replaces the one shown. The OK button closes the screen.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZoneAlertDialog extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_SERIALNUMBER = "extra_serialnumber";
    public static final String EXTRA_TIME = "extra_time";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_MESSAGE = "extra_message";

    private TextView mSerialNumber;
    private TextView mDate;
    private TextView mType;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_alert);
        setupView();
        fillData(getIntent());
    }

    private void setupView(){
        findViewById(R.id.ok).setOnClickListener(this);

        mSerialNumber = (TextView) findViewById(R.id.zone_alert_serial_number);
        mDate = (TextView) findViewById(R.id.zone_alert_date);
        mType = (TextView) findViewById(R.id.zone_alert_type);
        mMessage = (TextView) findViewById(R.id.zone_alert_message);
    }

    private void fillData(Intent intent) {
        if (intent != null) {
            String serialNumber = intent.getStringExtra(EXTRA_SERIALNUMBER);
            // A missing time falls back to now; the value is treated as epoch milliseconds because
            // it is passed to Date directly.
            long time = intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis());
            String type = intent.getStringExtra(EXTRA_TYPE);
            String message = intent.getStringExtra(EXTRA_MESSAGE);

            mSerialNumber.setText(TextUtils.concat("SerialNumber: ", serialNumber));
            mType.setText(TextUtils.concat("Type: ", type));
            mMessage.setText(TextUtils.concat("Message: ", message));
            // applyPattern replaces the locale's default date style, so the output is always a
            // fixed form such as 2020/01/05 14:03:09.
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            format.applyPattern("yyyy/MM/dd HH:mm:ss");
            mDate.setText(TextUtils.concat("Date: ", format.format(new Date(time))));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An instance that is already running shows the incoming alert instead of the one it was
        // created with.
        fillData(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is registered, so any click closes the alert.
        finish();
    }
}
