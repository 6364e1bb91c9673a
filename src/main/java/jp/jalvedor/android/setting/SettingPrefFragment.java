/*
 * Shows the preference screen from setting_pref and keeps the summaries of four list preferences
 * showing their chosen entries. It refreshes them once in onCreate and then through a change
 * listener that is registered only between onResume and onPause. Attaching binds the host
 * activity, which must implement ClearSurfaceFilesFromSettingListener. The clearSurface item asks
 * for confirmation and, on yes, hands the work to that host. onStart sends a screen view to
 * analytics when func_ga is on.
 */
package jp.jalvedor.android.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;

public class SettingPrefFragment extends PreferenceFragment    {
        /**
         * Host bound in bindListener; it receives the request once the user confirms the clear
         * dialog.
         */
        private ClearSurfaceFilesFromSettingListener listener;
        /**
         * Static, so it holds the most recently attached host for every instance. onCreate reads
         * resources through it, which relies on onAttach having run first.
         */
        private static Activity hostActivity;

        /**
         * A null key (sent after a clear) and any key other than these four fall through every
         * branch and leave all summaries unchanged.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        // key is null when the preferences are cleared (Android 11 and later).
                        if ("unit_temp".equals(key)) {
                                refreshUnitTempSummary();
                        } else if ("download_auto".equals(key)) {
                                refreshDownloadAutoSummary();
                        } else if ("ext_app_twitter".equals(key)) {
                                refreshTwitterSummary();
                        } else if ("route_start".equals(key)) {
                                refreshRouteStartSummary();
                        }
                }
        };

        private void refreshUnitTempSummary() {
                ListPreference preference = (ListPreference) findPreference("unit_temp");
                // getEntry gives the label of the current value, so the summary shows the choice
                // in words. If the stored value matches no entry, the summary becomes null.
                preference.setSummary(preference.getEntry());
        }
        private void bindListener(Context context) {
                // The cast runs before the interface check, so a context that is not an Activity
                // fails with a plain ClassCastException, without the custom message.
                hostActivity = (Activity)context;
                if (!(context instanceof ClearSurfaceFilesFromSettingListener)) {
                        throw new ClassCastException("activity が ClearSurfaceFilesFromSettingListener を実装していません.");
                }
                listener = (ClearSurfaceFilesFromSettingListener) context;
        }
        private void refreshDownloadAutoSummary() {
                ListPreference preference = (ListPreference) findPreference("download_auto");
                preference.setSummary(preference.getEntry());
        }
        private void refreshTwitterSummary() {
                ListPreference preference = (ListPreference) findPreference("ext_app_twitter");
                preference.setSummary(preference.getEntry());
        }
        private void refreshRouteStartSummary() {
                ListPreference preference = (ListPreference) findPreference("route_start");
                preference.setSummary(preference.getEntry());
        }

        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
                // LOLLIPOP_MR1 is API 22. Up to that level the platform calls only this overload.
                // Newer levels call onAttach(Context), whose super call reaches this method, so
                // the check keeps the listener bound exactly once on either path.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        bindListener(activity);
                }
        }
        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                bindListener(context);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.setting_pref);

                // リストの summary 更新
                refreshUnitTempSummary();
                refreshDownloadAutoSummary();
                refreshTwitterSummary();
                // When func_route is false, the route_start summary is left untouched at creation.
                if (hostActivity.getResources().getBoolean(R.bool.func_route)) {
                        // ルート検索ONの時のみ
                        refreshRouteStartSummary();
                }

                // 初期化のクリックイベント
                Preference categoryInitialize = findPreference("clearSurface");
                categoryInitialize.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                        // The dialog cannot be dismissed by back or an outside
                                        // touch. Yes calls the host, which deletes the files and
                                        // finishes the activity; no only cancels the dialog.
                                        new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.mes_confirm_finish))
                                                .setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                                listener.clearSurfaceFiles();
                                                        }
                                                }).setNegativeButton(getResources().getString(R.string.bt_no), new DialogInterface.OnClickListener() {
                                                        @Override public final void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                                                })
                                                .show();
                                        // Returning false reports the click as not consumed, so
                                        // the preference's default click handling still runs.
                                        return false;
                                }
                        }
                );
        }
        @Override
        public void onPause() {
                super.onPause();
                // 監視を解除する。
                getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }
        @Override
        public void onResume() {
                super.onResume();
                // 監視を開始する。
                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
        }
        @Override
        public void onStart() {
                super.onStart();
                // The report is sent on every start, so coming back to this screen counts as a new
                // view, named by the class's simple name.
                if (getResources().getBoolean(R.bool.func_ga)) {
                        App app = (App) getActivity().getApplication();
                        Tracker tracker = app.getTracker(
                                App.TrackerName.APP_TRACKER,
                                getResources().getString(R.string.ga_property_id));
                        tracker.enableAdvertisingIdCollection(true);
                        tracker.setScreenName(this.getClass().getSimpleName());
                        tracker.send(new HitBuilders.AppViewBuilder().build());
                }
        }
        /**
         * Implemented by the host activity; the fragment calls it only from the yes button of the
         * confirmation dialog.
         */
        public interface ClearSurfaceFilesFromSettingListener
        {
                void clearSurfaceFiles();
        }

}
