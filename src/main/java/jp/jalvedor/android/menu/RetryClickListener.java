/*
 * Dialog button handler that dismisses its dialog and then has the given CountryFragment request
 * the selected country's surface list again.
 */
package jp.jalvedor.android.menu;

import android.content.DialogInterface;

public final class RetryClickListener implements DialogInterface.OnClickListener {

	final CountryFragment fragment;

	public RetryClickListener(CountryFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		fragment.loadSurfaceList();
	}
}
