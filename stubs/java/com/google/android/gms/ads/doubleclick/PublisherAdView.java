// Stand-in for Google Mobile Ads' DoubleClick PublisherAdView: plain, empty, every load gets
// "no fill".
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class PublisherAdView extends BaseAdView {
    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * The sizes are ignored, where the library view sizes itself to the served ad.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void loadAd(PublisherAdRequest adRequest) {
        reportNoFill();
    }
}
