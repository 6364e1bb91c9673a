/*
 * "Yes" control of the route-start bottom sheet: a click passes true to
 * MainActivity.answerRouteStart, the counterpart of the no control's false.
 */
package jp.jalvedor.android.surface;

import android.view.View;

final class RouteStartYesClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;
    
    RouteStartYesClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClick(final View view) {
        String.format("bsbRouteStart onClick yes");
        MainActivity.answerRouteStart(this.mainActivity, true);
    }
}
