/*
 * Shared activity base that pins the resource font scale at 1, turns the layout's toolbar into an
 * action bar with an up arrow, and offers short and long toast helpers. The up arrow closes the
 * activity. On destroy it clears everything queued on the handler from Utils.getMainHandler().
 */
package com.telvario.india.gpstracker.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.utils.Utils;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Sets fontScale to 1 on the current configuration and pushes it back through
     * updateConfiguration, so text sizes ignore the system font-size setting.
     */
    private void keepFontScaleNormal() {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1;

        getResources().updateConfiguration(configuration, null);
    }

    /**
     * Needs a Toolbar with id toolbar in the content view, so call it after setContentView. The
     * built-in title is hidden, and the up arrow is shown and then handled in
     * onOptionsItemSelected.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message queued on this handler. That includes
        // toasts posted by BaseFragment.makeToast that have not run yet.
        Utils.getMainHandler().removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) item finishes the activity and reports the item as consumed. All other
        // items fall through to the default handling.
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every activity passes through this onCreate (the persistable-state overload calls it
        // too), and the font scale is reset here before super.onCreate runs.
        keepFontScaleNormal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied after super has taken in the new configuration, so a configuration change
        // cannot leave a font scale other than 1 in place.
        keepFontScaleNormal();

    }

    protected void showToastShort(String content) {
        showToast(content, Toast.LENGTH_SHORT);
    }

    protected void showToastLong(String content) {
        showToast(content, Toast.LENGTH_LONG);
    }

    /**
     * Shows the toast right away on the calling thread, unlike BaseFragment.makeToast, which posts
     * to the main handler.
     */
    private void showToast(String content, int duration) {
        Toast.makeText(this, content, duration).show();
    }
}
