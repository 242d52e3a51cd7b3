/* Stand-in for Google Play services (needs the Play services app, absent under Robolectric); mirrors the real API names. */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** Nothing is drawn here, so the toolbar setting is not kept. */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
