/*
 * Action bar drawer toggle built with the open and close description strings; it keeps the base
 * slide handling and adds nothing when the drawer finishes opening or closing.
 */
package jp.jalvedor.android.surface;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import jp.jalvedor.android.railwaymap.R;

final class DrawerToggle extends ActionBarDrawerToggle
{
    final MainActivity mainActivity;
    
    DrawerToggle(final MainActivity mainActivity, final Activity activity, final DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void onDrawerOpened(final View view) {
    }
    
    @Override
    public final void onDrawerSlide(final View view, final float slideOffset) {
        // Calling super keeps the toggle indicator's animation in step with the drawer's slide
        // offset.
        super.onDrawerSlide(view, slideOffset);
    }
    
    @Override
    public final void onDrawerClosed(final View view) {
    }
}
