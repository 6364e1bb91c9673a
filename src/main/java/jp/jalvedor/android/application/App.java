/*
 * Installs MultiDex as soon as the base context is attached, before onCreate runs. onCreate then
 * starts Twitter through Fabric, using a key and secret read from string resources, and starts
 * SdkLauncher. getTracker keeps one Google Analytics Tracker per TrackerName: it creates each
 * tracker the first time it is asked for, then reuses it.
 */
package jp.jalvedor.android.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import jp.co.a.launcher.SdkLauncher;
import jp.jalvedor.android.railwaymap.R;

public class App extends Application {
	// **********************************************************
	// フィールド
	// **********************************************************
	
	public static int count = 0;
	/**
	 * Filled only by getTracker. That method is synchronized, so two threads cannot both create
	 * the tracker for the same key.
	 */
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}
	
	// **********************************************************
	// メソッド
	// **********************************************************
	
	/** Tracker取得 */
	public final synchronized Tracker getTracker(TrackerName trackerName, String trackingId) {
		// Only the first request for a kind builds a tracker. Later calls return the cached one
		// and ignore their trackingId, even if it differs.
		if (!trackers.containsKey(trackerName)) {
			Tracker t = null;

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(0);
			
			// APP_TRACKER is built from the caller's trackingId. The other two kinds are
			// configured from XML resources, so trackingId is unused for them.
			if (trackerName == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(trackingId);
			} else if (trackerName == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}

			t.enableAdvertisingIdCollection(true);
			trackers.put(trackerName, t);
		}
		return trackers.get(trackerName);
	}
	
	// **********************************************************
	// イベントハンドラ
	// **********************************************************
	
	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can load
		// by the time onCreate runs.
		super.attachBaseContext(base);

		/** MultiDex */
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/** Twitter */
		String key = getResources().getString(R.string.twitter_key);
		String secret = getResources().getString(R.string.twitter_secret);
		
		TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
		// The credentials come from string resources. Twitter is registered with Fabric before
		// SdkLauncher starts.
		Fabric.with(this, new Twitter(authConfig));

		/** SDK */
		SdkLauncher.start(this);
	}

}
