/*
 * Dialog button listener that dismisses the dialog on any button press; unlike cancel, dismiss
 * does not trigger the dialog's cancel listener.
 */
package jp.jalvedor.android.surface;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    
    DialogDismissClickListener(final MainActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
