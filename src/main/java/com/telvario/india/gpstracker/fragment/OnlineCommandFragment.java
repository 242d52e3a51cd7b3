/*
 * Turns one menu choice into a device command string. setupView sets the title, the description
 * and which parameter controls show, and it assigns fixed commands right away. Commands that take
 * parameters are built only when OK is pressed, from the radio choice and, for the two check
 * commands, the typed value. OK passes the string to the callback and leaves the dialog open;
 * Cancel dismisses it.
 */
package com.telvario.india.gpstracker.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.interfaces.OnlineCommandCallback;
import com.telvario.india.gpstracker.ui.widget.EasyEditText;

/**
 * Dialog that builds a device command string from the chosen menu item ("itemId" argument) and the
 * on/off radio choice, then hands it to the callback. The callback is set through getInstance, and
 * on attach it is taken from a host activity that implements OnlineCommandCallback, so a dialog
 * re-created with its activity still has one.
 */
public class OnlineCommandFragment extends AppCompatDialogFragment implements View.OnClickListener {

    private static final String TAG = "OnlineCommandFragment";
    private OnlineCommandCallback mCallback;
    /**
     * Menu item id from the "itemId" argument; it picks the texts, the controls and the command
     * built on OK.
     */
    private int mId;
    /**
     * Starts as the "on" button's id and changes only for commands whose setupView branch attached
     * the radio listener.
     */
    private int checkId = R.id.command_params_on;


    public static OnlineCommandFragment getInstance(Bundle args, OnlineCommandCallback callback) {
        OnlineCommandFragment fragment = new OnlineCommandFragment();
        fragment.mCallback = callback;
        fragment.setStyle(STYLE_NO_TITLE, R.style.AlertDialogOrange);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fixed commands are set in setupView. Parameterized ones are built in getCommandWithValue.
     * For an itemId with no matching case it stays null, and null is what reaches the callback.
     */
    private String mCommand;
    /**
     * Assigned only by setValueMaxLength, that is only for the two check commands, which are the
     * only ids whose paths read it.
     */
    private EasyEditText mValueView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the callback passed to getInstance
        // in place.
        if (context instanceof OnlineCommandCallback) {
            mCallback = (OnlineCommandCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_online_command_layout, container, false);
        setupView(root);
        return root;
    }

    private void setupView(View root) {
        bindButtonListener(root);
        // Arguments must be present; a missing "itemId" gives 0, which matches no case, so the
        // dialog keeps its layout defaults.
        mId = getArguments().getInt("itemId");
        TextView title = (TextView) root.findViewById(R.id.online_command_title);
        TextView description = (TextView) root.findViewById(R.id.online_command_description);
        switch (mId) {
            case R.id.command_check_gps_location:
                title.setText(R.string.command_title_check_gps_location);
                description.setText(R.string.command_description_check_gps_location);
                // Limits the value to four characters: "1234" is accepted and a fifth character is
                // rejected.
                setValueMaxLength(root, 4);
                setParamsViewVisible(root, getString(R.string.command_params_description_check_gps));
                bindRadioCheckListener(root);
                break;
            case R.id.command_check_lbs_location:
                title.setText(R.string.command_title_check_lbs_location);
                description.setText(R.string.command_description_check_lbs_location);
                setValueMaxLength(root, 4);
                setParamsViewVisible(root, getString(R.string.command_params_description_check_lbs));
                bindRadioCheckListener(root);
                break;
            case R.id.command_current_gps_location:
                mCommand = "*getpos*";
                title.setText(R.string.command_title_current_gps_location);
                description.setText(R.string.command_description_current_gps_location);
                break;
            case R.id.command_current_lbs_location:
                mCommand = "*getposl*";
                title.setText(R.string.command_title_current_lbs_location);
                description.setText(R.string.command_description_current_lbs_location);
                break;
            case R.id.command_device_information:
                mCommand = "*about*";
                title.setText(R.string.command_title_device_information);
                description.setText(R.string.command_description_device_information);
                break;
            case R.id.command_motion_sleep:
                title.setText(R.string.command_title_motion_sleep);
                description.setText(R.string.command_description_motion_sleep);
                setParamsViewVisible(root, getString(R.string.command_params_description_motion_sleep));
                bindRadioCheckListener(root);
                break;
            case R.id.command_power_off:
                mCommand = "*poweroff*";
                title.setText(R.string.command_title_power_off);
                description.setText(R.string.command_description_power_off);
                break;
            case R.id.command_real_time_track:
                title.setText(R.string.command_title_real_time_tracking);
                description.setText(R.string.command_description_real_time_tracking);
                // An empty description makes setParamsViewVisible skip setText, so the layout's
                // own text stays.
                setParamsViewVisible(root, "");
                bindRadioCheckListener(root);
                break;
            case R.id.command_reset_setting:
                mCommand = "88888888";
                title.setText("Reset");
                description.setText("Reset settings");
                break;
            case R.id.command_status_query:
                mCommand = "*status*";
                title.setText(R.string.command_title_status_query);
                description.setText(R.string.command_description_status_query);
                break;
        }
    }

    private void setValueMaxLength(View root, int max) {
        mValueView = (EasyEditText) root.findViewById(R.id.command_params_on_value);
        mValueView.setVisibility(View.VISIBLE);
        mValueView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
    }

    private void bindRadioCheckListener(View root) {
        RadioGroup group = (RadioGroup) root.findViewById(R.id.radio_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkId = checkedId;
            }
        });
    }

    private void setParamsViewVisible(View root, String paramsDescription) {
        root.findViewById(R.id.command_params_on).setVisibility(View.VISIBLE);
        root.findViewById(R.id.divide_line).setVisibility(View.VISIBLE);
        root.findViewById(R.id.command_params_off).setVisibility(View.VISIBLE);
        // Only a non-empty description replaces the text of the parameter description view.
        if (!TextUtils.isEmpty(paramsDescription)) {
            TextView descriptionView = (TextView) root.findViewById(R.id.command_params_on_description);
            descriptionView.setText(paramsDescription);
        }
    }

    private void bindButtonListener(View root) {
        root.findViewById(R.id.cancel).setOnClickListener(this);
        root.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the dialog does not close it; the dialog closes only through Cancel or
        // code.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window size is set in onResume, when the dialog exists, and stretches it to full
        // width with height wrapping its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                sendCommand();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    private void sendCommand() {
        // Only the empty-value case is caught here; on a valid value the command is built and
        // sent, with no dismiss.
        if (isCommandValueEmpty()) {
            Toast.makeText(getActivity(), "value can not empty", Toast.LENGTH_SHORT).show();
        } else {
            mCommand = getCommandWithValue();
            mCallback.onCommand(mCommand);
        }
    }

    private boolean isCommandValueEmpty() {
        // A value is needed only for the two check commands with "on" chosen; "off" and every
        // other command never block sending.
        return (mId== R.id.command_check_gps_location || mId== R.id.command_check_lbs_location)
                && checkId == R.id.command_params_on && mValueView.isEmpty();
    }

    /**
     * For example, a GPS check with "on" and value 30 gives "*checkm*30*", and with "off" gives
     * "*check*0*". Motion sleep and real-time track choose between two fixed strings.
     */
    private String getCommandWithValue() {
        switch (mId) {
            case R.id.command_check_gps_location:
                if (checkId==R.id.command_params_on) {
                    mCommand = String.format("*checkm*%s*", mValueView.getValue());
                } else {
                    mCommand = "*check*0*";
                }
                break;
            case R.id.command_check_lbs_location:
                if (checkId == R.id.command_params_on) {
                    mCommand = String.format("*checkgsm*%s*", mValueView.getValue());
                } else {
                    mCommand = "*checkgsm*0*";
                }
                break;
            case R.id.command_motion_sleep:
                mCommand = checkId==R.id.command_params_on ? "*sleepv*" : "*sleepoff*";
                break;
            case R.id.command_real_time_track:
                mCommand = checkId == R.id.command_params_on ? "*routetrack*1*" : "*routetrackoff*";
                break;
        }

        // Fixed commands have no case in the switch above, so the string set in setupView is
        // returned unchanged.
        return mCommand;
    }
}
