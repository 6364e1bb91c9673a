// Stand-in for Google Mobile Ads' ad views (base of AdView, NativeExpressAdView and the
// DoubleClick PublisherAdView): a plain ad service with no ads. The view stays empty, and each
// load reports "no fill" to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    /**
     * The unit id and size are dropped and loadAd never checks them; the library view throws
     * IllegalStateException when loadAd runs before both are set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        reportNoFill();
    }

    public void resume() {
    }

    /** The listener is read when the post runs, so one set just after loadAd still hears it. */
    protected final void reportNoFill() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
