package jp.jalvedor.android.surface;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.b_2;
import android.view.View;

final class MainActivity$1 extends b_2
{
    final MainActivity mainActivity;
    
    MainActivity$1(final MainActivity mainActivity, final Activity activity, final DrawerLayout drawerLayout) {
        super(activity, drawerLayout);
        this.mainActivity = mainActivity;
    }
    
    /**
     * Empty override, so the superclass version of a() does not run for this instance.
     */
    @Override
    public final void a() {
    }
    
    /**
     * Only forwards to super, so this behaves the same as the superclass.
     */
    @Override
    public final void a(final View view, final float n) {
        super.a(view, n);
    }
    
    @Override
    public final void b() {
    }
}
