// Stand-in for Google Mobile Ads' AdListener: the ad events the app listens to.
package com.google.android.gms.ads;

/**
 * The library class also has onAdClosed and onAdLeftApplication, which this stub lacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
