/*
 * Shows the stops of one railway line as an expandable list, with each group row a station and its
 * children the lines listed for that station, and swaps the list for a retry screen when
 * showFailureView is called. The hosting activity must implement the listener interfaces declared
 * here, and onAttach stores it under each of them. While the header's line code is empty, onResume
 * fills the line header from the fragment arguments and calls loadStopContent, which asks the
 * activity to load stop data. setStopContent takes the loaded rows, splits them into parallel
 * group and child lists, builds the adapter, wires swipe and click handlers and scrolls to the
 * starting station after layout. Taps go back to the activity: a station row requests station info
 * and a line child opens a new stop list.
 */
package jp.jalvedor.android.stop;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/* ----------------------------- */
// 駅一覧表示用Fragment
/* ----------------------------- */
public class StopFragment extends Fragment {

    // 画面設定
    public View rootView;
    /**
     * Holds either the stop list layout or the retry layout; setStopContent, loadStopContent and
     * showFailureView add and remove children here, so its contents decide which screen shows.
     */
    public LinearLayout listContainer;

    // 起点駅情報
    public TextView lineCdText;

    // 駅一覧情報
    public ExpandableListView stopListView;
    /**
     * Group data, one map per station; the adapter reads it through its own field and the group
     * click handler reads it by position.
     */
    public List<Map<String, String>> stationList;
    /**
     * Child data, index-aligned with stationList: lineList.get(g) holds the line rows shown under
     * station g, and it may be an empty list.
     */
    public List<List<Map<String, String>>> lineList;
    /**
     * Rebuilt on each setStopContent call that has rows; the global layout listener also builds a
     * group row through it to measure height.
     */
    public StopListSimpleAdapter listAdapter;

    // 通信失敗一覧
    public TextView failureMessageView;
    /**
     * Found in the retry layout that showFailureView inflates, and null until that method has run.
     */
    public Button retryButton;

    // スワイプ操作設定
    float touchDownX;
    /**
     * Pixel positions relative to the list, kept in fields because the touch listener compares a
     * down position with a later up position.
     */
    float touchDownY;
    float touchUpX;
    float touchUpY;

    // 起点駅位置情報
    int arrowGroupIndex;
    /**
     * arrowGroupIndex is the group index of the starting station, or -1 when no row has an arrow;
     * arrowDirection is that row's arrow value and picks where the list scrolls it after layout.
     */
    int arrowDirection;

    // 共通情報
    private MainActivity mainActivity;
    /**
     * mainActivity and commonSurface are set in onAttach and commonAd in onViewCreated;
     * mainActivity supplies the inflater for the list and retry layouts.
     */
    private CommonSurface commonSurface;
    private CommonAd commonAd;

    // fragmentとやり取りするリスナー
    private SetToolBarTitleListener setToolBarTitleListener;
    /**
     * All six are the attaching context cast to each interface in onAttach, and they stay null
     * until onAttach runs.
     */
    private LoadStopInfoListener loadStopInfoListener;
    OpenStopFragmentListener openStopFragmentListener;
    LoadStationInfoListener loadStationInfoListener;
    private ToastListener toastListener;
    private LoadHttpJsonListener loadHttpJsonListener;

    // activityとやり取りするリスナー:ツールバータイトル設定用
    public interface SetToolBarTitleListener {
        /**
         * Called from onViewCreated with the stops title string and this fragment's tag string,
         * both read from resources.
         */
        void setToolBarTitle(String str, String tag);
    }
    // activityとやり取りするリスナー:駅一覧情報読み込み用
    public interface LoadStopInfoListener {
        /**
         * Called by loadStopContent with request type "stopInfoByLineStation" and the line_cd,
         * station_cd and line_dir arguments.
         */
        void loadStopInfo(String request_type, String line_cd, String station_cd, String line_dir);
    }
    // activityとやり取りするリスナー:駅一覧画面表示用
    public interface OpenStopFragmentListener {
        /**
         * Here it receives a Bundle built from a tapped child row: line_cd, station_cd, line_dir
         * "0" and the line's colour, kind, type, name, reading and number.
         */
        void openStopFragment(Bundle bundle);
    }
    // activityとやり取りするリスナー:駅情報読み込み用
    public interface LoadStationInfoListener {
        /**
         * Called with request type "stationInfoByStopStation" when a station row whose
         * station_exists is neither empty nor "0" is tapped.
         */
        void loadStationInfo(String station_cd, String request_type);
    }
    // activityとやり取りするリスナー:Toast表示用
    public interface ToastListener {
    }
    // activityとやり取りするリスナー:HTTP通信用
    public interface LoadHttpJsonListener {
    }

    /**
     * 駅一覧設定処理
     * 引数を元に、駅一覧情報の設定を行う
     */
    public void setStopContent(ArrayList<HashMap<String, String>> content_list) {

        // リトライ画面を駅一覧で置き換え
        View notFoundRetryView = listContainer.findViewById(R.id.not_found_retry);
        // The retry view and the list layout share listContainer. The retry view and the list
        // layout that loadStopContent added are removed first so only the new list shows, and
        // gravity goes back to TOP after showFailureView set CENTER_VERTICAL.
        if (notFoundRetryView != null) {
            listContainer.removeView(notFoundRetryView);
        }
        View stopListInnerView = listContainer.findViewById(R.id.stop_list_inner);
        if (stopListInnerView != null) {
            listContainer.removeView(stopListInnerView);
        }

        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View stopListLayout = inflater.inflate(R.layout.stop_list, null);
        listContainer.setGravity(Gravity.TOP);
        listContainer.addView(stopListLayout);

        // Looked up inside listContainer after the add, so it refers to the list in the freshly
        // inflated layout; the touch, click and layout listeners below are attached to that
        // instance.
        stopListView = (ExpandableListView) listContainer.findViewById(R.id.stop_list);

        // 駅一覧上でのスワイプイベント処理
        stopListView.setOnTouchListener(new View.OnTouchListener() {
            // タッチやスワイプなどの際のイベント処理を記述
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ret becomes true only for a right swipe, which consumes the event; every other
                // touch returns false so the list still scrolls and handles clicks.
                boolean ret = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // タッチした瞬間
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    case MotionEvent.ACTION_UP:
                        // 離した場合
                        touchUpX = event.getX();
                        touchUpY = event.getY();
                        // 左右のタッチズレ幅を計算
                        float deltaX = touchDownX - touchUpX;
                        // 上下のタッチズレ幅を計算
                        float deltaY = touchDownY - touchUpY;

                        String.format("onTouch down=(%.2f,%.2f) up=(%.2f,%.2f) delta=(%.2f,%.2f) ",
                            touchDownX, touchDownY, touchUpX, touchUpY, deltaX, deltaY);
                        // Vertical movement over 250 px counts as scrolling and is ignored.
                        // Otherwise a horizontal move over 120 px counts as a swipe. deltaX is
                        // down minus up, so a finger moving right gives a negative value: down
                        // x=100 and up x=300 give deltaX=-200, which pops the back stack.
                        if (Math.abs(deltaY) > 250) {
                            // 上下が250px以上動いている場合はオミット
                        }else {
                            if (Math.abs(deltaX) > 120) {
                                // 左右に120px以上動いていれば左右スワイプの可能性あり
                                if (deltaX >= 0) {
                                    // 左スワイプ
                                } else {
                                    // 右スワイプ
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    ret = true;
                                }
                            }
                        }
                }

                return ret;
            }
        });

        String.format("setStopContents content_size=%d", content_list.size());
        // An empty result leaves the freshly added list layout without an adapter and resets
        // nothing, so stationList, lineList and the arrow fields keep their earlier values.
        if (content_list.size() > 0) {

            // New lists are made per call, and the adapter built next receives these same objects,
            // so the rows added in the loop below reach it; notifyDataSetChanged and setAdapter
            // follow once filling is done.
            stationList = new ArrayList<Map<String, String>>();
            lineList = new ArrayList<List<Map<String, String>>>();

            // Group rows bind station_name, station_name_a1 and station_number to row view ids,
            // and child rows bind line_n_name and line_n_number; colours, icons and visibility are
            // set in the adapter's overrides.
            listAdapter = new StopListSimpleAdapter(
                    getActivity(),
                    stationList,
                    new String[] {"station_name", "station_name_a1", "station_number"},
                    new int[] {R.id.stop_list_station_name, R.id.stop_list_station_name_a1, R.id.stop_list_station_number},
                    lineList,
                    new String[] {"line_n_name", "line_n_number"},
                    new int[] {R.id.stop_line_n_list_line_name, R.id.stop_line_n_list_line_number}
            );

            // グループのクリックイベント処理
            stopListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView listView, View view, int position, long id) {

                    // position is the group index, which matches stationList because groups are
                    // added there in display order.
                    String station_cd = stationList.get(position).get("station_cd");
                    String station_exists = stationList.get(position).get("station_exists");
                    String.format("onClickStopListItem station_cd=%s station_exists=%s", station_cd, station_exists);
                    // A station_exists of "0" or an empty one requests nothing. Returning true
                    // consumes the click, so tapping a station row does not expand or collapse it;
                    // expansion goes through the indicator icon's click listener in getGroupView.
                    if (station_exists.length() > 0) {
                        if (!station_exists.equals("0")) {
                            // 駅情報が存在する場合
                            loadStationInfoListener.loadStationInfo(station_cd, "stationInfoByStopStation");
                        }
                    }
                    return true;
                }
            });

            // 駅一覧表示時の路線クリックイベント処理
            stopListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {

                    String.format("onClickStopLineNextListItem groupPosition=%d childPosition=%d", groupPosition, childPosition);
                    // Both positions index straight into lineList, which holds each group's child
                    // rows in the order they were built.
                    Map<String, String> list_item = lineList.get(groupPosition).get(childPosition);

                    Bundle bundle = new Bundle();
                    bundle.putString("line_cd", list_item.get("line_n_cd"));
                    bundle.putString("station_cd", list_item.get("station_n_cd"));
                    // line_dir is fixed to "0" for lists opened from a child row; the line's
                    // display fields travel with it so the next fragment's onResume can draw its
                    // header from its arguments.
                    bundle.putString("line_dir", "0");
                    bundle.putString("line_color", list_item.get("line_n_color"));
                    bundle.putString("line_kind", list_item.get("line_n_kind"));
                    bundle.putString("line_type", list_item.get("line_n_type"));
                    bundle.putString("line_name", list_item.get("line_n_name"));
                    bundle.putString("line_name_a1", list_item.get("line_n_name_a1"));
                    bundle.putString("line_number", list_item.get("line_n_number"));
                    String.format("onClickStopLineNextListItem line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s",
                            bundle.get("line_cd"), bundle.get("station_cd"), bundle.get("line_dir"), bundle.get("line_color"), bundle.get("line_kind"), bundle.get("line_type"), bundle.get("line_name"), bundle.get("line_name_a1"), bundle.get("line_number")
                    );

                    // 画面移動(駅一覧)
                    openStopFragmentListener.openStopFragment(bundle);

                    // Returning false leaves the click unconsumed after the new screen has been
                    // requested.
                    return false;
                }
            });

            // Reset before the scan so a result with no arrow row leaves arrowGroupIndex at -1 and
            // the layout listener skips scrolling.
            arrowGroupIndex = -1;
            arrowDirection = 0;
            // Groups are counted apart from i because one station can span several input rows. If
            // row 0 has line_n_exists 1, row 1 has 3 and row 4 has 0, row 0 becomes group 0 with
            // one child, rows 1 to 3 become group 1 with three children as i advances to 3, and
            // row 4 becomes group 2 with no children.
            int group_position = 0;
            for (int i=0; i<content_list.size(); i++) {
                Map<String, String> group = new HashMap<String, String>();
                // Group fields come from the station's first row only; rows used up by the inner
                // loop add only line fields. Every key read here must be present, since toString
                // on a missing value throws NullPointerException.
                group.put("station_cd", content_list.get(i).get("station_cd").toString());
                group.put("station_name", content_list.get(i).get("station_name").toString());
                group.put("station_name_a1", content_list.get(i).get("station_name_a1").toString());
                group.put("station_exists", content_list.get(i).get("station_exists").toString());
                group.put("station_number", content_list.get(i).get("station_number").toString());
                group.put("line_color", content_list.get(i).get("line_color").toString());
                group.put("line_n_exists", content_list.get(i).get("line_n_exists").toString());
                group.put("active", content_list.get(i).get("active").toString());
                group.put("arrow", content_list.get(i).get("arrow").toString());

                String.format("setStopContents i=%d station_cd=%s station_name=%s station_exists=%s station_number=%s line_color=%s active=%s arrow=%s",
                        i,
                        group.get("station_cd"),
                        group.get("station_name"),
                        group.get("station_exists"),
                        group.get("station_number"),
                        group.get("line_color"),
                        group.get("active"),
                        group.get("arrow")
                );
                stationList.add(group);

                // Any arrow other than "0" marks the starting station; if several rows have one,
                // the last of them wins because each overwrites the stored index.
                String arrow = content_list.get(i).get("arrow").toString();
                if (!arrow.equals("0")) {
                    // 起点駅の位置を記録
                    arrowGroupIndex = group_position;
                    arrowDirection = Integer.parseInt(arrow);
                }

                // Must parse as an int, otherwise NumberFormatException is thrown. Zero skips the
                // inner loop and adds an empty child list, which keeps lineList aligned with
                // stationList.
                int line_n_exists = Integer.parseInt(content_list.get(i).get("line_n_exists").toString());
                List<Map<String, String>> child = new ArrayList<Map<String, String>>();
                // The first line comes from the station's own row, and each further line advances
                // i to the next row, so the outer loop's i++ then moves past every row used here.
                for (int j=0; j<line_n_exists; j++) {
                    // 路線が複数ある場合は、後続の行から路線情報を読み取る
                    if (j > 0) {
                        // 2行目以降の路線は次の行の路線情報から読み取るので、iを加算
                        i += 1;
                    }

                    Map<String, String> row = new HashMap<String, String>();

                    String line_n_name = content_list.get(i).get("line_n_name").toString();
                    String station_n_cd = content_list.get(i).get("station_n_cd").toString();
                    String station_cd_ = content_list.get(i).get("station_cd").toString();
                    // When the line's station_n_cd differs from the row's station_cd, the label
                    // becomes the line name, " / ", and the other station's name built by
                    // CommonSurface from its name, kind and unique text, after the unique text and
                    // prefecture name go through getStationUniqueWithoutPrefName.
                    if (!station_n_cd.equals(station_cd_)) {
                        String station_n_name = content_list.get(i).get("station_n_name").toString();
                        String station_n_unique = content_list.get(i).get("station_n_unique").toString();
                        String station_n_kind = content_list.get(i).get("station_n_kind").toString();
                        String pref_n_name = content_list.get(i).get("pref_n_name").toString();
                        station_n_unique = CommonSurface.getStationUniqueWithoutPrefName(station_n_unique, pref_n_name);
                        line_n_name = line_n_name + " / " + CommonSurface.getStationUniqueName(station_n_name, station_n_unique, station_n_kind);
                    }

                    // 路線情報を生成
                    row.put("line_n_name", line_n_name);
                    row.put("line_n_name_a1", content_list.get(i).get("line_n_name_a1").toString());
                    // This is the station's own line colour; getChildView paints it as the
                    // parent-line strip beside the child's line_n_color.
                    row.put("line_color", content_list.get(i).get("line_color").toString());
                    row.put("line_n_cd", content_list.get(i).get("line_n_cd").toString());
                    row.put("line_n_kind", content_list.get(i).get("line_n_kind").toString());
                    row.put("line_n_color", content_list.get(i).get("line_n_color").toString());
                    row.put("line_n_type", content_list.get(i).get("line_n_type").toString());
                    row.put("line_n_number", content_list.get(i).get("line_n_number").toString());
                    row.put("station_n_cd", content_list.get(i).get("station_n_cd").toString());
                    String.format("setStopContents i=%d line_n_cd=%s line_n_kind=%s line_n_color=%s line_n_type=%s line_n_name=%s line_n_number=%s station_n_cd=%s",
                            i,
                            row.get("line_n_cd"),
                            row.get("line_n_kind"),
                            row.get("line_n_color"),
                            row.get("line_n_type"),
                            row.get("line_n_name"),
                            row.get("line_n_number"),
                            row.get("station_n_cd")
                    );
                    child.add(row);

                }
                // Added once per group after its inner loop, so lineList and stationList keep the
                // same length.
                lineList.add(child);

                // Incremented once per station, so after the loop it equals stationList.size().
                group_position += 1;
            }
            listAdapter.notifyDataSetChanged();
            stopListView.setAdapter(listAdapter);

            String.format("setStopContents list_position=%d list_dir=%d", arrowGroupIndex, arrowDirection);

            // アダプター設定後に描画処理を経由し、各Viewの大きさが取得可能になってから起点駅位置の計算処理を行う
            stopListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removed on its first call so the scroll runs once per setStopContent and not
                    // on later layout passes; below Jelly Bean the older
                    // removeGlobalOnLayoutListener name is used because
                    // removeOnGlobalLayoutListener is not available there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        stopListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        stopListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Read inside the layout callback because the list has been laid out by then;
                    // before the first layout pass the measured sizes are 0.
                    int list_width = stopListView.getMeasuredWidth();
                    int list_height = stopListView.getMeasuredHeight();

                    String.format("onGlobalLayout list_width=%d list_height=%d",
                            list_width, list_height
                    );

                    // Skipped when no row carried an arrow.
                    if (arrowGroupIndex >= 0) {
                        // 起点駅の行の高さを計測
                        View v = listAdapter.getGroupView(arrowGroupIndex, false, null, stopListView);
                        // A fresh group view for the starting station is measured with UNSPECIFIED
                        // specs, which gives its natural height even when that row is not on
                        // screen.
                        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int row_height = v.getMeasuredHeight();

                        String.format("onGlobalLayout row_height=%d list_dir=%d",
                                row_height, arrowDirection
                        );

                        // Offsets are pixels from the list's top edge. With list_height 1000 and
                        // row_height 120, direction 3 puts the row top at (1000-120)/2 = 440,
                        // which centres it; direction 2 puts it at 880, so its bottom meets the
                        // list's bottom; direction 1 selects it at the top. Other values leave the
                        // scroll position unchanged.
                        if (arrowDirection == 3) {
                            // 起点駅を中央に表示
                            int list_center = (list_height - row_height) / 2;
                            stopListView.setSelectionFromTop(arrowGroupIndex, list_center);
                        }else if (arrowDirection == 1) {
                            // 起点駅を先頭に表示
                            stopListView.setSelection(arrowGroupIndex);
                        }else if (arrowDirection == 2) {
                            // 起点駅を末尾に表示
                            int list_bottom = (list_height - row_height);
                            stopListView.setSelectionFromTop(arrowGroupIndex, list_bottom);
                        }
                    }
                }
            });

        }
    }

    /**
     * 動作処理群
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // 共通情報の初期化
        mainActivity = (MainActivity) context;
        // The cast to MainActivity throws ClassCastException for any other host. The checks below
        // also throw ClassCastException, with a message, when the context does not implement the
        // interface they test.
        commonSurface = new CommonSurface(context);

        // 駅一覧情報取得用Listenerの設置
        if ( context instanceof LoadStopInfoListener ) {
            loadStopInfoListener = (LoadStopInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadStopInfoListener を実装していません.");
        }

        // 駅一覧画面オープン用Listenerの設置
        if ( context instanceof OpenStopFragmentListener ) {
            openStopFragmentListener = (OpenStopFragmentListener) context;
        } else {
            throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
        }

        // 駅情報取得用Listenerの設置
        if ( context instanceof OpenStopFragmentListener ) {
            loadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
        }

        // Toast表示用Listenerの設置
        if ( context instanceof ToastListener) {
            toastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }

        // ツールバータイトル変更Listenerの設置
        if ( context instanceof SetToolBarTitleListener) {
            setToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        // HTTP通信Listenerの設置
        if ( context instanceof LoadHttpJsonListener) {
            loadHttpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance(true) keeps this instance and its fields across configuration changes
        // such as rotation, while its view is still rebuilt through onCreateView.
        super.onCreate(savedInstanceState);

        // 設定変更時にインスタンスを保持する
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in a field because onViewCreated and onResume look up header and list views through
        // rootView and not through the view parameter.
        rootView = inflater.inflate(R.layout.fr_stop, container, false);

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

    /**
     * 駅一覧画面に戻った際のイベント処理
     */
    @Override
    public void onResume() {
        super.onResume();
        // Loading runs only while the header's line code text is empty; once this block sets it,
        // later resumes with the same header view skip both the header setup and the reload.
        if (lineCdText.getText().length() <= 0) {
            // 駅一覧の読み込みができていない場合には駅情報の取得処理を走らせる
            // 引数に路線情報がある場合はタイトルを設定する
            if (
                getArguments() != null &&
                getArguments().containsKey("line_cd") &&
                getArguments().containsKey("line_color") &&
                getArguments().containsKey("line_kind") &&
                getArguments().containsKey("line_type") &&
                getArguments().containsKey("line_name") &&
                getArguments().containsKey("line_name_a1") &&
                getArguments().containsKey("line_number")
            ) {
                // All seven keys are checked before any is read. The values are cast to String, so
                // they must have been stored as strings, as the child click handler does with
                // putString.
                String line_cd = (String) getArguments().get("line_cd");
                String line_color = (String) getArguments().get("line_color");
                String line_kind = (String) getArguments().get("line_kind");
                String line_type = (String) getArguments().get("line_type");
                String line_name = (String) getArguments().get("line_name");
                String line_name_a1 = (String) getArguments().get("line_name_a1");
                String line_number = (String) getArguments().get("line_number");

                String.format("setStopTitle line_cd=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s",
                        line_cd,
                        line_color,
                        line_kind,
                        line_type,
                        line_name,
                        line_name_a1,
                        line_number
                );

                // Viewの取得
                TextView tv_line_cd = (TextView)rootView.findViewById(R.id.stop_line_cd);
                tv_line_cd.setText(line_cd);

                // 路線色
                TextView tv_line_color = (TextView)rootView.findViewById(R.id.stop_line_color);
                int color;
                // A non-empty colour gets a "#" prefix for Color.parseColor, so "0099CC" becomes
                // opaque 0xFF0099CC; an empty value falls back to def_line_color, and a text
                // parseColor rejects throws IllegalArgumentException.
                if (line_color.length() > 0) {
                    color = Color.parseColor("#" + line_color);
                } else {
                    color = getResources().getColor(R.color.def_line_color);
                }
                tv_line_color.setBackgroundColor(color);

                // A line_type other than empty or "0" selects "drawable/line_type_<type>";
                // otherwise a usable line_kind selects "drawable/tpt_kind_<kind>". getIdentifier
                // returns 0 when no such drawable exists. With line_type "" and line_kind "2" it
                // looks up tpt_kind_2, and a 0 result, or neither field usable, falls back to
                // tpt_kind_ plus the line_kind_default integer resource.
                int sId = 0;
                String sIdStr = "";
                if (line_type.length() > 0 && !line_type.equals("0")) {
                    sIdStr = "drawable/line_type_" + line_type;
                    sId = getResources().getIdentifier(sIdStr, "drawable", getActivity().getPackageName());
                } else if (line_kind.length() > 0 && !line_kind.equals("0")) {
                    sIdStr = "drawable/tpt_kind_" + line_kind;
                    sId = getResources().getIdentifier(sIdStr, "drawable", getActivity().getPackageName());
                }
                if (sId == 0) {
                    sIdStr = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                    sId = getResources().getIdentifier(sIdStr, "drawable", getActivity().getPackageName());
                }
                String.format("setStopContents sId=%s", sIdStr);
                ImageView iv_line_type = (ImageView)rootView.findViewById(R.id.stop_line_type);
                iv_line_type.setImageDrawable(getResources().getDrawable(sId));

                // 路線ナンバー
                TextView tv_line_number = (TextView)rootView.findViewById(R.id.stop_line_number);
                // INVISIBLE keeps the badge's space in the layout, whereas the reading below uses
                // GONE and frees it; the badge reuses the line colour found above.
                if (line_number.length() > 0) {
                    tv_line_number.setVisibility(View.VISIBLE);
                    tv_line_number.setText(line_number);
                    tv_line_number.setBackgroundColor(color);
                } else {
                    tv_line_number.setVisibility(View.INVISIBLE);
                }

                // 路線名
                TextView tv_line_name = (TextView)rootView.findViewById(R.id.stop_line_name);
                tv_line_name.setText(line_name);

                // 路線フリガナ
                TextView tv_line_name_a1 = (TextView)rootView.findViewById(R.id.stop_line_name_a1);
                if (line_name_a1.length() > 0) {
                    tv_line_name_a1.setVisibility(View.VISIBLE);
                    tv_line_name_a1.setText(line_name_a1);
                } else {
                    tv_line_name_a1.setVisibility(View.GONE);
                }
            }else {
                String.format("setStopTitle not contains title info");
            }

            // 駅一覧画面の再読み込み処理
            loadStopContent();

            // resumeAds runs only on this loading path, that is, when the header was still empty.
            CommonAd.resumeAds();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The func_ga boolean resource switches screen tracking; when it is on, each start sends
        // one app-view hit with the screen name set to this class's simple name.
        if(getResources().getBoolean(R.bool.func_ga)) {
            // Google Analytics設定
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id)
            );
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

        // Both lookups go through rootView, so onCreateView must have run. listContainer has to be
        // set before loadStopContent, setStopContent or showFailureView uses it, and onResume
        // reads lineCdText.
        listContainer = (LinearLayout)rootView.findViewById(R.id.stop_list_outer);

        lineCdText = (TextView) rootView.findViewById(R.id.stop_line_cd);

        // 広告の設置
        commonAd = new CommonAd(mainActivity, rootView);
        // The ad placement is created for this root view and set up with the "sub" type; then the
        // activity gets the stops title and this screen's tag.
        CommonAd.initAd("sub");

        // サブ画面のツールバータイトルを設置
        String str = getResources().getString(R.string.stops);
        String tag = getResources().getString(R.string.fr_stop_tag);
        setToolBarTitleListener.setToolBarTitle(str, tag);
    }

    /**
     * 駅一覧読み込み処理
     * 引数を元に、駅一覧情報の読み込みを行う
     */
    public final void loadStopContent() {
        // リトライ画面を駅一覧で置き換え
        try {
            // The retry view is dropped and an empty stop_list layout is added while data is
            // requested; setStopContent later removes this layout by its stop_list_inner id before
            // adding its own.
            View notFoundRetryView = listContainer.findViewById(R.id.not_found_retry);
            if (notFoundRetryView != null) {
                listContainer.removeView(notFoundRetryView);
            }

            LayoutInflater inflater = mainActivity.getLayoutInflater();
            View stopListLayout = inflater.inflate(R.layout.stop_list, null);
            listContainer.setGravity(Gravity.TOP);
            listContainer.addView(stopListLayout);
        } catch (Exception e) {

        }
        // Without line_cd, station_cd and line_dir arguments no request is sent, and only the
        // empty list layout remains.
        if (
            getArguments() != null &&
            getArguments().containsKey("line_cd") &&
            getArguments().containsKey("station_cd") &&
            getArguments().containsKey("line_dir")
        ) {
            // Cast to String, so these arguments must be strings, as in the Bundle the child click
            // handler builds.
            String line_cd = (String) getArguments().get("line_cd");
            String station_cd = (String) getArguments().get("station_cd");
            String line_dir = (String) getArguments().get("line_dir");

            // activityに通知して駅一覧の情報を読み込む
            loadStopInfoListener.loadStopInfo("stopInfoByLineStation", line_cd, station_cd, line_dir);
        } else {
            String.format("loadStopContent not contains line info");
        }
    }

    /*******************************************
     * 駅一覧用アダプター処理
     *******************************************/
    public class StopListSimpleAdapter extends SimpleExpandableListAdapter {

        //独自で使う変数
        private List<? extends List<? extends Map<String, String>>> childDataList;
        /**
         * The same list objects passed to super, kept so the overrides can read keys such as
         * colours and flags that the from/to arrays do not bind.
         */
        private List<? extends Map<String, String>> groupDataList;

        /**
         * Group rows use stop_list_row and child rows stop_line_n_list_row; each from array pairs
         * data keys with the view ids in its to array, index by index.
         */
        public StopListSimpleAdapter(Context context, List<? extends Map<String, String>> groupData,
                                           String[] groupFrom, int[] groupTo,
                                           List<? extends List<? extends Map<String, String>>> childData,
                                           String[] childFrom, int[] childTo) {

            super(context,
                    groupData,
                    R.layout.stop_list_row,
                    groupFrom,
                    groupTo,
                    childData,
                    R.layout.stop_line_n_list_row,
                    childFrom,
                    childTo);

            groupDataList = groupData; //自身のクラスのローカル変数に入れる

            childDataList = childData; //自身のクラスのローカル変数に入れる
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            //親クラスのメソッドをそのまま使う
            View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            // Reads keys that setStopContent put into every child row; a missing key gives null
            // and the length() calls below then throw.
            Map<String, String> list_item = childDataList.get(groupPosition).get(childPosition);

            String line_color = list_item.get("line_color");
            String line_n_color = list_item.get("line_n_color");
            String line_n_kind = list_item.get("line_n_kind");
            String line_n_type = list_item.get("line_n_type");
            String line_n_number = list_item.get("line_n_number");

            int p_color;
            // Colours here need exactly six characters; any other length, including empty, uses
            // def_line_color. The parent strip shows the station's line colour and the child strip
            // shows the listed line's colour.
            if (line_color.length() == 6) {
                p_color = Color.parseColor("#" + line_color);
            } else {
                p_color = getResources().getColor(R.color.def_line_color);
            }
            TextView tv_p_color = (TextView)v.findViewById(R.id.stop_line_n_list_parent_line_color);
            tv_p_color.setBackgroundColor(p_color);

            int color;
            if (line_n_color.length() == 6) {
                color = Color.parseColor("#" + line_n_color);
            } else {
                color = getResources().getColor(R.color.def_line_color);
            }
            TextView tv_color = (TextView)v.findViewById(R.id.stop_line_n_list_line_color);
            tv_color.setBackgroundColor(color);

            // Same icon choice as the header in onResume, driven by line_n_type and line_n_kind,
            // with the same fallback when getIdentifier returns 0.
            int sId = 0;
            String sIdStr = "";
            if (line_n_type.length() > 0 && !line_n_type.equals("0")) {
                sIdStr = "drawable/line_type_" + line_n_type;
                sId = getResources().getIdentifier(sIdStr, "drawable", getActivity().getPackageName());
            } else if (line_n_kind.length() > 0 && !line_n_kind.equals("0")) {
                sIdStr = "drawable/tpt_kind_" + line_n_kind;
                sId = getResources().getIdentifier(sIdStr, "drawable", getActivity().getPackageName());
            }
            if (sId == 0) {
                sIdStr = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                sId = getResources().getIdentifier(sIdStr, "drawable", getActivity().getPackageName());
            }
            String.format("setStopContents sId=%s", sIdStr);
            ImageView iv_type = (ImageView)v.findViewById(R.id.stop_line_n_list_line_type);
            iv_type.setImageDrawable(getResources().getDrawable(sId));

            TextView tv_line_n_number = (TextView)v.findViewById(R.id.stop_line_n_list_line_number);
            // The number badge takes the listed line's colour as its background; an empty number
            // hides it but keeps its space.
            if (line_n_number.length() > 0) {
                tv_line_n_number.setVisibility(View.VISIBLE);
                tv_line_n_number.setText(line_n_number);
                tv_line_n_number.setBackgroundColor(color);
            } else {
                tv_line_n_number.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {

            //親クラスのメソッドをそのまま使う
            View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);

            //もらってきたデータを取得しxmlに反映する
            Map<String, String> list_item = groupDataList.get(groupPosition);

            String line_color = list_item.get("line_color");
            String station_number = list_item.get("station_number");
            String arrow = list_item.get("arrow");
            String active = list_item.get("active");
            // station_exists and line_n_exists are parsed as ints here, so they must be numeric
            // strings; the group click handler compares station_exists as text.
            int list_station_exists = Integer.parseInt(list_item.get("station_exists"));
            int list_line_n_exists = Integer.parseInt(list_item.get("line_n_exists"));
            String station_name_a1 = list_item.get("station_name_a1");

            String.format("getView groupPosition=%d line_color=%s",
                    groupPosition,
                    line_color
            );

            // Any arrow other than "0" paints the starting station's row with
            // stop_list_selected_bg, and other rows get white. Rows can be recycled through
            // convertView, so each branch below sets colour and visibility explicitly.
            int color;
            if (!arrow.equals("0")) {
                // 着色範囲
                color = getResources().getColor(R.color.stop_list_selected_bg);
            } else {
                color = Color.parseColor("#FFFFFF");
            }
            LinearLayout ll = (LinearLayout)v.findViewById(R.id.stop_list_row);
            ll.setBackgroundColor(color);

            // 路線色
            if (line_color.length() == 6) {
                color = Color.parseColor("#" + line_color);
            } else {
                color = getResources().getColor(R.color.def_line_color);
            }
            ImageView iv = (ImageView)v.findViewById(R.id.stop_list_line_color);
            iv.setBackgroundColor(color);

            // 停車方向の矢印画像
            if (arrow.equals("2") || arrow.equals("3")) {
                // Arrow images use the line colour: value 2 shows the up arrow, 1 the down arrow
                // and 3 both. The same value picks the scroll position in setStopContent's layout
                // listener.
                iv = (ImageView) v.findViewById(R.id.stop_list_line_arrow_up);
                iv.setVisibility(View.VISIBLE);
                iv.setBackgroundColor(color);
            } else {
                iv = (ImageView) v.findViewById(R.id.stop_list_line_arrow_up);
                iv.setVisibility(View.GONE);
            }
            if (arrow.equals("1") || arrow.equals("3")) {
                iv = (ImageView) v.findViewById(R.id.stop_list_line_arrow_down);
                iv.setVisibility(View.VISIBLE);
                iv.setBackgroundColor(color);
            } else {
                iv = (ImageView) v.findViewById(R.id.stop_list_line_arrow_down);
                iv.setVisibility(View.GONE);
            }

            // 駅ナンバー
            TextView tv = (TextView)v.findViewById(R.id.stop_list_station_number);
            // For an active station ("1") the number badge uses the active text colour on the line
            // colour still held in color; any other value uses the inactive text and background
            // colours.
            if (station_number.length() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setTextColor(active.equals("1") ?
                    getResources().getColor(R.color.stop_list_station_number_active) :
                    getResources().getColor(R.color.stop_list_station_number_inactive)
                );

                tv.setBackgroundColor(active.equals("1") ? color :
                    getResources().getColor(R.color.stop_list_station_number_inactive_bg)
                );

            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            // 駅名
            color = (active.equals("1") ?
                getResources().getColor(R.color.stop_list_station_name_active) :
                getResources().getColor(R.color.stop_list_station_name_inactive)
            );
            // Active stations ("1") use the active name colour and other values the inactive one;
            // the reading below follows the same rule with its own colours.
            TextView tv_s_name = (TextView)v.findViewById(R.id.stop_list_station_name);
            tv_s_name.setTextColor(color);

            // Without a reading, the name's bottom margin is set equal to its top margin while the
            // left, top and right margins stay as they are.
            if (station_name_a1.length() <= 0) {
                // フリガナがない場合はレイアウトを変更
                ViewGroup.MarginLayoutParams mlp;
                mlp = (ViewGroup.MarginLayoutParams)tv_s_name.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.topMargin);
                tv_s_name.setLayoutParams(mlp);
            }

            // フリガナ
            color = (active.equals("1") ?
                getResources().getColor(R.color.stop_list_station_name_a1_active) :
                getResources().getColor(R.color.stop_list_station_name_a1_inactive)
            );

            TextView tv_s_name_a1 = (TextView)v.findViewById(R.id.stop_list_station_name_a1);
            if (station_name_a1.length() > 0) {
                tv_s_name_a1.setVisibility(View.VISIBLE);
                tv_s_name_a1.setTextColor(color);
            } else {
                tv_s_name_a1.setVisibility(View.GONE);
            }

            // 次画面遷移用の三角
            iv = (ImageView)v.findViewById(R.id.stop_list_station_n_arrow);
            // The next-screen triangle appears only when station_exists parses to a value above
            // zero.
            if (list_station_exists > 0) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }

            // 展開インジケーター
            iv = (ImageView)v.findViewById(R.id.stop_list_indicator);
            // Groups with child lines get an open or close expander icon depending on isExpanded;
            // groups without children get ic_expander_null.
            int r = R.drawable.ic_expander_null;

            if (list_line_n_exists > 0) {
                if (isExpanded){
                    r = R.drawable.ic_expander_close;
                }else {
                    r = R.drawable.ic_expander_open;
                }
                iv.setImageResource(r);
                iv.setVisibility(View.VISIBLE);
            } else {
                r = R.drawable.ic_expander_null;
            }
            iv.setImageResource(r);

            // onClickListenerの設定
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The group click handler consumes row taps, so this icon is how a group
                    // expands and collapses. isExpanded is the state captured when this view was
                    // bound.
                    if (isExpanded){
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    }else {
                        ((ExpandableListView) parent).expandGroup(groupPosition);
                        String.format("onClick groupPosition=%d group_data.size()=%d", groupPosition, groupDataList.size());
                        // Expanding the last group selects it, so the list scrolls that group to
                        // the top with its children shown below it.
                        if (groupPosition == groupDataList.size()-1) {
                            // リストの一番最後だった場合には、そのグループまでスクロールさせる
                            stopListView.setSelection(groupPosition);
                        }
                    }

                }
            });

            return v;
        }
    }

    /*******************************************
     * ローダー失敗時処理および画面表示
     *******************************************/
    public final void showFailureView() {

        // 駅一覧画面をリトライ画面で置き換え
        try {
            // The list layout is removed and the retry layout added, centred vertically;
            // setStopContent and loadStopContent set gravity back to TOP when they replace it.
            View stopListInnerView = listContainer.findViewById(R.id.stop_list_inner);
            if (stopListInnerView != null) {
                listContainer.removeView(stopListInnerView);
            }

            LayoutInflater inflater = mainActivity.getLayoutInflater();
            View notFoundRetryView = inflater.inflate(R.layout.not_found_retry, null);
            listContainer.setGravity(Gravity.CENTER_VERTICAL);
            listContainer.addView(notFoundRetryView);

            // リトライボタンの設定
            failureMessageView = (TextView)listContainer.findViewById(R.id.mes_failure);
            // Looked up after the add, so both fields refer to views in this retry layout.
            retryButton = (Button)listContainer.findViewById(R.id.bt_failure_retry);
            // Retry reruns loadStopContent, which removes this retry view and sends the same
            // request again from the fragment arguments.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // もう一度表示するボタンを押した際の処理
                    loadStopContent();
                }
            });
        } catch (Exception e) {

        }
    }
}
