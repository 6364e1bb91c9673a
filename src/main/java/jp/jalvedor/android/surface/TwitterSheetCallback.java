/*
 * Reacts to the Twitter bottom sheet closing. It checks whether the Twitter feature is switched on
 * in the default preferences while no Twitter session is active, and if so turns the feature off
 * through MainActivity. Every other sheet state, and all slide movement, causes no action.
 */
package jp.jalvedor.android.surface;

import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterSession;

final class TwitterSheetCallback extends BottomSheetBehavior.BottomSheetCallback
{
    final MainActivity mainActivity;
    
    TwitterSheetCallback(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onStateChanged(final View view, final int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_HIDDEN: {
                String.format("bsbTwitter onStateChanged STATE_HIDDEN");
                String.format("onClosedBottomSheetTwitter");
                // Only the exact value "Y" counts as switched on; a missing key yields the
                // default, which never matches.
                final String string = PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("ext_app_twitter", "");
                String.format("onClosedBottomSheetTwitter load preferences ext_app_twitter=%s", string);
                // A null active session alongside the preference set to "Y" means the feature is
                // switched on with no login behind it.
                final TwitterSession session = Twitter.getSessionManager().getActiveSession();
                String.format("onClosedBottomSheetTwitter TwitterSession=%s", (session != null) ? "Y" : "N");
                // Example: preference "Y" and no session disables Twitter, while preference "Y"
                // with a session, or any other preference value, leaves it as it is.
                if (string.equals("Y") && session == null) {
                    mainActivity.setTwitterEnabled(false);
                    break;
                }
                break;
            }
            case BottomSheetBehavior.STATE_COLLAPSED: {
                String.format("bsbTwitter onStateChanged STATE_COLLAPSED");
                break;
            }
            case BottomSheetBehavior.STATE_SETTLING: {
                String.format("bsbTwitter onStateChanged STATE_SETTLING");
                break;
            }
            case BottomSheetBehavior.STATE_EXPANDED: {
                String.format("bsbTwitter onStateChanged STATE_EXPANDED");
                break;
            }
            case BottomSheetBehavior.STATE_DRAGGING: {
                String.format("bsbTwitter onStateChanged STATE_DRAGGING");
                break;
            }
        }
    }

    /**
     * Slide progress is ignored; only the hidden state above triggers work.
     */
    @Override
    public final void onSlide(final View view, final float slideOffset) {
    }
}
