/*
 * AppCompatRadioButton that applies the FranckerCYR-ExtraLight.otf typeface from TypefaceHelper in
 * each of its three constructors. The font is therefore set whether the view is built in code or
 * inflated from XML.
 */
package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.telvario.india.gpstracker.utils.TypefaceHelper;

public class EasyRadioButton extends AppCompatRadioButton {
    public EasyRadioButton(Context context) {
        super(context);

        setDefaultTypeface(context);
    }

    public EasyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDefaultTypeface(context);
    }

    public EasyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDefaultTypeface(context);
    }

    private void setDefaultTypeface(Context context) {
        // Skipped when isInEditMode() is true, which is the case in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(TypefaceHelper.get(context, "FranckerCYR-ExtraLight.otf"));
        }
    }
}
