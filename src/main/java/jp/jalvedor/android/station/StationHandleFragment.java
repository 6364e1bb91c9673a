/*
 * Shows a compact handle for one selected station or spot, built from the fragment's arguments
 * Bundle, and lets the user open its detail view or add the station to a route. onAttach takes the
 * host activity as MainActivity and as all five listener interfaces. onCreateView reads the float
 * status once, and that value picks the card or plain layout and governs every later CardView
 * cast. onResume fills the views from argument keys such as data_type, station_cd or spot_cd. The
 * route button is shown only for stations whose route code is not yet stored in the ROUTE
 * preference, and openContentFlag keeps onResume from opening the detail view a second time.
 */
package jp.jalvedor.android.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.Route;
import jp.jalvedor.android.surface.MainActivity;

public class StationHandleFragment extends Fragment {
	/**
	 * Implemented by the host activity; it receives the whole arguments Bundle of this handle when
	 * the detail view should open, either from a card tap or from onResume.
	 */
	public interface OpenStationContentFragmentListener {
		void openStationContent(Bundle arguments);
	}

	
	/**
	 * Called by onResume when the arguments are missing or lack data_type, so the host can react
	 * when there is nothing to display.
	 */
	public interface RemoveBackStackFragmentsListener {
		void removeBackStackFragments();
	}


	/**
	 * The route button in initViews always passes bCache as false.
	 */
	public interface AddRouteListener {
		public void addRoute(Route route, boolean bCache);
	}


	/**
	 * Queried once per onCreateView; a result of 1 or less selects the card layout, anything
	 * larger the plain layout.
	 */
	public interface GetLayoutFloatStatusListener {
		int getLayoutFloatStatus();
	}


	/**
	 * Called at the end of every onResume that fills the views, always with st_handle and 0.
	 */
	public interface DisplayTutorialListener {
		void showTutorial(String sDispType, int iFragmentNum);
	}


	/**
	 * Created anew on each attach with the host context; supplies route codes, route names and the
	 * country function check.
	 */
	CommonSurface commonSurface;
	
	/** LayoutFloat の状態を int で保持
	 */
	private int layoutFloatStatus = 0;
	
	/**
	 * All five listener fields point at the same host activity and are set only in onAttach, so
	 * they stay null until the fragment is attached.
	 */
	private OpenStationContentFragmentListener openStationContentListener;
	
	private RemoveBackStackFragmentsListener removeBackStackListener;
	
	AddRouteListener addRouteListener;
	
	private GetLayoutFloatStatusListener layoutFloatStatusListener;

	private DisplayTutorialListener displayTutorialListener;

	public ImageView kindIconView;
	public FloatingActionButton routeFab;
	public ImageView kindIconImage;
	public TextView stationNameView;
	public TextView stationNameA1View;
	public TextView prefNameView;
	public LinearLayout routeAnimOuter;
	private TextView routeName;
	/**
	 * Holds one page per group of station numbers; onResume appends the pages and drives the
	 * flipping.
	 */
	private ViewFlipper stationNumberFlipper;
	public View handleView;
	public View rootView;
	
	/**
	 * Same object as the listeners; used for the package name, resources, the inflater and default
	 * preferences.
	 */
	MainActivity mainActivity;
	private static final Pattern stationCodePattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");
	
	Timer timer = null;
	Handler handler = new Handler();

	/** ステーションハンドルを選択時、詳細表示に切り替える際 true に設定
	 * このTRUEの時、すでに詳細表示Fragmentが起動されているため、openStationContent() は発火しない
	 */
	private boolean openContentFlag = false;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/** context を各リスナーとして保持
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The cast runs before any interface check, so a host that is not a MainActivity fails
		// here with ClassCastException.
		mainActivity = (MainActivity) context;
		commonSurface = new CommonSurface (context);
		
		// Each missing interface throws ClassCastException, which stops the attachment before the
		// fragment is used.
		if (context instanceof OpenStationContentFragmentListener) {
			this.openStationContentListener = (OpenStationContentFragmentListener) context;
		} else throw new ClassCastException("context が OpenStationContentFragmentListener を実装していません.");

		
		if (context instanceof RemoveBackStackFragmentsListener) {
			this.removeBackStackListener = (RemoveBackStackFragmentsListener) context;
		} else throw new ClassCastException("context が RemoveBackStackFragmentsListener を実装していません.");

		
		if (context instanceof AddRouteListener) {
			this.addRouteListener = (AddRouteListener) context;
		} else throw new ClassCastException("context が AddRouteListener を実装していません.");
		
		if (context instanceof GetLayoutFloatStatusListener) {
			this.layoutFloatStatusListener = (GetLayoutFloatStatusListener) context;
		} else throw new ClassCastException("context が GetLayoutFloatStatusListener を実装していません.");
		
		if (context instanceof DisplayTutorialListener) {
			this.displayTutorialListener = (DisplayTutorialListener) context;
		} else throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
	}


	/** インスタンスを保持する
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance survives configuration changes, so openContentFlag and
		// layoutFloatStatus carry over while onCreateView builds fresh views.
		setRetainInstance(true);
	}


	/**
	 * フロントビュー rootView 生成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here only; initViews and onResume rely on it matching the inflated layout, because
		// a status of 1 or less means handleView is a CardView.
		layoutFloatStatus = layoutFloatStatusListener.getLayoutFloatStatus();
		
		String.format("onCreateView iLayoutFloatStatus=%d", layoutFloatStatus);
		
		if (layoutFloatStatus <= 1) {
			rootView = inflater.inflate(R.layout.fr_station_handle_card, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fr_station_handle, container, false);
		}

		initViews(rootView);

		return rootView;
	}


	/**
	 * View の初期化
	 */
	private void initViews(View rootView) {
		handleView = rootView.findViewById(R.id.st_handle);
		kindIconView = (ImageView) rootView.findViewById(R.id.st_handle_station_kind_ic);
		routeFab = (FloatingActionButton) rootView.findViewById(R.id.st_handle_route);
		kindIconImage = (ImageView) rootView.findViewById(R.id.st_handle_station_kind_ic);
		stationNameView = (TextView) rootView.findViewById(R.id.st_handle_station_name_u);
		stationNameA1View = (TextView) rootView.findViewById(R.id.st_handle_station_name_a1);
		prefNameView = (TextView) rootView.findViewById(R.id.st_handle_pref_name);
		routeAnimOuter = (LinearLayout) rootView.findViewById(R.id.route_anim_outer);
		routeName = (TextView) rootView.findViewById(R.id.route_name);
		stationNumberFlipper = (ViewFlipper) rootView.findViewById(R.id.st_handle_station_number_outer);

		// Transition names are available only from API 21 (Lollipop); older versions skip this
		// step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			handleView.setTransitionName("stHandle");
		}

		String.format("initViews iLayoutFloatStatus=%d", layoutFloatStatus);
		
		if (layoutFloatStatus <= 1) {
			// The card_margin dimension in pixels is used both as the card elevation and as its
			// corner radius.
			int radius = getResources().getDimensionPixelSize(R.dimen.card_margin);
			
			CardView cardView = (CardView) handleView;
			ViewCompat.setElevation(cardView, radius);
			
			// 小さい角丸をいれる
			cardView.setRadius(radius);
			
			// カードタッチでステーション詳細表示
			handleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openStationContent();
				}
			});
		}
		
		// The route button is only shown or hidden here when the country supports the route
		// function; otherwise it keeps the visibility set in the layout.
		if(commonSurface.hasCountryFunction("route")) {
			toggleStationHandleRoute();
		}
		
		// ルートへ追加ボタン
		routeFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Route code and name are read at click time from the current arguments, so the
				// route passed to the host always matches what the handle shows.
				String sRouteCd = commonSurface.getRouteCd(mainActivity, getArguments());
				String sRouteName = commonSurface.getRouteName(mainActivity, getArguments());
				final Route route = new Route(sRouteCd, sRouteName);
				addRouteListener.addRoute(route, false);
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	/** ハンドルの表示内容をセットする
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 表示済みなら何もしない
		if (stationNameView.getText().length() > 0) {
			return;
		}


		// With no arguments or no data_type nothing is filled, and the host is asked to remove
		// back stack fragments instead.
		if (getArguments() == null || !getArguments().containsKey("data_type")) {
			// 表示するデータが無い時
			removeBackStackListener.removeBackStackFragments();
			return;
		}


		String.format("onResume data_type=%s bOpenContentFlg=%s", getArguments().get("data_type").toString(), (this.openContentFlag ? "true" : "false") );
		
		String.format("dispStationHandle");
		// Each key read with get(...).toString() is required: a missing key returns null and
		// toString then throws NullPointerException.
		String sDataset = getArguments().get("dataset").toString();
		String sDataType = getArguments().get("data_type").toString();

		String.format("dispStationHandle dataset=%s data_type=%s", sDataset, sDataType);
		
		int resId;
		
		// Any data_type other than st is handled as a spot.
		if (sDataType.equals("st")) { // ステーション

			String.format("dispStationHandleStation");

			String sStationCode = getArguments().get("station_cd").toString();
			String sStationName = getArguments().get("station_name").toString();
			String sStationUnique = getArguments().get("station_unique").toString();
			String sPrefName = getArguments().get("pref_name").toString();
			String sStationKind = getArguments().get("station_kind").toString();
			String sStationNumberStr = getArguments().get("station_number_str").toString();

			// 駅名ユニーク
			sStationUnique = CommonSurface.getStationUniqueWithoutPrefName(sStationUnique, sPrefName);
			// The unique part, with the prefecture removed, is added in brackets; e.g.
			// station_name Foo with a remaining unique part North is shown as Foo (North).
			if (sStationUnique.length() > 0) {
				sStationName += " (" + sStationUnique + ")";
			}
			
			String packageName = mainActivity.getPackageName();
			Resources res = mainActivity.getResources();
			
			// 駅ハンドルの背景色セット

			// 初期値設定
			String sId = "st_handle_bg";
			// getIdentifier looks a resource up by name at runtime and returns 0 when no such
			// resource exists.
			resId = res.getIdentifier(sId, "color", packageName);

			String.format("dispStationHandleStation sId=%s resId=%s", sId, resId);
			
			String.format("dispStationHandleStation iLayoutFloatStatus=%d", layoutFloatStatus);
			
			// カードビューとそれ以外で背景色をセット
			if (layoutFloatStatus <= 1) {
				((CardView) handleView).setCardBackgroundColor(res.getColor(resId));
			} else {
				handleView.setBackgroundColor(res.getColor(resId));
			}

			stationNameView.setText(sStationName);
			prefNameView.setText(sPrefName);

			// 駅名ALTの右側に、都道府県名のサイズ分の空白を作る
			prefNameView.measure(0, 0);
			// measure(0, 0) passes UNSPECIFIED specs, so the width is the text's natural width
			// before any layout pass.
			int iWidthPrefName = prefNameView.getMeasuredWidth();

			String.format("dispStationHandleStation iWidthPrefName=%d", iWidthPrefName);
			
			
			// 駅名ALT
			// RightMarginをセット
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) stationNameA1View.getLayoutParams();
			params.rightMargin = iWidthPrefName;
			stationNameA1View.setLayoutParams(params);
			// The alternate name view is set to GONE when empty so it takes no space; otherwise it
			// shows station_name_a1.
			if (getArguments().get("station_name_a1").toString().length() > 0) {
				stationNameA1View.setVisibility(View.VISIBLE);
				stationNameA1View.setText(getArguments().get("station_name_a1").toString());
			} else {
				stationNameA1View.setVisibility(View.GONE);
			}

			stationNameView.setEllipsize(TextUtils.TruncateAt.END);
			stationNameA1View.setEllipsize(TextUtils.TruncateAt.END);

			
			// 駅種別アイコンセット
			sId = "st_handle_bg"; // 初期化
			if (sStationKind.length() <= 0 || sStationKind.equals("0")) {
				;
			} else {
				// The icon name is built from the kind, e.g. station_kind 3 looks up the drawable
				// tpt_kind_3.
				sId = "drawable/tpt_kind_" + sStationKind;
				resId = res.getIdentifier(sId, "drawable", packageName);
			}

			// 種別アイコンが拾えなかったとき
			if (resId == 0) {
				// A kind with no matching drawable falls back to the kind number in the
				// station_kind_default integer resource.
				int iStationKind = res.getInteger(R.integer.station_kind_default);
				sId = "drawable/tpt_kind_" + Integer.toString(iStationKind);

				resId = res.getIdentifier(sId, "drawable", packageName);
			}

			String.format("dispStationHandleStation station_cd=%s station_name=%s station_kind=%s station_number_str=%s pref_name=%s sId=%s", sStationCode, sStationName, sStationKind, sStationNumberStr, sPrefName, sId);
			
			kindIconImage.setImageDrawable(res.getDrawable(resId));

			
			// 駅番号
			if (sStationNumberStr.length() > 0) {
				
				// 駅番号のアニメーションを作成
				
				// アニメーション用フェードイン
				AlphaAnimation inFade = new AlphaAnimation(0.0f, 1.0f);
				// Both page animations last 250 ms and move by one station-name height: a new page
				// rises from below while the old one leaves upward, each also fading.
				inFade.setDuration(250);
				
				// アニメーション用スライドイン
				TranslateAnimation inSlide = new TranslateAnimation(
						0, 0, res.getDimensionPixelSize(R.dimen.st_handle_station_name_height), 0);
				inSlide.setDuration(250);
				
				// false lets each child animation keep its own interpolator instead of sharing
				// one.
				AnimationSet inAnimation = new AnimationSet(false);
				inAnimation.addAnimation(inFade);
				inAnimation.addAnimation(inSlide);
				
				// アニメーション用フェードアウト
				AlphaAnimation outFade = new AlphaAnimation(1.0f, 0.0f);
				outFade.setDuration(250);
				
				// アニメーション用スライドアウト
				TranslateAnimation outSlide = new TranslateAnimation(
						0, 0, 0, -res.getDimensionPixelSize(R.dimen.st_handle_station_name_height));
				outSlide.setDuration(250);
				
				AnimationSet outAnimation = new AnimationSet(false);
				outAnimation.addAnimation(outFade);
				outAnimation.addAnimation(outSlide);

				stationNumberFlipper.setInAnimation(inAnimation);
				stationNumberFlipper.setOutAnimation(outAnimation);

				int iCnt = 0;

				LayoutInflater inflater = mainActivity.getLayoutInflater();

				LinearLayout view = (LinearLayout) inflater.inflate(R.layout.st_handle_station_number_inner, null);
				// How many station numbers fit on one flipper page.
				int iStationNum = res.getInteger(R.integer.st_handle_station_number_num);

				// 駅番号と色を抽出
				final Pattern tagPattern = Pattern.compile("([^,]+),([A-F0-9]+)#");
				Matcher tagMatcher = tagPattern.matcher(sStationNumberStr);


				while(tagMatcher.find()){
					iCnt++;

					// 1ページ分を超えたら、それまでのページを追加
					if (iCnt >= 2 && iCnt % iStationNum == 1) {
						stationNumberFlipper.addView(view);

						// Auto start and the 3.5 s interval are set only once a second page
						// exists.
						stationNumberFlipper.setAutoStart(true);
						stationNumberFlipper.setFlipInterval(3500); // 3.5秒毎に切り替え

						// 新しいページを作成
						view = (LinearLayout) inflater.inflate(R.layout.st_handle_station_number_inner, null);
					}

					String sStationNumber = tagMatcher.group(1);

					// The FF prefix makes the parsed colour fully opaque; only uppercase hex
					// digits match the pattern, so lowercase entries are not found.
					final int iStationNumberColor = Color.parseColor( "#FF" + tagMatcher.group(2) );

					String.format("dispStationHandleStation station_number(%d) station_number=%s station_number_color=%s", iCnt, sStationNumber, tagMatcher.group(2) );

					TextView stationNumberView = (TextView) inflater.inflate(R.layout.st_handle_station_number, null);
					stationNumberView.setText(sStationNumber);

					// 背景用 drawable を作成
					GradientDrawable drawable = new GradientDrawable();

					// 枠線の太さと色指定
					drawable.setStroke(4, Color.parseColor("#00FFFFFF")); // 枠線

					// 角の丸みを指定
					drawable.setCornerRadius(0);
					
					// 色を指定
					drawable.setColor(iStationNumberColor); // 塗りつぶし

					// setBackground exists from API 16 (Jelly Bean); older versions use
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						stationNumberView.setBackground(drawable);
					} else {
						stationNumberView.setBackgroundDrawable(drawable);
					}

					view.addView(stationNumberView);
				} // while

				// The last, possibly partial, page is always added; with no matched entry this is
				// a single empty page.
				stationNumberFlipper.addView(view);
				stationNumberFlipper.startFlipping();

				// When everything fits on one page there is nothing to flip, so flipping stops
				// again: with 2 per page, 2 entries stop and 3 entries keep flipping.
				if (iCnt <= iStationNum) {
					stationNumberFlipper.stopFlipping();
				}
			}
			

			// routeName is filled from station_name_u, a key separate from the station_name shown
			// above.
			routeName.setText(getArguments().get("station_name_u").toString());

		} else { // スポット

			String.format("dispStationHandleStation");

			String sSpotCode = getArguments().get("spot_cd").toString();
			String sSpotName = getArguments().get("spot_name").toString();
			String sPrefName = getArguments().get("pref_name").toString();
			String sSpotKind = getArguments().get("spot_kind").toString();
			
			String packageName = mainActivity.getPackageName();
			Resources res = mainActivity.getResources();
			
			// 施設ハンドルの背景色セット
			String sId = "st_handle_spot_bg" + "_" + sSpotKind.substring(0, Math.min(1, sSpotKind.length()));
			resId = res.getIdentifier(sId, "color", packageName);
			
			
			// 種別色が拾えなかったとき
			if (resId == 0) {
				// Spots without a kind-specific colour use the same background as stations.
				sId = "st_handle_bg";
				
				resId = res.getIdentifier(sId, "color", packageName);
			}

			String.format("dispStationHandleSpot sId=%s resId=%s", sId, resId);
			
			String.format("dispStationHandleSpot iLayoutFloatStatus=%d", layoutFloatStatus);
			

			// カードビューとそれ以外で背景色をセット
			if (layoutFloatStatus <= 1) {
				((CardView) handleView).setCardBackgroundColor(res.getColor(resId));
			} else {
				handleView.setBackgroundColor(res.getColor(resId));
			}

			stationNameView.setText(sSpotName);
			prefNameView.setText(sPrefName);
			// For spots the second text line holds spot_kind_name instead of an alternate station
			// name.
			stationNameA1View.setText(getArguments().get("spot_kind_name").toString());
			
			// 施設種別アイコンセット
			if (sSpotKind.length() <= 0 || sSpotKind.equals("0")) {
				;
			} else {
				// The icon uses the first two characters of the kind, e.g. kind 23 gives
				// sp_kind_23.
				sId = "drawable/sp_kind_" + sSpotKind.substring(0, 2);
				resId = res.getIdentifier(sId, "drawable", packageName);
			}

			// 種別アイコンが拾えなかったとき
			if (resId == 0) {
				// With no matching icon, the number in the spot_kind_default integer resource is
				// used instead.
				int iSpotKind = res.getInteger(R.integer.spot_kind_default);
				sId = "drawable/sp_kind_" + Integer.toString(iSpotKind);

				resId = res.getIdentifier(sId, "drawable", packageName);
			}

			String.format("dispStationHandleSpot spot_cd=%s spot_name=%s spot_kind=%s pref_name=%s sId=%s", sSpotCode, sSpotName, sSpotKind, sPrefName, sId);
			
			kindIconImage.setImageDrawable(res.getDrawable(resId));

			stationNameView.setEllipsize(TextUtils.TruncateAt.END);
			stationNameA1View.setEllipsize(TextUtils.TruncateAt.END);


			// Spots have no station numbers, so the flipper is hidden.
			stationNumberFlipper.setVisibility(View.GONE);
		}

		
		// The detail view opens automatically only for dataset stationInfoByOtherStation, and only
		// while openContentFlag is false, so it is not opened a second time.
		if (!openContentFlag && getArguments().containsKey("dataset")) {
			final String sDataset2 = getArguments().get("dataset").toString();
			
			String.format("onResume dataset=%s", sDataset2);
			switch (sDataset2) {
			case "stationInfoByOtherStation":
				openStationContent();
				break;

			default:
				break;
			}
		}
		
		// Runs on every resume that filled the views, for both stations and spots.
		displayTutorialListener.showTutorial("st_handle", 0);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	/**
	 * Google Analytics へ画面表示を送信
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Google analytics integration.
		if (getResources().getBoolean(R.bool.func_ga) == true) {
			App application = (App) mainActivity.getApplication();

			Tracker tracker = application.getTracker(App.TrackerName.APP_TRACKER,
					getResources().getString(R.string.ga_property_id));

			tracker.enableAdvertisingIdCollection(true);
			tracker.setScreenName(getClass().getSimpleName());
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	// ルート追加ボタンの表示・非表示を切り替える
	public final void toggleStationHandleRoute() {
		// ルートボタン表示要否
		// データ種別－駅限定
		// 既存ルート選択のID一覧の中に合致ID存在しない時のみ表示 

		String.format("isStationHandleRouteShouldBeDisplayed");
		// data_type must be present in the arguments; any type other than st hides the button.
		String sDataType = getArguments().get("data_type").toString();

		boolean bDisplay = true; // 初期化

		String.format("isStationHandleRouteShouldBeDisplayed sDataType=%s", sDataType);

		// データ種別判定
		if (sDataType.equals("st") == false) {
			bDisplay = false;
		} else {
			String sRouteCd = CommonSurface.getRouteCd(mainActivity, getArguments());

			String.format("isStationHandleRouteShouldBeDisplayed sRouteCd=%s", sRouteCd);

			// 既存ルート選択読み込み

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

			// 取得、デフォルト値：""
			String sRoute = preferences.getString("ROUTE", "");

			String.format("isStationHandleRouteShouldBeDisplayed load preferences ROUTE=%s", sRoute);

			// ROUTE判定
			final Pattern tagPattern = Pattern.compile(sRouteCd + "\\|([^#]+)#");
			Matcher tagMatcher = tagPattern.matcher(sRoute);

			if (tagMatcher.find() == true) {
				bDisplay = false;
			}
		}

		String.format("isStationHandleRouteShouldBeDisplayed bDisplay=%s", (bDisplay ? "Y" : "N") );

		String.format("toggleDisplayStationHandleRoute bDisplay=%s", (bDisplay ? "Y" : "N"));

		// 表示・非表示
		if (routeFab != null) {
			int iVisibility = routeFab.getVisibility();

			String.format("toggleDisplayStationHandleRoute iVisibility=%d", iVisibility);

			// Width and height set the slide distance and put the rotation pivot at the button's
			// centre.
			int iRouteWidth = getResources().getDimensionPixelSize(R.dimen.st_handle_route_width);
			int iRouteHeight = getResources().getDimensionPixelSize(R.dimen.st_handle_route_height);

			if (bDisplay == true) {
				// The animation plays only when the button goes from hidden to shown; a button
				// that is already visible simply stays visible.
				if(iVisibility == View.INVISIBLE || iVisibility == View.GONE) {

					String.format("toggleDisplayStationHandleRoute animate go");

					// The button slides in from one button width to the right, turns from 180 to 0
					// degrees and fades in, all over 500 ms.
					TranslateAnimation inSlide = new TranslateAnimation(iRouteWidth, 0, 0, 0);
					inSlide.setDuration(500);

					AlphaAnimation inFade = new AlphaAnimation(0.0f, 1.0f);
					inFade.setDuration(500);

					RotateAnimation inRotate = new RotateAnimation(180, 0, iRouteWidth / 2,
							iRouteHeight / 2);
					inRotate.setDuration(500);

					AnimationSet inAnimation = new AnimationSet(false);
					inAnimation.addAnimation(inFade);
					inAnimation.addAnimation(inRotate);
					inAnimation.addAnimation(inSlide);

					routeFab.startAnimation(inAnimation);
					routeFab.setVisibility(View.VISIBLE);
				} else {
					String.format("toggleDisplayStationHandleRoute keep visible");
					routeFab.setVisibility(View.VISIBLE);
				}
			} else {
				if(iVisibility == View.VISIBLE) {
					String.format("toggleDisplayStationHandleRoute animate return");

					// Mirror of the show animation: it slides one width to the right, turns to 180
					// degrees and fades out. INVISIBLE keeps the button's space in the layout.
					TranslateAnimation outSlide = new TranslateAnimation(0, iRouteWidth, 0, 0);
					outSlide.setDuration(500);

					AlphaAnimation outFade = new AlphaAnimation(1.0f, 0.0f);
					outFade.setDuration(500);

					RotateAnimation outRotate = new RotateAnimation(0, 180, iRouteWidth / 2,
							iRouteHeight / 2);
					outRotate.setDuration(500);

					AnimationSet outAnimation = new AnimationSet(false);
					outAnimation.addAnimation(outFade);
					outAnimation.addAnimation(outRotate);
					outAnimation.addAnimation(outSlide);

					routeFab.startAnimation(outAnimation);
					routeFab.setVisibility(View.INVISIBLE);
				} else {
					String.format("toggleDisplayStationHandleRoute keep invisible");
					routeFab.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			String.format("toggleDisplayStationHandleRoute fabStHandleRoute has gone");
		}
	}


	public final void openStationContent() {
		String sDataType = getArguments().get("data_type").toString();

		String.format("openStationContent data_type=%s", sDataType);

		// An empty data_type opens nothing and leaves openContentFlag unchanged.
		if (sDataType.length() == 0) {
			return;
		}

		// 詳細画面に切り替え済みサイン ON
		this.openContentFlag = true;
		
		// The flag is set before calling the host, so later resumes do not open the content again.
		openStationContentListener.openStationContent(getArguments());
	}
}
