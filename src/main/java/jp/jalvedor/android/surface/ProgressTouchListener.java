/*
 * Touch handler that ignores both the view and the event it receives and never consults
 * MainActivity, so every gesture gets the same outcome.
 */
package jp.jalvedor.android.surface;

import android.view.MotionEvent;
import android.view.View;

final class ProgressTouchListener implements View.OnTouchListener
{
    final MainActivity mainActivity;
    
    ProgressTouchListener(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    /**
     * Returning true consumes every touch, so views behind this one never receive it.
     */
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return true;
    }
}
