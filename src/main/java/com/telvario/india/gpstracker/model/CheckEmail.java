/*
 * Fetches the account record from the server. When its contact email is valid, it saves the email
 * on the local user. Otherwise it reminds the user, at most once per calendar day, to add an
 * email. check starts an asynchronous POST. The response callback either updates the user through
 * the DAO or goes to the day check, which stores the current time in shared preferences before
 * posting the dialog to a handler.
 */
package com.telvario.india.gpstracker.model;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.JSONUtil;
import com.telvario.india.gpstracker.utils.OkUtil;
import com.telvario.india.gpstracker.utils.SharedPreferencesUtils;
import com.telvario.india.gpstracker.utils.Utils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckEmail {
    private static final String TAG = "CheckEmail";

    /**
     * Returns at once, because all work happens later in the OkHttp callback. The Context passed
     * in is held until the response arrives and is used then to build the dialog.
     */
    public void check(final Context context) {
        queryUserInfo(context);
    }

    /**
     * Shows the prompt only the first time (stored value 0) or on a later day than the stored one.
     */
    private void popupPromptIfNeeded(Context context) {
        final long lastCheckTime = SharedPreferencesUtils.getInstance().getLong("check_email_last_time");
        Calendar calendar = Calendar.getInstance();
        // Day keys are year*1000 plus day of year, so they keep growing across year ends. Day 365
        // of year Y gives Y*1000+365 and day 1 of Y+1 gives Y*1000+1001, a difference of 636,
        // which counts as a later day.
        int todayDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(new Date(lastCheckTime));

        int lastCheckDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        if (lastCheckTime == 0 || todayDay - lastCheckDay > 0) {
            // The time is saved before the dialog is posted, so a second response on the same day
            // finds today's key and shows nothing.
            SharedPreferencesUtils.getInstance().putLong("check_email_last_time", System.currentTimeMillis());
            popupPrompt(context);
        }
    }

    /**
     * 请求用户信息
     *
     */
    private void queryUserInfo(final Context context) {
        // 参数
        Map<String, Object> params;
        params = DataUtil.getRequestParamsMap();
        String url = "https://api.gps-tracker.example/WebApi/Account/GetRangeAccountByParent";
        // The callback runs on OkHttp's thread, not the caller's, which is why popupPrompt hands
        // the dialog to a handler.
        OkUtil.postEnqueue(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only logs: no prompt is shown and the stored day is left
                // unchanged.
                Log.d(TAG, "query user info failure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                Log.d(TAG, "queryUserInfo: " + string);
                JSONArray result = JSONUtil.string2JSONArray(string);
                if (result != null && result.length() > 0) {
                    // Only the first account in the array is read. A missing ContactEmail gives an
                    // empty string, which still goes to validEmail.
                    JSONObject jsonObject = result.optJSONObject(0);
                    String email = jsonObject.optString("ContactEmail");
                    User user = DataUtil.getUser();
                    if(DataUtil.validEmail(email)){
                        user.setEmail(email);
                        // A valid email is written to the local database through a new session's
                        // user DAO. On this path no prompt is shown and the stored time is not
                        // updated.
                        AppApplication.getNewSession().getUserDao().update(user);
                    }else{
                        popupPromptIfNeeded(context);
                    }
                } else {
                    Log.d(TAG, "queryUserInfo result == null");
                }
            }
        });
    }

    private void popupPrompt(final Context context) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage("Reminder: Please fill-in your email address in settings for verification if you forget your password.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
