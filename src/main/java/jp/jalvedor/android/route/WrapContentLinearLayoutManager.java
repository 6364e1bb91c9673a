package jp.jalvedor.android.route;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 経路リストのレイアウトマネージャー
 * The route list is changed by drag and swipe while it lays out; an inconsistent layout pass is
 * dropped instead of crashing the list.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            String.format("onLayoutChildren %s", e.getMessage());
        }
    }
}
