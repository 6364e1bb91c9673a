/*
 * A click listener that forwards each click to the given TwitterFragment's `loadStationName`.
 */
package jp.jalvedor.android.twitter;

import android.view.View;

/**
 * クリック時に駅名を読み込むリスナー
 *
 */
    public final class LoadStationNameClickListener implements View.OnClickListener {

        final TwitterFragment fragment;

        public LoadStationNameClickListener(TwitterFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.loadStationName();
        }
    }
