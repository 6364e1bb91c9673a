/*
 * Backs a ListView with rows described as string maps, drawn as one of three kinds: group headers,
 * body rows or footers. getItemViewType reads each map's "type" to pick the kind. getView fills a
 * holder cached on each row view, finding icons, accessories and colors by resource names built
 * from the map's values. Body rows of type "radio" form a single-choice group: a tap stores its
 * position in selectedIndex, tells the listener along with the adapter's tag, and redraws so only
 * that row is checked. removeItem, insertItem and appendItem do not notify the list, so callers
 * refresh it themselves.
 */
package jp.jalvedor.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.railwaymap.R;

public class CommonListAdapter extends BaseAdapter {
	// **********************************************************
	// フィールド
	// **********************************************************
	
	private Context context;
	LayoutInflater inflater;
	/**
	 * One map per row. The keys read are label, type, class, icon, summary, update and accessory.
	 * A row's list position is also its item id and its radio index.
	 */
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	/**
	 * -1 means no radio row is selected. This is a position, so it does not move when items are
	 * inserted or removed.
	 */
	private int selectedIndex = -1;
	/**
	 * Sent back with each selection so one listener can tell several adapters apart. It stays null
	 * with the one-argument constructor.
	 */
	private String tag = null;
	private SetSelectedIndexLister listener;

	public interface SetSelectedIndexLister {
		public abstract void onSelectedIndexChanged(int position, String tag);
	}

	// **********************************************************
	// メソッド
	// **********************************************************
	
	/** コンストラクタ */
	public CommonListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonListAdapter(Context context, String tag) {
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tag = tag;

		// The listener is taken from the context itself, so an Activity that implements the
		// interface is told of each selection. Otherwise selections are only stored.
		if (context instanceof SetSelectedIndexLister) {
			listener = (SetSelectedIndexLister)context;
		}
	}

	/** リストビューの本文のビューを取得 */
	private View getBodyView(final int position, View convertView) {
		BodyHolder holder;
		// Builds one body row.
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);

		// A row is inflated only when there is no view to recycle. Its holder is stored as the
		// view's tag, so later calls skip findViewById. getViewTypeCount and getItemViewType keep
		// the three row kinds in separate pools, so a recycled view here is always a body row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.common_list_row_body, null);

			holder = new BodyHolder();
			holder.row = (LinearLayout)convertView.findViewById(R.id.common_list_body_row);
			holder.icon = (ImageView)convertView.findViewById(R.id.common_list_body_icon);
			holder.label = (TextView)convertView.findViewById(R.id.common_list_body_label);
			holder.summary = (TextView)convertView.findViewById(R.id.common_list_body_summary);
			holder.update = (TextView)convertView.findViewById(R.id.common_list_body_update);
			holder.accessoryImage = (ImageView)convertView.findViewById(R.id.common_list_body_accessory_image);
			holder.accessoryText = (TextView)convertView.findViewById(R.id.common_list_body_accessory_text);
			holder.radio = (RadioButton)convertView.findViewById(R.id.common_list_body_radio);

			convertView.setTag(holder);
		} else {
			holder = (BodyHolder)convertView.getTag();
		}

		// Reset first because a recycled row may still show the previous item's icon. It stays
		// INVISIBLE, keeping its space, unless an icon is found.
		holder.icon.setVisibility(View.INVISIBLE);
		if (item.containsKey("icon") && item.get("icon").length() > 0) {
			// A value starting with "http" is loaded from the network. Any other value is taken as
			// a drawable resource name; getIdentifier returns 0 when no such drawable exists, and
			// the icon then stays hidden.
			if (item.get("icon").indexOf("http") == 0) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
				imageLoader.displayImage(item.get("icon"), new ImageViewAware(holder.icon), options, null, null);
				
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				String drawable_id = item.get("icon");
				int resId = this.context.getResources().getIdentifier(drawable_id,
						"drawable", this.context.getPackageName());
				
				if (resId > 0) {
					holder.icon.setImageDrawable(this.context.getResources().getDrawable(resId));
					holder.icon.setVisibility(View.VISIBLE);
				}
			}
		}

		holder.label.setText(item.get("label"));

		if (item.containsKey("summary") && item.get("summary").length() > 0) {
			holder.summary.setText(item.get("summary"));
			holder.summary.setVisibility(View.VISIBLE);
		} else {
			holder.summary.setVisibility(View.GONE);
		}

		if (item.containsKey("update") && item.get("update").length() > 0) {
			String.format("getBodyView update=%s", item.get("update"));
			
			// When CommonSurface.isNumeric accepts the value, "0" hides the badge and any other
			// number shows it, so "3" is shown and "0" is not. Text it does not accept is shown as
			// is.
			if (CommonSurface.isNumeric(item.get("update"))) {
				if (!item.get("update").equals("0")) {
					holder.update.setText(item.get("update"));
					holder.update.setVisibility(View.VISIBLE);
				} else {
					holder.update.setVisibility(View.GONE);
				}
			} else {
				holder.update.setText(item.get("update"));
				holder.update.setVisibility(View.VISIBLE);
			}
		} else {
			holder.update.setVisibility(View.GONE);
		}

		// Reset for the same recycling reason as the icon. An item with no accessory key gives
		// null, which shows no text.
		holder.accessoryImage.setVisibility(View.INVISIBLE);
		holder.accessoryText.setText(item.get("accessory"));
		holder.accessoryText.setVisibility(View.VISIBLE);
		// Only a radio row handles its own tap; a recycled one drops its listener here, so the
		// tap on any other row goes to the list again.
		convertView.setOnClickListener(null);
		convertView.setClickable(false);
		
		// Type picks the trailing control. "radio" shows a radio button that is checked only at
		// selectedIndex. "disclosure" shows the disclosure arrow. Any other value is looked up as
		// a drawable name, and the accessory image is GONE when no drawable is found.
		if (item.containsKey("type") && item.get("type").length() > 0) {
			if (item.get("type").equals("radio")) {
				holder.radio.setVisibility(View.VISIBLE);
				holder.radio.setChecked(position == selectedIndex);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// notifyDataSetChanged redraws every visible row and runs setChecked
						// again, so the row that was checked before clears.
						setSelectedIndex(position);
						notifyDataSetChanged();
					}
				});
			} else {
				holder.radio.setVisibility(View.GONE);
				
				if (item.get("type").equals("disclosure")) {
					holder.accessoryImage.setImageResource(R.drawable.ic_table_disclosure);
					holder.accessoryImage.setVisibility(View.VISIBLE);
				} else if (item.get("type").equals("disclosure")) {
					holder.accessoryImage.setVisibility(View.INVISIBLE);
				} else {
					String drawable_id = item.get("type");
					int resId = this.context.getResources().getIdentifier(drawable_id,
							"drawable", this.context.getPackageName());
					
					if (resId > 0) {
						holder.accessoryImage.setImageDrawable(this.context.getResources().getDrawable(resId));
						holder.accessoryImage.setVisibility(View.VISIBLE);
					} else {
						holder.accessoryImage.setVisibility(View.GONE);
					}
				}
			}
		}

		if (item.containsKey("class") && item.get("class").length() > 0) {
			// The value may hold several space-separated names. Each name supplies suffixes for
			// the bg, label and summary color names, and each pass overwrites the row's colors, so
			// the last name wins. For example, "a b" applies common_list_body_bg_a and then
			// common_list_body_bg_b.
			String[] class_array = item.get("class").split(" ");

			for (int i = 0; i < class_array.length; i++) {
				String color_name = "common_list_body_bg_" + class_array[i];
				int resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				int bg_color = this.context.getResources().getColor(resId);

				color_name = "common_list_body_label_" + class_array[i];
				resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				int label_color = this.context.getResources().getColor(resId);

				color_name = "common_list_body_summary_" + class_array[i];
				resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				int summary_color = this.context.getResources().getColor(resId);

				holder.row.setBackgroundColor(bg_color);
				holder.label.setTextColor(label_color);
				holder.summary.setTextColor(summary_color);
				// The accessory text uses the summary color.
				holder.accessoryText.setTextColor(summary_color);
			}
		} else {
			// The default colors are set explicitly because a recycled row may still carry colors
			// from an earlier item's class.
			int bg_color = this.context.getResources().getColor(R.color.common_list_body_bg);
			int label_color = this.context.getResources().getColor(R.color.common_list_body_label);
			int summary_color = this.context.getResources().getColor(R.color.common_list_body_summary);

			holder.row.setBackgroundColor(bg_color);
			holder.label.setTextColor(label_color);
			holder.summary.setTextColor(summary_color);
			holder.accessoryText.setTextColor(summary_color);
		}

		return convertView;
	}

	/** リストビューのアイテムを削除 */
	public final void removeItem(int index) {
		// The index must be within 0 to size-1, or ArrayList throws IndexOutOfBoundsException.
		// Later rows shift up one position.
		items.remove(index);
	}

	/** リストビューのアイテムを挿入 */
	public final void insertItem(int index, HashMap<String, String> item) {
		// Accepts any index from 0 to size. The item at that index and every item after it shift
		// down one position.
		items.add(index, item);
	}

	/** リストビューのアイテムを追加 */
	public final void appendItem(HashMap<String, String> item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change after any insert or remove.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Any type other than group or footer, including radio and disclosure, is a body row (1).
		// toString is called on the value, so every item needs a "type" key.
		int type = 1;
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);

		switch (item.get("type").toString()) {
		case "group":
			type = 0;
			break;
		case "footer":
			type = 2;
			break;
		}

		return type;
	}

	/** リストビューで選択されたアイテムの位置を取得 */
	public int getSelectedIndex() {
		String.format("getSelectedIndex position=%d", selectedIndex);
		
		return selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		getItem(position);

		// The case numbers match getItemViewType: 0 is group, 1 is body, 2 is footer.
		switch (getItemViewType(position)) {
		case 0:
			GroupHolder gHold;
			HashMap<String, String> group = (HashMap<String, String>) getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.common_list_row_group, null);

				gHold = new GroupHolder();
				gHold.row = (LinearLayout)convertView.findViewById(R.id.common_list_group_row);
				gHold.label = (TextView)convertView.findViewById(R.id.common_list_group_label);

				convertView.setTag(gHold);
			} else {
				gHold = (GroupHolder)convertView.getTag();
			}

			gHold.label.setText(group.get("label"));

			int gBgColor, gLabelColor;

			// Unlike body rows, a group's class is one suffix and is not split on spaces. For
			// example, "x" reads common_list_group_bg_x and common_list_group_text_x.
			if (group.containsKey("class") && group.get("class").length() > 0) {
				String color_name = "common_list_group_bg_" + group.get("class");
				int resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				gBgColor = this.context.getResources().getColor(resId);

				color_name = "common_list_group_text_" + group.get("class");
				resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				gLabelColor = this.context.getResources().getColor(resId);
			} else {
				gBgColor = this.context.getResources().getColor(R.color.common_list_group_bg);
				gLabelColor = this.context.getResources().getColor(R.color.common_list_group_text);
			}

			gHold.row.setBackgroundColor(gBgColor);
			gHold.label.setTextColor(gLabelColor);

			break;
		case 1:
			convertView = getBodyView(position, convertView);
			break;
		case 2:
			FooterHolder fHold;
			HashMap<String, String> footer = (HashMap<String, String>) getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.common_list_row_footer, null);

				fHold = new FooterHolder();
				fHold.row = (LinearLayout)convertView.findViewById(R.id.common_list_footer_row);
				fHold.label = (TextView)convertView.findViewById(R.id.common_list_footer_label);

				convertView.setTag(fHold);
			} else {
				fHold = (FooterHolder)convertView.getTag();
			}

			fHold.label.setText(footer.get("label"));

			int fBgColor, fLabelColor;

			// Footers take their colors the same way groups do, with one class suffix or the
			// default footer colors.
			if (footer.containsKey("class") && footer.get("class").length() > 0) {
				String color_name = "common_list_footer_bg_" + footer.get("class");
				int resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				fBgColor = this.context.getResources().getColor(resId);

				color_name = "common_list_footer_text_" + footer.get("class");
				resId = this.context.getResources().getIdentifier(color_name,
						"color", this.context.getPackageName());
				fLabelColor = this.context.getResources().getColor(resId);
			} else {
				fBgColor = this.context.getResources().getColor(R.color.common_list_footer_bg);
				fLabelColor = this.context.getResources().getColor(R.color.common_list_footer_text);
			}

			fHold.row.setBackgroundColor(fBgColor);
			fHold.label.setTextColor(fLabelColor);

			break;
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// This must be one more than the highest value getItemViewType returns (2), so the
		// ListView keeps a separate recycle pool for each kind.
		return 3;
	}

	/** リストビューで選択されたアイテムの位置を設定 */
	public void setSelectedIndex(int position) {
		// This does not redraw anything. The radio tap calls notifyDataSetChanged right after;
		// other callers must do so too for the check marks to move. The listener is called even
		// when the position is unchanged.
		selectedIndex = position;
		String.format("setSelectedIndex position=%d", selectedIndex);
		
		if (listener != null) {
			listener.onSelectedIndexChanged(position, tag);
		}
	}

	/**
	 * These holders cache a row's child views. Each one is stored as its row view's tag.
	 */
	static final class BodyHolder {
		LinearLayout row;
		ImageView icon;
		TextView label;
		TextView summary;
		TextView update;
		ImageView accessoryImage;
		TextView accessoryText;
		RadioButton radio;
	}

	static final class FooterHolder {
		LinearLayout row;
		TextView label;
	}

	static final class GroupHolder {
		LinearLayout row;
		TextView label;
	}

}
