/*
 * Handles a button press in the rate-app dialog of the hotchemi rate library by reporting which
 * button was pressed as an analytics event on the app tracker.
 */
package jp.jalvedor.android.surface;

import hotchemi.android.rate.OnClickButtonListener;

import com.google.android.gms.analytics.HitBuilders;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;

final class RateButtonClickListener implements OnClickButtonListener
{
    final MainActivity mainActivity;
    
    RateButtonClickListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onClickButton(final int which) {
        MainActivity.class.getName();
        Integer.toString(which);
        // The func_ga boolean resource gates tracking; when it is false the press is dropped with
        // nothing sent. The label is the button code as text, e.g. which = 2 sends label "2".
        if (this.mainActivity.getResources().getBoolean(R.bool.func_ga)) {
            ((App)this.mainActivity.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.mainActivity.getResources().getString(R.string.ga_property_id)).send(new HitBuilders.EventBuilder().setCategory(this.mainActivity.getResources().getString(R.string.ga_event_cat_rate_app)).setAction(this.mainActivity.getResources().getString(R.string.ga_event_act_rate_dialog)).setLabel(Integer.toString(which)).build());
        }
    }
}
