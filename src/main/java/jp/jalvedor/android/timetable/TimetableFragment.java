/*
 * Shows a station's timetable in a WebView, with the host activity fetching the timetable URL and
 * driving a loading indicator. onAttach keeps the host as `MainActivity` and as three listener
 * roles, and throws if any role is missing. onViewCreated builds the views and then either
 * restores the WebView's saved state or, when the arguments carry "dataset", calls loadTimetable.
 * loadTimetable hands a parameter Bundle to the host through `loadHttpJson` and arms a ten-second
 * timer that swaps the WebView for a retry layout. The WebView client turns the host's loading
 * indicator on when a page starts and off when it finishes.
 */
package jp.jalvedor.android.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 時刻表を表示するフラグメント
 *
 */
public class TimetableFragment extends Fragment {

    /***** variable definition *****/
    private View rootView;

    /**
     * Created in onAttach from the host context; loadTimetable uses it for the country function
     * check and the current country's data.
     */
    private CommonSurface commonSurface;

    // Listener class
    ToggleDisplayLoadingDialogLister loadingDialogListener;
    /**
     * Receives the request Bundle built in loadTimetable; the host decides how the timetable URL
     * is fetched.
     */
    private LoadHttpJsonListener httpJsonListener;
    private ToastListener toastListener;

    /**
     * Replaced on each loadTimetable call that passes the country checks; `Timer(true)` runs its
     * task on a daemon thread.
     */
    public Timer timer = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the timer task can post
     * its view changes off the timer's background thread.
     */
    Handler handler = new Handler();

    /***** inner class definition *****/
    /**
     * TimetableFragment からアクティビティを操作するインターフェースを提供するリスナークラス
     */
    public interface ToggleDisplayLoadingDialogLister {
        /**
         * Called with false then true when a page starts, and with false when it finishes.
         */
        void setLoading(boolean isLoading);
    }

    /**
     * TimetableFragment からアクティビティを操作するインターフェースを提供するリスナークラス
     */
    public interface LoadHttpJsonListener {
        /**
         * The Bundle carries the keys "dataset", "script", "exsv", "sc", "cc" and "lc", as filled
         * in loadTimetable.
         */
        void loadHttpJson(Bundle param);
    }

    /**
     * TimetableFragment からアクティビティを操作するインターフェースを提供するリスナークラス
     */
    public interface ToastListener {
    }


    /***** method definition *****/
    /**
     * コンストラクタ
     */
    public TimetableFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Set by the cast in onAttach; loadTimetable uses it for preferences and the layout inflater.
     */
    public MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast runs before the interface checks, so a host that is not a `MainActivity` fails
        // here with a ClassCastException.
        activity = (MainActivity) context;
        commonSurface = new CommonSurface(context);

        // Each role is checked in turn, and the first one the host lacks throws a
        // ClassCastException that aborts the attach.
        if (context instanceof ToggleDisplayLoadingDialogLister) {
            loadingDialogListener = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }

        if (context instanceof LoadHttpJsonListener) {
            httpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException("context が LoadHttpJsonListener を実装していません.");
        }

        if (context instanceof ToastListener) {
            toastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so the timer and handler carry over, while
        // onAttach runs again with the new host.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_timetable, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the saved Bundle; onViewCreated reads it back with
        // restoreState when the Bundle is non-null.
        webView.saveState(outState);
    }

    /**
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // Analytics is sent only when the `func_ga` boolean resource is true; each start sends one
        // screen view named after this class.
        if (getResources().getBoolean(R.bool.func_ga)) {
            App application = (App) getActivity().getApplication();
            Tracker t = application.getTracker(App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            // Set screen name.
            t.setScreenName(this.getClass().getSimpleName());
            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run first, since both the restore and the load below dereference `webView` and
        // `outerLayout`.
        initViews();

        // 状態の復旧
        if (savedInstanceState == null) {
            // On a fresh creation the timetable loads only when the arguments contain "dataset";
            // otherwise the WebView stays blank.
            if (getArguments() != null && getArguments().containsKey("dataset")) {
                loadTimetable();
            }
        } else {
            // Restores the history saved in onSaveInstanceState in place of issuing a new request.
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * 各 View のインスタンスを構成する
     */
    public LinearLayout outerLayout;      // タイムテーブル外枠
    /**
     * Found in initViews and hidden by the timer task when the retry layout is shown.
     */
    public WebView webView;
    /**
     * Filled only after the timer task inflates the retry layout into `outerLayout`.
     */
    public TextView failureMessage;
    public Button retryButton;
    /**
     * Looks up the layout and WebView in `rootView`, so onCreateView must already have inflated
     * it.
     */
    private void initViews() {
        String.format("initViews");

        outerLayout = (LinearLayout) rootView.findViewById(R.id.timetable_outer);

        // 時刻表
        webView = (WebView) rootView.findViewById(R.id.timetable);
        // JavaScript and DOM storage are enabled so the timetable page can run its scripts and use
        // web storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        String.format("wvWeb onPageStarted url=%s", url);
                        super.onPageStarted(view, url, favicon);

                        // Clearing before setting means a page that starts while the indicator is
                        // already on still gets a fresh on call.
                        loadingDialogListener.setLoading(false);
                        loadingDialogListener.setLoading(true);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        String.format("wvWeb onPageFinished url=%s", url);
                        super.onPageFinished(view, url);

                        loadingDialogListener.setLoading(false);
                    }
                }
        );
    }

    /**
     * 時刻表 URL の取得をアクティビティに依頼する。
     */
    public final void loadTimetable() {
        String.format("loadTimetableUrl");

        // 時刻表サービスは eki spert のみとの情報の場合
        String service = "ex_service_ekispert";
        // When the current country lacks the "ex_service_ekispert" function, this method does
        // nothing and no timer is armed.
        if (commonSurface.hasCountryFunction(service)) {

            // エラー表示の場合は View を削除して websView を表示させる
            try {
                // Removes a retry layout left by an earlier timeout and shows the WebView again;
                // any exception here is swallowed so the request still goes out.
                View child = outerLayout.findViewById(R.id.not_found_retry);
                if (child != null) {
                    outerLayout.removeView(child);
                }
                webView.setVisibility(View.VISIBLE);

            } catch (Exception e) {
            }

            HashMap<String, String> country = commonSurface.getCurrentCountryInfo();
            // Without country data no request can be built, so the fragment leaves the back stack.
            if (country == null) {
                // 国情報が取得できていない場合
                getFragmentManager().popBackStack();

            } else {
                String countryCode = country.get("country_cd");
                String stationCode = getArguments().getString("station_cd");
                String.format("loadTimetableUrl station_cd=%s", stationCode);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                // Uses the "lang" preference, falling back to the `def_lang_cd` string resource.
                String langCode = pref.getString("lang", getResources().getString(R.string.def_lang_cd));

                // For example, station "123" in country "jp" with language "en" yields sc=123,
                // cc=jp and lc=en, alongside the fixed dataset, script and exsv values.
                Bundle params = new Bundle();
                params.putString("dataset", "timetableUrlByStation");
                params.putString("script", "ex_timetable.php");
                params.putString("exsv", "ekispert");
                params.putString("sc", stationCode);
                params.putString("cc", countryCode);
                params.putString("lc", langCode);

                /**
                 * Show the retry view on the UI thread when the timer fires.
                 */
                timer = new Timer(true);
                // The task fires after 10 * 1000 = 10,000 ms and posts the swap to the handler's
                // thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Post code to run on UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String.format("loadTimetableUrlFailure dataset=%s", "timetableUrlByStation");
                                try {
                                    // WebView を非表示にして、代替の View を表示させる
                                    webView.setVisibility(View.GONE);
                                    LayoutInflater inflater = activity.getLayoutInflater();
                                    // Inflated with no parent and then added to `outerLayout`,
                                    // below the now-hidden WebView, which is centred vertically.
                                    View alterView = inflater.inflate(R.layout.not_found_retry, null);

                                    outerLayout.setGravity(Gravity.CENTER_VERTICAL);
                                    outerLayout.addView(alterView);

                                    // リトライ用のボタンを設定する
                                    failureMessage = (TextView) outerLayout.findViewById(R.id.mes_failure);
                                    retryButton = (Button) outerLayout.findViewById(R.id.bt_failure_retry);

                                    // Retry calls loadTimetable again, which removes this layout,
                                    // shows the WebView and arms a new timer.
                                    retryButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadTimetable();
                                        }
                                    });

                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }, 10 * 1000);

                // Sent after the timer is armed, so the ten seconds count from before the request
                // is handed to the host.
                httpJsonListener.loadHttpJson(params);
            }
        }
    }
}
