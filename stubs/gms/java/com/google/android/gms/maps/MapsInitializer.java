/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
