/*
 * Gathers view helpers for hiding or showing the soft keyboard, converting dp to pixels, building
 * fade-in activity options, and creating and retyping SweetAlertDialog instances. The
 * changeDialogType overloads all funnel into the four-argument form, filling in an empty title and
 * 0 for no button colour. That form restyles the confirm button and the title with the shared
 * typeface from TypefaceHelper.
 */
package com.telvario.india.gpstracker.utils;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.india.gpstracker.R;

public class ViewUtil {

    public static void hideKeyboardIfShown(View rootView, Context context) {
        if (rootView != null) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getHeight();
            // The keyboard height is the view height minus the bottom of the visible frame: 1920 -
            // 1100 = 820 exceeds 150, so the keyboard is hidden, while 1920 - 1920 = 0 does
            // nothing. The threshold is in raw pixels.
            int keypadHeight = screenHeight - r.bottom;
            if (keypadHeight > 150) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Bundle getActivityCustomAnimation(Context context) {
        return ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle();
    }

    public static void showKeyboard(View target, Context context) {
            InputMethodManager imm= (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    public static SweetAlertDialog createDialog(Context context, int alertType, String title, boolean show) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, alertType);
        sweetAlertDialog.setTitleText(title);
        // When show is false, the caller gets a dialog that is not yet shown and can configure it
        // first.
        if (show) {
            sweetAlertDialog.show();
        }
        return sweetAlertDialog;
    }

    public static void changeDialogType(SweetAlertDialog dialog, int type) {
        changeDialogType(dialog, type, "", 0);
    }

    public static void changeDialogType(SweetAlertDialog dialog, int type, String text) {
        changeDialogType(dialog, type, text, 0);
    }

    public static int dp2Px(float dpValue, Context context) {
        // The cast truncates the float: 10 dp at density 2.75 gives 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * 修改提示框状态
     *
     * @param dialog        提示框
     * @param type          提示框状态
     * @param text          提示框标题文字
     * @param btnBackground 确认按钮背景色，0 表示不修改
     */
    public static void changeDialogType(SweetAlertDialog dialog, int type, String text, int btnBackground) {
        if (dialog != null) {
            // A dialog that is not showing is left untouched, including its type and title.
            if (dialog.isShowing()) {
                dialog.changeAlertType(type);
                dialog.setTitleText(text);
                Typeface typeface = TypefaceHelper.get();
                Button confirmButton = (Button) dialog.findViewById(R.id.confirm_button);
                if (confirmButton != null) {
                    confirmButton.setTypeface(typeface);
                    // btnBackground is a colour value passed to setBackgroundColor, not a resource
                    // id; 0 leaves the existing background in place.
                    if (btnBackground != 0) {
                        confirmButton.setBackgroundColor(btnBackground);
                    }
                }
                TextView titleTextView = (TextView) dialog.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setTypeface(typeface);
                }
            }
        }
    }

}
