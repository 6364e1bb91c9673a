/*
 * Receives the outcome of a Twitter login made for a named external app. On failure it shows a
 * message built from that name and hides progress. On success it records the login in
 * MainActivity, hides progress, may send an analytics event, and has an open TwitterFragment
 * reload its station name.
 */
package jp.jalvedor.android.surface;

import com.google.android.gms.analytics.HitBuilders;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.twitter.TwitterFragment;

final class TwitterLoginCallback extends Callback<TwitterSession>
{
    /**
     * Display name inserted into the failure message's format string.
     */
    final String extAppName;
    final MainActivity mainActivity;
    
    TwitterLoginCallback(final MainActivity mainActivity, final String extAppName) {
        super();
        this.mainActivity = mainActivity;
        this.extAppName = extAppName;
    }
    
    @Override
    public final void failure(final TwitterException exception) {
        String.format("failure");
        // fm_mes_ext_app_failure is used as a format string, and its placeholder receives
        // extAppName.
        this.mainActivity.showMessage(String.format(this.mainActivity.getResources().getString(R.string.fm_mes_ext_app_failure), this.extAppName));
        this.mainActivity.dismissProgress();
    }
    
    @Override
    public final void success(final Result<TwitterSession> result) {
        String.format("success");
        // The login is reported to the activity first, ahead of the progress dismissal and the
        // fragment reload below.
        MainActivity.onTwitterLoggedIn(this.mainActivity);
        this.mainActivity.dismissProgress();
        // Sent only when func_ga is on; the event carries no label.
        if (this.mainActivity.getResources().getBoolean(R.bool.func_ga)) {
            ((App)this.mainActivity.getApplication()).getTracker(App.TrackerName.APP_TRACKER, this.mainActivity.getResources().getString(R.string.ga_property_id)).send(new HitBuilders.EventBuilder().setCategory(this.mainActivity.getResources().getString(R.string.ga_event_act_login_ext_app)).setAction(this.mainActivity.getResources().getString(R.string.ext_app_twitter)).setLabel(null).build());
        }
        // Null when no Twitter fragment is present, in which case nothing is reloaded.
        final TwitterFragment twitterFragment = this.mainActivity.getTwitterFragment();
        if (twitterFragment != null) {
            String.format("success fr_twitter is existing");
            twitterFragment.loadStationName();
        }
    }
}
