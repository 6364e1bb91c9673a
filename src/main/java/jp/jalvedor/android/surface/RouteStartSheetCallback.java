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
    
    /**
     * Case values follow the log labels, with the same mapping as the Twitter sheet callback. Only
     * the hidden state does more than log.
     */
    @Override
    public final void onStateChanged(final View view, final int newState) {
        switch (newState) {
            // Hiding the sheet without answering shows the setting_later message to the user.
            case 5: {
                String.format("bsbRouteStart onStateChanged STATE_HIDDEN", new Object[0]);
                this.mainActivity.showMessage(this.mainActivity.getResources().getString(R.string.setting_later));
                break;
            }
            case 4: {
                String.format("bsbRouteStart onStateChanged STATE_COLLAPSED", new Object[0]);
                break;
            }
            case 2: {
                String.format("bsbRouteStart onStateChanged STATE_SETTLING", new Object[0]);
                break;
            }
            case 3: {
                String.format("bsbRouteStart onStateChanged STATE_EXPANDED", new Object[0]);
                break;
            }
            case 1: {
                String.format("bsbRouteStart onStateChanged STATE_DRAGGING", new Object[0]);
                break;
            }
        }
    }

    @Override
    public final void onSlide(final View view, final float slideOffset) {
    }
}
