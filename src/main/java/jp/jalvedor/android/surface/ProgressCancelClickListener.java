/*
 * Click handler for the progress display's cancel control: each click asks MainActivity to dismiss
 * its progress display and changes nothing else here.
 */
package jp.jalvedor.android.surface;

import android.view.View;

final class ProgressCancelClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;
    
    ProgressCancelClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view) {
        String.format("onClick");
        this.mainActivity.dismissProgress();
    }
}
