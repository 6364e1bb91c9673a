/*
 * Positive button of the reset confirmation dialog: it dismisses the dialog first, then has
 * MainActivity reset its settings through the static resetSettings helper.
 */
package jp.jalvedor.android.surface;

import android.content.DialogInterface;

final class ResetYesClickListener implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;
    
    ResetYesClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        MainActivity.resetSettings(this.mainActivity);
    }
}
