// Stand-in for Google Maps' MapView. The served client draws only through the Play services app,
// so this is a plain, empty view whose getMapAsync hands over a GoogleMap stand-in that holds
// markers, camera and listeners. The lifecycle calls have nothing to drive.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap googleMap = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Calls back on the main looper, as the real view does once its map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posts whether or not onCreate was forwarded; the real view has no map until onCreate has
        // been called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
