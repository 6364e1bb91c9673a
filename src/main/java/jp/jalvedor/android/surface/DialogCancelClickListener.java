/*
 * Dialog button listener that cancels the dialog it was clicked in, whichever button was pressed,
 * so a cancel listener set on that dialog is also triggered.
 */
package jp.jalvedor.android.surface;

import android.content.DialogInterface;

final class DialogCancelClickListener implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;
    
    DialogCancelClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
    }
}
