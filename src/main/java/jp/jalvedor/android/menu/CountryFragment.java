/*
 * Shows a country-selection screen. It refines the dataset argument by product and install-period
 * state, fills a numbered header, asks the host activity to download the country list, and builds
 * a sectioned radio list when initCountryList is called. The host must implement ten callback
 * interfaces, checked in onAttach; through them the fragment sets the toolbar title, sends HTTP
 * requests, toggles the Done item and the loading dialog, and pops the back stack. Each request
 * arms a 10-second daemon Timer in the shared timer field. Its task posts to the handler and shows
 * a retry dialog unless cancelTimer runs first. Once a country is chosen, loadSurfaceList requests
 * its surfaces, and openDefaultSurface resolves a start position that openSurface saves to the
 * default SharedPreferences.
 */
package jp.jalvedor.android.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 国選択フラグメント
 */
public class CountryFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast from the context in onAttach; used for resources, system services,
     * dialogs and preferences.
     */
    public MainActivity mainActivity;

    /**
     * Obtained in onCreate and queried for the active network before each request.
     */
    ConnectivityManager connectivityManager;

    /**
     * Created in onAttach from the host context; it supplies the country list, the current
     * country, surface infos and the install-period text.
     */
    public CommonSurface surface;
    /**
     * Code of the country to pre-select and compare against. initCountryList sets it from the
     * arguments or the current country info; otherwise it keeps its previous value, which starts
     * empty.
     */
    public String countryCd = "";

    /**
     * Language codes chosen by loadSurfaceList for the selected country; lang is sent as lc in the
     * surface-list request.
     */
    public String lang;
    public String langA;

    /**
     * Built by initCountryList and still null until a non-empty country list has been shown; until
     * then toggleDoneButtonEnabled does nothing.
     */
    public CommonListAdapter countryListAdapter;
    private MeasuredListView countryListView;

    private View rootView;
    private TextView titleView;
    private ImageView countryImageView;
    private TextView bodyView;
    private Button moreButton;

    /**
     * Rows from surface.getCountryList. loadSurfaceList and openDefaultSurface search it for the
     * record whose country_cd matches the selected row's code.
     */
    private ArrayList<HashMap<String, String>> countryList;

    /**
     * Pending 10-second timeout of the latest request, or null when none is armed; cancelTimer and
     * the country-list timeout reset it to null.
     */
    public Timer timer = null;

    /**
     * Created with the fragment and bound to that thread's looper, so timeout tasks fired on the
     * Timer thread do their dialog work there.
     */
    private Handler handler = new Handler();

    /**
     * Every listener field below holds the same host context, assigned in onAttach after its type
     * check.
     */
    private ToastListener toastListener;
    public ToggleDisplayLoadingDialogLister loadingDialogListener;
    private SetToolBarTitleListener setToolBarTitleListener;
    private LoadHttpJsonListener loadHttpJsonListener;
    public JudgeSurfaceDrawableListener judgeSurfaceDrawableListener;
    public OpenUpgradeFragmentListener openUpgradeFragmentListener;
    private ToggleToolbarItemDoneEnabledListerer toggleDoneEnabledListener;
    private RemoveBackStackFragmentsListener removeBackStackFragmentsListener;
    private ClearRoutesListener clearRoutesListener;
    OpenInstallFragmentListener openInstallFragmentListener;


    /**
     * Declares no methods, so only the type check in onAttach applies to it.
     */
    public interface ToastListener {
    }

    /**
     * Callbacks the host activity implements; onAttach rejects a context that lacks any of them.
     */
    public interface ToggleDisplayLoadingDialogLister {
        /**
         * Shown while the surface-list request runs and hidden again by showSurfaceListFailure.
         */
        void setLoadingDialogVisible(boolean visible);
    }

    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String tag);
    }

    public interface LoadHttpJsonListener {
        /**
         * Receives a Bundle naming the PHP script, the dataset and its query values.
         */
        void loadHttpJson(Bundle args);
    }

    public interface JudgeSurfaceDrawableListener {
        void judgeSurfaceDrawable(String sSurfaceCdList);
    }

    public interface OpenUpgradeFragmentListener {
        void openUpgradeFragment(HashMap<String, String> hmData);
    }

    public interface ToggleToolbarItemDoneEnabledListerer {
        /**
         * Called with false when nothing is selected, or when the already current country is
         * selected in an open dataset.
         */
        void setDoneEnabled(boolean enabled);
    }

    public interface RemoveBackStackFragmentsListener {
        void removeBackStackFragments();
    }

    public interface ClearRoutesListener {
        void clearRoutes();
    }

    public interface OpenInstallFragmentListener {
        void openInstallFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Casts the context to MainActivity and then checks each of the ten interfaces in turn; the
     * first mismatch throws ClassCastException, so attaching to any other activity fails at once.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        mainActivity = (MainActivity) ctx;
        // A new CommonSurface is created on every attach from the current context.
        surface = new CommonSurface(ctx);

        if (!(ctx instanceof ToggleDisplayLoadingDialogLister)) {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        } else {
            loadingDialogListener = (ToggleDisplayLoadingDialogLister) ctx;
        }

        if (!(ctx instanceof SetToolBarTitleListener)) {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        } else {
            setToolBarTitleListener = (SetToolBarTitleListener) ctx;
        }

        if (!(ctx instanceof ToastListener)) {
            throw new ClassCastException("context が ToastListener を実装していません.");
        } else {
            toastListener = (ToastListener) ctx;
        }

        if (!(ctx instanceof LoadHttpJsonListener)) {
            throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
        } else {
            loadHttpJsonListener = (LoadHttpJsonListener) ctx;
        }

        if (!(ctx instanceof JudgeSurfaceDrawableListener)) {
            throw new ClassCastException("activity が JudgeSurfaceDrawableListener を実装していません.");
        } else {
            judgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) ctx;
        }

        if (!(ctx instanceof OpenUpgradeFragmentListener)) {
            throw new ClassCastException("activity が OpenUpgradeFragmentListener を実装していません.");
        } else {
            openUpgradeFragmentListener = (OpenUpgradeFragmentListener) ctx;
        }

        if (!(ctx instanceof ToggleToolbarItemDoneEnabledListerer)) {
            throw new ClassCastException("context が ToggleToolbarItemDoneEnabledListerer を実装していません.");
        } else {
            toggleDoneEnabledListener = (ToggleToolbarItemDoneEnabledListerer) ctx;
        }

        if (!(ctx instanceof RemoveBackStackFragmentsListener)) {
            throw new ClassCastException("context が RemoveBackStackFragmentsListener を実装していません.");
        } else {
            removeBackStackFragmentsListener = (RemoveBackStackFragmentsListener) ctx;
        }

        if (!(ctx instanceof ClearRoutesListener)) {
            throw new ClassCastException("context が ClearRoutesListener を実装していません.");
        } else {
            clearRoutesListener = (ClearRoutesListener) ctx;
        }

        if (!(ctx instanceof OpenInstallFragmentListener)) {
            throw new ClassCastException("context が OpenInstallFragmentListener を実装していません.");
        } else {
            openInstallFragmentListener = (OpenInstallFragmentListener) ctx;
        }
    }

    /**
     * Only the more button is handled; it asks the host to open the upgrade screen with an empty
     * data map.
     */
    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            final HashMap<String, String> hmData = new HashMap<>();
            openUpgradeFragmentListener.openUpgradeFragment(hmData);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Keeps this instance, with its timer, lists and selection, across activity re-creation
        // instead of rebuilding it.
        setRetainInstance(true);

        // Relies on onAttach having set mainActivity already, which the fragment lifecycle does
        // before onCreate.
        connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Kept in rootView because onViewCreated looks up its children from it.
        rootView = inflater.inflate(R.layout.fr_country, container, false);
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

        // Stops a pending timeout so that it cannot raise a dialog while the fragment is paused.
        cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics is sent only when the func_ga flag is true, and the screen is reported under
        // the class's simple name.
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id));

            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        titleView = (TextView) rootView.findViewById(R.id.country_title);
        countryImageView = (ImageView) rootView.findViewById(R.id.country_image);
        bodyView = (TextView) rootView.findViewById(R.id.country_body);
        moreButton = (Button) rootView.findViewById(R.id.bt_more);
        countryListView = (MeasuredListView) rootView.findViewById(R.id.country_list);

        moreButton.setOnClickListener(this);

        // ツールバーにタイトルを設定する
        final String title = getResources().getString(R.string.country);
        final String tag = getResources().getString(R.string.fr_country_tag);
        setToolBarTitleListener.setToolBarTitle(title, tag);

        // ヘッダーを設定する
        String dataset = getArguments().getString("dataset");
        // A dataset argument is required, and only openCountryList is refined. A paid product with
        // a validated period becomes openCountryListPaid (header 2), and a paid one without
        // becomes downgradeCountryList (header 3). A free one with a valid install period becomes
        // openCountryListInstallPeriod (header 4), one with an invalid period becomes
        // downgradeCountryList, and one with no install period stays openCountryList (header 1).
        if (dataset.equals("openCountryList")) {
            // ダウンロード済み国選択リストを開く場合
            if (CommonSurface.isProductPaid()) {
                // 有料版ダウンロード済みの場合
                if (CommonSurface.checkValidateProductPeriod()) {
                    // 有効期間が確認できていれば有料版の国選択リストを表示する
                    dataset = "openCountryListPaid";
                } else {
                    // 有効期限が確認できていなければ無料版の国選択リストを表示する
                    dataset = "downgradeCountryList";
                }
            } else {
                // 無料版ダウンロード済みの場合
                if (CommonSurface.isExistingInstallPeriod()) {
                    // 有効期限が確認できていれば無料版の国選択リストを表示する
                    if (CommonSurface.checkValidateInstallPeriod()) {
                        dataset = "openCountryListInstallPeriod";
                    } else {
                        // 有効期限が確認できていなければ無料版の国選択リストを表示する
                        dataset = "downgradeCountryList";
                    }
                }
            }
        }

        // The refined dataset is kept in the arguments, where the list, the Done check and the
        // surface-list reply read it.
        getArguments().putString("dataset", dataset);
        String.format("initCountryHeaderView dataset=%s", dataset);

        // 期間選択リストを開く場合は上位版有効化ボタンを表示する
        if (dataset != null && (dataset.equals("openCountryList") || dataset.equals("openCountryListInstallPeriod"))) {
            // Only the two free-plan open datasets make the more button visible; for the others it
            // keeps its layout visibility.
            moreButton.setVisibility(View.VISIBLE);
        }

        // ヘッダビューに特有の文字列をセットする
        String country_no = "0";
        // Maps each dataset to a header number used as a resource-name suffix; a dataset not
        // listed keeps 0.
        switch (dataset) {
            case "installCountryList":
            case "installCurrentCountryList":
                country_no = "0";
                break;
            case "openCountryList": // ダウンロード済み（期間選択）版
            case "reinstallCountryList": // ダウンロード済み（再インストール）版
                country_no = "1";
                break;
            case "openCountryListPaid": // ダウンロード済み（有料版）版
            case "reinstallCountryListPaid": // ダウンロード済み（有料版・再インストール）版
            case "upgradeCountryList":
                country_no = "2";
                break;
            case "downgradeCountryList":
                country_no = "3";
                break;
            case "openCountryListInstallPeriod": // ダウンロード済み（製品期間版）版
            case "reinstallCountryListInstallPeriod": // ダウンロード済み（製品期間・再インストール）版
                country_no = "4";
                break;
        }

        // タイトル
        final String title_key = "country_title_" + country_no;
        // Title, body and icon are looked up by name, so country_title_N, country_body_N and
        // ic_country_N must exist for every N this switch can produce; getIdentifier gives 0 for a
        // missing name.
        final int resID_title = getResources().getIdentifier(title_key, "string", mainActivity.getPackageName());
        titleView.setText(resID_title);

        // 本文
        final String body_key = "country_body_" + country_no;
        String body = CommonSurface.getResourceString(body_key);

        // サーフェスのインストール期限を解析し、利用可能期間終了日時文字列を返す
        String sInstallPeriodEndDatetimeFormatString = surface.getInstallPeriodEndDatetimeStr();
        // When the install-period end text is non-empty, it is formatted into the body, which
        // needs a matching placeholder. Any formatting exception is swallowed and the body is
        // shown as read.
        if (sInstallPeriodEndDatetimeFormatString.length() > 0) {
            try {
                body = String.format(body, sInstallPeriodEndDatetimeFormatString);
            } catch (Exception ignored) {
            }
        }
        bodyView.setText(body);

        // アイコン
        final String image_key = "ic_country_" + country_no;
        final int resID_img = getResources().getIdentifier(image_key, "drawable", mainActivity.getPackageName());
        countryImageView.setImageResource(resID_img);

        // Only the download is started here; the list rows are built later by initCountryList.
        loadCountryList();
    }

    // インストール可能な地域リストを読み込む
    private void loadCountryList() {

        // Clears the stored country list before every request, including each retry from the
        // failure dialog.
        CommonSurface.deleteCountryList();

        // With no network, the failure dialog appears at once and no timer is armed.
        if (!CommonSurface.isNetworkConnected(connectivityManager.getActiveNetworkInfo())) {
            final String mes = mainActivity.getResources().getString(R.string.mes_not_connect_internet);
            showLoadListFailure(mes);
        } else {
            String dataset;
            String sLanguageCode = CommonSurface.getLanguageCodeFromLocale();

            // The request always uses dataset openCountryList, the locale's language code and the
            // app's own country_cd resource, whatever dataset this fragment was opened with.
            Bundle args = new Bundle();
            args.putString("script", "country_list.php");
            dataset = "openCountryList";
            args.putString("dataset", dataset);
            args.putString("ld", sLanguageCode);
            args.putString("cc", mainActivity.getResources().getString(R.string.country_cd));

            String.format("loadCountryList dataset=%s ld=%s", dataset, sLanguageCode);

            // 取得処理が始まってからタイマーをスタートさせる
            timer = new Timer(true);
            // The timer is armed before loadHttpJson is called and is a daemon, so it does not
            // keep the process alive; 10 * 1000 is 10,000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 10秒返信が無ければ、エラー表示して閉じる
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the timer field on the handler's looper before the dialog;
                            // the cancelTimer inside showLoadListFailure then finds it null and
                            // does nothing.
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }

                            String m = mainActivity.getResources().getString(R.string.mes_load_list_failure);
                            showLoadListFailure(m);
                        }
                    });
                }
            }, 10 * 1000);

            // The request is handed to the host; the timeout stays armed until cancelTimer runs or
            // it fires.
            loadHttpJsonListener.loadHttpJson(args);
        }
    }

    // 国の一覧を取得できなかった場合の処理
    public final void showLoadListFailure(String mes) {
        // Shows a non-cancelable error whose Retry reruns loadCountryList, so a button must be
        // pressed to leave it.
        String.format("loadSurfaceListFailure mes=%s", mes);

        cancelTimer();

        final String title = mainActivity.getResources().getString(R.string.error);
        final String dataset = getArguments().getString("dataset");

        // contains matches openCountryList and its Paid and InstallPeriod variants. Only these get
        // a Cancel button that pops the back stack; other datasets can only retry.
        if (dataset.contains("openCountryList")) {
            new AlertDialog.Builder(mainActivity)
                    .setTitle(title)
                    .setMessage(mes)
                    .setCancelable(false)
                    .setPositiveButton(
                            getResources().getString(R.string.bt_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadCountryList();
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.bt_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    removeBackStackFragmentsListener.removeBackStackFragments();
                                }
                            })
                    .show();
        } else {
            new AlertDialog.Builder(mainActivity)
                    .setTitle(title)
                    .setMessage(mes)
                    .setCancelable(false)
                    .setPositiveButton(
                            getResources().getString(R.string.bt_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadCountryList();
                                }
                            }).show();
        }
    }

    // 国選択リストを初期化する
    public final void initCountryList() {

        // 引数を取得する
        String dataset = getArguments().getString("dataset");

        // Meant to run after the country-list data has been stored in surface; it reads the
        // dataset as refined in onViewCreated.
        String.format("initCountryList dataset=%s", dataset);

        // データを取得する
        countryList = surface.getCountryList();

        // データが存在しない場合はエラーを表示
        if (countryList == null || countryList.size() == 0) {
            // On null or empty data no adapter is built; Retry deletes the country list and opens
            // the install screen instead of reloading here.
            final String error = mainActivity.getResources().getString(R.string.error);
            final String mes = mainActivity.getResources().getString(R.string.mes_load_list_failure);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(error)
                    .setMessage(mes)
                    .setCancelable(false)
                    .setPositiveButton(
                            getResources().getString(R.string.bt_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    surface.deleteCountryList();
                                    openInstallFragmentListener.openInstallFragment();
                                }
                            }).show();

            return;
        }

        // A fresh adapter replaces any earlier one, so rebuilding the list drops the previous
        // selection.
        countryListAdapter = new CommonListAdapter(mainActivity, "country");
        countryListView.setAdapter(countryListAdapter);

        // セクション毎のリスト化
        String sSectionName = "";
        // Paid datasets label the first section with the paid product name and the other listed
        // ones with the free plan name; a dataset not listed leaves the label empty.
        switch (dataset) {
            // データセット名からセクション名を特定する
            case "installCountryList":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
            case "installCurrentCountryList":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
            case "openCountryList":
                // ダウンロード済み国選択リストを開く場合
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
            case "openCountryListPaid":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_paid), surface.getPaidProductName());
                break;
            case "openCountryListInstallPeriod":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
            case "reinstallCountryList":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
            case "reinstallCountryListPaid":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_paid), surface.getPaidProductName());
                break;
            case "reinstallCountryListInstallPeriod":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
            case "upgradeCountryList":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_paid), surface.getPaidProductName());
                break;
            case "downgradeCountryList":
                sSectionName = String.format(mainActivity.getResources().getString(R.string.country_plan_free), mainActivity.getResources().getString(R.string.plan_free));
                break;
        }

        String.format("initCountryList sectionTitle=%s", sSectionName);

        // This first group row, with an empty class, sits at adapter position 0.
        HashMap<String, String> hmGroup = new HashMap<>();
        hmGroup.put("type", "group");
        hmGroup.put("label", sSectionName);
        hmGroup.put("class", "");
        countryListAdapter.appendItem(hmGroup);

        // リスト上の位置（先頭はセクション見出し）
        int iListPosition = 1;

        // 選択位置を特定するため、現在設定されている国コードを取得する
        switch (dataset) {
            // installCurrentCountryList and upgradeCountryList take the country from the
            // country_cd argument, or empty if it is absent. The open, reinstall, paid and
            // downgrade cases take it from the current country info. installCountryList and
            // reinstallCountryListInstallPeriod leave countryCd unchanged.
            case "installCurrentCountryList":
            case "upgradeCountryList":
                if (getArguments().containsKey("country_cd")) {
                    countryCd = getArguments().getString("country_cd");
                } else {
                    countryCd = "";
                }
                break;
            case "reinstallCountryList":
            case "openCountryList":
            case "openCountryListPaid":
            case "reinstallCountryListPaid":
            case "openCountryListInstallPeriod":
            case "downgradeCountryList":
                HashMap<String, String> hmData = surface.getCurrentCountryInfo();
                // With no current country info or no code in it, countryCd keeps its previous
                // value.
                if (hmData != null && hmData.containsKey("country_cd")) {
                    countryCd = hmData.get("country_cd");
                }
                break;
        }

        // iListPosition counts the rows appended so far, starting at 1 after the first group row,
        // so at each country it equals that row's adapter index.
        String sFlagUrlFormat = mainActivity.getResources().getString(R.string.flag_url);
        for (int i = 0; i < countryList.size(); i++) {
            // A sub_group row is inserted whenever the section name differs from the previous one,
            // and the first country is compared with the top label. With top label F and sections
            // E, E, A the rows become 0 F, 1 E, 2 first country, 3 second, 4 A, 5 third.
            if (!countryList.get(i).get("country_section_name").equals(sSectionName)) {
                sSectionName = countryList.get(i).get("country_section_name");
                HashMap<String, String> hmTemp = new HashMap<>();
                hmTemp.put("type", "group");
                hmTemp.put("label", sSectionName);
                hmTemp.put("class", "sub_group");
                countryListAdapter.appendItem(hmTemp);
                iListPosition++;
            }

            // 国コード
            final String sTmpCountryCd = countryList.get(i).get("country_cd");

            // アイコンURL
            final String sTmpIcon = String.format(sFlagUrlFormat, sTmpCountryCd);

            // 国名
            final String sTmpLabel = countryList.get(i).get("country_name").replace("*", "");

            // 更新アイコン
            final String sTmpUpdate;
            // A * in the raw name marks the country as new: it is stripped from the label, and the
            // newicon text goes into update.
            if (countryList.get(i).get("country_name").contains("*")) {
                sTmpUpdate = mainActivity.getResources().getString(R.string.newicon);
            } else {
                sTmpUpdate = "";
            }

            // Each country is a radio row whose code is matched on selection; its icon is the
            // flag_url resource formatted with the country code.
            HashMap<String, String> hmTemp = new HashMap<>();
            hmTemp.put("type", "radio");
            hmTemp.put("icon", sTmpIcon);
            hmTemp.put("code", sTmpCountryCd);
            hmTemp.put("label", sTmpLabel);
            hmTemp.put("update", sTmpUpdate);
            hmTemp.put("accessory", "");
            hmTemp.put("class", "");
            // If several rows share countryCd, the last one processed stays selected.
            countryListAdapter.appendItem(hmTemp);

            // 現在選択されている国を選択状態にする
            if (sTmpCountryCd.equals(countryCd)) {
                // 選択状態にする
                countryListAdapter.setSelectedIndex(iListPosition);

                String.format("initCountryList selPosition=%s", iListPosition);
            }
            iListPosition++;
        }

        // Refreshes the list once after all rows are appended, then re-evaluates the Done item for
        // the new selection.
        countryListAdapter.notifyDataSetChanged();

        toggleDoneButtonEnabled();
    }


    /**
     * 完了ボタンの有効/無効を切り替える
     */
    public final void toggleDoneButtonEnabled() {
        // 国が選択されていない場合はfalseにしておく
        boolean enabled = true;
        // With no adapter yet, the host's Done state is left as it was.
        if (countryListAdapter == null) {
            String.format("toggleDoneButtonEnabled saCountryList is null");
        } else {
            final int iSelectedPosition = countryListAdapter.getSelectedIndex();
            String.format("toggleDoneButtonEnabled iSelectedPosition=%d", iSelectedPosition);
            // Done starts enabled. It is disabled when nothing is selected, or, in an open
            // dataset, when the current country is selected. With countryCd A under
            // openCountryListPaid, selecting A disables Done and selecting B enables it.
            if (iSelectedPosition >= 0) {
                // The selected index is an adapter position, so group rows count toward it.
                HashMap<String, String> hmData = (HashMap<String, String>) countryListAdapter.getItem(iSelectedPosition);
                final String sCountryCd = hmData.get("code");
                if (getArguments().getString("dataset").contains("openCountryList")) {
                    if (sCountryCd.equals(countryCd)) {
                        // 現在ダウンロードされている国が選択されている場合はdisableする
                        enabled = false;
                    }
                }
            } else {
                enabled = false;
            }
            toggleDoneEnabledListener.setDoneEnabled(enabled);
            final String s_enabled = (enabled == true ? "Y" : "N");
            String.format("toggleDoneButtonEnabled btDone.setEnabled(%s)", s_enabled);
        }
    }

    // サーフェスが1つも選択されていない場合のエラーメッセージを表示する
    public final void showNoSelectAlert() {
        String.format("alertNoSelect");

        // A plain OK dialog with no title, used by both load and open paths when nothing is
        // selected.
        final String mes = mainActivity.getResources().getString(R.string.mes_select_one);
        new AlertDialog.Builder(mainActivity)
                .setMessage(mes)
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.bt_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

    }

    // サーフェス一覧をロードする
    public final void loadSurfaceList() {

        String.format("loadSurfaceList");

        // Needs initCountryList to have created the adapter; with nothing selected, only the
        // no-selection alert appears.
        final int iSelectedPosition = countryListAdapter.getSelectedIndex();
        if (iSelectedPosition >= 0) {
            HashMap<String, String> hmData = (HashMap<String, String>) countryListAdapter.getItem(iSelectedPosition);
            final String sCountryCd = hmData.get("code");

            String.format("loadSurfaceList countryCd=%s", sCountryCd);

            String sLanguageCode = CommonSurface.getLanguageCodeFromLocale();

            // Only the first record with the selected code is used, because of the return below;
            // if none matches, nothing happens.
            for (int k = 0; k < countryList.size(); k++) {
                if (countryList.get(k).get("country_cd").equals(sCountryCd)) {
                    String[] tmpLangCds = countryList.get(k).get("lang_cds_str").split(",");
                    String[] tmpLangACds = countryList.get(k).get("def_lang_a_cds_str").split(",");

                    String.format("loadSurfaceList lang_cds_str=%s def_lang_a_cds_str=%s", countryList.get(k).get("lang_cds_str"), countryList.get(k).get("def_lang_a_cds_str"));

                    lang = countryList.get(k).get("lang");
                    langA = countryList.get(k).get("lang_a");

                    // An empty stored lang falls back to the two comma lists, which are read as
                    // parallel. The first pair is the default, and the pair at the index of the
                    // locale code replaces it. With lang_cds_str xx,yy, def_lang_a_cds_str p,q and
                    // locale yy, lang becomes yy and langA q.
                    if (lang.length() == 0) {
                        lang = tmpLangCds[0];
                        langA = tmpLangACds[0];
                        for (int cnt = 0; cnt < tmpLangCds.length; cnt++) {
                            if (tmpLangCds[cnt].equals(sLanguageCode)) {
                                lang = tmpLangCds[cnt];
                                langA = tmpLangACds[cnt];
                                break;
                            }
                        }
                    }

                    String.format("loadSurfaceList tmpLang=%s tmpLangA=%s", lang, langA);

                    // 接続しているかチェック
                    if (!CommonSurface.isNetworkConnected(connectivityManager.getActiveNetworkInfo())) {
                        // When offline, the surface failure dialog is shown, and neither the
                        // loading dialog nor a timer is started.
                        final String mes = mainActivity.getResources().getString(R.string.mes_not_connect_internet);
                        showSurfaceListFailure(mes);
                    } else {
                        // リストの取得を開始
                        loadingDialogListener.setLoadingDialogVisible(true);

                        // Sends the selected code as cc and the chosen lang as lc under dataset
                        // countrySurfaceList.
                        Bundle args = new Bundle();
                        args.putString("dataset", "countrySurfaceList");
                        args.putString("cc", sCountryCd);
                        args.putString("lc", lang);
                        args.putString("script", "surface_version.php");

                        String.format("loadSurfaceList cc=%s lc=%s dataset=%s", sCountryCd, lang, "countrySurfaceList");

                        // 取得処理が始まってからタイマーをスタートさせる
                        timer = new Timer(true);
                        // Same 10-second pattern as the country list, but the timeout reports
                        // mes_surface_list_failure through showSurfaceListFailure, which also
                        // hides the loading dialog.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // 10秒返信が無ければ、エラー表示して閉じる
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelTimer();

                                        String m = mainActivity.getResources().getString(R.string.mes_surface_list_failure);
                                        showSurfaceListFailure(m);
                                    }
                                });
                            }
                        }, 10 * 1000);

                        loadHttpJsonListener.loadHttpJson(args);
                    }

                    return;
                }
            }
        } else {
            // サーフェスが選択されていない場合はエラーメッセージを表示する
            showNoSelectAlert();
        }
    }


    // サーフェス一覧を取得できなかった場合の処理
    public final void showSurfaceListFailure(String mes) {

        String.format("loadSurfaceListFailure");

        // Stops the timeout and hides the loading dialog before the error appears, so neither the
        // offline path nor the timeout path leaves the spinner showing.
        cancelTimer();

        loadingDialogListener.setLoadingDialogVisible(false);

        String title = mainActivity.getResources().getString(R.string.error);

        // Retry reruns loadSurfaceList with the current selection; Cancel only closes the dialog,
        // and the list stays as it is.
        new AlertDialog.Builder(mainActivity)
                .setTitle(title)
                .setMessage(mes)
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.bt_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSurfaceList();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.bt_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * Resolves the start surface and position of the selected country and passes them to
     * openSurface; with nothing selected, it shows the no-selection alert.
     */
    public final void openDefaultSurface() {

        String.format("openDefaultSurface");

        final int iSelectedPosition = countryListAdapter.getSelectedIndex();

        String.format("openDefaultSurface iSelectedPosition=%d", iSelectedPosition);

        if (iSelectedPosition < 0) {
            // サーフェスが選択されていない場合はエラーメッセージを表示する
            showNoSelectAlert();
        } else {

            HashMap<String, String> hmData = (HashMap<String, String>) countryListAdapter.getItem(iSelectedPosition);
            String sCountryCd = hmData.get("code");

            String.format("openDefaultSurface countryCd=%s", sCountryCd);

            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).get("country_cd").equals(sCountryCd)) {

                    int tmp_fc;
                    int tmp_x;
                    int tmp_y;
                    float tmp_z;

                    // Explicit fc, x and y on the country record take priority when all three are
                    // non-empty; they must then parse as integers, or NumberFormatException is
                    // thrown.
                    if (countryList.get(i).get("fc").length() > 0 &&
                            countryList.get(i).get("x").length() > 0 &&
                            countryList.get(i).get("y").length() > 0) {

                        tmp_fc = Integer.parseInt(countryList.get(i).get("fc"));
                        tmp_x = Integer.parseInt(countryList.get(i).get("x"));
                        tmp_y = Integer.parseInt(countryList.get(i).get("y"));
                        // Both branches use the default zoom from CommonSurface.
                        tmp_z = CommonSurface.getSurfaceZoomDefault(mainActivity);
                    } else {

                        // Otherwise the country's def_surface_cd, which must be numeric, is looked
                        // up in surface.getSurfaceInfos, and that surface's surface_cd, pos_x and
                        // pos_y are used.
                        String defSurfaceCd = countryList.get(i).get("def_surface_cd");

                        String.format("openDefaultSurface defSurfaceCd=%s", defSurfaceCd);

                        ArrayList<HashMap<String, String>> surfaceInfos = surface.getSurfaceInfos();
                        HashMap<String, String> hmTmp = CommonSurface.getSingleSurfaceInfo(Integer.parseInt(defSurfaceCd), surfaceInfos);

                        if (hmTmp.containsKey("surface_cd")) {
                            tmp_fc = Integer.parseInt(hmTmp.get("surface_cd"));
                            tmp_x = Integer.parseInt(hmTmp.get("pos_x"));
                            tmp_y = Integer.parseInt(hmTmp.get("pos_y"));
                            tmp_z = CommonSurface.getSurfaceZoomDefault(mainActivity);
                        } else {
                            final String mes = mainActivity.getResources().getString(R.string.mes_surface_list_failure);
                            showSurfaceListFailure(mes);
                            // A missing default surface shows the failure dialog and the scan
                            // continues; another record with the same code may still open,
                            // otherwise the loop ends without opening a surface.
                            continue;
                        }
                    }

                    String.format("openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", tmp_fc, tmp_x, tmp_y, tmp_z);

                    // サーフェスを開く
                    openSurface(tmp_fc, tmp_x, tmp_y, tmp_z);
                    return;
                }
            }

        }
    }


    public final void openSurface(int tmp_fc, int tmp_x, int tmp_y, float tmp_z) {

        String.format("openSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", tmp_fc, tmp_x, tmp_y, tmp_z);

        // Calls overwriteCountryList both before and after the preferences are written.
        surface.overwriteCountryList();

        // サーフェス情報をプリファレンスに保存する
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();

        // The TMP_ keys carry the chosen surface code, position and zoom.
        editor.putInt("TMP_FC", tmp_fc);
        editor.putInt("TMP_X", tmp_x);
        editor.putInt("TMP_Y", tmp_y);
        editor.putFloat("TMP_Z", tmp_z);

        // Resets FC, FV, FE, FX, FY, X, Y and Z to zero or empty alongside the new TMP_ values.
        editor.putInt("FC", 0);
        editor.putInt("FV", 0);
        editor.putString("FE", "");
        editor.putInt("FX", 0);
        editor.putInt("FY", 0);

        editor.putInt("X", 0);
        editor.putInt("Y", 0);
        editor.putFloat("Z", 0.0f);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        String.format("openSurface save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f", tmp_fc, tmp_x, tmp_y, tmp_z, 0, 0, "", 0, 0, 0, 0, 0.0f);

        // 再度サーフェス情報リストを上書きする
        surface.overwriteCountryList();

        // Clears routes first, then asks the host to remove the back-stack fragments.
        clearRoutesListener.clearRoutes();
        removeBackStackFragmentsListener.removeBackStackFragments();
    }

    // タイマーを停止する
    public final void cancelTimer() {
        // With no timer it does nothing; otherwise it cancels the task, purges the queue and
        // clears the field, so a second call is a no-op.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
