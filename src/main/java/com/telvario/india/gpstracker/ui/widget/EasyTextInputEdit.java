/*
 * Text field that applies the app's bundled typeface through TypefaceHelper in every constructor,
 * and offers two reads of its current text for form checks.
 */
package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.telvario.india.gpstracker.utils.TypefaceHelper;

/**
 * Text input edit with the app typeface, plus helpers for reading its content.
 */
public class EasyTextInputEdit extends TextInputEditText {
    public EasyTextInputEdit(Context context) {
        super(context);

        setDefaultTypeface(context);
    }

    public EasyTextInputEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDefaultTypeface(context);
    }

    public EasyTextInputEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDefaultTypeface(context);
    }

    private void setDefaultTypeface(Context context) {
        // The layout editor's preview sets isInEditMode, so the font asset is loaded only on a
        // real device or emulator.
        if (!isInEditMode()) {
            setTypeface(TypefaceHelper.get(context, "FranckerCYR-ExtraLight.otf"));
        }
    }

    /**
     * Counts characters without trimming, so text of only spaces is not empty.
     */
    public boolean isEmpty() {
        return length() == 0;
    }

    /**
     * Returns the text as typed, untrimmed.
     */
    public String getValue() {
        return getText().toString();
    }
}
