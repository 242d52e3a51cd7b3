/*
 * Runs the login screen. The last saved user name and password are restored into the two fields.
 * The login button checks the network and then the fields, and runs LoginBusiness behind a dialog
 * that cannot be cancelled. On success the JSON result is written to the User table, the row id
 * goes to shared preferences and the reloaded User goes to DataUtil; then MainActivity starts and
 * this activity finishes. On failure the dialog closes and the result message is shown as a toast.
 */
package com.telvario.india.gpstracker.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.business.ICallback;
import com.telvario.india.gpstracker.business.LoginBusiness;
import com.telvario.india.gpstracker.business.ResultObject;
import com.telvario.india.gpstracker.dao.DaoSession;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.dao.UserDao;
import com.telvario.india.gpstracker.ui.widget.EasyEditText;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.NetworkUtils;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EasyEditText mUserName;
    private EasyEditText mPassword;
    private AlertDialog mLoginDialog;
    private boolean mPasswordVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The stable fullscreen layout flags let content extend under the system bars; they exist
        // only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // setupView must run first, because fillLastUserInfo writes into the fields it looks up.
        setupView();
        fillLastUserInfo();
    }

    private void fillLastUserInfo() {

        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance();

        String lastUserName = prefs.getString("last_user_name");

        String lastPassword = prefs.getString("last_password");

        // An empty stored value leaves a field as the layout inflated it, so nothing is prefilled
        // on the first launch.
        if (!lastUserName.isEmpty()) mUserName.setText(lastUserName);

        if (!lastPassword.isEmpty()) mPassword.setText(lastPassword);

    }

    private void setupView() {
        mUserName = (EasyEditText) findViewById(R.id.edit_user_name);
        mPassword = (EasyEditText) findViewById(R.id.edit_password);

        int fillColor = Color.parseColor("#F3F2F2");

        mUserName.setBackgroundColor(fillColor);
        mPassword.setBackgroundColor(fillColor);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        mUserName.setOnClickListener(this);

        setPasswordVisibilityListener();
    }


    private void handlerLogin() {

        ViewUtil.hideKeyboardIfShown(getWindow().getDecorView(), this);

        // The dialog is built once and reused on later attempts; because it is not cancelable, it
        // stays up until one of the callbacks dismisses it.
        if (mLoginDialog == null) {
            mLoginDialog = new AlertDialog.Builder(this)
                    .setView(R.layout.view_login_dialog)
                    .setCancelable(false)
                    .create();
        }

        mLoginDialog.show();

        String userName = mUserName.getValue();
        String password = mPassword.getValue();

        (new LoginBusiness(userName, password, new ICallback() {
            @Override
            public void onSuccess(ResultObject result) {
                // saveUserInfo runs before MainActivity is started, so the database row and
                // DataUtil are updated by the time the screen changes.
                mLoginDialog.dismiss();
                saveUserInfo((JSONObject) result.getObj());
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(ResultObject result) {
                mLoginDialog.dismiss();
                showToastShort(result.getMessage());
            }
        })).execute();

    }

    /**
     * Rows are matched on the user name typed into the field, not on the UserName in the response;
     * if several rows match, only the first is updated.
     */
    private void saveUserInfo(JSONObject result) {

        DaoSession session = AppApplication.getNewSession();

        // 读取数据库中以当前输入的用户名登录过的用户
        List<User> currentUsers = session
                .getUserDao()
                .queryBuilder()
                .where(UserDao.Properties.UserName.eq(mUserName.getValue()))
                .list();

        long rowId;

        if (currentUsers.isEmpty()) {
            User user = new User();
            setUserValue(result, mPassword.getValue(), user);
            rowId = session.getUserDao().insert(user);
        } else {
            // 获取当前用户
            User curUser = currentUsers.get(0);
            // A new user takes its id from the insert's return value and an existing one from the
            // entity, so both paths end with rowId naming the saved row.
            rowId = curUser.getId();
            setUserValue(result, mPassword.getValue(), curUser);

            // 更新用户
            session.getUserDao().update(curUser);
        }

        SharedPreferencesUtils.getInstance().putLong("row_id", rowId);
        DataUtil.setUser(session.getUserDao().load(rowId));

    }

    /**
     * optString and optInt give "" or 0 for missing keys, so a sparse response saves blanks
     * instead of throwing; the password comes from the field, and the login state is always set to
     * true.
     */
    private void setUserValue(JSONObject result, String password, User user) {
        user.setDisplayName(result.optString("DisplayName"));
        user.setUserId(result.optInt("Id"));
        user.setToken(result.optString("TokenPass"));
        user.setUserName(result.optString("UserName"));
        user.setClientType(result.optInt("ClientType"));
        user.setPassword(password);
        user.setLoginState(true);
    }

    /**
     * Returns true and shows a toast when a field is empty, checking the user name first and
     * focusing the first empty field; returns false only when both fields have content.
     */
    private boolean valueIsEmpty() {
        boolean result = true;
        if (mUserName.isEmpty()) {
            showToastShort("Введите имя пользователя");
            mUserName.requestFocus();
        } else if (mPassword.isEmpty()) {
            showToastShort("Введите пароль");
            mPassword.requestFocus();
        } else {
            result = false;
        }

        return result;

    }

    /**
     * The tap counts as a toggle when it falls between the right drawable's left edge and the
     * view's right edge. For example, with a width of 600, a drawable width of 48 and right
     * padding of 24, the boundary is 528, so any x of 528 or more toggles.
     */
    private void setPasswordVisibilityListener() {

        mPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Index 2 of getCompoundDrawables is the right-hand drawable.
                    final int DRAWABLE_RIGHT = 2;
                    Drawable[] drawables = mPassword.getCompoundDrawables();
                    Drawable rightDrawable = drawables[DRAWABLE_RIGHT];

                    int drawableWidth = rightDrawable.getBounds().width();

                    int drawablePadding = mPassword.getPaddingRight();

                    int compoundDrawableRight = mPassword.getWidth() - drawableWidth - drawablePadding;

                    if(event.getX() >= compoundDrawableRight) {
                        if (mPasswordVisibility) {
                            mPasswordVisibility = false;
                            // setCompoundDrawablesWithIntrinsicBounds replaces all four drawables,
                            // so the left lock icon is set again along with the new eye icon.
                            mPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_password, 0, R.mipmap.ic_password_invisiable, 0);
                            mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        } else {
                            mPasswordVisibility = true;
                            mPassword.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_password, 0, R.mipmap.ic_password_visiable, 0);
                            mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                        // Because the event is consumed, performClick keeps click handling in
                        // place. Returning true stops the EditText from also handling this press.
                        // Touches outside the icon return false and get normal cursor and focus
                        // behaviour.
                        v.performClick();
                        return true;
                    }

                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_login:
                // The network check comes before field validation, so an offline user sees the
                // network message even when the fields are empty.
                if (NetworkUtils.isOnline(this)) {
                    if (!valueIsEmpty()) handlerLogin();
                } else {
                    showToastShort(getString(R.string.validation_network_error));
                    return;
                }


                break;

            case R.id.btn_register:
                startActivity(new Intent(this, RegisterAccountActivity.class));
                break;

        }
    }
}
