/*
 * Creates, loads and tracks this app's ads for one activity. The constructor must run first,
 * because every static method reads the resources, context, root view and analytics tracker it
 * stores in shared static fields. initAd(position) looks for a layout id in the root view to
 * choose between a banner and a native slot, picks a vendor, builds the ad view and loads a
 * request. Each listener reports load, failure and open events to analytics when func_ga is on.
 * House ads are WebViews that refreshHouseAd reloads on a self-rescheduling timer, and
 * interstitials follow initInterstitialAd, loadInterstitial, then showInterstitial.
 */
package jp.jalvedor.android.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class CommonAd {

	// 広告
	static Tracker tracker = null;
	/**
	 * Static, so each new CommonAd overwrites the activity, context, root view and resources for
	 * all static methods; the last constructed instance wins.
	 */
	static Activity activity = null;
	static Context context = null;
    static View rootView = null;
    static Resources resources = null;
	/**
	 * The three ad views are public and stay non-null once created; getMeasuredAdHeight reads them
	 * in a fixed order.
	 */
	public static AdView bannerAdView = null;
	public static NativeExpressAdView nativeAdView = null;
	public static PublisherAdView publisherBannerView = null;
	/**
	 * Holds the current house-ad WebView; refreshHouseAd loads into it, so initAd must create it
	 * before the first refresh.
	 */
	static WebView houseWebView = null;
	private static CommonSurface surface = null;
	/**
	 * Assigned only by initInterstitialAd; loadInterstitial and showInterstitial call methods on
	 * it directly.
	 */
	private static InterstitialAd interstitialAd = null;
	/**
	 * At most one pending house-ad refresh timer; refreshHouseAd cancels it before making the next
	 * one.
	 */
	static Timer refreshTimer = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that first initializes this class,
	 * and timer callbacks are posted to that thread.
	 */
	static Handler handler = new Handler();
	private View placeholderView = null;

	// コンストラクター
	public CommonAd(Activity activity, View view) {
    	// アプリ情報をインスタンス化
    	CommonAd.activity = activity;
    	// Used as the package-name source for every getIdentifier lookup below.
    	context = CommonAd.activity.getBaseContext();
    	// All ad layout lookups search this view, so slots outside it are treated as absent.
    	CommonAd.rootView = view;
    	// Used only to read the purchased product ID when deciding whether to hide ads.
    	surface = new CommonSurface(context);

    	// リソースをインスタンス化
    	resources = context.getResources();

		// アナリティクス
        App app = (App)CommonAd.activity.getApplication();
        // Every analytics event in this class is sent through this tracker, which is tied to the
        // property id string resource.
        tracker = app.getTracker(App.TrackerName.APP_TRACKER, CommonAd.activity.getResources().getString(R.string.ga_property_id));
	}

	/**
	 * Maps the four AdRequest error codes to their constant names for analytics action labels; any
	 * other code gives an empty string, so the action becomes e.g. "banner " with a trailing
	 * space.
	 */
	static public String getErrorCodeName(int error) {
		String errorCodeName = "";
		switch (error) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorCodeName = "ERROR_CODE_INTERNAL_ERROR";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorCodeName = "ERROR_CODE_INVALID_REQUEST";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorCodeName = "ERROR_CODE_NETWORK_ERROR";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorCodeName = "ERROR_CODE_NO_FILL";
				break;
		}
		return errorCodeName;
	}

	/**************************************************
	 * 広告を再開
	 *************************************************/
	public static void resumeAds() {
		// AdMob
		if (resources.getBoolean(R.bool.func_ad_admob)) {
			// If both views exist, only the native view is resumed; the publisher and house views
			// are never resumed here.
			if (nativeAdView != null) {
				nativeAdView.resume();
			}
			else if (bannerAdView != null) {
				bannerAdView.resume();
			}
		}
	}

	/************************************************************
	 * インタースティシャル広告表示
	 ***********************************************************/
	public static void showInterstitial(int interval, MainActivity mainActivity) {

        // 検索窓入力中はインタースティシャルを表示しない
		String searchViewQuery = mainActivity.searchView.getQuery().toString ();
		String.format("dispAdInterstitial searchView=%s(length=%d)", searchViewQuery, searchViewQuery.length());
		// An interstitial is skipped while the user has typed a search query, so it does not cover
		// the input.
		if (searchViewQuery.length() > 0) {
			String.format("dispAdInterstitial searchView is not null");
			return;
		}
		// It is also skipped while the search box has focus, even when it is empty.
		if (mainActivity.searchView.hasFocus()) {
			String.format("dispAdInterstitial searchView has focus");
			return;
		}

		// インタースティシャル広告
		if (resources.getBoolean(R.bool.func_ad_interstitial)) {
			String.format("dispAdInterstitial interval=%d", interval);

			// An interval of 0 turns interstitials off and keeps nextInt(0) from throwing; a
			// negative interval would still throw IllegalArgumentException. With interval 5, rand
			// is 0..4, so about one call in five tries to show.
			if (interval != 0) {
		        Random random = new Random();
		        int rand = random.nextInt(interval);
		        String.format("dispAdInterstitial rand=%d", rand);
				if (rand == 0) {
					// If no ad has finished loading, the call does nothing, and this method does
					// not request a new one.
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}
			}
		}
	}

	/***********************************************************
	 * 広告初期化
	 **********************************************************/
	public static void initAd(String adPosition) {
		String.format("initAd adPosition=%s", adPosition);

		// 有料プレミアム版では非表示にする
		if (CommonSurface.isProductPaid()) {
			// Only a paid product whose ID contains "premium" hides ads; other paid products fall
			// through and still get ads.
			String paidProductID = surface.getPaidProductID();
			if (paidProductID.contains("premium")) {
				String.format("initAdHidden adPosition=%s", adPosition);
				
				String adType = getAdType(adPosition);
				if (adType != null) {
					// 広告スペースの高さを0にして非表示
					String adLayoutName = "layout_ad_" + adType + "_" + adPosition;
					int layoutResourceId = resources.getIdentifier(
							adLayoutName,
							"id",
							context.getPackageName());
					LinearLayout layout = (LinearLayout)rootView.findViewById(layoutResourceId);
					// The cast requires the slot's parent to give it margin layout params; the
					// height is set to 0 so the slot takes no space while staying in the layout.
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
					layoutParams.height = 0;
					layout.setLayoutParams(layoutParams);
				}
				
				// Premium users get no ad views and no refresh timer for this position.
				return;
			}
		}

		if (resources.getBoolean(R.bool.func_ad_admob)) {
			// AdMob
			String.format("initAdAdmob adPosition=%s", adPosition);

			// バナーまたはネイティブ広告を表示
			String adType = getAdType(adPosition);
			if (adType != null) {
				switch (adType) {
					case "banner":
						// DoubleClickバナー使用可否のリソースID
						String doubleclickBannerResourceName = "doubleclick_banner_" + adPosition;
						// getIdentifier returns 0 when no such bool exists, and getBoolean(0)
						// would then throw; that read happens only when the vendor is
						// "doubleclick", because of the short-circuit below.
						int doubleclickBannerResourceId = resources.getIdentifier(doubleclickBannerResourceName, "bool", context.getPackageName());

						// マルチウィンドウモードの場合はAdMobバナーを表示
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && CommonAd.activity.isInMultiWindowMode()) {		
							// バナー広告表示
							initBannerAd(adPosition);
							break;
						}

						// 広告ベンダーを取得
						String ratesName = "ad_rate_" + adType;
						// The rates come from "ad_rate_banner", and getKeyFromRates returns one
						// vendor key from them; anything other than "doubleclick" leads to the
						// AdMob banner.
						HashMap<String, Integer> adRates = CommonSurface.loadRates(ratesName);
						String adVendor = CommonSurface.getKeyFromRates(adRates);
						String.format("initAdAdmob adVendor=%s", adVendor);

						// DoubleClickの場合
						if (adVendor.equals("doubleclick") &&
							resources.getBoolean(doubleclickBannerResourceId)) {
							// DoubleClick バナー
							String adUnitId = CommonSurface.getResourceStringWithLanguage(CommonAd.activity, "doubleclick_unit_id_" + adType + "_" + adPosition);
							String.format("initAdDoubleclickBanner adPosition=%s adUnitId=%s", adPosition, adUnitId);

							String adLayoutName = "layout_ad_" + adType + "_" + adPosition;
							int layoutResourceId = resources.getIdentifier(
									adLayoutName,
									"id",
									context.getPackageName());
							LinearLayout layout = (LinearLayout)rootView.findViewById(layoutResourceId);
							if (layout == null) {
								return;
							}
							// A layout that already holds an ad is left as is, so repeated calls
							// do not stack banners, and publisherBannerView keeps the view shown.
							if (layout.getChildCount() > 0) { 
								return;
							}
							// AdView生成
							publisherBannerView = new PublisherAdView(CommonAd.activity);
							publisherBannerView.setAdSizes(AdSize.BANNER);
							publisherBannerView.setAdUnitId(adUnitId);
							PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
							publisherBannerView.loadAd(adRequest);
							layout.addView(publisherBannerView);
							publisherBannerView.setAdListener(new AdListener() {
								@Override
					            public void onAdLoaded() {
									if (resources.getBoolean(R.bool.func_ga)) {
										tracker.send(new HitBuilders.EventBuilder()
										    .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
										    .setAction("banner")
										    .setLabel(null)
										    .build());
									}
								}
								// On failure the DoubleClick slot falls back to an AdMob banner in
								// the same position.
								@Override
								public void onAdFailedToLoad(int error) {
									// 例外
									String errorCodeName = getErrorCodeName(error);
									String.format("initAdDoubleClickBanner onAdFailedToLoad error=%s", errorCodeName);
									if (resources.getBoolean(R.bool.func_ga)) {
										tracker.send(new HitBuilders.EventBuilder()
										    .setCategory(resources.getString(R.string.ga_event_cat_load_ad_failure))
										    .setAction("banner " + errorCodeName)
										    .setLabel(null)
										    .build());
									}
									// The type is fixed to "banner" here because this listener
									// exists only in the banner branch.
									String adLayoutName = "layout_ad_banner_" + adPosition;
									int layoutResourceId = resources.getIdentifier(adLayoutName, "id", context.getPackageName());
									LinearLayout layout = (LinearLayout)rootView.findViewById(layoutResourceId);
									if (layout == null) {
										return;
									}
									// Clearing the slot removes the failed publisher view, so
									// initBannerAd's child-count check passes and the fallback
									// banner can be added.
									layout.removeAllViews();
									// bannerAdView is checked first in getMeasuredAdHeight, so the
									// fallback banner's height is reported even though
									// publisherBannerView still refers to the removed view.
									initBannerAd(adPosition);
									return;
								}
								@Override
								public void onAdOpened() {
									if (resources.getBoolean(R.bool.func_ga)) {
										tracker.send(new HitBuilders.EventBuilder()
										    .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
										    .setAction("banner")
										    .setLabel(null)
										    .build());
									}
								}
							});
						}
						else {
							// AdMob バナー
							initBannerAd(adPosition);
						}
						break;
					case "native":
						String.format("initAdAdmobNative adPosition=%s", adPosition);

						// The slot height comes from the dimen ad_native_<position>_height; it is
						// read in pixels and converted to dp for both the size and the unit-id
						// choice.
						String adDimensionName = "ad_" + adType + "_" + adPosition + "_height";
						int adHeightResourceId = resources.getIdentifier(adDimensionName, "dimen", context.getPackageName());
						int adHeight = resources.getDimensionPixelSize(adHeightResourceId);
						// The division truncates: 300px at density 2.0 gives 150dp, and 263px at
						// density 2.0 gives 131dp.
						int adHeightDp = (int)(adHeight/resources.getDisplayMetrics().density);
						String.format("initAdAdmobNative height=%d heightDp=%d", adHeight, adHeightDp);

						String heightName = "small";
						// The bands are 250dp and up for "large", 132 to 249 for "middle" and
						// below 132 for "small"; so 150dp picks "middle" and 131dp picks "small".
						if (adHeightDp >= 250) {
							heightName = "large";
						 }
						else if (adHeightDp >= 132) {
							heightName = "middle";
						}
						String.format("getAdNativeSize height=%d heightDp=%d size=%s", adHeight, adHeightDp, heightName);
					
						// Each height band has its own unit id, e.g.
						// admob_unit_id_native_main_middle.
						String adUnitId = CommonSurface.getResourceStringWithLanguage(CommonAd.activity, "admob_unit_id_" + adType + "_" + adPosition + "_" + heightName);
						String.format("initAdAdmobNative adUnitId=%s", adUnitId);

						String adLayoutName = "layout_ad_" + adType + "_" + adPosition;
						int layoutResourceId = resources.getIdentifier(
								adLayoutName,
								"id",
								context.getPackageName());
						LinearLayout layout = (LinearLayout)rootView.findViewById(layoutResourceId);
						if (layout == null) {
							return;
						}
						// As with banners, a layout that already holds an ad is left as is.
						if (layout.getChildCount() > 0) {
							return;
						}
						// AdView生成
						nativeAdView = new NativeExpressAdView(CommonAd.activity);
						nativeAdView.setAdUnitId(adUnitId);
						// Full width with the slot's dp height, so the native ad fills the slot
						// the layout reserves.
						nativeAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, adHeightDp));
						// Unlike the DoubleClick path, the view is added before the request is
						// loaded.
						layout.addView(nativeAdView);
						AdRequest adRequest = getAdRequest();
						nativeAdView.loadAd(adRequest);

						nativeAdView.setAdListener(new AdListener() {
							@Override
				            public void onAdLoaded() {
								if (resources.getBoolean(R.bool.func_ga)) {
									tracker.send(new HitBuilders.EventBuilder()
									    .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
									    .setAction("native")
									    .setLabel(null)
									    .build());
								}
							}
							@Override
							public void onAdFailedToLoad(int error) {
								// 例外
								String errorCodeName = getErrorCodeName(error);
								String.format("initAdAdmobNative onAdFailedToLoad error=%s", errorCodeName);
								if (resources.getBoolean(R.bool.func_ga)) {
									tracker.send(new HitBuilders.EventBuilder()
									    .setCategory(resources.getString(R.string.ga_event_cat_load_ad_failure))
									    .setAction("native " + errorCodeName)
									    .setLabel(null)
									    .build());
								}
							}
							@Override
							public void onAdOpened() {
								if (resources.getBoolean(R.bool.func_ga)) {
									tracker.send(new HitBuilders.EventBuilder()
									    .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
									    .setAction("native")
									    .setLabel(null)
									    .build());
								}
							}
						});
						break;
				}
			}
		}
		else if (resources.getBoolean(R.bool.func_ad_house)) {
			// オリジナル広告
			String.format("initAdHouse adPosition=%s", adPosition);
			// This URL is the tap target; it is different from the banner URL that refreshHouseAd
			// loads into the WebView.
			String url = CommonSurface.getResourceStringWithLanguage(CommonAd.activity, "url_house");

			// WebView生成
			String adWidthName = "ad_banner_" + adPosition + "_width";
			int adWidthResourceId = resources.getIdentifier(adWidthName, "dimen", context.getPackageName());
			int adWidth = resources.getDimensionPixelSize(adWidthResourceId);
			String adHeightName = "ad_banner_" + adPosition + "_height";
			int adHeightResourceId = resources.getIdentifier(adHeightName, "dimen", context.getPackageName());
			int adHeight = resources.getDimensionPixelSize(adHeightResourceId);
			houseWebView = new WebView (CommonAd.activity);
			houseWebView.setLayoutParams(new FrameLayout.LayoutParams (adWidth, adHeight));
			// WebViewClient を設定
			houseWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// リンクをタップしたときに標準ブラウザを起動させない
					return super.shouldOverrideUrlLoading(view, url);
				}
			});

			// On ACTION_UP a tap event is sent and the house URL opens in a browsable activity;
			// returning false lets the WebView still handle the touch.
			houseWebView.setOnTouchListener(new View.OnTouchListener(){
		        @Override
		        public boolean onTouch(View view, MotionEvent event){
		            switch(event.getAction()) {
                        case MotionEvent.ACTION_UP:
			            	if (resources.getBoolean(R.bool.func_ga)) {
				                tracker.send(new HitBuilders.EventBuilder()
					            	.setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
					            	.setAction("banner_house")
					            	.setLabel(null)
				                    .build());
			            	}
			                // 指定したURLへ遷移
	                	    Intent intent = new Intent();
	                	    intent.setAction(Intent.ACTION_VIEW);
	                	    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                	    // url is the url_house value captured from initAd.
	                	    intent.setData(Uri.parse(url));
	                	    CommonAd.activity.startActivity(intent);
                            break;
                    }
		            return false;
		        }
			});
				
			// WebView初期化
			String adType = getAdType(adPosition);
			if (adType != null) {
				String adLayoutName = "layout_ad_" + adType + "_" + adPosition;
				int layoutResourceId = resources.getIdentifier(
						adLayoutName,
						"id",
						context.getPackageName());
				LinearLayout layout = (LinearLayout)rootView.findViewById(layoutResourceId);
				// Unlike the AdMob paths, any existing content in the slot is replaced rather than
				// kept.
				layout.removeAllViews();
				layout.addView(houseWebView);
				String.format("initAdHouse web view start");
		
				// WebView更新開始
				refreshHouseAd(adPosition);
			}
		}
	}

	/********************************************************
	 * インタースティシャルロード
	 *******************************************************/
	public static void loadInterstitial() {
		// AdMob
		if (resources.getBoolean(R.bool.func_ad_admob)) {
			// interstitialAd exists only when initInterstitialAd ran earlier with the same two
			// flags on.
			if (resources.getBoolean(R.bool.func_ad_interstitial)) {
				// インタースティシャルロード
				interstitialAd.loadAd(getAdRequest());
			}
		}
	}

	/*******************************************************
	 * AdMobバナー広告初期化
	 ******************************************************/
	public static void initBannerAd(String adPosition) {
		// AdMob
		String adUnitId = CommonSurface.getResourceStringWithLanguage(CommonAd.activity, "admob_unit_id_banner_" + adPosition);
		String.format("initAdAdmobBanner adPosition=%s adUnitId=%s", adPosition, adUnitId);

		String adLayoutName = "layout_ad_banner_" + adPosition;
		int layoutResourceId = resources.getIdentifier(
				adLayoutName,
				"id",
				context.getPackageName());
		LinearLayout layout = (LinearLayout)rootView.findViewById(layoutResourceId);
		if (layout == null) {
			return;
		}
		// A layout that already holds an ad is left as is, and so is bannerAdView.
		if (layout.getChildCount() > 0) { 
			return;
		}
		// AdView生成
		bannerAdView = new AdView(CommonAd.activity);
		bannerAdView.setAdUnitId(adUnitId);
		// The "main" position uses a smart banner that adapts to screen width; every other
		// position gets the fixed banner size.
		if (adPosition.equals("main")) {
			// メイン広告はスマートバナー
			bannerAdView.setAdSize(AdSize.SMART_BANNER);
		}
		else {
			bannerAdView.setAdSize(AdSize.BANNER);
		}
		// The view is added before the request is loaded.
		layout.addView(bannerAdView);
		AdRequest adRequest = getAdRequest();
		bannerAdView.loadAd(adRequest);
		bannerAdView.setAdListener(new AdListener() {
			@Override
            public void onAdLoaded() {
				if (resources.getBoolean(R.bool.func_ga)) {
					tracker.send(new HitBuilders.EventBuilder()
					    .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
					    .setAction("banner")
					    .setLabel(null)
					    .build());
				}
			}
			@Override
			public void onAdFailedToLoad(int error) {
				// 例外
				String errorCodeName = getErrorCodeName(error);
				String.format("initAdAdmobBanner onAdFailedToLoad error=%s", errorCodeName);
				if (resources.getBoolean(R.bool.func_ga)) {
					tracker.send(new HitBuilders.EventBuilder()
					    .setCategory(resources.getString(R.string.ga_event_cat_load_ad_failure))
					    .setAction("banner " + errorCodeName)
					    .setLabel(null)
					    .build());
				}
			}
			@Override
			public void onAdOpened() {
				if (resources.getBoolean(R.bool.func_ga)) {
					tracker.send(new HitBuilders.EventBuilder()
					    .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
					    .setAction("banner")
					    .setLabel(null)
					    .build());
				}
			}
		});
	}

	/******************************************************
	 * インタースティシャル広告初期化
	 ******************************************************/
	public static void initInterstitialAd(String adPosition) {
		if (resources.getBoolean(R.bool.func_ad_admob)) {
			// インタースティシャル広告
			if (resources.getBoolean(R.bool.func_ad_interstitial)) {
				// The unit id is named per position, e.g. admob_unit_id_interstitial_main, and a
				// later call replaces the previous interstitial object.
				String adUnitId = CommonSurface.getResourceStringWithLanguage(context, "admob_unit_id_interstitial_" + adPosition);
				interstitialAd = new InterstitialAd(CommonAd.activity.getBaseContext());
				interstitialAd.setAdUnitId(adUnitId);
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int error) {
						// 例外
						String errorCodeName = getErrorCodeName(error);
						String.format("onAdFailedToLoad interstitial error=%s", errorCodeName);
		            	if (resources.getBoolean(R.bool.func_ga)) {
			                tracker.send(new HitBuilders.EventBuilder()
				    	        .setCategory(resources.getString(R.string.ga_event_cat_load_ad_failure))
					            .setAction("interstitial " + errorCodeName)
					            .setLabel(null)
				                .build());
		            	}
					}
					@Override
					public void onAdLoaded() {
		            	if (resources.getBoolean(R.bool.func_ga)) {
			                tracker.send(new HitBuilders.EventBuilder()
				    	        .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
					            .setAction("interstitial")
					            .setLabel(null)
				                .build());
		            	}
					}
					@Override
					public void onAdOpened() {
		            	if (resources.getBoolean(R.bool.func_ga)) {
			                tracker.send(new HitBuilders.EventBuilder()
				    	        .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
					            .setAction("interstitial")
					            .setLabel(null)
				                .build());
		            	}
					}
				});
			}
		}
	}

	/******************************************************
	 * オリジナル広告更新
	 *****************************************************/
	public static void refreshHouseAd(final String adPosition) {
    	String.format("refreshAdHouse adPosition=%s", adPosition);

    	// タイマーリセット
    	if (refreshTimer != null) {
    		refreshTimer.cancel();
    		refreshTimer.purge();
    		refreshTimer = null;
    	}

		final String languageCode = CommonSurface.getLanguageCode();

		// 広告サイズを取得
    	int width = 0;
    	// If getAdType returns null, the name contains "null", getIdentifier returns 0 and the
    	// width stays 0.
    	String adWidthName = "ad_" + getAdType(adPosition) + "_" + adPosition + "_width";
    	int adWidthResourceId = resources.getIdentifier(adWidthName, "dimen", context.getPackageName());
    	// getIdentifier returns 0 for a missing resource, so a missing dimen sends 0 to the server
    	// instead of throwing.
    	if (adWidthResourceId > 0) {
    		width = resources.getDimensionPixelSize(adWidthResourceId);
    	}
    	String.format("getAdWidth adPosition=%s width=%d", adPosition, width);

    	int height = 0;
    	String adHeightName = "ad_" + getAdType(adPosition) + "_" + adPosition + "_height";
    	int adHeightResourceId = resources.getIdentifier(adHeightName, "dimen", context.getPackageName());
    	if (adHeightResourceId > 0) {
    		height = resources.getDimensionPixelSize(adHeightResourceId);
    	}
    	String.format("getAdHeight adPosition=%s height=%d", adPosition, height);

		// 広告をロード
		String imageUrl = resources.getString(R.string.web_api_url) + "load_banner_file.php?" +
    		"fk=" + CommonAd.activity.getPackageName() +
    		"&lc=" + languageCode +
    		"&w=" + Integer.toString(width) +
    		"&h=" + Integer.toString(height);
		String.format("refreshAdHouse imageUrl=%s", imageUrl);
		// The cache is cleared so each refresh fetches a fresh banner instead of a cached page at
		// the same URL.
		houseWebView.clearCache(true);
		houseWebView.loadUrl(imageUrl);

    	// Google Analytics
    	if (resources.getBoolean(R.bool.func_ga)) {
        	tracker.send(new HitBuilders.EventBuilder()
        		.setCategory(resources.getString(R.string.ga_event_cat_load_ad))
        		.setAction("banner_house")
        		.setLabel(null)
            	.build());
        }

    	// 広告更新タイマー設定
    	final int iRefreshTime = resources.getInteger(R.integer.ad_refresh_time);
    	String.format("refreshAdHouse iRefreshTime=%d", iRefreshTime);

    	// A daemon timer thread, so a pending refresh does not keep the process alive.
    	refreshTimer = new Timer(true);
    	// One-shot task that calls refreshHouseAd again, which cancels this timer and schedules
    	// the next one, so reloads keep going every iRefreshTime seconds until the timer is
    	// cancelled or the activity finishes.
    	refreshTimer.schedule(new TimerTask() {
        	@Override
        	public void run() {
                // 描画はメインスレッドからしかできないためハンドラに任せる
                handler.post(new Runnable() {
                	@Override
                	public void run() {
                        String.format("refreshAdHouse ad timer %ds past", iRefreshTime);

                        // 終了したアクティビティの広告は更新しない
                        if (CommonAd.activity.isFinishing()) {
                            refreshTimer.cancel();
                            return;
                        }
                		// Calling back in reloads the ad and arms a fresh timer, so the cycle
                		// repeats.
                		refreshHouseAd(adPosition);
                	}
            	});
        	}
        	// iRefreshTime秒後に広告を再読み込みする
    	}, iRefreshTime * 1000L);
	}

	// 広告タイプを取得
	private static String getAdType(String adPosition) {
    	String adType = null;

		// バナー？
    	String bannerLayoutName = "layout_ad_banner_" + adPosition;
		int layoutResourceId = resources.getIdentifier(
				bannerLayoutName,
				"id",
				context.getPackageName());
		// The banner slot is checked first, so a position with both slots counts as "banner"; with
		// neither, the result is null.
		if (rootView.findViewById(layoutResourceId) != null) {
			adType = "banner";
		}
		else {
			// ネイティブ広告
			String nativeLayoutName = "layout_ad_native_" + adPosition;
			layoutResourceId = resources.getIdentifier(
					nativeLayoutName,
					"id",
					context.getPackageName());
			if (rootView.findViewById(layoutResourceId) != null) {
				adType = "native";
			}
		}
    	String.format("getAdType adPosition=%s adType=%s", adPosition, adType);
    	return adType;
	}

	// 広告リクエスト生成
	static public AdRequest getAdRequest() {
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// テストデバイスIDを登録
		String[] deviceIds = resources.getStringArray(R.array.admob_test_device_id);
		// When func_ad is false, every configured device id is registered as a test device; when
		// it is true, no test devices are added.
		if (!resources.getBoolean(R.bool.func_ad)) {
			for (int i = 0; i < deviceIds.length; i++) {
				adRequestBuilder.addTestDevice(deviceIds[i]);
			}
		}

		return adRequestBuilder.build();
	}

	static public int getMeasuredAdHeight() {
		int height = 0;

		// 実測して広告高さを取得
		if (bannerAdView != null) {
			height = bannerAdView.getMeasuredHeight();
		}
		else if (publisherBannerView != null) {
			height = publisherBannerView.getMeasuredHeight();
		}
		else if (nativeAdView != null) {
			height = nativeAdView.getMeasuredHeight();
		}
		else if (houseWebView != null) {
			height = houseWebView.getMeasuredHeight();
		}

		String.format("getMeasuredAdHeight height=%d", height);
		return height;
	}
}
