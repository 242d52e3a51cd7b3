/*
 * Dialog that links an email address to the current user in two server steps: first it asks the
 * server to send a verification code to the address, then it sends that code back together with
 * the address. mBindState decides what the OK button does. A click runs bind, which starts one of
 * the two requests. Each OkHttp callback hops back to the main thread and hands the response body
 * to a parser, and that parser moves the state forward. On a confirmed code the address is written
 * to the stored User and the host activity, which must implement OnEmailBindListener, is told.
 */
package com.telvario.india.gpstracker.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.ui.widget.EasyTextInputEdit;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.Utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The host context must implement the
 * {@link OnEmailBindListener} interface
 * to handle interaction events.
 * Use the {@link BindingEmailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BindingEmailFragment extends DialogFragment implements
        View.OnClickListener {

    private static final String TAG = "BindingEmailFragment";

    /**
     * NOT_BIND: OK requests a code. VALIDATING: a code was sent and OK submits it. BOUND: an
     * address was already stored when the dialog opened.
     */
    private static final int STATE_NOT_BIND = 1;
    private static final int STATE_VALIDATING = 2;
    private static final int STATE_BOUND = 3;

    private EasyTextInputEdit mEmail;
    private EasyTextInputEdit mVerificationCode;

    private int mBindState = STATE_NOT_BIND;

    private OnEmailBindListener mListener;
    /**
     * The address the typed email is compared against. It is set to the address being bound, and
     * cleared to "" when the user edits the address while the code field is visible.
     */
    private String mOldEmail;
    private View mText;
    private TextInputLayout mTilVerificationCode;
    private Button mResend;
    private Button mOk;
    private View mProgress;

    public BindingEmailFragment() {
    }


    public static BindingEmailFragment newInstance() {
        BindingEmailFragment fragment = new BindingEmailFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.UserProfileThemeDialog);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            getDialog()
                    .getWindow()
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_binding_email,
                container, false);
        mText = content.findViewById(android.R.id.text2);
        mEmail = (EasyTextInputEdit) content.findViewById(R.id.edit_binding_email);
        mVerificationCode = (EasyTextInputEdit) content.findViewById(R.id.edit_verification_code);
        mTilVerificationCode = (TextInputLayout) content.findViewById(R.id.til_verification_code);
        mResend = (Button) content.findViewById(R.id.btn_resend);
        mResend.setOnClickListener(this);
        mOk = (Button) content.findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        mProgress = content.findViewById(R.id.progressWheel);
        content.findViewById(R.id.cancel).setOnClickListener(this);
        return content;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A user who already has an email starts in STATE_BOUND with the cursor at its end. An
        // empty email leaves the dialog in STATE_NOT_BIND.
        User user = DataUtil.getUser();
        mOldEmail = user.getEmail();
        mEmail.setText(user.getEmail());
        if (!mEmail.isEmpty()) {
            mEmail.setSelection(mEmail.length());
            mBindState = STATE_BOUND;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEmailBindListener) {
            mListener = (OnEmailBindListener) context;
        } else {
            // Failing early here means mListener is set whenever the fragment is attached, so the
            // response handlers can call it without a null check.
            throw new RuntimeException(context.toString()
                    + " must implement OnEmailBindListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                bind();
                break;
            case R.id.btn_resend:
                resend();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }

    }

    private String getBindUrl() {
        return "https://api.tracker.example/WebApi/Account/BeginBindEmailVerify";
    }

    private String getVerifyUrl() {
        return "https://api.tracker.example/WebApi/Account/EndBindEmailVerify";
    }

    /**
     * Nothing happens unless the address passes validEmail. Every path that sends a request first
     * shows the progress view and disables OK. The callbacks enable it again, so one tap cannot
     * start two requests.
     */
    private void bind() {
        if (validEmail()) {
            switch (mBindState) {
                case STATE_NOT_BIND:
                    if (TextUtils.isEmpty(mOldEmail)) {
                        mOldEmail = mEmail.getValue();
                        mEmail.addTextChangedListener(mTextWatcher);
                    }
                    showProgress();
                    enableOkButton(false);
                    getVerificationCode();
                    break;
                case STATE_VALIDATING:
                    if (mVerificationCode.isEmpty()) {
                        Toast.makeText(getActivity(),
                                "Verification code can not be empty",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        showProgress();
                        enableOkButton(false);
                        verify();
                    }
                    break;
                case STATE_BOUND:
                    // Tapping OK on the address that was loaded only shows a message. A different
                    // address requests a new code; after a "Success" reply the state becomes
                    // VALIDATING.
                    if (mOldEmail.equals(mEmail.getValue())) {
                        Toast.makeText(getActivity(),
                                "Email already setting",
                                Toast.LENGTH_SHORT).show();

                    } else {
                        //while binding state, user change email, resend verification
                        showProgress();
                        enableOkButton(false);
                        getVerificationCode();
                    }
            }

        }

    }

    /**
     * Sends the typed code and the current address on top of the shared request parameters from
     * DataUtil.
     */
    private void verify() {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("VerifyCode", mVerificationCode.getValue());
        params.put("EmailAddress", mEmail.getValue());
        OkUtil.postEnqueue(getVerifyUrl(), params, mVerifyCallback);
    }

    private void onVerifySuccess(String body) {
        JSONObject obj = JSONUtil.string2JSONObject(body);
        if (obj == null) {
            Toast.makeText(getActivity(),
                    "Verify email failure",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // optInt returns 0 when "Code" is missing or not a number, so only an explicit 1 counts as
        // a confirmed binding.
        int code = obj.optInt("Code");
        if (code == 1) {
            User user = DataUtil.getUser();
            user.setEmail(mEmail.getValue());
            // Saves the new email on the user in the database through a fresh session's UserDao
            // before the host is told of success.
            AppApplication.getNewSession().getUserDao().update(user);
            Toast.makeText(getActivity(), "Binding email success", Toast.LENGTH_LONG).show();
            mListener.onEmailBindSuccess();
            dismiss();
        } else {
            // On failure the dialog stays open in STATE_VALIDATING, so the user can correct the
            // code and tap OK again.
            Toast.makeText(getActivity(), "Verify email failure",
                    Toast.LENGTH_LONG).show();
            mListener.onEmailBindFailure();
        }
    }

    // Editing the email while the verification code is shown restarts binding
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This only acts while the code field is visible, that is after a code was sent.
            // Typing before that does not change the state.
            if (mTilVerificationCode.getVisibility() == View.VISIBLE) {
                if (!mOldEmail.equals(s.toString())) {
                    mOldEmail = "";
                    // The watcher removes itself, so later edits do nothing until bind attaches it
                    // again in the NOT_BIND path.
                    mEmail.removeTextChangedListener(this);
                    mBindState = STATE_NOT_BIND;
                    hideVerificationCodeView();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Empty input and a malformed address each show their own message. Only an address accepted by
     * DataUtil.validEmail returns true.
     */
    private boolean validEmail() {
        if (mEmail.isEmpty()) {
            Toast.makeText(getActivity(), "Email can not be empty",
                    Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if (DataUtil.validEmail(mEmail.getValue())) {
                return true;
            } else {
                Toast.makeText(getActivity(), "invalidation Email: " + mEmail.getValue(),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private void getVerificationCode() {
        Map<String, Object> params = DataUtil.getRequestParamsMap();
        params.put("EmailAddress", mEmail.getValue());
        OkUtil.postEnqueue(getBindUrl(), params, mGetVerificationCodeCallback);
    }

    private void enableOkButton(boolean isEnable) {
        mOk.setEnabled(isEnable);
    }

    /**
     * This skips validEmail and ignores mBindState. It always sends the current field text to the
     * code-request endpoint.
     */
    private void resend() {
        showProgress();
        enableOkButton(false);
        getVerificationCode();
    }

    private final Callback mVerifyCallback = new Callback() {
        // OkHttp runs callbacks off the main thread, so all view and Toast work is posted to the
        // main handler. A dialog cancelled before the answer runs is no longer added and ignores
        // it.
        @Override
        public void onFailure(Call call, IOException e) {
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();
                    enableOkButton(true);
                    Toast.makeText(getActivity(),
                            getString(R.string.request_time_out),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read on the OkHttp thread because string() reads the whole stream; a
            // body can be read this way only once.
            final String body = response.body().string();
            Log.d(TAG, "onResponse: " + body);
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // Every HTTP reply ends up in onVerifySuccess, whatever its status code.
                    // Parsing the body decides between success and failure.
                    hideProgress();
                    enableOkButton(true);
                    onVerifySuccess(body);
                }
            });
        }
    };

    private final Callback mGetVerificationCodeCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    enableOkButton(true);
                    hideProgress();
                    Toast.makeText(getActivity(),
                            getString(R.string.request_time_out),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Same pattern as mVerifyCallback: the body is read on the network thread, and the UI
            // work is posted to the main handler and skipped once the fragment is detached.
            final String body = response.body().string();
            Log.d(TAG, "response body == " + body);
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    enableOkButton(true);
                    hideProgress();
                    onGetVerificationCodeSuccess(body);
                }
            });
        }
    };

    private void onGetVerificationCodeSuccess(String body) {
        JSONObject obj = JSONUtil.string2JSONObject(body);
        if (obj == null) {
            Toast.makeText(getActivity(), "Send verification code failure..",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The match is exact and case-sensitive. optString gives "" for a missing key, so a reply
        // without "Status" counts as failure and the state does not change.
        String status = obj.optString("Status");
        if ("Success".equals(status)) {
            // Moving to STATE_VALIDATING before the code field appears means the next OK submits
            // the code instead of requesting another one.
            mBindState = STATE_VALIDATING;
            showVerificationCodeView();
            mVerificationCode.requestFocus();
        } else {
            Toast.makeText(getActivity(), "Send verification code failure..",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * The code field, its hint text and the resend button are always shown and hidden together.
     * The watcher checks the code field's visibility to know whether a code is pending.
     */
    private void showVerificationCodeView() {
        mTilVerificationCode.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);
        mResend.setVisibility(View.VISIBLE);
    }

    private void hideVerificationCodeView() {
        mTilVerificationCode.setVisibility(View.GONE);
        mText.setVisibility(View.GONE);
        mResend.setVisibility(View.GONE);

    }

    /**
     * Implemented by the host activity. onEmailBindSuccess runs after the new email has been
     * saved; onEmailBindFailure runs when the server rejects the code.
     */
    public interface OnEmailBindListener {
        void onEmailBindSuccess();

        void onEmailBindFailure();
    }
}
