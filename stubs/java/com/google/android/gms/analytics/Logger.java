// Stand-in for Google Analytics' Logger: the plain analytics service logs nothing.
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }
}
