/*
 * Shows the user's list of route stops in a scrolling list, where stops can be dragged up or down
 * to reorder them or swiped sideways to remove them. Buttons let the user clear the stops, add the
 * current location, open the route results, and open the time and option dialogs. The fragment
 * changes only the shared routes list and the adapter itself; every other action is passed to the
 * hosting activity through the listener interfaces, which onAttach requires the host to implement.
 * initViews runs from onViewCreated, after onAttach has set the activity and listeners.
 * displayRouteTime and displayRouteOption rebuild the two button labels from the default
 * SharedPreferences.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.ImageViewHighlighter;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Fragment that holds the stop list and its controls; onCreate retains the instance, so the
 * fields, including routes, outlive a configuration change while the view is rebuilt.
 */
public class RouteSearchFragment extends Fragment {
    /**
     * 01. メンバ変数定義
     */
    // activity
    public MainActivity activity;
    // resources
    public List<Route> routes = new ArrayList<>();
    // widget
    public RecyclerView routeList;
    public RouteAdapter routeAdapter;
    public LinearLayoutManager layoutManager;
    public FloatingActionButton routeResultButton;
    public ImageButton clearButton;
    public ImageButton currentButton;
    /**
     * Built in initViews and null until then: fades in, spins from 180 to 0 degrees and slides in
     * from the right, each over 500 ms.
     */
    public AnimationSet showAnimation;
    /**
     * Reverse of showAnimation: fades out, spins to 180 degrees and slides right by the result
     * button width, also over 500 ms.
     */
    public AnimationSet hideAnimation;
    // timer
    Timer pendingTimer = null;
    Timer retryTimer = null;
    Timer hideTimer = null;
    Timer showTimer = null;
    Handler uiHandler = new Handler();
    Handler mainHandler = new Handler();
    Handler delayHandler = new Handler();
    Handler postHandler = new Handler();
    // view
    private View rootView;
    // private
    private AnimationSet slideAnimation;
    private Button timeButton;
    private Button optionButton;
    private CommonSurface commonSurface;
    // interface
    RefreshRouteSearchFragmentListener refreshListener;
    private ResumeRouteSearchFragmentListener resumeListener;
    OpenRouteResultFragmentListener openRouteResultListener;
    ClearRoutesListener clearRoutesListener;
    AddRouteListener addRouteListener;
    LoadStationInfoListener loadStationInfoListener;
    private DisplayTutorialListener displayTutorialListener;

    /**
     * 02. activityコールバック定義
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast runs before the listener checks, so a host that is not a MainActivity fails
        // here with ClassCastException.
        activity = (MainActivity) context;
        commonSurface = new CommonSurface(context);

        // Each check throws at attach time, so a host that lacks an interface fails at once rather
        // than on the first tap that needs it.
        if (context instanceof RefreshRouteSearchFragmentListener) {
            refreshListener = (RefreshRouteSearchFragmentListener) context;
        } else {
            throw new ClassCastException("context が RefreshRouteSearchFragmentListener を実装していません.");
        }

        if (context instanceof ResumeRouteSearchFragmentListener) {
            resumeListener = (ResumeRouteSearchFragmentListener) context;
        } else {
            throw new ClassCastException("context が ResumeRouteSearchFragmentListener を実装していません.");
        }

        if (context instanceof OpenRouteResultFragmentListener) {
            openRouteResultListener = (OpenRouteResultFragmentListener) context;
        } else {
            throw new ClassCastException("context が OpenRouteResultFragmentListener を実装していません.");
        }

        if (context instanceof ClearRoutesListener) {
            clearRoutesListener = (ClearRoutesListener) context;
        } else {
            throw new ClassCastException("context が ClearRoutesListener を実装していません.");
        }

        if (context instanceof AddRouteListener) {
            addRouteListener = (AddRouteListener) context;
        } else {
            throw new ClassCastException("context が AddRouteListener を実装していません.");
        }

        if (context instanceof LoadStationInfoListener) {
            loadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("activity が LoadStationInfoListener を実装していません.");
        }

        // The host must implement this interface even though it declares no methods.
        if (context instanceof DisplayTutorialListener) {
            displayTutorialListener = (DisplayTutorialListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // [KeepFragmentState] Retain the fragment through configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fr_route_search, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

        // Tracking runs only when the func_ga boolean resource is true; when it does, each onStart
        // sends one screen view named after this class's simple name.
        if (getResources().getBoolean(R.bool.func_ga)) {
            // [START shared_tracker]
            // Obtain the shared Tracker instance.
            App application = (App) getActivity().getApplication();
            Tracker tracker = application.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));

            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
            // [END shared_tracker]
        }
    }

    /**
     * 03. 独自コールバック定義
     */
    public interface RefreshRouteSearchFragmentListener {
        /**
         * Reordering calls this with (false, false) and swiping calls it with (true, false), so
         * only a removal asks for route results to be reset.
         */
        public void refreshRouteSearch(boolean resetRouteResults, boolean refreshView);
    }

    public interface ResumeRouteSearchFragmentListener {
        public void resumeRouteSearch();
    }

    public interface OpenRouteResultFragmentListener {
        public void openRouteResult();
        public void showCurrentLocation();
    }

    public interface ClearRoutesListener {
        public void clearRoutes();
    }

    public interface AddRouteListener {
        public void addRoute(Route route, boolean updateLocation);
    }

    public interface LoadStationInfoListener {
        public void loadStationInfo(String stationCd, String dataset);
    }

    public interface DisplayTutorialListener {
    }

    /**
     * 09. 表示初期化
     */
    private void initViews() {
        String.format("initViews");

        // [SetupRecyclerView] Setup the RecyclerView
        routeList = (RecyclerView) rootView.findViewById(R.id.route_list);
        // [PerformanceImprovements]
        // if you know that your layout changes content but not its size during runtime,
        // you can improve performance significantly by setting the RecyclerView's setHasFixedSize property to true.
        routeList.setHasFixedSize(true);

        // Set up before the adapter so the list has a layout manager when the data is bound.
        layoutManager = new WrapContentLinearLayoutManager(activity);
        routeList.setLayoutManager(layoutManager);

        // Gets the fragment itself and the routes reference, not a copy, which is why the touch
        // callbacks below can edit routes directly.
        routeAdapter = new RouteAdapter(activity, this, routes);
        routeList.setAdapter(routeAdapter);

        // [SwipeRightLeftToDismissAndDragUpDownToSortListItems]
        final ItemTouchHelper helper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                            RecyclerView.ViewHolder source,
                            RecyclerView.ViewHolder target) {

                        // Adapter positions are read at the moment of the move, so they index
                        // routes as it is right now.
                        final int fromPos = source.getAdapterPosition();
                        final int toPos = target.getAdapterPosition();
                        // move item in `fromPos` to `toPos` in adapter.
                        String.format(
                                "ItemTouchHelper onMove fromPos=%d toPos=%d",
                                fromPos, toPos);

                        // Each call swaps exactly the two positions: with [A, B, C], dragging A
                        // onto B gives from 0 and to 1, and the list becomes [B, A, C].
                        Route fromRoute = routes.get(fromPos);
                        Route toRoute = routes.get(toPos);
                        // ItemTouchHelper.onMove()では、リストの入れ替えは行われず
                        // ユーザーの操作に従って、任意のタイミングでリストの入れ替えを行う必要があります。
                        routes.set(fromPos, toRoute);
                        routes.set(toPos, fromRoute);
                        // notifyItemMoved animates the swap without rebinding the whole list; it
                        // must follow the list change so the adapter sees the new order.
                        routeAdapter.notifyItemMoved(fromPos, toPos);

                        // Called on every step of a drag, so the host is refreshed many times
                        // during one long drag.
                        refreshListener.refreshRouteSearch(false, false);

                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder,
                            int swipeDir) {
                        final int removePos = viewHolder.getAdapterPosition();
                        String.format(
                                "ItemTouchHelper onSwiped fromPos=%d",
                                removePos);

                        // Removal is by index: with [A, B, C], swiping B gives removePos 1, the
                        // list becomes [A, C], and the next line tells the adapter that row 1 is
                        // gone.
                        routes.remove(removePos);
                        routeAdapter.notifyItemRemoved(removePos);

                        refreshListener.refreshRouteSearch(true, false);
                    }
                });
        helper.attachToRecyclerView(routeList);

        // Route result button
        routeResultButton =
                (FloatingActionButton) rootView.findViewById(R.id.route_result);
        // setTransitionName exists only from API 21, so older devices skip the shared element
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            routeResultButton.setTransitionName("routeResult");
        }
        routeResultButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String.format("fabRouteResult onClick route.size=%d",
                                routes.size());

                        openRouteResultListener.openRouteResult();
                    }
                });

        // Clear button
        clearButton =
                (ImageButton) rootView.findViewById(R.id.route_clear);
        clearButton.setOnTouchListener(
                new ImageViewHighlighter());
        clearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String.format("ibRouteClear onClick");

                        clearRoutesListener.clearRoutes();
                    }
                });

        // Current button
        currentButton =
                (ImageButton) rootView.findViewById(R.id.route_current);
        currentButton.setOnTouchListener(
                new ImageViewHighlighter());
        currentButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String.format("ibRouteCurrent onClick");

                        // The stop is built with id "current" and the localized current location
                        // label; false is passed as updateLocation.
                        Route route = new Route(
                                "current",
                                activity.getResources().getString(
                                        R.string.location_current));
                        addRouteListener.addRoute(route, false);
                    }
                });

        // RouteResult Animation
        int iRouteResultWidth = getResources()
                .getDimensionPixelSize(R.dimen.route_search_result_width);
        int iRouteResultHeight = getResources()
                .getDimensionPixelSize(R.dimen.route_search_result_height);
        String.format(
                "initViews iRouteResultWidth=%d iRouteResultHeight=%d",
                iRouteResultWidth, iRouteResultHeight);
        // Example: a result width of 56 px starts the button 56 px to the right and spins it
        // around (28, 28) when the height is also 56 px.
        AlphaAnimation animAlphaLeft = new AlphaAnimation(0, 1);
        animAlphaLeft.setDuration(500L);
        TranslateAnimation animTransLeft = new TranslateAnimation(
                iRouteResultWidth, 0, 0, 0);
        animTransLeft.setDuration(500L);
        RotateAnimation animRotate = new RotateAnimation(180, 0,
                iRouteResultWidth / 2, iRouteResultHeight / 2);
        animRotate.setDuration(500L);
        // false means each child keeps its own interpolator instead of sharing the set's, and all
        // three run together over the same 500 ms.
        showAnimation = new AnimationSet(false);
        showAnimation.addAnimation(animAlphaLeft);
        showAnimation.addAnimation(animRotate);
        showAnimation.addAnimation(animTransLeft);

        AlphaAnimation animAlphaRight = new AlphaAnimation(1, 0);
        animAlphaRight.setDuration(500L);
        TranslateAnimation animTransRight = new TranslateAnimation(
                0, iRouteResultWidth, 0, 0);
        animTransRight.setDuration(500L);
        RotateAnimation animRotate2 = new RotateAnimation(0, 180,
                iRouteResultWidth / 2, iRouteResultHeight / 2);
        animRotate2.setDuration(500L);
        hideAnimation = new AnimationSet(false);
        hideAnimation.addAnimation(animAlphaRight);
        hideAnimation.addAnimation(animRotate2);
        hideAnimation.addAnimation(animTransRight);

        // RouteWidget Animation
        int iLayoutRouteWidth =
                getResources().getDimensionPixelSize(R.dimen.route_search_width);
        // A width of 0 in the dimension resource means full width, so the screen width in pixels
        // is used as the slide distance instead.
        if (iLayoutRouteWidth == 0) {
            // 端末の画面サイズを取得
            Display disp = activity.getWindowManager().getDefaultDisplay();
            Point dispSize = new Point();
            disp.getSize(dispSize);
            iLayoutRouteWidth = dispSize.x;
        }
        String.format(
                "initViews iLayoutRouteWidth=%d", iLayoutRouteWidth);
        // Moves from 0 to minus the width, so the panel ends exactly one panel width to the left,
        // fully off screen.
        TranslateAnimation animTransSlide = new TranslateAnimation(
                0, -iLayoutRouteWidth, 0, 0);
        animTransSlide.setFillAfter(true);
        animTransSlide.setFillEnabled(true);
        animTransSlide.setDuration(500L);
        slideAnimation = new AnimationSet(false);
        slideAnimation.addAnimation(animTransSlide);

        // At this point routeList and routeAdapter are ready, but timeButton and optionButton are
        // still null until the lines below assign them.
        resumeListener.resumeRouteSearch();

        // RouteTimeFragment Button
        timeButton = (Button) rootView.findViewById(R.id.route_time_bt);
        timeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String.format("btRouteTime onClick");

                        String fragmentTag =
                                getResources().getString(R.string.fr_route_time);
                        // A new dialog fragment is created and shown on each tap, tagged with the
                        // fr_route_time string.
                        RouteTimeFragment routeTimeFragment =
                                new RouteTimeFragment();
                        routeTimeFragment.show(
                                getFragmentManager(), fragmentTag);
                    }
                });

        // RouteOptionFragment Button
        optionButton = (Button) rootView.findViewById(R.id.route_option_bt);
        optionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String.format("btRouteOption onClick");

                        String fragmentTag =
                                getResources().getString(R.string.fr_route_option);
                        // Same pattern as the time button: a new dialog per tap, tagged with the
                        // fr_route_option string.
                        RouteOptionFragment routeOptionFragment =
                                new RouteOptionFragment();
                        routeOptionFragment.show(
                                getFragmentManager(), fragmentTag);
                    }
                });

        // Fills both button labels from the saved preferences once the buttons exist.
        displayRouteTime();

        displayRouteOption();
    }

    /**
     * 19. 自作関数定義
     */
    public final void displayRouteTime() {
        // SharedPreferencesに保存された「出発・到着・始発・終電」の種別と日時をボタンに表示
        // 出発：日付指定なしの場合はNOW
        // 始発・終電：時刻は表示せず日付のみ

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // When no type is saved the button shows departure mode; other recognised values are
        // arrival, firstTrain and lastTrain.
        String routeType = prefs.getString(
                "ROUTE_TYPE", "departure");
        // The first and last train modes keep this fixed "0000" time, so only the saved date
        // matters for them.
        String routeTime = "0000";
        String sRouteDate = prefs.getString("ROUTE_DATE", "");
        String sRouteTime = prefs.getString("ROUTE_TIME", "");
        String.format(
                "displayRouteTime load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s",
                routeType, sRouteDate, sRouteTime);

        int iFlags;
        // Departure and arrival show time, date and weekday; the train modes show date and weekday
        // only; all use abbreviated forms.
        if (routeType.equals("departure")
                || routeType.equals("arrival")) {
            routeTime = sRouteTime;
            iFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        } else {
            iFlags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        }
        // The parse input is the 8 digit date followed by the 4 digit time, for 12 characters in
        // all.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        Date date = new Date();
        try {
            // If parsing fails, for example when nothing is saved, date keeps the current time
            // from the line above, so the label shows the present moment.
            date = format.parse(sRouteDate + routeTime);
        } catch (ParseException e) {
            // ignore
        }
        long time = date.getTime();
        String sRouteDateTimeStr = DateUtils.formatDateTime(
                activity, time, iFlags);

        String str = "";
        if (routeType.equals("departure")) {
            // Departure with a missing date or time shows only the "now" label and ignores the
            // formatted value.
            if (sRouteDate.length() == 0 || routeTime.length() == 0) {
                str = str + getResources()
                        .getString(R.string.route_time_now);
            } else {
                str = str + getResources()
                        .getString(R.string.route_time_dep);
                str = str + " " + sRouteDateTimeStr;
            }
        } else if (routeType.equals("arrival")) {
            // Arrival always shows the formatted time, even when nothing is saved and the time has
            // fallen back to now.
            str = str + getResources()
                    .getString(R.string.route_time_arv);
            str = str + " " + sRouteDateTimeStr;
        } else if (routeType.equals("firstTrain")) {
            str = str + getResources()
                    .getString(R.string.route_time_first);
            str = str + " " + sRouteDateTimeStr;
        } else if (routeType.equals("lastTrain")) {
            str = str + getResources()
                    .getString(R.string.route_time_last);
            str = str + " " + sRouteDateTimeStr;
        }

        String.format(
                "displayRouteTime sRouteDateTimeStr=%s str=%s",
                sRouteDateTimeStr, str);
        // A type outside the four handled ones leaves str empty, so the button is blanked.
        timeButton.setText(str);
    }

    public final void displayRouteOption() {
        // 既定以外の並び順・オプションが設定されている場合はチェックアイコンを表示

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // With nothing saved, the sort falls back to "time" and the option string to empty, which
        // counts as the default state below.
        String routeSortEkispert = prefs.getString(
                "ROUTE_SORT_EKISPERT", "time");
        String routeOptionEkispert = prefs.getString(
                "ROUTE_OPTION_EKISPERT", "");
        String.format(
                "displayRouteOption load preferences ROUTE_SORT_EKISPERT=%s ROUTE_OPTION_EKISPERT=%s",
                routeSortEkispert, routeOptionEkispert);

        // The check icon is shown whenever the sort differs from "time" or any option text is
        // saved; with zeros for all four sides, no icon is drawn.
        if (routeSortEkispert.equals("time")
                && routeOptionEkispert.length() <= 0) {
            optionButton.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, 0);
        } else {
            // The icon goes on the left edge of the button, with its intrinsic size as bounds.
            optionButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_check_white_24dp, 0, 0, 0);
        }
    }
}
