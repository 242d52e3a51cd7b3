/*
 * Fragment base that adds toast helpers which post to the main handler, so any thread can show a
 * message. The one-argument form uses the short duration.
 */
package com.telvario.india.gpstracker.base;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.telvario.india.gpstracker.utils.Utils;

public class BaseFragment extends Fragment {

    /**
     * Posts the toast to the main thread, so it can be called from any thread.
     */
    protected void makeToast(final String content, final int duration) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // getActivity() is read when the runnable runs, not when makeToast is called; a
                // fragment detached by then shows nothing.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), content, duration).show();
                }
            }
        });
    }

    protected void makeToast(String content) {
        makeToast(content, Toast.LENGTH_SHORT);
    }
}
