/*
 * Measures to an exact height when the parent gives one. Otherwise it sizes itself to the sum of
 * its rows' heights, counting at most 99 rows, plus one divider per counted row, capped by an
 * AT_MOST limit.
 */
package jp.jalvedor.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MeasuredListView extends ListView {
	public MeasuredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		int height;
		
		// For EXACTLY, the height already computed by super.onMeasure is kept.
		if (mode == MeasureSpec.EXACTLY) {
			height = getMeasuredHeight();
		} else {
			ListAdapter adapter = getAdapter();
			if (adapter == null || adapter.isEmpty()) {
				height = 0;
			} else {
				int cumulative_height = 0;
				int rowCount;
				
				// Each row is built fresh with no convertView and measured with this view's own
				// specs. For example, 3 rows of 48px with 1px dividers give 144 + 3 = 147.
				for (rowCount = 0; rowCount < adapter.getCount() && rowCount < 99; rowCount++) {
					View item = adapter.getView(rowCount, null, this);
					
					if (item instanceof ViewGroup) {
						// Rows inflated without a parent have no layout params, so WRAP_CONTENT is
						// set on ViewGroup rows before they are measured.
						item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					
					item.measure(widthMeasureSpec, heightMeasureSpec);
					cumulative_height += item.getMeasuredHeight();
				}
				height = cumulative_height + rowCount * getDividerHeight();
			}
			
			// Only AT_MOST caps the height at the parent's size. UNSPECIFIED keeps the full sum.
			if (mode == MeasureSpec.AT_MOST && height > size) {
				height = size;
			}
		}
		
		setMeasuredDimension(getMeasuredWidth(), height);
	}
}
