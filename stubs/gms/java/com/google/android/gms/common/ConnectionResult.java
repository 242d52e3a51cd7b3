/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    /** The stand-in always connects, so no result carries a message. */
    public String getErrorMessage() {
        return null;
    }
}
