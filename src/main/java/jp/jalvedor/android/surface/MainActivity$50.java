package jp.jalvedor.android.surface;

import android.content.DialogInterface;

final class MainActivity$50 implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;
    
    MainActivity$50(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    /**
     * Closes the dialog and changes nothing else, unlike the reset handler.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
