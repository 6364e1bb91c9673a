/*
 * Shows a route search result in a WebView, taking station codes and names from the fragment
 * arguments. It attaches to a MainActivity that must implement the four listener interfaces. On a
 * first creation whose arguments contain "dataset", onViewCreated sets the toolbar title and calls
 * loadRouteResult. That method builds a request Bundle from the arguments, the current country and
 * the stored route preferences, starts a 10 second timer and passes the Bundle to loadHttpJson. If
 * the timer fires first, a retry view replaces the WebView and its button calls loadRouteResult
 * again. This class never loads a URL into webView itself; the field is public.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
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

public class RouteResultFragment extends Fragment {

    public MainActivity activity;
    private CommonSurface surface;
    private View rootView;
    public LinearLayout resultContainer;
    public WebView webView;
    public TextView failureMessage;
    public Button retryButton;
    /**
     * Failure timer for the latest loadRouteResult call. Each call replaces it with a new one, and
     * cancelling it before it fires keeps the retry view from appearing.
     */
    public Timer timer = null;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this fragment. The
     * timer task posts through it so the failure UI runs there rather than on the timer thread.
     */
    Handler handler = new Handler();
    private SetToolBarTitleListener toolBarTitleListener;
    ToggleDisplayLoadingDialogLister loadingDialogListener;
    private LoadHttpJsonListener httpJsonListener;
    public ToastListener toastListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The MainActivity cast comes first, so a host of another type throws here before any
        // listener check.
        activity = (MainActivity) context;
        surface = new CommonSurface(context);

        // The host must implement each of the four listeners; a missing one throws
        // ClassCastException and attaching fails.
        if (context instanceof SetToolBarTitleListener)
            toolBarTitleListener = (SetToolBarTitleListener) context;
        else
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");

        if (context instanceof ToggleDisplayLoadingDialogLister)
            loadingDialogListener = (ToggleDisplayLoadingDialogLister) context;
        else
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");

        if (context instanceof LoadHttpJsonListener)
            httpJsonListener = (LoadHttpJsonListener) context;
        else
            throw new ClassCastException("context が LoadHttpJsonListener を実装していません.");

        if (context instanceof ToastListener)
            toastListener = (ToastListener) context;
        else
            throw new ClassCastException("context が ToastListener を実装していません.");

    }

    /**
     * 生成処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インスタンスの再利用
        setRetainInstance(true);
    }

    /**
     * Viewの紐付け・設定処理
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootViewを設定
        rootView = inflater.inflate(R.layout.fr_route_result, container, false);

        return rootView;
    }

    /**
     * Activityの生成処理完了時の処理
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Viewの設定処理
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * 初期化処理
         */

        String.format("initViews");

        // 経路検索結果を設定
        resultContainer = (LinearLayout) rootView.findViewById(R.id.route_result_outer);
        webView = (WebView) rootView.findViewById(R.id.route_result);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // setTransitionName exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.setTransitionName("routeResult");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                String.format("wvRouteResult onPageFinished url=%s", url);
                super.onPageFinished(view, url);
                loadingDialogListener.toggleLoadingDialog(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String.format("wvRouteResult onPageStarted url=%s", url);
                super.onPageStarted(view, url, favicon);
                // Calling false and then true means every page start ends with the dialog shown,
                // whatever its state before. onPageFinished hides it again.
                loadingDialogListener.toggleLoadingDialog(false);
                loadingDialogListener.toggleLoadingDialog(true);
            }
        });

        // ツールバーにタイトルを設定
        String
                title = "",
                sStationNameFrom = getArguments().getString("station_name_from"),
                sStationNameTo = getArguments().getString("station_name_to"),
                tag = getResources().getString(R.string.fr_route_result_tag);

        // fm_route is filled with the origin name first, then the destination name.
        title = String.format(getResources().getString(R.string.fm_route), sStationNameFrom, sStationNameTo);

        String.format("initViews title=%s", title);
        toolBarTitleListener.setToolBarTitle(title, tag);

        // Only a fresh creation sends a request. After recreation, the WebView state saved in
        // onSaveInstanceState is restored instead, so the search is not sent again.
        if (savedInstanceState == null) {

            // 引数の受け渡しがあれば
            if (getArguments() != null && getArguments().containsKey("dataset")) {

                // 経路検索結果を読込
                loadRouteResult();
            }

        } else {

            // 表示位置を復元
            webView.restoreState(savedInstanceState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // GA有効化設定
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));

            // advertisingIDのcollection有効化
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // 低メモリ状態
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The WebView's state goes into the same Bundle that onViewCreated later passes to
     * restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // インスタンスの保存
        webView.saveState(outstate);
    }

    /**
     * 経路詳細情報を読み込み
     */
    public final void loadRouteResult() {

        // Without the ex_service_ekispert country function, this method does nothing: no timer, no
        // request and no view change.
        String.format("loadRouteResultUrl");

        // 駅すぱあとサービスが有効な場合
        if (surface.hasCountryFunction("ex_service_ekispert")) {

            // 前回の失敗表示があれば削除
            try {
                // Clears a retry view left by an earlier failure, so a retry starts with the
                // WebView visible. Any exception here is caught and ignored, and the request still
                // goes ahead.
                View viewFailure = resultContainer.findViewById(R.id.not_found_retry);
                if (viewFailure != null) {
                    resultContainer.removeView(viewFailure);
                }
                webView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

            // A null country map leads to popping the back stack, and no request is sent.
            HashMap<String, String> countryMap = surface.getCurrentCountryInfo();

            // 国情報がない場合
            if (countryMap == null) {

                // 遷移元に戻る
                getFragmentManager().popBackStack();

            } else {

                // A missing station key yields null, which goes into the request Bundle unchanged.
                String
                        sCountryCd = countryMap.get("country_cd"),
                        sStationCdFrom = getArguments().getString("station_cd_from"),
                        sStationCdTo = getArguments().getString("station_cd_to"),
                        sStationCdVia = getArguments().getString("station_cd_via");

                String.format("loadRouteResultUrl sStationCdFrom=%s sStationCdTo=%s sStationCdVia=%s", sStationCdFrom, sStationCdTo, sStationCdVia);

                // 経路探索オプションの読み込み
                String
                        sLangCd,
                        sRouteType, sRouteDate, sRouteTime,
                        sRouteSort, sRouteOption;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                sLangCd = prefs.getString("lang", getResources().getString(R.string.def_lang_cd));
                // Route type defaults to "departure". Date and time default to empty strings, and
                // no value is filled in for them here.
                sRouteType = prefs.getString("ROUTE_TYPE", "departure");
                sRouteDate = prefs.getString("ROUTE_DATE", "");
                sRouteTime = prefs.getString("ROUTE_TIME", "");
                sRouteSort = prefs.getString("ROUTE_SORT_EKISPERT", "time");
                sRouteOption = prefs.getString("ROUTE_OPTION_EKISPERT", "");

                String.format("loadRouteResultUrl load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s ROUTE_SORT_EKISPERT=%s ROUTE_OPTION_EKISPERT=%s", sRouteType, sRouteDate, sRouteTime, sRouteSort, sRouteOption);

                // httpデータリスナーに渡す引数のBundle
                Bundle bundle = new Bundle();
                // dataset "routeUrlByStation" is the same name passed to loadRouteResultUrlFailure
                // when the timer fires. The other keys carry the stations, country, language and
                // stored route options.
                bundle.putString("dataset", "routeUrlByStation");
                bundle.putString("script", "ex_route.php");
                bundle.putString("exsv", "ekispert");
                bundle.putString("scf", sStationCdFrom);
                bundle.putString("sct", sStationCdTo);
                bundle.putString("scv", sStationCdVia);
                bundle.putString("cc", sCountryCd);
                bundle.putString("lc", sLangCd);
                bundle.putString("rtype", sRouteType);
                bundle.putString("rdate", sRouteDate);
                bundle.putString("rtime", sRouteTime);
                bundle.putString("rsort", sRouteSort);
                bundle.putString("roption", sRouteOption);

                // 駅すぱあとのロード失敗時のタイマー設定
                timer = new Timer(true);
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {

                                loadRouteResultUrlFailure("routeUrlByStation");
                            }
                        });
                    }
                }, 10000);

                // httpデータを読込
                httpJsonListener.loadHttpJson(bundle);

            }
        }

    }

    /**
     * loadRouteResultUrl 失敗時の処理
     *
     * @param sDataset データセット名
     */
    private void loadRouteResultUrlFailure(String sDataset) {
        String.format("loadRouteResultUrlFailure dataset=%s", sDataset);
        try {
            // Hides the WebView and appends a freshly inflated not_found_retry layout. The retry
            // button runs loadRouteResult, whose first step removes this view again.
            webView.setVisibility(View.GONE);
            View viewFailure = activity.getLayoutInflater().inflate(R.layout.not_found_retry, null);
            // Vertical centering places the retry view mid-container. loadRouteResult does not
            // reset this gravity when it removes the view.
            resultContainer.setGravity(Gravity.CENTER_VERTICAL);
            resultContainer.addView(viewFailure);
            failureMessage = (TextView) resultContainer.findViewById(R.id.mes_failure);
            retryButton = (Button) resultContainer.findViewById(R.id.bt_failure_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    loadRouteResult();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Activityが実装するリスナー
     */
    public interface SetToolBarTitleListener {

        /**
         * tag is the fragment tag string from fr_route_result_tag.
         */
        void setToolBarTitle(String title, String tag);
    }

    /**
     * Activityが実装するリスナー
     */
    public interface ToggleDisplayLoadingDialogLister {

        /**
         * As the WebViewClient uses it, true comes at page start and false at page finish.
         */
        void toggleLoadingDialog(boolean isDisplay);
    }

    /**
     * Activityが実装するリスナー
     */
    public interface LoadHttpJsonListener {

        /**
         * Receives the Bundle built in loadRouteResult, with its "dataset" and "script" keys and
         * the route parameters.
         */
        void loadHttpJson(Bundle bundle);
    }

    /**
     * Activityが実装するリスナー
     */
    public interface ToastListener {

        /**
         * Required during onAttach and kept in the public toastListener field.
         */
        void showToast(String message);
    }

}
