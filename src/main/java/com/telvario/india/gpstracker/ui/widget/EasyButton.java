/*
 * Button that applies the FranckerCYR-ExtraLight.otf typeface from TypefaceHelper in all three
 * constructors. The font is therefore set whether the view is built in code or inflated from XML.
 */
package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvario.india.gpstracker.utils.TypefaceHelper;

public class EasyButton extends Button {


    public EasyButton(Context context) {
        super(context);

        setDefaultTypeface(context);
    }

    public EasyButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDefaultTypeface(context);
    }

    public EasyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDefaultTypeface(context);
    }

    private void setDefaultTypeface(Context context) {
        // Skipped in the layout editor preview, where isInEditMode() is true and the font lookup
        // is not wanted.
        if (!isInEditMode()) {
            setTypeface(TypefaceHelper.get(context, "FranckerCYR-ExtraLight.otf"));
        }
    }
}
