/*
 * Cancel control of the route-start bottom sheet: a click asks MainActivity to close that sheet
 * without giving either a yes or a no answer.
 */
package jp.jalvedor.android.surface;

import android.view.View;

final class RouteStartCancelClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;
    
    RouteStartCancelClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view) {
        String.format("bsbRouteStart onClick cancel");
        this.mainActivity.closeRouteStartSheet();
    }
}
