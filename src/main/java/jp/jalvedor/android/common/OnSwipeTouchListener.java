package jp.jalvedor.android.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
	private GestureDetector gestureDetector;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to gestureDetector, whose result decides consumption. It is built on
		// the first touch, from the touched view's context.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener());
		}
		return gestureDetector.onTouchEvent(event);
	}
}
