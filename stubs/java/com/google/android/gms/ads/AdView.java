// Stand-in for Google Mobile Ads' AdView (banner): plain, empty, every load gets "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
