// Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is not
// served: a plain analytics service that hands out trackers whose hits go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored; the real library's tracker sends its hits to that property.
        return new Tracker();
    }

    /** The tracker's settings would come from this XML resource; the plain stand-in reads none. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
