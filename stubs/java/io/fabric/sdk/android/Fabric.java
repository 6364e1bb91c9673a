// Stand-in for Fabric (io.fabric.sdk.android), not served. Its only kit here is the Twitter
// stand-in, which keeps its session in memory and needs no start-up, so with() only hands back
// the one Fabric.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    /**
     * Context and kits are ignored here, unlike real Fabric, which initializes each kit.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
