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
	
	/**
	 * Initializes ads once the body has been laid out.
	 */
	@Override
	public void onGlobalLayout() {
		// 発火を抑止
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From API 16 the listener removes itself, so this runs once. On older versions it
			// stays registered and runs on every global layout.
			this.fragment.bodyOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		// The fragment's mainActivity and rootView must already be set when this runs.
		this.fragment.commonAd = new CommonAd(this.fragment.mainActivity, this.fragment.rootView);
		CommonAd.initAd("sub");
		this.fragment.commonAd.resumeAds();
	}
}
