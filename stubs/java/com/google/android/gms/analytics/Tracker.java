// Stand-in for Google Analytics' Tracker: plain, every hit is dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /**
     * Nothing is kept here; the real tracker stores the screen name and adds it to the hits it
     * sends later.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
