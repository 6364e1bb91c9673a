/*
 * Dialog button handler that cancels its dialog when clicked, keeping the CountryFragment passed
 * at construction in a field.
 */
package jp.jalvedor.android.menu;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    final CountryFragment fragment;

    public CancelClickListener(CountryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
