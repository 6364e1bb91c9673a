/*
 * Shows a dialog for choosing how a route search is timed: four tabs pick the route type, a
 * spinner offers nine dates from yesterday onward, and a 24-hour time picker sets the time.
 * onCreateDialog reads saved defaults from the default SharedPreferences keys ROUTE_TYPE,
 * ROUTE_DATE and ROUTE_TIME, builds the tabs, then fills the spinner and picker through
 * initRouteDates and initRouteTime. The Done button reads the three widgets and reports them to
 * the host through SetRouteTimeListener. The Now button resets the widgets, reports departure with
 * an empty date and time, and closes the dialog. The host activity must be a MainActivity that
 * implements SetRouteTimeListener.
 */
package jp.jalvedor.android.route;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.jalvedor.android.common.ImageViewHighlighter;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteTimeFragment extends DialogFragment {

    public View dialogView;

    private MainActivity mainActivity;

    private TabLayout tabLayout;
    private ScrollView scrollView;
    private TimePicker timePicker;
    private ImageButton nowButton;
    private Spinner dateSpinner;
    /**
     * Parallel to the entries of dateAdapter: spinner position i shows a label, and
     * dateValues.get(i) holds that day as a yyyyMMdd string.
     */
    private ArrayList<String> dateValues;
    private ArrayAdapter<String> dateAdapter;

    private SetRouteTimeListener listener;

    /**
     * routeType is the selected tab's tag, routeDate is a yyyyMMdd string and routeTime is an HHmm
     * string; the Now button passes empty strings for date and time.
     */
    public interface SetRouteTimeListener {
        void onRouteTimeSet(String routeType, String routeDate, String routeTime);
    }


    /**
     * 時刻指定の表示切替
     *
     * @param tab  経路種別タブ ("departure"/"arrival"/"firstTrain"/"lastTrain")
     */
    private void toggleTimeDisplay(TabLayout.Tab tab) {

        // The tag is one of the four strings set on the tabs in onCreateDialog.
        String tag = tab.getTag().toString();

        String.format("toggleRouteTimeDisplay tag=%s", tag);

        // Only departure and arrival use a time. The first- and last-train modes disable the
        // picker and dim it to 20% opacity but keep its value, so switching back shows the earlier
        // time.
        if (tag.equals("departure") || tag.equals("arrival")) {
            timePicker.setEnabled(true);
            timePicker.setAlpha(1.0f);
        } else {
            timePicker.setEnabled(false);
            timePicker.setAlpha(0.2f);
        }

        // スクロール制御
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * 日付の初期化
     *
     * @param defDateStr 初期日付
     */
    private void initRouteDates(String defDateStr) {

        String dispPattern = "yyyyMMdd";

        SimpleDateFormat dispSdf = new SimpleDateFormat(dispPattern);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date defDate = new Date();

        try {
            // A failed parse, such as the empty default from preferences or the Now button, leaves
            // defDate at the current moment, which selects today.
            defDate = sdf.parse(defDateStr);
        } catch (ParseException e) {
            // 今日の日付(defDate)を使う
        }

        // 日付初期化
        dateValues = new ArrayList<>();
        // The list and adapter are rebuilt on every call, so the Now button can reset the spinner
        // by calling this method again.
        dateAdapter = new ArrayAdapter<String>(mainActivity,
                android.R.layout.simple_spinner_item);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateAdapter);

        // 日付設定（前日/本日/翌日/+2日以降)
        Calendar cal = Calendar.getInstance();
        // Index 1 is today. It stays selected when the default date matches none of the nine days.
        int idx = 1;   // デフォルト位置
        // Starting one day back makes entry 0 yesterday. i - 1 is then the offset from today.
        cal.add(Calendar.DATE, -1);

        // Nine entries: yesterday, today and tomorrow get fixed labels, and offsets 2 to 7 get a
        // localized date with a short weekday.
        for (int i = 0; i < 9; i++) {
            Date routeDate = cal.getTime();
            long dateMilli = routeDate.getTime();
            String value = dispSdf.format(routeDate);
            String display;

            if ((i - 1) == -1) {
                display = getResources().getString(R.string.yesterday);
            } else if ((i - 1) == 0) {
                display = getResources().getString(R.string.today);
            } else if ((i - 1) == 1) {
                display = getResources().getString(R.string.tomorrow);
            } else {
                display = DateUtils.formatDateTime(mainActivity, dateMilli, DateUtils.FORMAT_SHOW_DATE|
                        DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_ABBREV_WEEKDAY);
            }

            dateValues.add(value);
            dateAdapter.add(display);

            String.format("initRouteDate add route date[%d] (%s,%s)", i, value, display);

            // デフォルトの開始日を設定
            if (dispSdf.format(defDate).equals(value)) {
                String.format("initRouteDate route date default position=%d", i);
                idx = i;
            }

            cal.add(Calendar.DATE, 1);
        }

        // 日付設定（一覧）
        dateSpinner.setAdapter(dateAdapter);
        // 日付設定（選択)
        dateSpinner.setSelection(idx);
    }

    /**
     * 時刻の初期化
     *
     * @param defTimeStr 初期時刻
     */
    private void initRouteTime(String defTimeStr) {

        SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
        Date defDate = new Date();

        try {
            // For example, "0930" gives 9:30. An empty or malformed string keeps the current time.
            defDate = sdf.parse(defTimeStr);
        } catch (ParseException e) {
            // 現在日時の時刻を使う場合は defTimeStr を空文字にする
        }

        SimpleDateFormat sdfHour = new SimpleDateFormat("HH");
        SimpleDateFormat sdfMin = new SimpleDateFormat("mm");
        // Reformatting the parsed Date extracts the hour as 0 to 23 and the minute as 0 to 59.
        int hour = Integer.parseInt(sdfHour.format(defDate));
        int min = Integer.parseInt(sdfMin.format(defDate));

        String.format("initRouteTime sRouteTime=%s hour=%s minute=%s", defTimeStr,
                hour, min);

        // 時刻設定（デフォルト）
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast comes before the interface check, so a host that is not a MainActivity fails
        // here with a ClassCastException.
        mainActivity = (MainActivity)context;

        if (context instanceof SetRouteTimeListener) {
            listener = (SetRouteTimeListener)context;
        } else {
            throw new ClassCastException("context が SetRouteTimeListener を実装していません.");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the AlertDialog supplies the container for the view.
        dialogView = inflater.inflate(R.layout.fr_route_time, null);

        builder.setView(dialogView);

        String btCancel = getResources().getString(R.string.bt_cancel);
        String btDone = getResources().getString(R.string.bt_done);

        // キャンセルボタン
        builder.setNegativeButton(btCancel, new DialogInterface.OnClickListener() {
            // Cancel reports nothing, so the host's values are unchanged. The AlertDialog closes
            // itself.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        // 完了ボタン
        builder.setPositiveButton(btDone, new DialogInterface.OnClickListener() {
            // This runs at click time, so it reads the widget fields assigned further down in this
            // method.
            public void onClick(DialogInterface dialog, int whichButton) {

                String sRouteType;
                String sRouteDate;
                String sRouteTime;
                int idx;
                int hour;
                int min;

                // 経路タイプ
                idx = tabLayout.getSelectedTabPosition();
                sRouteType = tabLayout.getTabAt(idx).getTag().toString();

                // 経路検索日
                idx = dateSpinner.getSelectedItemPosition();
                // The spinner position indexes dateValues, which was built in the same order as
                // the adapter labels.
                sRouteDate = dateValues.get(idx);

                // 経路検索時刻
                hour = timePicker.getCurrentHour();
                min = timePicker.getCurrentMinute();
                // For example, 7:05 becomes "0705".
                sRouteTime = String.format("%02d%02d", hour, min);

                String.format("saveRouteTime sRouteType=%s sRouteDate=%s sRouteTime=%s", sRouteType, sRouteDate, sRouteTime);

                listener.onRouteTimeSet(sRouteType, sRouteDate, sRouteTime);

                }
            });

        // UI 初期化
        tabLayout = (TabLayout) dialogView.findViewById(R.id.route_time_tab);
        scrollView = (ScrollView) dialogView.findViewById(R.id.route_time_outer);
        timePicker = (TimePicker) dialogView.findViewById(R.id.route_time_time);
        nowButton = (ImageButton) dialogView.findViewById(R.id.route_time_now);
        dateSpinner = (Spinner) dialogView.findViewById(R.id.route_time_date);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // With the defaults, departure is selected, and the empty date and time strings fall
        // through to today and the current time.
        String defType = preferences.getString("ROUTE_TYPE", "departure");
        String defDate = preferences.getString("ROUTE_DATE", "");
        String defTime = preferences.getString("ROUTE_TIME", "");

        String.format("initViews load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s",
                defType, defDate, defTime);

        // タブ（指定種別）
        TabLayout.Tab departureTab = tabLayout.newTab();
        departureTab.setTag("departure");
        tabLayout.addTab(departureTab.setText(R.string.route_time_dep));
        TabLayout.Tab arrivalTab = tabLayout.newTab();
        arrivalTab.setTag("arrival");
        tabLayout.addTab(arrivalTab.setText(R.string.route_time_arv));
        TabLayout.Tab firstTrainTab = tabLayout.newTab();
        firstTrainTab.setTag("firstTrain");
        tabLayout.addTab(firstTrainTab.setText(R.string.route_time_first));
        TabLayout.Tab lastTrainTab = tabLayout.newTab();
        lastTrainTab.setTag("lastTrain");
        tabLayout.addTab(lastTrainTab.setText(R.string.route_time_last));
        // toggleTimeDisplay is called directly because the selection listener is added only after
        // this loop. If the saved type matches no tag, nothing here runs and the picker keeps its
        // enabled default.
        for (int i=0; i<tabLayout.getTabCount(); i++) {
            if (defType.equals(tabLayout.getTabAt(i).getTag().toString())) {
                tabLayout.getTabAt(i).select();
                toggleTimeDisplay(tabLayout.getTabAt(i));
                String.format("initViews default tab[%d]=%s", i, defType);
                break;
            }
        }

        // タブ切替イベント
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                toggleTimeDisplay(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // 時刻設定
        timePicker.setIs24HourView(true); // 24時間表記にする

        // 日付初期化
        initRouteDates(defDate);
        initRouteTime(defTime);

        nowButton.setOnTouchListener(new ImageViewHighlighter());
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String.format("imbRouteTimeNow onClick");
                // Now の場合 日付/時刻 は無視
                initRouteDates("");
                initRouteTime("");
                listener.onRouteTimeSet("departure", "", "");
                dismiss();
            }
        });

        return builder.create();
    }
}
