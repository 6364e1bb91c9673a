/*
 * Dialog button handler whose click only dismisses the dialog that delivered it, leaving
 * MainActivity and its state exactly as they were before.
 */
package jp.jalvedor.android.surface;

import android.content.DialogInterface;

public final class MapErrorOkClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    
    public MapErrorOkClickListener(final MainActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
