/*
 * TextView that applies the FranckerCYR-ExtraLight.otf typeface from TypefaceHelper in all three
 * constructors. This covers creation in code as well as inflation from XML.
 */
package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvario.india.gpstracker.utils.TypefaceHelper;

public class EasyTextView extends TextView {
    public EasyTextView(Context context) {
        super(context);

        setDefaultTypeface(context);
    }

    public EasyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDefaultTypeface(context);
    }

    public EasyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDefaultTypeface(context);
    }

    private void setDefaultTypeface(Context context) {
        // Skipped in the layout editor preview, where isInEditMode() returns true.
        if (!isInEditMode()) {
            setTypeface(TypefaceHelper.get(context, "FranckerCYR-ExtraLight.otf"));
        }
    }
}
