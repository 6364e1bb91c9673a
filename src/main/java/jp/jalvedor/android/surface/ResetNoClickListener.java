/*
 * Negative button of the reset confirmation dialog: it only dismisses the dialog, so settings stay
 * as they were and MainActivity is not called.
 */
package jp.jalvedor.android.surface;

import android.content.DialogInterface;

final class ResetNoClickListener implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;
    
    ResetNoClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
