// Stand-in for Google Maps' MapsInitializer: the plain map stand-in needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Returns 0, Play services' code for success. */
    public static int initialize(Context context) {
        // Never fails here; the real call returns a Play services error code, for example when the
        // services are missing.
        return 0;
    }
}
