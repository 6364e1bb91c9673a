package jp.jalvedor.android.surface;

import android.view.View;

final class MainActivity$26 implements View.OnClickListener
{
    final MainActivity mainActivity;
    
    MainActivity$26(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    /**
     * Any tap just closes the progress display; this handler does nothing else.
     */
    @Override
    public final void onClick(final View view) {
        String.format("onClick", new Object[0]);
        this.mainActivity.dismissProgress();
    }
}
