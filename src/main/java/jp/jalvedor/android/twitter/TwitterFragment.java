/*
 * Shows tweets from a Twitter search for `twitterQuery` in a list, with pull-to-refresh on both
 * the list and its empty view. onAttach requires the host to act as three listeners: login state,
 * station-name lookup and loading indicator. loadStationName removes any retry layout and, when
 * logged in, asks the host to look up the station's name. onResume and onRefresh call
 * loadTimeline, which searches for the query minus check-in tweets and fetches the first page. On
 * success it attaches the adapter and the empty view, then shows the layout.
 */
package jp.jalvedor.android.twitter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * タイムラインを表示するフラグメント
 * 
 */
public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

   /** define variety */
   public CommonSurface surface;

   private View rootView;

   /**
    * Public and never assigned within this class, so its value comes from outside; the initial
    * empty literal makes loadTimeline skip the search.
    */
   public String twitterQuery = "";

   private GetTwitterLoginListener twitterLoginListener;
    public MainActivity activity;
   /**
    * Receives the station code from the arguments, together with a dataset name, in
    * loadStationName.
    */
   private LoadStaionNameByStationLister stationNameListener;
   private ToggleDisplayLoadingDialogLister loadingDialogListener;

   /**
    * TwitterFragment からアクティビティを操作するインターフェースを提供するリスナークラス
    */
   public interface GetTwitterLoginListener {
      /**
       * When this returns false, loadStationName only removes the retry layout.
       */
      boolean getTwitterLogin();
   }

   /**
    * ステーション表示に関連した情報を取得するためのインターフェースを提供するリスナークラス
    */
   public interface LoadStaionNameByStationLister {
      /**
       * `param` is the dataset name; loadStationName passes "twitterStationNameByStation".
       */
      void loadStationNameByStation(String stationCode, String param);
   }

   /**
    * TwitterFragment からアクティビティを操作するインターフェースを提供するリスナークラス
    */
   public interface ToggleDisplayLoadingDialogLister {
      void setLoading(boolean isLoading);
   }

   /** define objects */
   // ListView
   private ListView tweetList;
   /**
    * Attached as the list's empty view only after a successful search, so it appears only when
    * that result has no tweets.
    */
   private TextView emptyView;

   // インジケータ
   public SwipeRefreshLayout listRefresh;
   /**
    * Both refresh layouts share this fragment as their listener, and loadTimeline stops both
    * indicators after each call.
    */
   public SwipeRefreshLayout emptyRefresh;

   // 広告
   private CommonAd ad;

   public LinearLayout outerLayout;

   public TextView messageView;
   public Button retryButton;

   public TwitterFragment() {
   }

   /**
    * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The instance survives configuration changes, so `twitterQuery` keeps its value when the
      // host is recreated.
      setRetainInstance(true);
   }

   /**
    * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fr_twitter, container, false);

      return rootView;
   }

   /**
    * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   /**
    * @see android.support.v4.app.Fragment#onStart()
    */
   @Override
   public void onStart() {
      super.onStart();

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

   /**
    * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      // The views must exist before onResume, because loadTimeline touches `outerLayout`, the list
      // and both refresh layouts.
      super.onViewCreated(view, savedInstanceState);

      // View オブジェクトの生成
      initViews();
   }

   /**
    * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);

      // This cast runs before the interface checks, so a host that is not a `MainActivity` fails
      // here with a ClassCastException.
      activity = (MainActivity) context;
      surface = new CommonSurface(context);

      // 親アクティビティーからリスナーを設定できるようにする
      if (context instanceof GetTwitterLoginListener) {
         twitterLoginListener = (GetTwitterLoginListener) context;
      } else {
         throw new ClassCastException("context が GetTwitterLoginListener を実装していません.");
      }

      // Each role is checked in turn, and the first one missing throws a ClassCastException that
      // aborts the attach.
      if (context instanceof LoadStaionNameByStationLister) {
         stationNameListener = (LoadStaionNameByStationLister) context;
      } else {
         throw new ClassCastException("context が LoadStaionNameByStationLister を実装していません.");
      }

      if (context instanceof ToggleDisplayLoadingDialogLister) {
         loadingDialogListener = (ToggleDisplayLoadingDialogLister) context;
      } else {
         throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
      }
   }

   /**
    * 各 View のインスタンスを構成する
    */
   private void initViews() {
      String.format("initViews");

      // アウターレイアウトの参照を取得
      outerLayout = (LinearLayout) rootView.findViewById(R.id.twitter_outer);

      tweetList = (ListView) rootView.findViewById(R.id.twitter_list);
      emptyView = (TextView) rootView.findViewById(R.id.twitter_list_empty);

      listRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_list);
      // A pull on either the list or the empty view ends in onRefresh.
      listRefresh.setOnRefreshListener(this);
      emptyRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_empty);
      emptyRefresh.setOnRefreshListener(this);

      // 広告
      ad = new CommonAd(activity, rootView);
      // Runs after the CommonAd is built from the activity and the inflated root view.
      CommonAd.initAd("main");
   }

   /**
    * @see android.support.v4.app.Fragment#onDestroy()
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * @see android.support.v4.app.Fragment#onLowMemory()
    */
   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * @see android.support.v4.app.Fragment#onPause()
    */
   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * @see android.support.v4.app.Fragment#onResume()
    */
   @Override
   public void onResume() {
      // Each resume reloads the timeline when the arguments contain "dataset" and the query is
      // set. This happens before `super.onResume()`.
      if (getArguments() != null && getArguments().containsKey("dataset")) {
         if (twitterQuery != "") {
            loadTimeline();
         }
      }

      super.onResume();
   }

   /**
    * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public final void onRefresh() {
      // The empty view is detached and the whole layout hidden during a refresh. A successful
      // load restores both; a failed search or an empty query shows the layout again.
      tweetList.setEmptyView(null);
      outerLayout.setVisibility(View.INVISIBLE);

      loadTimeline();
   }

   /**
    * ログイン前の状態では表示のみ
    */
   public final void loadStationName() {
      String.format("loadStationName");

      try {
         // Removes a retry layout if one is present; any exception from the lookup or the removal
         // is swallowed.
         View child = outerLayout.findViewById(R.id.not_found_retry);
         if (child != null) {
            outerLayout.removeView(child);
         }
      } catch (Exception e) {
      }
      
      // The station name is requested only when the host reports a logged-in Twitter session.
      if (twitterLoginListener.getTwitterLogin()) {

         String stationCode = getArguments().getString("station_cd");
         // The station code comes from the "station_cd" argument, which must be present in the
         // fragment's arguments.
         stationNameListener.loadStationNameByStation(stationCode, "twitterStationNameByStation");
      }
   }

   public final void loadTimeline() {
      String.format("dispTimeline twitterQuery=%s", twitterQuery);

      // With an empty query nothing is fetched, and the layout hidden by onRefresh is shown again.
      if (twitterQuery == "") {
         // クエリが空の場合は検索せず、onRefresh で隠したレイアウトを戻す
         outerLayout.setVisibility(View.VISIBLE);
      } else {
         // アニメーション開始
         loadingDialogListener.setLoading(true);

         // `substring(0, 2)` throws StringIndexOutOfBoundsException if either language code is
         // shorter than two characters.
         String.format("dispTimeline current_lang_cd=%s mother_lang_cd=%s",
               CommonSurface.getLanguageCodeFromLocale().substring(0, 2),
               surface.getCountryMotherLanguage().substring(0, 2));

         // チェックインのツイートを除外する
         String searchQuery = twitterQuery + " -\"I'm at \"";
         String.format("dispTimeline sQuery=%s", searchQuery);

         // A new timeline and adapter are built on every call, so each refresh starts from the
         // newest results.
         final SearchTimeline searchTimeline = new SearchTimeline.Builder().query(searchQuery).build();

         // The adapter is built now but attached to the list only inside `success`.
         final TweetTimelineListAdapter adapter = new TweetTimelineListAdapter.Builder(activity).setTimeline(searchTimeline).build();

         // 取得結果が 0 の場合は、空の View を使用する
         Callback<TimelineResult<Tweet>> callback =
                 new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void success(Result<TimelineResult<Tweet>> result) {
                       loadingDialogListener.setLoading(false);

                       // The old adapter is replaced only on success, so the list keeps showing
                       // earlier tweets until a new search succeeds.
                       tweetList.setAdapter(adapter);
                       // Re-attaches the empty view that onRefresh detached, so a zero-tweet
                       // result shows it.
                       tweetList.setEmptyView(emptyView);

                       outerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                       // On failure the indicator is cleared and the layout hidden by onRefresh
                       // is shown again, so the list can be pulled once more. The list keeps its
                       // old adapter and the empty view stays detached.
                       loadingDialogListener.setLoading(false);
                       outerLayout.setVisibility(View.VISIBLE);
                    }
                 };

         adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
               String.format("dispTimeline onChanged count=%d", adapter.getCount());
            }

            @Override
            public void onInvalidated() {
               String.format("dispTimeline onInvalidated");
            }
         });

         // Requests the first page with no cursor; the callback runs later, after the indicator
         // code below has already run.
         searchTimeline.next(null, callback);
      }

      // Indicator のコントロール
      if (listRefresh.isRefreshing()) {
         listRefresh.setRefreshing(false);
      }

      if (emptyRefresh.isRefreshing()) {
         emptyRefresh.setRefreshing(false);
      }
   }
}
