/*
 * Loads fonts from the assets fonts folder once per name and serves later requests from a static
 * map; the no-argument forms use one fixed font through the application context.
 */
package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

import com.telvario.india.gpstracker.AppApplication;

public class TypefaceHelper {

    private static final SimpleArrayMap<String, Typeface> CACHE = new SimpleArrayMap<>();

    private TypefaceHelper(){}

    public static Typeface get(Context c, String assetPath) {
        Typeface typeface;
        // Keyed by the bare name: "X.otf" is cached under that name but loaded from fonts/X.otf.
        if (CACHE.containsKey(assetPath)) {
            typeface = CACHE.get(assetPath);
        } else {
            typeface = Typeface.createFromAsset(c.getAssets(), String.format("fonts/%s", assetPath));
            CACHE.put(assetPath, typeface);
        }
        return typeface;
    }

    public static Typeface get(Context context) {
        return get(context, "FranckerCYR-ExtraLight.otf");
    }

    public static Typeface get() {
        return get(AppApplication.getInstance());
    }
}
