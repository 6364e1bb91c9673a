/*
 * Animation listener that chains a second animation set onto the fragment's routeAnimOuter view,
 * but only when the route panel was not expanded at the time this listener was built.
 */
package jp.jalvedor.android.surface;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import jp.jalvedor.android.station.StationHandleFragment;

/**
 * Starts a second animation on the fragment's routeAnimOuter view once the first one ends.
 */
final class RouteFadeInListener implements Animation.AnimationListener
{
    /**
     * Captured once at construction; when true, the end of the first animation starts nothing.
     */
    final boolean expanded;
    final StationHandleFragment fragment;
    final MainActivity mainActivity;
    final AnimationSet animationSet;
    
    RouteFadeInListener(final MainActivity mainActivity, final boolean expanded, final StationHandleFragment fragment, final AnimationSet animationSet) {
        super();
        this.mainActivity = mainActivity;
        this.expanded = expanded;
        this.fragment = fragment;
        this.animationSet = animationSet;
    }
    
    @Override
    public final void onAnimationEnd(final Animation animation) {
        // The start and repeat callbacks do nothing, so this end check is the only link between
        // the two animations.
        if (!this.expanded) {
            this.fragment.routeAnimOuter.startAnimation(this.animationSet);
        }
    }
    
    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }
    
    @Override
    public final void onAnimationStart(final Animation animation) {
    }
}
