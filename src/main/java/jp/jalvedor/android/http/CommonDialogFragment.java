/*
 * Builds an AlertDialog entirely from keys in the fragment's argument Bundle: title, message,
 * icon, custom layout, a list with or without icons, and up to three buttons. Before building,
 * onCreateDialog picks up callbacks by checking whether the target fragment, or else the host
 * activity, implements the nested listener interfaces, and stores them in fields that the click
 * handlers read later. List item clicks report the fragment tag, the label text and the position
 * to onItemClickListener. Arguments must be set before the dialog is created, because every step
 * reads them without a null check.
 */
package jp.jalvedor.android.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.jalvedor.android.railwaymap.R;

/**
 * 汎用ダイアログ
 */
public class CommonDialogFragment extends DialogFragment {

    /**
     * ダイアログ操作時のリスナ
     */
    public interface CommonDialogInterface {

        /**
         * ボタンクリック時のコールバック
         */
        public interface onClickListener {
        }

        /**
         * リストアイテムクリック時のコールバック
         */
        public interface onItemClickListener {
            /**
             * tag is the fragment's tag, item is the label shown in the row, and which is its
             * zero-based position in the list.
             */
            public void onItemClick(String tag, String item, int which);
        }

        /**
         * 表示完了時のコールバック
         */
        public interface onShowListener {
        }

    }

    /**
     * These three fields stay null unless assignListeners finds the caller implements the matching
     * interface; each handler below checks for null before using one.
     */
    private CommonDialogInterface.onClickListener clickListener;
    private CommonDialogInterface.onItemClickListener itemClickListener;
    private CommonDialogInterface.onShowListener showListener;
    /**
     * Holds the dialog built by the most recent onCreateDialog call.
     */
    private AlertDialog dialog;

    /**
     * コールバック設定
     */
    private void assignListeners(Object caller) {
        // The three checks are independent, so one caller that implements several interfaces fills
        // several fields, and a caller that implements none leaves them all unchanged.
        if (caller instanceof CommonDialogInterface.onClickListener) {
            clickListener = (CommonDialogInterface.onClickListener) caller;
        }
        if (caller instanceof CommonDialogInterface.onItemClickListener) {
            itemClickListener = (CommonDialogInterface.onItemClickListener) caller;
        }
        if (caller instanceof CommonDialogInterface.onShowListener) {
            showListener = (CommonDialogInterface.onShowListener) caller;
        }
    }

    /**
     * アイコン付きリスト用Adapter
     */
    private final class IconListAdapter extends SimpleAdapter {

        /**
         * The same list is passed to the superclass, so rows added to it after construction are
         * visible once notifyDataSetChanged is called.
         */
        private ArrayList<HashMap<String, String>> items;

        public IconListAdapter (Context context, ArrayList<HashMap<String, String>> items, String[] from, int[] to) {
            // Every row uses the icon_list_row layout.
            super(context, items, R.layout.icon_list_row, from, to);
            this.items = items;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The map stores the icon as text, so it is parsed back into a drawable resource id
            // and set directly on the ImageView; a non-numeric value throws NumberFormatException.
            int resId = Integer.parseInt(items.get(position).get("icon"));
            String.format("getView position=%d resId=%d", position, resId);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon_list_icon);
            iconView.setImageResource(resId);
            return view;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment created without arguments fails here on the first containsKey call.
        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A target fragment takes precedence, so the activity is only checked when no target is
        // set.
        if (getTargetFragment() != null) {
            assignListeners(getTargetFragment());
        } else if (getActivity() != null) {
            assignListeners(getActivity());
        }

        // setTitle
        if (arguments.containsKey("title")) {
            // "title" is a string resource id; when "title_string" is also present it is applied
            // afterwards and replaces this one.
            builder.setTitle(arguments.getInt("title"));
        }
        if (arguments.containsKey("title_string")) {
            builder.setTitle(arguments.getString("title_string"));
        }

        // setMessage
        if (arguments.containsKey("message")) {
            // Same rule as the title: a "message_string" entry, when present, overrides the
            // resource-id message.
            builder.setMessage(arguments.getInt("message"));
        }
        if (arguments.containsKey("message_string")) {
            builder.setMessage(arguments.getString("message_string"));
        }

        // setIcon
        if (arguments.containsKey("icon")) {
            // "icon" is a drawable resource id.
            builder.setIcon(arguments.getInt("icon"));
        }

        // setView
        if (arguments.containsKey("layout")) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout's root layout parameters are not
            // resolved against any container.
            builder.setView(inflater.inflate(arguments.getInt("layout"), null));
        }

        // setAdapter
        if (arguments.containsKey("list_items_icon")) {
            ListView listView = new ListView(getActivity());
            ArrayList<HashMap<String, String>> items = new ArrayList<>();
            // The adapter starts with an empty list and is filled by the loop below.
            final IconListAdapter adapter = new IconListAdapter(
                this.getActivity(),
                items,
                new String[] { "icon", "text" },
                new int[] { R.id.icon_list_icon, R.id.icon_list_text }
            );
            final List<String> labels = new ArrayList<>();
            // The icon array sets the row count, so any label array must be at least as long or
            // indexing throws. When both label keys exist, the string label overwrites the
            // resource one. For example, with three icons and list_items_string {"X","Y","Z"},
            // three rows are built and tapping the second reports ("Y", 1).
            for (int i = 0; i < arguments.getIntArray("list_items_icon").length; i++) {
                String listItem = null;
                if (arguments.containsKey("list_items")) {
                    listItem = getString(arguments.getIntArray("list_items")[i]);
                }
                if (arguments.containsKey("list_items_string")) {
                    listItem = arguments.getStringArray("list_items_string")[i];
                }
                // A position with no label is skipped in both labels and items, which keeps the
                // two lists aligned so which indexes the same entry in each.
                if (listItem != null) {
                    labels.add(listItem);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("icon", Integer.toString(arguments.getIntArray("list_items_icon")[i]));
                    map.put("text", listItem);
                    items.add(map);
                }
            }
            // When neither label key is present no adapter is set, and the dialog shows no list.
            if (labels.size() > 0) {
                // Required because items were added after the adapter was constructed.
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                builder.setAdapter(
                    adapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(getTag(), labels.get(which), which);
                            }
                        }
                    }
                );
            }
        } else {
            // Without icons, both label sources are combined instead of one replacing the other:
            // resource labels come first and string labels follow. With list_items {r1, r2} and
            // list_items_string {"A"} there are three rows, and "A" is reported with which = 2.
            final List<String> labels = new ArrayList<>();
            if (arguments.containsKey("list_items")) {
                int[] labelsRes = arguments.getIntArray("list_items");
                for (int i = 0; i < labelsRes.length; i++) {
                    labels.add(getString(labelsRes[i]));
                }
            }
            if (arguments.containsKey("list_items_string")) {
                String[] labelsStr = arguments.getStringArray("list_items_string");
                for (int i = 0; i < labelsStr.length; i++) {
                    labels.add(labelsStr[i]);
                }
            }
            if (labels.size() > 0) {
                builder.setItems(
                    labels.toArray(new String[labels.size()]),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(getTag(), labels.get(which), which);
                            }
                        }
                    }
                );
            }
        }

        // setPositiveButton
        if (arguments.containsKey("label_positive")) {
            // Button labels are string resource ids, not text. AlertDialog dismisses itself after
            // any of its buttons is clicked.
            builder.setPositiveButton(
                arguments.getInt("label_positive"),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null) {
                            getTag();
                        }
                    }
                }
            );
        }

        // setNegativeButton
        if (arguments.containsKey("label_negative")) {
            builder.setNegativeButton(
                arguments.getInt("label_negative"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null) {
                            getTag();
                        }
                    }
                }
            );
        }

        // setNeutralButton
        if (arguments.containsKey("label_neutral")) {
            builder.setNeutralButton(
                arguments.getInt("label_neutral"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null) {
                            getTag();
                        }
                    }
                }
            );
        }

        // Built only after every builder setting above, since the builder's state is copied into
        // the dialog at create time.
        dialog = builder.create();
        // The show callback is attached only when a caller implementing onShowListener was found.
        if (showListener != null) {
            dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        getTag();
                    }
                }
            );
        }
        return dialog;
    }

}
