/*
 * "No" control of the route-start bottom sheet: a click passes false to
 * MainActivity.answerRouteStart, the same entry point the yes control uses with true.
 */
package jp.jalvedor.android.surface;

import android.view.View;

final class RouteStartNoClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;
    
    RouteStartNoClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view) {
        String.format("bsbRouteStart onClick no");
        MainActivity.answerRouteStart(this.mainActivity, false);
    }
}
