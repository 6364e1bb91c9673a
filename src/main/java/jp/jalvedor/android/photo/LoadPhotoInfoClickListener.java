/*
 * Relays a click to the fragment passed in, which then asks its host to load the station's photo
 * information again.
 */
package jp.jalvedor.android.photo;

import android.view.View;

/*
 * 写真情報の再読み込みを行うクリック処理
 */
public final class LoadPhotoInfoClickListener implements View.OnClickListener {
	public LoadPhotoInfoClickListener(PhotoPagerFragment fragment) {
		this.fragment = fragment;
	}
	final PhotoPagerFragment fragment;
	@Override
	public void onClick(View v) {
		// 写真を読み込み
		fragment.loadPhotoInfo();
	}
}
