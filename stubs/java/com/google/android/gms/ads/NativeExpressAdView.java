// Stand-in for Google Mobile Ads' NativeExpressAdView: plain, empty, every load gets "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
