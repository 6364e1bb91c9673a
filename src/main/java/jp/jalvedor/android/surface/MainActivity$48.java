package jp.jalvedor.android.surface;

import android.content.DialogInterface;

final class MainActivity$48 implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;
    
    MainActivity$48(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
        dialogInterface.cancel();
    }
}
