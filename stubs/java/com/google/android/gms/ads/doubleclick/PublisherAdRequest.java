// Stand-in for Google Mobile Ads' DoubleClick PublisherAdRequest (plain ad service).
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
