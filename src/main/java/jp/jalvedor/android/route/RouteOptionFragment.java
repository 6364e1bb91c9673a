/*
 * Shows a dialog for choosing the route search sort order and which transport kinds to exclude,
 * then hands the choice to the hosting activity. onCreateDialog inflates the form, preselects it
 * from the ROUTE_SORT_EKISPERT and ROUTE_OPTION_EKISPERT preferences, and wires the buttons.
 * Pressing done turns the spinner position into a sort key and the checked boxes into a
 * '#'-terminated token string, then calls SetRouteOptionListener.saveRouteOption. Cancel only
 * closes the dialog. The fragment reads these preferences but never writes them; storing the
 * result happens in the listener.
 */
package jp.jalvedor.android.route;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteOptionFragment extends DialogFragment {

    /**
     * Set in onAttach and used as the Context for preferences and the spinner adapter, so
     * onCreateDialog depends on attachment having happened first.
     */
    private MainActivity activity;
    public View dialogView;
    ScrollView scrollView;
    private Spinner sortSpinner;
    private CheckBox
            exPlaneCheckBox,
            exHighSpeedCheckBox,
            exExpressCheckBox,
            exHighwayCheckBox;
    /**
     * Sort keys, added in the same order as the labels in sortAdapter. The spinner position
     * indexes both, so any new entry must be added to the two lists at the same index.
     */
    private ArrayList<String> sortValues;
    private ArrayAdapter<String> sortAdapter;
    private SetRouteOptionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast runs before the listener check, so a host that is not a MainActivity fails
        // here with ClassCastException.
        activity = (MainActivity) context;

        if (context instanceof SetRouteOptionListener)
            listener = (SetRouteOptionListener) context;
        else
            throw new ClassCastException("context が SetRouteOptionListener を実装していません.");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // ビルダーを作成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // レイアウトを設定
        dialogView = inflater.inflate(R.layout.fr_route_option, null);
        builder.setView(dialogView);

        // タイトルを設定
        builder.setTitle(R.string.route_option);

        // ボタンを設定
        String negativeButton = getResources().getString(R.string.bt_cancel);
        String positiveButton = getResources().getString(R.string.bt_done);

        /**
         * キャンセルボタン処理
         */
        android.content.DialogInterface.OnClickListener negativeListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setNegativeButton(negativeButton, negativeListener);


        /**
         * OKボタン処理
         */
        android.content.DialogInterface.OnClickListener positiveListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String
                        sRouteSort = "",
                        sRouteOption = "";

                // The position maps to a key through sortValues; for example, position 1 gives
                // "price".
                int iRouteSortPos = sortSpinner.getSelectedItemPosition();
                sRouteSort = sortValues.get(iRouteSortPos);

                // Each checked box appends its token plus '#', in a fixed order. With plane and
                // express checked the result is "ex_plane#ex_express#"; with no box checked it
                // stays the empty string.
                if (exPlaneCheckBox.isChecked()) {
                    sRouteOption += "ex_plane#";
                }
                if (exHighSpeedCheckBox.isChecked()) {
                    sRouteOption += "ex_high_speed#";
                }
                if (exExpressCheckBox.isChecked()) {
                    sRouteOption += "ex_express#";
                }
                if (exHighwayCheckBox.isChecked()) {
                    sRouteOption += "ex_highway#";
                }

                String.format("saveRouteOption sRouteSort=%s sRouteOption=%s", sRouteSort, sRouteOption);

                listener.saveRouteOption(sRouteSort, sRouteOption);
            }
        };
        builder.setPositiveButton(positiveButton, positiveListener);

        /**
         * 初期化処理
         */
        scrollView = (ScrollView) dialogView.findViewById(R.id.route_option_outer);
        sortSpinner = (Spinner) dialogView.findViewById(R.id.route_sort);
        exPlaneCheckBox = (CheckBox) dialogView.findViewById(R.id.route_option_ex_plane);
        exHighSpeedCheckBox = (CheckBox) dialogView.findViewById(R.id.route_option_ex_high_speed);
        exExpressCheckBox = (CheckBox) dialogView.findViewById(R.id.route_option_ex_express);
        exHighwayCheckBox = (CheckBox) dialogView.findViewById(R.id.route_option_ex_highway);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults describe an unset state: sort by time, with nothing excluded.
        String
                sRouteSort = prefs.getString("ROUTE_SORT_EKISPERT", "time"),
                sRouteOption = prefs.getString("ROUTE_OPTION_EKISPERT", "");

        String.format("initViews load preferences ROUTE_SORT_EKISPERT=%s ROUTE_OPTION_EKISPERT=%s", sRouteSort, sRouteOption);

        sortValues = new ArrayList<String>();
        sortAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortValues.add("time");
        sortValues.add("price");
        sortValues.add("transfer");
        sortAdapter.add(getResources().getString(R.string.route_sort_time));
        sortAdapter.add(getResources().getString(R.string.route_sort_price));
        sortAdapter.add(getResources().getString(R.string.route_sort_transfer));
        int iRouteSortPos = 0;
        // A stored key not found in sortValues leaves the position at 0, so the spinner falls back
        // to time.
        for (int i = 0; i < sortValues.size(); i++) {
            if (sRouteSort.equals(sortValues.get(i))) {
                iRouteSortPos = i;
                break;
            }
        }
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setSelection(iRouteSortPos);

        // Tokens are matched with their trailing '#', the same form the done button writes, so
        // each box's state survives the round trip. Boxes are only ever set to checked here; the
        // freshly inflated layout supplies the unchecked state.
        if (sRouteOption.contains("ex_plane#"))
            exPlaneCheckBox.setChecked(true);
        if (sRouteOption.contains("ex_high_speed#"))
            exHighSpeedCheckBox.setChecked(true);
        if (sRouteOption.contains("ex_express#"))
            exExpressCheckBox.setChecked(true);
        if (sRouteOption.contains("ex_highway#"))
            exHighwayCheckBox.setChecked(true);


        // スクロールバーを最上部へ
        scrollView.post(new Runnable() {

            @Override
            public void run() {

                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // ビルダーで AlertDialog 生成
        return builder.create();
    }

    /**
     * 経路探索のオプション設定 callback
     */
    public interface SetRouteOptionListener {

        /**
         * sRouteSort is one of "time", "price" or "transfer". sRouteOption holds zero or more of
         * the four exclusion tokens, each followed by '#'.
         */
        void saveRouteOption(String sRouteSort, String sRouteOption);
    }

}
