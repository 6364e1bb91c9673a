/*
 * Follows state changes of the route-start bottom sheet. Of all its states, only hidden leads to
 * an action, which shows the setting_later string through MainActivity.showMessage. The collapsed,
 * settling, expanded and dragging cases are no-ops, and slide offsets are ignored.
 */
package jp.jalvedor.android.surface;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

import jp.jalvedor.android.railwaymap.R;

final class RouteStartSheetCallback extends BottomSheetBehavior.BottomSheetCallback
{
    final MainActivity mainActivity;
    
    RouteStartSheetCallback(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onStateChanged(final View view, final int newState) {
        // A state code outside the five listed cases matches nothing and is ignored.
        switch (newState) {
            // Hiding the sheet without answering shows the setting_later message to the user.
            case BottomSheetBehavior.STATE_HIDDEN: {
                String.format("bsbRouteStart onStateChanged STATE_HIDDEN");
                this.mainActivity.showMessage(this.mainActivity.getResources().getString(R.string.setting_later));
                break;
            }
            case BottomSheetBehavior.STATE_COLLAPSED: {
                String.format("bsbRouteStart onStateChanged STATE_COLLAPSED");
                break;
            }
            case BottomSheetBehavior.STATE_SETTLING: {
                String.format("bsbRouteStart onStateChanged STATE_SETTLING");
                break;
            }
            case BottomSheetBehavior.STATE_EXPANDED: {
                String.format("bsbRouteStart onStateChanged STATE_EXPANDED");
                break;
            }
            case BottomSheetBehavior.STATE_DRAGGING: {
                String.format("bsbRouteStart onStateChanged STATE_DRAGGING");
                break;
            }
        }
    }

    /**
     * Slide progress is not used; only the settled state changes handled above ever reach
     * MainActivity.
     */
    @Override
    public final void onSlide(final View view, final float slideOffset) {
    }
}
