/*
 * Decides where the app goes at launch after a two second splash. It loads every stored user and
 * picks the first one whose login state is set. If one is found, it becomes the current user, its
 * token is cleared, and MainActivity opens. If none is found, LoginActivity opens instead. Either
 * way this screen then finishes, so Back does not return to it.
 */
package com.telvario.india.gpstracker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.dao.User;
import com.telvario.india.gpstracker.utils.DataUtil;
import com.telvario.india.gpstracker.utils.Utils;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.util.List;

/**
 * Description : 欢迎界面，检测界面路由
 *
 */
public class WelcomeActivity extends Activity {

    private static final String TAG = "WelcomeActivity";

    /**
     * Splash delay in milliseconds before either navigation runs.
     */
    private static final int DELAY = 2000;

    /**
     * The posted navigation, removed when the screen is destroyed before it runs.
     */
    private Runnable mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        List<User> users = AppApplication.getSession().getUserDao().loadAll();
        boolean existUser = users.size() > 0;
        if (existUser) {
            User currentUser = null;
            for (User user : users) {
                // Takes the first logged-in user in DAO order; any later logged-in users are
                // ignored.
                if (user.getLoginState()) {
                    currentUser = user;
                        break;
                }
            }
            if (currentUser != null) {
                DataUtil.setUser(currentUser);
                // Clearing the token leaves the restored user without one until it is obtained
                // again elsewhere.
                DataUtil.updateToken(null);
                Utils.getMainHandler().postDelayed(mNext = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        // startActivity with an options Bundle exists only from API 16, so older
                        // devices start without the custom animation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(intent, ViewUtil.getActivityCustomAnimation(WelcomeActivity.this));
                        } else {
                            startActivity(intent);
                        }
                        // Finishing removes the splash from the back stack.
                        finish();
                    }
                }, DELAY);
            } else {
                goToLogin();
            }
        } else {
            goToLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.getMainHandler().removeCallbacks(mNext);
    }

    private void goToLogin() {
        Utils.getMainHandler().postDelayed(mNext = new Runnable() {
            @Override
            public void run() {
                Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(loginIntent, ViewUtil.getActivityCustomAnimation(WelcomeActivity.this));
                } else {
                    startActivity(loginIntent);
                }
                finish();
            }
        }, DELAY);
    }
}
