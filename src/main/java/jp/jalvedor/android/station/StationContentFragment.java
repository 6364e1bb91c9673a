/*
 * Shows one station or spot. For data_type "st" it builds a tab strip over a ViewPager: an info
 * page always, plus timetable, photo, weather and Twitter pages depending on country functions and
 * station kind. Any other data type shows only the info fragment in a plain container. onCreate
 * numbers the tabs once into the index fields and tabCount, and onViewCreated creates or reuses
 * the child fragments by those indices before the adapter reads them. A page listener then
 * retitles the toolbar and opens or closes the host's Twitter bottom sheet as the page changes.
 * The host must be a MainActivity that implements all three listener interfaces.
 */
package jp.jalvedor.android.station;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.timetable.TimetableFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

public class StationContentFragment extends Fragment {
        /**
         * The tag passed along lets the host tell which fragment asked for the title.
         */
        public interface SetToolBarTitleListener { void setToolBarTitle(String title, String tag); }
        // インターフェース
        public interface OpenBottomSheetTwitterListener { void openBottomSheetTwitter(boolean clear); }
        public interface CloseBottomSheetTwitterListener { void closeBottomSheetTwitter(); }

        /**
         * These three listeners and mainActivity all refer to the same host object, bound in
         * onAttach.
         */
        private CloseBottomSheetTwitterListener closeTwitterListener;
        private OpenBottomSheetTwitterListener openTwitterListener;
        private MainActivity mainActivity;
        /**
         * The inflated layout, kept so onViewCreated can look up the tab layout and the pager.
         */
        public View rootView;
        private SetToolBarTitleListener toolBarTitleListener;

        /**
         * Created in onViewCreated for stations only; it stays null for spots, which
         * getViewPagerPosition then reports as -1.
         */
        private OnPageChangeListener pageChangeListener;
        public ViewPager viewPager;
        public TabLayout tabLayout;

        // 上から順にタブ追加されるのでインデックスが決まる (per instance; -1 is a tab this station lacks)
        public int infoTabIndex, sightseeingTabIndex = -1, photoTabIndex = -1, weatherTabIndex = -1, twitterTabIndex = -1, timetableTabIndex = -1;
        /**
         * Built from the attached context; onCreate asks it which country functions are available,
         * and those decide the optional tabs.
         */
        private CommonSurface commonSurface;
        /**
         * Zero means the indices are not yet assigned. Because the instance is retained, a nonzero
         * value on a later onCreate means they still hold. infoTabIndex has no initializer, so it
         * is 0, the first tab, in both modes.
         */
        public int tabCount = 0;

        /**
         * The child pages, either new or recovered from the child fragment manager in
         * onViewCreated; the adapter hands them out by index.
         */
        public StationInfoFragment infoFragment;
        public PhotoPagerFragment photoFragment;
        public WeatherFragment weatherFragment;
        public TwitterFragment twitterFragment;
        public TimetableFragment timetableFragment;

        /** Lifecycle start **/
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
        }
        @Override
        public void onAttach(Context context) {
                super.onAttach(context);

                // This cast runs first, so a host that is not a MainActivity fails here before any
                // of the listener checks below.
                mainActivity = (MainActivity) context;
                commonSurface = new CommonSurface(context);

                // ActivityがこのFragmentを使うならFragmentにリスナーをつけておく
                // ツールバーのタイトルを設定するリスナー
                if (context instanceof SetToolBarTitleListener) {
                        toolBarTitleListener = (SetToolBarTitleListener) context;
                } else {
                        // Each missing interface throws at attach time, so a host lacking any of
                        // the three never reaches onCreate.
                        throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
                }
                // Bottom Sheet を開くリスナー
                if (context instanceof OpenBottomSheetTwitterListener) {
                        openTwitterListener = (OpenBottomSheetTwitterListener) context;
                } else {
                        throw new ClassCastException("context が OpenBottomSheetTwitterListener を実装していません.");
                }
                // Bottom Sheet を閉じるリスナー
                if (context instanceof CloseBottomSheetTwitterListener) {
                        closeTwitterListener = (CloseBottomSheetTwitterListener) context;
                } else {
                        throw new ClassCastException("context が CloseBottomSheetTwitterListener を実装していません.");
                }
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // フラグメントを保持する
                this.setRetainInstance(true);

                // The retained instance keeps its fields across configuration changes, so the
                // numbering from the first onCreate is reused instead of being rebuilt.
                if (tabCount > 0) {     // タブインデックスは初期化済み
                        String.format("initTabIndex iTabCount=%d", tabCount);

                } else {
                        // The arguments must carry data_type; "st" selects the tabbed station
                        // mode, and any other value selects spot mode.
                        String sDataType = getArguments().get("data_type").toString();
                        int iTabIndex = 0;

                        // 上から順にタブ追加されるのでインデックスが決まる
                        // 駅情報
                        infoTabIndex = iTabIndex;
                        iTabIndex++;

                        // Tabs are numbered after info, which is 0, in this order: timetable,
                        // photo, weather, Twitter. Example: a train station with all three country
                        // functions gets info 0, timetable 1, photo 2, weather 3, Twitter 4 and
                        // tabCount 5. With none of them it gets info 0, weather 1 and tabCount 2.
                        // A spot gets info alone and tabCount 1.
                        if (sDataType.equals("st")) {
                                // 時刻表
                                if (commonSurface.hasCountryFunction("timetable")) {
                                        // station_kind must be an integer string; any other value
                                        // makes parseInt throw a NumberFormatException.
                                        int stationKind = Integer.parseInt(getArguments().get("station_kind").toString());
                                        // Both bounds come from integer resources and are
                                        // inclusive, so a kind equal to either end still gets the
                                        // timetable tab.
                                        if (stationKind >= mainActivity.getResources().getInteger(R.integer.line_kind_train_start) &&
                                                stationKind <= mainActivity.getResources().getInteger(R.integer.line_kind_train_end)) {
                                                // 鉄道路線種別の時のみ
                                                timetableTabIndex = iTabIndex;
                                                iTabIndex++;
                                        }
                                }

                                // 写真
                                if (commonSurface.hasCountryFunction("photo")) {
                                        photoTabIndex = iTabIndex;
                                        iTabIndex++;
                                }

                                // 気象
                                weatherTabIndex = iTabIndex;
                                iTabIndex++;

                                // Twitter
                                if (commonSurface.hasCountryFunction("twitter")) {
                                        twitterTabIndex = iTabIndex;
                                        iTabIndex++;
                                }
                        }

                        tabCount = iTabIndex;
                        String.format("initTabIndex iTabCount=%d", tabCount);
                }
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                String sDataType = getArguments().get("data_type").toString();
                String.format("onCreateView data_type=%s", sDataType);

                // The station layout holds the tab layout and the view pager used in
                // onViewCreated. The spot layout holds st_content_container for the single info
                // fragment.
                if (sDataType.equals("st")) {
                        rootView = inflater.inflate(R.layout.fr_station_content, container, false);

                } else {
                        // スポットリスト
                        rootView = inflater.inflate(R.layout.fr_station_content_spot, container, false);
                }
                return rootView;
        }
        @Override
        public void onDestroy() {
                super.onDestroy();
        }
        @Override
        public void onDestroyView() {
                super.onDestroyView();
        }
        @Override
        public void onDetach() {
                super.onDetach();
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
        }
        @Override
        public void onStart() {
                super.onStart();
                // Sent on every start when func_ga is true, named by the class's simple name, the
                // same way as the settings screen.
                if (getResources().getBoolean(R.bool.func_ga)) {
                        App app = (App) mainActivity.getApplication();
                        Tracker tracker = app.getTracker(
                                App.TrackerName.APP_TRACKER,
                                getResources().getString(R.string.ga_property_id));
                        tracker.enableAdvertisingIdCollection(true);
                        tracker.setScreenName(this.getClass().getSimpleName());
                        tracker.send(new HitBuilders.AppViewBuilder().build());
                }
        }
        @Override
        public void onStop() {
                super.onStop();
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);

                String sDataType = getArguments().get("data_type").toString();

                if (sDataType.equals("st")) {
                        FragmentManager fm = this.getChildFragmentManager();
                        // 画面回転でタブ fragment が２重になるのを回避する。
                        for (int itab = 0; itab < tabCount; itab ++ ) {
                                // ViewPagerにあるものを取得してそれらを利用するようにする
                                String sTag = "android:switcher:" + R.id.view_pager + ":" + itab;
                                String.format("initViewsStation tag(%d)=%s", itab, sTag);
                                // FragmentPagerAdapter tags each page "android:switcher:<pager
                                // id>:<item id>", and the item id defaults to the position. This
                                // tag therefore finds a page that the child manager restored after
                                // re-creation.
                                Fragment childFragment = fm.findFragmentByTag(sTag);

                                if (childFragment != null) {
                                        String.format("initViewsStation fragment(%d) is already existing", itab);
                                        // A recovered page is cast to the type its index stands
                                        // for, so the index fields must keep the numbering that
                                        // first created the pages, which the retained instance
                                        // provides.
                                        if (itab == infoTabIndex) {
                                                infoFragment = (StationInfoFragment) childFragment;
                                        } else if (itab == sightseeingTabIndex) {
                                                // nop
                                        } else if (itab == photoTabIndex) {
                                                photoFragment = (PhotoPagerFragment) childFragment;
                                        } else if (itab == weatherTabIndex) {
                                                weatherFragment = (WeatherFragment) childFragment;
                                        } else if (itab == twitterTabIndex) {
                                                twitterFragment = (TwitterFragment) childFragment;
                                        } else if (itab == timetableTabIndex) {
                                                timetableFragment = (TimetableFragment) childFragment;
                                        }

                                } else {
                                        String.format("initViewsStation fragment(%d) is not existing", itab);

                                        // New pages get this fragment's own argument bundle, so
                                        // each one receives the same station data.
                                        if (itab == infoTabIndex) {
                                                infoFragment = new StationInfoFragment();
                                                infoFragment.setArguments(getArguments());
                                        } else if (itab == sightseeingTabIndex) {
                                                // nop
                                        } else if (itab == photoTabIndex) {
                                                photoFragment = new PhotoPagerFragment();
                                                photoFragment.setArguments(getArguments());
                                        } else if (itab == weatherTabIndex) {
                                                weatherFragment = new WeatherFragment();
                                                weatherFragment.setArguments(getArguments());
                                        } else if (itab == twitterTabIndex) {
                                                twitterFragment = new TwitterFragment();
                                                twitterFragment.setArguments(getArguments());
                                        } else if (itab == timetableTabIndex) {
                                                timetableFragment = new TimetableFragment();
                                                timetableFragment.setArguments(getArguments());
                                        }
                                }
                        }

                        // タブ
                        tabLayout = rootView.findViewById(R.id.tab_layout);
                        // ビューページャー
                        viewPager = rootView.findViewById(R.id.view_pager);
                        // The adapter reads the page fields in getItem, so the loop above must
                        // fill them before the adapter is attached.
                        ViewPagerAdapter adapter = new ViewPagerAdapter(this.getChildFragmentManager());
                        viewPager.setAdapter(adapter);
                        // setupWithViewPager builds one tab per adapter page, so the tabCount tabs
                        // exist before updateTabIcons looks them up with getTabAt.
                        tabLayout.setupWithViewPager(viewPager);
                        updateTabIcons();

                        final int[] iTabLocation = new int[2];
                        tabLayout.getLocationOnScreen(iTabLocation);
                        String.format("initViewPager iTabLocation=(%d,%d)",
                                iTabLocation[0], iTabLocation[1]);

                        pageChangeListener = new OnPageChangeListener();
                        viewPager.addOnPageChangeListener(pageChangeListener);
                        // A new listener's selectedPage starts at 0, the info tab, so the first
                        // title is the bare station name with no tab prefix.
                        updateToolBarTitle(pageChangeListener.getCurrentPage());

                } else {
                        // スポットリスト
                        FragmentManager fm = this.getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        String sTag = getResources().getString(R.string.fr_station_info_tag);
                        Fragment childFragment = fm.findFragmentByTag(sTag);
                        // A new info fragment is added and committed only when none with this tag
                        // exists; after re-creation the restored fragment is left in place.
                        if (childFragment == null) {
                                infoFragment = new StationInfoFragment();
                                infoFragment.setArguments(getArguments());

                                ft.replace(R.id.st_content_container, infoFragment, sTag);
                                ft.commit();
                        }
                        // infoTabIndex is 0 here, so the title is the spot name with no prefix.
                        updateToolBarTitle(infoTabIndex);
                }
        }
        /** Lifecycle end **/

        private void updateTabIcons() {
                // onCreate gave every index below tabCount to one page type, so each tab in
                // station mode receives an icon.
                for (int itab = 0; itab < tabCount; itab ++ ) {
                        int iIconResId = -1;
                        if (itab == infoTabIndex) {
                                iIconResId =  R.drawable.ic_tab_info;

                        } else if (itab == sightseeingTabIndex) {
                                iIconResId = R.drawable.ic_tab_sightseeing;

                        } else if (itab == photoTabIndex) {
                                iIconResId = R.drawable.ic_tab_photo;

                        } else if (itab == weatherTabIndex) {
                                iIconResId = R.drawable.ic_tab_weather;

                        } else if (itab == twitterTabIndex) {
                                iIconResId =  R.drawable.ic_tab_twitter;

                        } else if (itab == timetableTabIndex) {
                                iIconResId = R.drawable.ic_tab_timetable;

                        }

                        TabLayout.Tab tab = tabLayout.getTabAt(itab);
                        tab.setIcon(iIconResId);
                }

                ColorStateList csl;
                // The theme-aware getColorStateList overload exists from API 23 (M); older levels
                // use the overload without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        csl = getResources().getColorStateList(R.color.color_ic_tab, mainActivity.getTheme());
                } else {
                        csl = getResources().getColorStateList(R.color.color_ic_tab);
                }
                for (int itab = 0; itab < tabLayout.getTabCount(); itab ++ ) {
                        // Colorize the icon for the tab. ColorStateListを与えると色の変更ができる。
                        Drawable drawable = tabLayout.getTabAt(itab).getIcon();
                        if (drawable != null) {
                                // The color_ic_tab list lets each icon's tint follow the state of
                                // its tab.
                                android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable), csl);
                        }
                }
        }
        /**
         * Builds the title from an optional tab prefix plus the place name, then passes it to the
         * host together with this fragment's tag.
         */
        private void updateToolBarTitle(int position) {
                String.format("setToolBarTitle position=%d", position);
                String sDataType = getArguments().get("data_type").toString();
                String sTitle = "";

                // 情報画面以外はタブの種類と駅・スポット名を表示する
                if (position == infoTabIndex) {
                        // nop

                } else {
                        // Example: on a station's weather tab the title is the weather tab label,
                        // then " @", then the unique station name. On the info tab, or at a
                        // position that matches no branch, the prefix stays empty.
                        if (position == photoTabIndex)
                                sTitle = mainActivity.getResources().getString(R.string.st_content_tab_photo) + " @";
                        else if (position == weatherTabIndex)
                                sTitle = mainActivity.getResources().getString(R.string.st_content_tab_weather) + " @";
                        else if (position == twitterTabIndex)
                                sTitle = mainActivity.getResources().getString(R.string.st_content_tab_twitter) + " @";
                        else if (position == timetableTabIndex)
                                sTitle = mainActivity.getResources().getString(R.string.st_content_tab_timetable) + " @";
                }
                // 列車 駅
                if (sDataType.equals("st")) {
                        // make unique name
                        String sStationName = getArguments().get("station_name").toString();
                        // Besides station_name, the arguments must hold station_unique,
                        // station_kind and pref_name. The CommonSurface helpers below combine all
                        // four into the text that follows the prefix.
                        String sStationUnique = getArguments().get("station_unique").toString();
                        String sStationKind = getArguments().get("station_kind").toString();
                        String sPrefName = getArguments().get("pref_name").toString();

                        sStationUnique = CommonSurface.getStationUniqueWithoutPrefName(sStationUnique, sPrefName);
                        sTitle += CommonSurface.getStationUniqueName(sStationName, sStationUnique, sStationKind);
                } else {
                        // Spots use spot_name alone after any prefix.
                        sTitle += getArguments().get("spot_name").toString();
                }

                String.format("setToolBarTitle title=%s", sTitle);
                // ツールバーのタイトル設定のリスナーを呼び出す。
                String sClassTag = getResources().getString(R.string.fr_station_content_tag);
                toolBarTitleListener.setToolBarTitle(sTitle, sClassTag);
        }

        /**
         * Pages come from the fields that onViewCreated prepared rather than being created here,
         * so getItem depends on that setup having run.
         */
        public class ViewPagerAdapter extends FragmentPagerAdapter {
                public ViewPagerAdapter(FragmentManager fragmentManager) {
                        super(fragmentManager);
                }
                @Override public CharSequence getPageTitle(int position) {
                        return null;            // nullでアイコンのみ表示
                }
                @Override
                public int getCount() {
                        // Matches the numbering from onCreate, so the pager shows exactly the tabs
                        // this station has.
                        return tabCount;
                }
                @Override
                public final Fragment getItem(int position) {
                        Fragment fragment = null;
                        String.format("getItem position=%s", position);

                        if (position == infoTabIndex) {          // 駅情報
                                fragment = infoFragment;
                        } else if (position == photoTabIndex) {
                                fragment = photoFragment;
                        } else if (position == weatherTabIndex) {
                                fragment = weatherFragment;
                        } else if (position == twitterTabIndex) {
                                fragment = twitterFragment;
                        } else if (position == timetableTabIndex) {
                                fragment = timetableFragment;
                        }

                        return fragment;
                }
        }

        /**
         * Tracks the selected page. onPageSelected records the position and updates the title. It
         * opens the Twitter bottom sheet only for the twitter tab and closes it for every other
         * position.
         */
        public class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
                /**
                 * Stays at 0, the info tab, until a page is selected.
                 */
                private int selectedPage;
                @Override
                public final void onPageSelected(int position) {
                        String.format("onPageSelected position=%d", position);
                        selectedPage = position;
                        updateToolBarTitle(position);

                        if (position == photoTabIndex) {
                                // twitterBottomSheet を閉じる
                                closeTwitterListener.closeBottomSheetTwitter();

                        } else if (position == weatherTabIndex) {
                                // 天気画面初回表示時、気象情報を取得する
                                if (weatherFragment != null && weatherFragment.weatherData == null) {
                                          // Weather is fetched only while weatherData is still
                                          // null, so going back to the tab does not reload it.
                                          weatherFragment.loadWeatherInfo();
                                }
                                // twitterBottomSheet を閉じる
                                closeTwitterListener.closeBottomSheetTwitter();

                        } else if (position == twitterTabIndex) {
                                // ツイート画面初回表示時に取得する
                                openTwitterListener.openBottomSheetTwitter(true);
                                if (twitterFragment != null && twitterFragment.twitterQuery == "") {
                                        twitterFragment.loadStationName();
                                }

                        } else {

                                // twitterBottomSheet を閉じる
                                closeTwitterListener.closeBottomSheetTwitter();
                        }
                }

                public final int getCurrentPage() {
                        return selectedPage;
                }
        }

        public int getViewPagerPosition() {
                // -1 means no page listener exists yet, as before onViewCreated in station mode,
                // or at any time for a spot.
                int position = -1;
                if (pageChangeListener != null) {
                        position = pageChangeListener.getCurrentPage();
                }
                String.format("getViewPagerIndex position=%d", position);
                return position;
        }
        public void setViewPagerPosition(String sMenuId) {
                // An unrecognised id leaves position 0, the info tab. An id for a tab this station
                // lacks yields that tab's -1 index.
                int position = 0;
                String.format("setViewPagerPosition sItem=%s", sMenuId);
                switch (sMenuId) {
                        case "station":   // 駅情報
                                position = infoTabIndex;
                                break;
                        case "photo":
                                position = photoTabIndex;
                                break;
                        case "weather":
                                position = weatherTabIndex;
                                break;
                        case "twitter":
                                position = twitterTabIndex;
                                break;
                        case "timetable":
                                position = timetableTabIndex;
                                break;
                        default:
                                break;
                }
                viewPager.setCurrentItem(position);
        }
}
