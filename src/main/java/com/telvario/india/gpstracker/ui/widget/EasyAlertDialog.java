/*
 * Builds an AlertDialog through chained setters and then restyles it with the app typeface. Each
 * setter hands its value to a themed AlertDialog.Builder and returns this, so the calls can be
 * chained. The dialog is styled only inside show(), because the message and button views exist
 * only once the dialog has been shown.
 */
package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.telvario.india.gpstracker.utils.TypefaceHelper;

import java.lang.ref.WeakReference;

/**
 * <p/>
 * EasyAlertDialog
 * <p/>
 * 功能:修改成项目默认的alertDialog 样式
 */
public class EasyAlertDialog {
    /**
     * Held weakly so the wrapper does not keep the Context alive; show() reads it back to look up
     * the typeface.
     */
    private WeakReference<Context> mContextWeakReference;
    private AlertDialog.Builder mBuilder;

    public EasyAlertDialog(Context context, int themeResId) {
        mContextWeakReference = new WeakReference<>(context);

        mBuilder = new AlertDialog.Builder(context, themeResId);
    }

    public EasyAlertDialog setMessage(CharSequence message) {
        mBuilder.setMessage(message);
        return this;
    }

    public EasyAlertDialog setNegativeButton(String text, DialogInterface.OnClickListener onClickListener) {
        mBuilder.setNegativeButton(text, onClickListener);
        return this;
    }

    public EasyAlertDialog setTitle(CharSequence title) {
        mBuilder.setTitle(title);
        return this;
    }

    public EasyAlertDialog setPositiveButton(String text, DialogInterface.OnClickListener onClickListener) {
        mBuilder.setPositiveButton(text, onClickListener);
        return this;
    }

    public void show() {
        // Builder.show() creates and displays a new dialog on every call, so the views below are
        // looked up on that instance only.
        AlertDialog dialog = mBuilder.show();
        TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);

        Typeface typeface = TypefaceHelper.get(mContextWeakReference.get());
        // The null checks skip any view the dialog does not contain, so a dialog with only a title
        // and one button still shows.
        if (messageTextView != null) {
            messageTextView.setTypeface(typeface);
        }

        // button1 is the framework id of the positive button and button2 that of the negative one;
        // the neutral button, button3, keeps the theme font.
        Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
        if (positiveButton != null) {
            positiveButton.setTypeface(typeface);
        }

        Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
        if (negativeButton != null) {
            negativeButton.setTypeface(typeface);
        }
    }
}
