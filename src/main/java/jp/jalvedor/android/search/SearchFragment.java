/*
 * Shows station search results in a list and handles the empty and failure states. A search starts
 * in onResume from the "q" argument, or from retry, and goes to loadStationList, which hands the
 * query to the host through LoadStationListListener. showStationList rebuilds the shared stations
 * list, which StationListSimpleAdapter renders with a type icon and a coloured station number.
 * showLoadFailure hides the list and shows either a no-results message or a retry panel. Tapping a
 * row passes its station code to the host through LoadStationInfoListener. The host must be a
 * MainActivity that implements all four listener interfaces.
 */
package jp.jalvedor.android.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class SearchFragment extends Fragment {

    public View rootView;

    private static final Pattern STATION_CODE_PATTERN = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    private LoadStationListListener stationListListener;
    LoadStationInfoListener stationInfoListener;
    private ToastListener toastListener;
    private LoadHttpJsonListener httpJsonListener;

    private MainActivity mainActivity;
    private CommonSurface commonSurface;

    Timer timer = null;
    Handler handler = new Handler();

    public ListView stationListView;
    public LinearLayout noResultsLayout;
    public LinearLayout notFoundLayout;
    /**
     * This list is the backing data of stationAdapter and is the same instance the adapter reads
     * in getView. It is created in onViewCreated and refilled in place by showStationList.
     */
    public ArrayList<HashMap<String, String>> stations;
    public SimpleAdapter stationAdapter;

    private Button retryButton;

    /**
     * 駅リストロード
     *
     * @param query 駅名
     */
    public void loadStationList(final String query) {

        String.format("loadStationList query=%s", query);

        // Views are null until onViewCreated runs, so they are checked before use.
        if (notFoundLayout != null) {
            notFoundLayout.setVisibility(View.GONE);
        }

        // An empty query pops back to and including the first back stack entry, which clears the
        // whole back stack. The request below is still made. getBackStackEntryAt(0) needs at least
        // one entry.
        if (query.length()==0) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        stationListListener.requestStationList(query);
    }

    /**
     * 駅リスト表示
     *
     * @param content 駅リスト
     */
    public void showStationList(ArrayList<HashMap<String, String>> content) {

        String.format("dispStationList content.size=%d", content.size());

        // 結果なし文言を非表示
        if (stationListView != null) {
            stationListView.setVisibility(View.VISIBLE);
        }
        if (noResultsLayout != null) {
            noResultsLayout.setVisibility(View.GONE);
        }
        if (notFoundLayout != null) {
            notFoundLayout.setVisibility(View.GONE);
        }

        // 駅リスト構築
        if (stations.size() > 0) {
            stations.clear();
            stationAdapter.notifyDataSetChanged();
        }

        for(int i=0; i<content.size(); i++) {
            // Each result map must contain all eight keys; a missing key makes toString throw a
            // NullPointerException.
            String stationCd = content.get(i).get("station_cd").toString();
            String stationKind = content.get(i).get("station_kind").toString();
            String stationName = content.get(i).get("station_name").toString();
            String stationUnique = content.get(i).get("station_unique").toString();
            String stationNameA1 = content.get(i).get("station_name_a1").toString();
            String prefName = content.get(i).get("pref_name").toString();
            String stationNumber = content.get(i).get("station_number").toString();
            String lineColor = content.get(i).get("line_color").toString();

            String.format("dispStationList i=%d station_name=%s station_name_a1=%s pref_name=%s", i, stationName, stationNameA1, prefName);

            // 都府県名を除外
            stationUnique = CommonSurface.getStationUniqueWithoutPrefName(stationUnique, prefName);
            if (stationUnique.length() > 0) {
                stationName = stationName + " (" + stationUnique + ")";
            }

            // station_unique is not copied because it has been merged into station_name.
            HashMap<String, String> station = new HashMap<>();
            station.put("station_cd", stationCd);
            station.put("station_kind", stationKind);
            station.put("station_name", stationName);
            station.put("station_name_a1", stationNameA1);
            station.put("pref_name", prefName);
            station.put("station_number", stationNumber);
            station.put("line_color", lineColor);
            stations.add(station);
        }

        String.format("dispStationList data.size=%d", stations.size());

        // ビューを更新
        if (stations.size() > 0) {
            stationListView.setAdapter(stationAdapter);
        }
    }

    /**
     * 駅リストを ListView にセットする SimpleAdapter
     */
    public class StationListSimpleAdapter extends SimpleAdapter {

        /**
         * The same list passed to super, so getView can read station_kind and line_color, which
         * are not bound through from/to.
         */
        private ArrayList<HashMap<String, String>> stationRows;

        public StationListSimpleAdapter(Context context,
                                        ArrayList<HashMap<String, String>> data,
                                        String[] from,
                                        int[] to) {
            super(context, data, R.layout.station_list_row, from, to);
            stationRows = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            // 駅種別アイコン、駅ナンバリング色
            HashMap<String, String> station = stationRows.get(position);
            String stationKindResource = station.get("station_kind");
            String stationNumber = station.get("station_number");
            String lineColor = station.get("line_color");

            String.format("getView position=%d station_kind=%s station_number=%s line_color=%s",
                    position, stationKindResource, stationNumber, lineColor);

            String sId = null;
            int id = 0;
            // An empty kind or "0" skips the lookup and uses the default icon.
            if (stationKindResource.length() > 0 && !stationKindResource.equals("0")) {
                sId = "drawable/tpt_kind_"+stationKindResource;
                id = getResources().getIdentifier(sId, "drawable", mainActivity.getPackageName());
            }
            // getIdentifier returns 0 when no drawable with that name exists, so an unknown kind
            // also falls back to the default integer resource.
            if (id == 0) {
                // デフォルトアイコンを表示
                sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.station_kind_default));
                id = getResources().getIdentifier(sId, "drawable", mainActivity.getPackageName());
            }

            String.format("getView position=%d sId=%s", position, sId);

            if (stationNumber.length() > 0) {
                // lineColor must be six hex digits; the FF prefix makes the colour opaque. For
                // example, "00AA00" becomes "#FF00AA00".
                int color = Color.parseColor("#FF"+lineColor);
                ((TextView)view.findViewById(R.id.station_list_station_number))
                        .setBackgroundColor(color);
            }

            ((ImageView)view.findViewById(R.id.station_list_station_kind))
                    .setImageDrawable(getResources().getDrawable(id));

            return view;
        }
    }

    /**
     * ロード失敗確定
     *
     * @param query 検索クエリ
     */
    public void showLoadFailure(final String query) {

        String.format("loadStationListFailure query=%s", query);

        // リストを非表示
        if (stationListView != null) {
            stationListView.setVisibility(View.GONE);
        }

        // A null query shows the generic no-results message. Any other query shows the not-found
        // panel, whose retry button repeats that query.
        if (query == null) {
            if (notFoundLayout != null) {
                notFoundLayout.setVisibility(View.GONE);
            }

            // 結果なし文言を表示
            if (noResultsLayout != null) {
                noResultsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // 結果なし文言を使わない
            if (noResultsLayout != null) {
                noResultsLayout.setVisibility(View.GONE);
            }

            if (notFoundLayout != null) {
                // 再検索ボタンを表示
                notFoundLayout.setVisibility(View.VISIBLE);

                // The listener is replaced on every failure, so retry always repeats the most
                // recent failed query. retryButton is assigned in onViewCreated.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // リスト再表示
                        if (stationListView != null) {
                            stationListView.setVisibility(View.VISIBLE);
                        }
                        // 再検索
                        loadStationList(query);
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        mainActivity = (MainActivity)context;
        // The activity is cast before any interface check, so a host that is not a MainActivity
        // fails with a ClassCastException.
        commonSurface = new CommonSurface(context);

        // Each listener is checked in turn, and the first interface the host lacks throws a
        // ClassCastException.
        if (context instanceof LoadStationListListener) {
            stationListListener = (LoadStationListListener)context;
        } else {
            throw new ClassCastException("context が LoadStationListListener を実装していません.");
        }

        if (context instanceof LoadStationInfoListener) {
            stationInfoListener = (LoadStationInfoListener)context;
        } else {
            throw new ClassCastException("context が LoadStationInfoListener を実装していません.");
        }

        if (context instanceof ToastListener) {
            toastListener = (ToastListener)context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }

        if (context instanceof LoadHttpJsonListener) {
            httpJsonListener = (LoadHttpJsonListener)context;
        } else {
            throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment instance is kept across configuration changes; its views are still
        // recreated, and onViewCreated reassigns the view fields and the stations list.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fr_search, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView () {

        super.onDestroyView();
    }

    @Override
    public void onDetach () {

        super.onDetach();
    }

    @Override
    public void onLowMemory () {

        super.onLowMemory();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The search is repeated on every resume while the "q" argument is present.
        if (getArguments() != null && getArguments().containsKey("q")) {
            // 引数で受け取った駅名で検索
            String query = getArguments().get("q").toString();
            loadStationList(query);
        } else {
            // With no query, the whole back stack is popped. As in loadStationList, at least one
            // entry must exist.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();


        /**
         * GA トラッキング
         */
        if (getResources().getBoolean(R.bool.func_ga)) {
            App app = (App)(mainActivity.getApplication());
            Tracker tracker = app.getTracker(
                    App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id));

            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // UI の描画はここで
        notFoundLayout = (LinearLayout) rootView.findViewById(R.id.not_found_retry);
        retryButton = (Button) rootView.findViewById(R.id.bt_failure_retry);
        noResultsLayout = (LinearLayout) rootView.findViewById(R.id.no_results);
        stationListView = (ListView) rootView.findViewById(R.id.station_list);
        // A new list and adapter are made on each view creation, so rows from a previous view are
        // not kept.
        stations = new ArrayList<>();

        // The two arrays pair up by position: each map key fills the TextView at the same index.
        String [] stationRowFrom = {"station_name", "station_name_a1", "pref_name", "station_number"};
        int [] stationRowTo = {R.id.station_list_station_name, R.id.station_list_station_name_a1,
                R.id.station_list_pref_name, R.id.station_list_station_number};
        stationAdapter = new StationListSimpleAdapter(
                mainActivity, stations, stationRowFrom, stationRowTo);

        // リストタップイベント
        stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String.format("onItemClick position=%d station_cd=%s station_name=%s", position,
                        stations.get(position).get("station_cd"), stations.get(position).get("station_name"));

                // position indexes stations directly because the adapter renders that same list.
                String stationCd = stations.get(position).get("station_cd");
                stationInfoListener.showStationInfo(stationCd);
            }
        });
    }


    // 駅リスト取得 Listener
    public interface LoadStationListListener {
        /**
         * The host does the loading for the given query; an empty query is still passed here.
         */
        void requestStationList(String query);
    }

    // 駅情報表示 Listener
    public interface LoadStationInfoListener {
        /**
         * Receives the station_cd of the tapped row.
         */
        void showStationInfo(String stationCd);
    }

    // Toast 表示 Listener
    public interface ToastListener {
    }

    // Http / Json 取得 Listener
    public interface LoadHttpJsonListener {
    }
}
