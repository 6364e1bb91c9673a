package jp.jalvedor.android.surface;

import android.view.View;

final class MainActivity$31 implements View.OnClickListener
{
    final MainActivity mainActivity;
    
    MainActivity$31(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view) {
        String.format("bsbRouteStart onClick yes", new Object[0]);
        // true records that the user accepted the route start; the no button passes false.
        MainActivity.answerRouteStart(this.mainActivity, true);
    }
}
