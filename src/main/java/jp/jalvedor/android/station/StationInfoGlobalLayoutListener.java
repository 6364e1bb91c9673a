/*
 * Sets up ads for a StationInfoFragment once its layout has been measured, reading and writing the
 * fragment's package-visible fields bodyOuter, mainActivity, rootView and commonAd.
 */
package jp.jalvedor.android.station;

import android.os.Build;
import android.view.ViewTreeObserver;

import jp.jalvedor.android.ad.CommonAd;

/**
 * レイアウト完了後に広告を初期化する監視オブジェクト
 */
final class StationInfoGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final StationInfoFragment fragment;

	StationInfoGlobalLayoutListener(StationInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onGlobalLayout() {
		// 発火を抑止
		// The listener removes itself, so this runs once; before API 16 under the older name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.fragment.bodyOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			this.fragment.bodyOuter.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		// The new CommonAd is stored on the fragment so its other code works with the same
		// instance; initAd and resumeAds run only after it is created.
		this.fragment.commonAd = new CommonAd(this.fragment.mainActivity, this.fragment.rootView);
		CommonAd.initAd("sub");
		this.fragment.commonAd.resumeAds();
	}
}
