/*
 * Darkens the touched ImageView with a black filter at alpha 128 out of 255 while it is pressed,
 * and clears the filter on release or cancel. Returning false lets the view handle the touch as
 * usual.
 */
package jp.jalvedor.android.common;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageViewHighlighter implements View.OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((ImageView) v).setColorFilter(Color.argb(128, 0, 0, 0));
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			((ImageView) v).setColorFilter(null);
			break;
		}
		return false;
	}
}
