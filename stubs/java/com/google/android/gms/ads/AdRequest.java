// Stand-in for Google Mobile Ads' AdRequest: an ad request and its error codes (plain ad service).
package com.google.android.gms.ads;

/**
 * Holds no settings, unlike the library's request, which records test devices and targeting.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        /** Test devices only matter to a served ad; the plain service serves none. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
