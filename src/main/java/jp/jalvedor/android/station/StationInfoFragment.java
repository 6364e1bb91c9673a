/*
 * Shows the detail page for a station or a spot: a child handle fragment, an optional map that
 * cannot be moved, line sections for four line kinds (train, bus, international air, domestic
 * air), and spot details with lists of nearby spots. onAttach takes every listener interface from
 * the host activity, and all loading and navigation go through them; the public methods
 * showStationInfo, addStationInfoLines, showSpotInfo, setMapMarkers and showLoadFailure take the
 * loaded rows and rebuild views inside bodyOuter. For a station, onResume calls loadStationInfo
 * and the first line page is shown. loadNextLineList then requests each further line kind, and
 * when that chain ends it asks for nearby stations with the dataset that setMapMarkers treats as
 * its first pass. That pass requests spots, and the second pass fills the spot lists. The marker
 * info window needs both the marker pass and the photo thumbnail, so openMarkerInfoWindow is
 * called after each of them and whichever arrives last opens the window.
 */
package jp.jalvedor.android.station;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.Route;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Implements OnMapReadyCallback so that getMapAsync in initViews delivers the map to onMapReady.
 * It also implements the handle fragment's AddRouteListener so that addRoute can be passed on to
 * the host activity. Most fields are public and hold views and list data that several methods
 * rebuild in place, so changing one method usually means checking the others that touch the same
 * field.
 */
public class StationInfoFragment extends Fragment implements OnMapReadyCallback,
		StationHandleFragment.AddRouteListener {

	/**
	 * Set by onCreateView to the inflated layout. initViews, showSpotInfo and the map lookup
	 * search it for views by id.
	 */
	public View rootView;
	/**
	 * Holds the StationHandleFragment added in initViews. On API 21 and above it also carries the
	 * transition name used for the pulling animation.
	 */
	public LinearLayout handleOuter;
	/**
	 * Vertical container that gets line sections, the failure view, the spot detail block and one
	 * block per spot type added and removed at runtime. Every show method assumes initViews has
	 * already set it.
	 */
	public LinearLayout bodyOuter;
	/**
	 * Stays null when func_map is false or the layout has no st_info_map. Each lifecycle forward
	 * checks it and swallows map exceptions.
	 */
	public MapView mapView;
	/**
	 * Null until onMapReady runs. setMapMarkers and openMarkerInfoWindow return at once while it
	 * is null, so marker rows that arrive before the map is ready are dropped rather than queued.
	 */
	public GoogleMap googleMap = null;

	/**
	 * Built in initViews as a 500 ms fade-in played together with a 100 pixel upward slide.
	 */
	public AnimationSet animationSet;

	/**
	 * Every listener below is cast from the attach context in onAttach, which throws
	 * ClassCastException as soon as one interface is missing. Data requests and screen changes are
	 * issued through these fields.
	 */
	private LoadStationListListener stationListListener;
	private LoadSpotListListener spotListListener;

	private LoadWeatherInfoListener weatherInfoListener;
	private LoadStationInfoListener stationInfoListener;
	private LoadLineInfoListener lineInfoListener;
	private LoadSpotInfoListener spotInfoListener;
	private DispStopFragmentListener dispStopListener;
	OpenMapFragmentListener openMapListener;
	private AddRouteListener addRouteListener;
	private ToastListener toastListener;
	private SetStationContentViewPagerPositionListener contentViewPagerListener;
	private LoadHttpJsonListener httpJsonListener;

	/**
	 * Both are set by showLoadFailure from the inflated not_found_retry layout. The retry button
	 * reloads through loadStationInfo.
	 */
	public TextView failureMessage;
	public Button retryButton;

	/**
	 * Each of the four line kinds has the same set of widgets: a title, a not-found text, a
	 * load-more button, a main list for rows that have a next station, and an other list for rows
	 * without one. initLineListViews rebinds them each time it inflates a section, and
	 * toggleLineListVisibility and showLineSectionForKind decide what is shown.
	 */
	public TextView trainTitle;
	public TextView trainNotFound;
	public Button trainLoadMore;
	public LineTrainListSimpleAdapter trainAdapter;
	/**
	 * The adapter is built over this same list object, so rows are added to the list and then
	 * notifyDataSetChanged or setAdapter makes the view show them. Each dispStationInfoLines call
	 * replaces all eight lists and adapters with new empty ones.
	 */
	public ArrayList<HashMap<String, String>> trainList;
	public MeasuredListView trainListView;
	public LineOtherListSimpleAdapter trainOtherAdapter;
	/**
	 * Holds maps built by createLineOtherMap. Its size is added to the main list's size to give
	 * the next row offset for load more.
	 */
	public ArrayList<HashMap<String, String>> trainOtherList;
	public MeasuredListView trainOtherListView;
	public TextView busTitle;
	public TextView busNotFound;
	public Button busLoadMore;
	public LineTrainListSimpleAdapter busAdapter;
	public ArrayList<HashMap<String, String>> busList;
	public MeasuredListView busListView;
	public LineOtherListSimpleAdapter busOtherAdapter;
	public ArrayList<HashMap<String, String>> busOtherList;
	public MeasuredListView busOtherListView;
	public TextView airIntTitle;
	public TextView airIntNotFound;
	public Button airIntLoadMore;
	/**
	 * The air lists use LineAirListSimpleAdapter. addLineInfoToList adds no rows to airIntList or
	 * airDomList.
	 */
	public LineAirListSimpleAdapter airIntAdapter;
	public ArrayList<HashMap<String, String>> airIntList;
	public MeasuredListView airIntListView;
	public LineOtherListSimpleAdapter airIntOtherAdapter;
	public ArrayList<HashMap<String, String>> airIntOtherList;
	public MeasuredListView airIntOtherListView;
	public TextView airDomTitle;
	public TextView airDomNotFound;
	public Button airDomLoadMore;
	public LineAirListSimpleAdapter airDomAdapter;
	public ArrayList<HashMap<String, String>> airDomList;
	public MeasuredListView airDomListView;
	public LineOtherListSimpleAdapter airDomOtherAdapter;
	public ArrayList<HashMap<String, String>> airDomOtherList;
	public MeasuredListView airDomOtherListView;

	/**
	 * Rows of the spot type that setStationInfoSpotList is currently gathering. It is replaced
	 * with a new list at each change of type, and showSpotList reads it.
	 */
	public ArrayList<HashMap<String, String>> spotList;
	/**
	 * Rebuilt together with spotList for each spot type, so each list view that showSpotList adds
	 * is bound to the adapter of its own type.
	 */
	public SpotListSimpleAdapter spotAdapter;
	public MeasuredListView spotListView;

	Timer timer = null;
	Handler handler = new Handler();

	/**
	 * The ImageLoader singleton, fetched and initialised in showStationInfo before each thumbnail
	 * load and destroyed in onPause.
	 */
	public ImageLoader imageLoader;

	/**
	 * Taken from the first row's ex_photo_cd in showStationInfo. The image callbacks set it to
	 * null when loading fails or is cancelled, which sends openMarkerInfoWindow to the plain info
	 * window branch.
	 */
	public String photoThumbCd;
	/**
	 * Set only when the thumbnail loads. While photoThumbCd is non-empty and this is still null,
	 * openMarkerInfoWindow opens nothing and waits for the next call.
	 */
	private Bitmap photoThumbnail;

	/**
	 * The marker whose data matches the fragment arguments. setMapMarkers assigns it, and
	 * openMarkerInfoWindow shows its window.
	 */
	private Marker currentMarker;

	/**
	 * The cast runs first, so a host that is not a MainActivity throws ClassCastException before
	 * any listener check.
	 */
	public MainActivity mainActivity;
	public CommonSurface commonSurface;
	CommonAd commonAd;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Every other lookup in this class that goes through mainActivity depends on this cast
		// succeeding.
		mainActivity = (MainActivity) context;
		commonSurface = new CommonSurface(context);
		
		// Activityが実装しているべきインターフェースを保持
		if (!(context instanceof LoadStationListListener))
			throw new ClassCastException(
					"context が LoadStationListListener を実装していません.");
		else
			stationListListener = (LoadStationListListener) context;
		// The checks run in declaration order, so the first missing interface decides the
		// exception, and the fields after it stay unset.
		if (!(context instanceof LoadSpotListListener))
			throw new ClassCastException(
					"context が LoadSpotListListener を実装していません.");
		else
			spotListListener = (LoadSpotListListener) context;
		if (!(context instanceof LoadWeatherInfoListener))
			throw new ClassCastException(
					"context が LoadWeatherInfoListener を実装していません.");
		else
			weatherInfoListener = (LoadWeatherInfoListener) context;
		if (!(context instanceof LoadStationInfoListener))
			throw new ClassCastException(
					"activity が LoadStationInfoListener を実装していません.");
		else
			stationInfoListener = (LoadStationInfoListener) context;
		if (!(context instanceof LoadLineInfoListener))
			throw new ClassCastException(
					"context が LoadLineInfoListener を実装していません.");
		else
			lineInfoListener = (LoadLineInfoListener) context;
		if (!(context instanceof LoadSpotInfoListener))
			throw new ClassCastException(
					"context が LoadSpotInfoListener を実装していません.");
		else
			spotInfoListener = (LoadSpotInfoListener) context;
		if (!(context instanceof DispStopFragmentListener))
			throw new ClassCastException(
					"context が OpenStopFragmentListener を実装していません.");
		else
			dispStopListener = (DispStopFragmentListener) context;
		if (!(context instanceof OpenMapFragmentListener))
			throw new ClassCastException(
					"context が OpenMapFragmentListener を実装していません.");
		else
			openMapListener = (OpenMapFragmentListener) context;
		if (!(context instanceof AddRouteListener))
			throw new ClassCastException(
					"context が AddRouteListener を実装していません.");
		else
			addRouteListener = (AddRouteListener) context;
		if (!(context instanceof ToastListener))
			throw new ClassCastException(
					"context が ToastListener を実装していません.");
		else
			toastListener = (ToastListener) context;
		if (!(context instanceof SetStationContentViewPagerPositionListener))
			throw new ClassCastException(
					"context が SetStationContentViewPagerPositionListener を実装していません.");
		else
			contentViewPagerListener = (SetStationContentViewPagerPositionListener) context;
		if (!(context instanceof LoadHttpJsonListener))
			throw new ClassCastException(
					"activity が LoadHttpJsonListener を実装していません.");
		else
			httpJsonListener = (LoadHttpJsonListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps these fields across configuration changes. The lists,
		// googleMap and currentMarker therefore survive while onCreateView and onViewCreated build
		// new views.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
        // The func_ga boolean resource turns analytics on. When it is on, each onStart sends one
        // screen view hit named after this class's simple name.
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) mainActivity.getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// onViewCreated runs after onCreateView has set rootView, so initViews can find its views
		// and use the child fragment manager.
		initViews(v, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
        // The MapView must get the fragment's lifecycle calls passed on. Exceptions are swallowed
        // so the rest of onResume still runs.
        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (Exception e) {
            }
        }
		PreferenceManager.getDefaultSharedPreferences(mainActivity);
		// load line information
        if (getArguments() != null && getArguments().containsKey("dataset")) {
            int[] iStHandleLocation = new int[2];
            handleOuter.getLocationOnScreen(iStHandleLocation);
            String.format(
                    "onResume iStHandleLocation=(%d,%d)",
                    iStHandleLocation[0], iStHandleLocation[1]
            );
            // Every resume starts over from the first page. loadStationInfo requests it again, and
            // the results rebuild the line sections.
            loadStationInfo();
        } else {
            // Without a dataset argument there is nothing to load, so the activity's back stack is
            // popped instead.
            getActivity().getSupportFragmentManager().popBackStack();
        }
	}

	@Override
	public void onPause() {
        // The map pause and the image loader shutdown both happen before super.onPause, and each
        // failure is swallowed on its own.
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception e) {
            }
        }
		// 画像ローダーを停止する
        if (imageLoader != null) {
            try {
                // Once destroyed, the loader needs init again. showStationInfo does that before
                // each thumbnail request.
                this.imageLoader.destroy();
            } catch (Exception e) {
            }
        }
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
        // Map teardown happens before super.onDestroy. With setRetainInstance this runs only when
        // the fragment is finally destroyed.
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception e) {
            }
        }
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
        // Passes the system low-memory signal on to the map, as MapView requires.
        if (mapView != null) {
            try {
                mapView.onLowMemory();
            } catch (Exception e) {
            }
        }
		super.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The map state goes into its own bundle under "mapState". initViews reads that key back
		// and hands it to mapView.onCreate.
		if (mapView != null) {
            try {
                Bundle bMapState = new Bundle();
                mapView.onSaveInstanceState(bMapState);
                outState.putBundle("mapState", bMapState);
            } catch (Exception e) {
            }
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (getResources().getBoolean(R.bool.func_map)) {
			// initViews looks for st_info_map only when func_map is true, so with the no-map
			// layout mapView stays null and every map path skips its work.
			rootView = inflater.inflate(R.layout.fr_station_info, container,
					false);
		} else {
			rootView = inflater.inflate(R.layout.fr_station_info_no_map,
					container, false);
		}
		return rootView;
	}

	/**
	 * Called from onViewCreated each time views are created. It binds the two containers, adds the
	 * handle fragment once, registers the layout listener, prepares the image loader, creates the
	 * map and builds the entry animation.
	 */
	private void initViews(View v, Bundle savedInstanceState) {

		// load FC from preference
		String.format("initViews load preference FC=%s",
				PreferenceManager.getDefaultSharedPreferences(mainActivity).getInt("FC", 0));

		// Both lookups use rootView, which onCreateView has already set.
		handleOuter = (LinearLayout) rootView
				.findViewById(R.id.st_handle_outer);
		bodyOuter = (LinearLayout) rootView
				.findViewById(R.id.st_info_body_outer);

		// Setup Transition (API>=21 only)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// transition name is set for pulling fragment animation
			handleOuter.setTransitionName("stHandle");
		}

		// Add StationHandleFragment
		FragmentManager stationHandleManager = getChildFragmentManager();
		FragmentTransaction stationHandleTransaction = stationHandleManager
				.beginTransaction();
		final String sStationHandleTag = getResources().getString(
				R.string.fr_station_info_handle_tag);
		// The tag lookup keeps a retained or restored handle fragment from being added a second
		// time when views are created again.
		StationHandleFragment frStationHandle = (StationHandleFragment) stationHandleManager
				.findFragmentByTag(sStationHandleTag);
		// 既に存在する場合は追加しない
		if (frStationHandle != null) {
			String.format("initViews frStationHandle is already existing");
		} else {
			String.format("initViews frStationHandle is not existing");
			frStationHandle = new StationHandleFragment();
			// The handle fragment gets the same arguments bundle as this fragment, so both read
			// the same station or spot fields.
			frStationHandle.setArguments(getArguments());
			stationHandleTransaction.replace(R.id.st_handle_outer, frStationHandle,
					sStationHandleTag);
			stationHandleTransaction.commit();
		}

		// ads
		String.format("dispStationInfoAd");
		// A new listener is added on every initViews call. The tree observer calls it on each
		// global layout pass of the body.
		ViewTreeObserver vto = bodyOuter.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new StationInfoGlobalLayoutListener(this));

        // イメージローダーを初期化する
        CommonSurface.initImageLoader(mainActivity.getApplicationContext());

        // マップを読み込む
		if (getResources().getBoolean(R.bool.func_map)) {
			// The map is created hidden, and onMapReady makes it visible only after the camera is
			// placed.
			mapView = (MapView) rootView.findViewById(R.id.st_info_map);
            if (mapView != null) {
                try {
                    MapsInitializer.initialize(mainActivity);
                    // MapsInitializer runs before the map is used so that the
                    // BitmapDescriptorFactory calls in setMapMarkers work.
                    mapView.setVisibility(View.INVISIBLE);
                    Bundle bMapState = null;
                    if (savedInstanceState != null) {
                        bMapState = savedInstanceState.getBundle("mapState");
                    }
                    // MapView needs onCreate, with the saved state or null, before getMapAsync.
                    // The map then arrives later in onMapReady.
                    mapView.onCreate(bMapState);
                    mapView.getMapAsync(this);
                } catch (Exception e) {
                }
            }
		}

		// Create animation
		AlphaAnimation animeAlpha = new AlphaAnimation(0.0f, 1.0f);
		animeAlpha.setDuration(500);

		// Moves from 100 pixels below the final spot to the final spot on the Y axis, with no
		// horizontal change.
		TranslateAnimation animeTrans = new TranslateAnimation(0, 0, 100, 0);
		animeTrans.setDuration(500);

		// false lets each child animation keep its own interpolator instead of sharing the set's.
		animationSet = new AnimationSet(false);
		animationSet.addAnimation(animeAlpha);
		animationSet.addAnimation(animeTrans);

	}




	/**
	 * Prepares the section of one line kind. On a load-more call (iRowStart above 0) an existing
	 * section is kept unchanged. Otherwise any old section is removed, a fresh one is inflated,
	 * its widgets are bound and hidden, click listeners are attached, and the kind's two lists are
	 * emptied. A kind that matches none of the four ids builds nothing.
	 */
	private void initLineListViews(
			ArrayList<HashMap<String, String>> hmStationList, int iLineKind,
			int iRowStart) {
		String.format("initStationInfoLineList line_kind=%d", iLineKind);
		// リストをセットする
		String sStationCd = hmStationList.get(0).get("station_cd").toString();
		LayoutInflater inflater = mainActivity.getLayoutInflater();
		// create and set station information view
		if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_train)) {
			// Finding the section id inside bodyOuter tells a first page apart from a later page
			// for the same kind.
			if (bodyOuter.findViewById(R.id.st_info_line_train) != null) {
				// 追加読み込みの場合は既存の表示を使う
				if (iRowStart != 0) {
					return;
				}
				// Removing the old section keeps a repeated first-page load from stacking two
				// train sections in bodyOuter.
				bodyOuter.removeView(bodyOuter
						.findViewById(R.id.st_info_line_train));
			}
			LinearLayout bodyTrain = (LinearLayout) inflater.inflate(
					R.layout.st_info_line_train, null);
			bodyOuter.addView(bodyTrain);
			// 電車の選択肢
			trainTitle = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_train_title);
			trainNotFound = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_train_mes_not_found);
			trainLoadMore = (Button) bodyOuter
					.findViewById(R.id.st_info_line_train_load_more);
			trainListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_train_list);
			trainOtherListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_train_other_list);
			// Everything starts hidden. toggleLineListVisibility shows the lists and load-more
			// button, and showLineSectionForKind shows the not-found message.
			trainTitle.setVisibility(View.GONE);
			trainListView.setVisibility(View.GONE);
			trainLoadMore.setVisibility(View.GONE);
			trainNotFound.setVisibility(View.GONE);
			trainOtherListView.setVisibility(View.GONE);
			// The listener reads the trainList field at click time, so it uses whatever list
			// dispStationInfoLines put there last. It opens a station only when station_n_exists
			// is non-empty and not "0": "1" opens one, while "0" or "" does nothing.
			trainListView
					.setOnItemClickListener(new OnItemClickListener() {

						// ステーションリストがクリックされたときの処理
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
							String sListStationCd = trainList.get(pos).get(
									"station_n_cd");
							String sListStationExists = trainList.get(
									pos).get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(
										sListStationCd, "stationInfoByNextStation");
							}
						}
					});
			// The next page starts after every row already shown in both lists. For example, 10
			// main rows and 3 other rows give iRowStart 13, and st_info_line_row_num more rows are
			// requested with the dataset "addLineInfoByStation".
			trainLoadMore
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String sLineKind = Integer.toString(mainActivity
									.getResources().getInteger(
											R.integer.line_kind_train));
							// Uses the sizes at click time, so pages that have been added in the
							// meantime move the offset forward.
							int iRowStart = trainList.size()
									+ trainOtherList.size();
							int iRowNum = mainActivity.getResources()
									.getInteger(R.integer.st_info_line_row_num);
							lineInfoListener.loadLineInfo(
									"addLineInfoByStation", sStationCd, Integer
											.parseInt(sLineKind), iRowStart,
									iRowNum);
						}
					});
			// Rows without a next station open the line station itself through line_station_cd,
			// with the dataset "stationInfoByOtherStation".
			trainOtherListView
					.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							String sListStationCd = trainOtherList.get(
									pos).get("line_station_cd");
							String sListStationExists = trainOtherList
									.get(pos).get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByOtherStation");
							}
						}
					});
			// Emptying the lists and notifying their adapters means a list view still bound to
			// them drops its old rows before the new page is added.
			if (trainList.size() > 0) {
				trainList.clear();
				trainAdapter.notifyDataSetChanged();
			}
			if (trainOtherList.size() > 0) {
				trainOtherList.clear();
				trainOtherAdapter.notifyDataSetChanged();
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_bus)) {
			// バスの選択肢
			if (bodyOuter.findViewById(R.id.st_info_line_bus) != null) {
				if (iRowStart != 0) {
					return;
				}
				bodyOuter.removeView(bodyOuter
						.findViewById(R.id.st_info_line_bus));
			}
			// The bus branch repeats the train branch with the bus layout and ids, and its
			// load-more button asks for line_kind_bus.
			LinearLayout bodyBus = (LinearLayout) inflater.inflate(
					R.layout.st_info_line_bus, null);
			bodyOuter.addView(bodyBus);
			busTitle = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_bus_title);
			busNotFound = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_bus_mes_not_found);
			busLoadMore = (Button) bodyOuter
					.findViewById(R.id.st_info_line_bus_load_more);
			busListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_bus_list);
			busOtherListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_bus_other_list);
			busTitle.setVisibility(View.GONE);
			busListView.setVisibility(View.GONE);
			busLoadMore.setVisibility(View.GONE);
			busNotFound.setVisibility(View.GONE);
			busOtherListView.setVisibility(View.GONE);
			busListView
					.setOnItemClickListener(new OnItemClickListener() {

						// ステーションリストがクリックされたときの処理
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
							String sListStationCd = busList.get(pos).get(
									"station_n_cd");
							String sListStationExists = busList.get(pos)
									.get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByNextStation");
							}
						}
					});
			busLoadMore
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String sLineKind = Integer.toString(mainActivity
									.getResources().getInteger(
											R.integer.line_kind_bus));
							int iRowStart = busList.size()
									+ busOtherList.size();
							int iRowNum = mainActivity.getResources()
									.getInteger(R.integer.st_info_line_row_num);
							lineInfoListener.loadLineInfo(
									"addLineInfoByStation", sStationCd, Integer
											.parseInt(sLineKind), iRowStart,
									iRowNum);
						}
					});
			busOtherListView
					.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							String sListStationCd = busOtherList.get(pos)
									.get("line_station_cd");
							String sListStationExists = busOtherList.get(pos)
									.get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByOtherStation");
							}
						}
					});
			if (busList.size() > 0) {
				busList.clear();
				busAdapter.notifyDataSetChanged();
			}
			if (busOtherList.size() > 0) {
				busOtherList.clear();
				busOtherAdapter.notifyDataSetChanged();
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int)) {
			// 飛行機（国際線）の選択肢
			if (bodyOuter.findViewById(R.id.st_info_line_air_int) != null) {
				if (iRowStart != 0) {
					return;
				}
				bodyOuter.removeView(bodyOuter
						.findViewById(R.id.st_info_line_air_int));
			}
			// The international and domestic air branches follow the same steps. Their main lists
			// use LineAirListSimpleAdapter, which dispStationInfoLines sets up.
			LinearLayout bodyAirInt = (LinearLayout) inflater.inflate(
					R.layout.st_info_line_air_int, null);
			bodyOuter.addView(bodyAirInt);
			airIntTitle = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_air_int_title);
			airIntNotFound = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_air_int_mes_not_found);
			airIntLoadMore = (Button) bodyOuter
					.findViewById(R.id.st_info_line_air_int_load_more);
			airIntListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_air_int_list);
			airIntOtherListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_air_int_other_list);
			airIntTitle.setVisibility(View.GONE);
			airIntListView.setVisibility(View.GONE);
			airIntLoadMore.setVisibility(View.GONE);
			airIntNotFound.setVisibility(View.GONE);
			airIntOtherListView.setVisibility(View.GONE);
			airIntListView
					.setOnItemClickListener(new OnItemClickListener() {

						// ステーションリストがクリックされたときの処理
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
							String sListStationCd = airIntList.get(pos).get(
									"station_n_cd");
							String sListStationExists = airIntList.get(pos)
									.get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByNextStation");
							}
						}
					});
			airIntLoadMore
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String sLineKind = Integer.toString(mainActivity
									.getResources().getInteger(
											R.integer.line_kind_air_int));
							int iRowStart = airIntList.size()
									+ airIntOtherList.size();
							int iRowNum = mainActivity.getResources()
									.getInteger(R.integer.st_info_line_row_num);
							lineInfoListener.loadLineInfo(
									"addLineInfoByStation", sStationCd, Integer
											.parseInt(sLineKind), iRowStart,
									iRowNum);
						}
					});
			airIntOtherListView
					.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							String sListStationCd = airIntOtherList.get(pos)
									.get("line_station_cd");
							String sListStationExists = airIntOtherList.get(
									pos).get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByOtherStation");
							}
						}
					});
			if (airIntList.size() > 0) {
				airIntList.clear();
				airIntAdapter.notifyDataSetChanged();
			}
			if (airIntOtherList.size() > 0) {
				airIntOtherList.clear();
				airIntOtherAdapter.notifyDataSetChanged();
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom)) {
			// 飛行機（国内線）の選択肢
			if (bodyOuter.findViewById(R.id.st_info_line_air_dom) != null) {
				if (iRowStart != 0) {
					return;
				}
				bodyOuter.removeView(bodyOuter
						.findViewById(R.id.st_info_line_air_dom));
			}
			LinearLayout bodyAirDom = (LinearLayout) inflater.inflate(
					R.layout.st_info_line_air_dom, null);
			bodyOuter.addView(bodyAirDom);
			airDomTitle = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_air_dom_title);
			airDomNotFound = (TextView) bodyOuter
					.findViewById(R.id.st_info_line_air_dom_mes_not_found);
			airDomLoadMore = (Button) bodyOuter
					.findViewById(R.id.st_info_line_air_dom_load_more);
			airDomListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_air_dom_list);
			airDomOtherListView = (MeasuredListView) bodyOuter
					.findViewById(R.id.st_info_line_air_dom_other_list);
			airDomTitle.setVisibility(View.GONE);
			airDomListView.setVisibility(View.GONE);
			airDomLoadMore.setVisibility(View.GONE);
			airDomNotFound.setVisibility(View.GONE);
			airDomOtherListView.setVisibility(View.GONE);
			airDomListView
					.setOnItemClickListener(new OnItemClickListener() {

						// ステーションリストがクリックされたときの処理
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
							String sListStationCd = airDomList.get(pos).get(
									"station_n_cd");
							String sListStationExists = airDomList.get(pos)
									.get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByNextStation");
							}
						}
					});
			airDomLoadMore
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String sLineKind = Integer.toString(mainActivity
									.getResources().getInteger(
											R.integer.line_kind_air_dom));
							int iRowStart = airDomList.size()
									+ airDomOtherList.size();
							int iRowNum = mainActivity.getResources()
									.getInteger(R.integer.st_info_line_row_num);
							lineInfoListener.loadLineInfo(
									"addLineInfoByStation", sStationCd, Integer
											.parseInt(sLineKind), iRowStart,
									iRowNum);
						}
					});
			airDomOtherListView
					.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							String sListStationCd = airDomOtherList
									.get(pos).get("line_station_cd");
							String sListStationExists = airDomOtherList.get(
									pos).get("station_n_exists");
							String.format(
									"onClickLineListItem station_cd=%s station_exists=%s",
									sListStationCd, sListStationExists);
							// 詳細画面を表示
							if (sListStationExists.length() > 0
									&& !sListStationExists.equals("0")) {
								stationInfoListener.openStationInfo(sListStationCd, "stationInfoByOtherStation");
							}
						}
					});
			if (airDomList.size() > 0) {
				airDomList.clear();
				airDomAdapter.notifyDataSetChanged();
			}
			if (airDomOtherList.size() > 0) {
				airDomOtherList.clear();
				airDomOtherAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Maps the first row's raw line_kind onto one of the four kind ids by testing the start..end
	 * resource ranges, bounds included, in the order train, bus, international air, domestic air.
	 * The first range that matches wins. An empty line_kind is replaced by line_kind_default and
	 * then classified the same way. A value outside every range returns 0, which no section method
	 * acts on.
	 */
	private int getLineKind(
			ArrayList<HashMap<String, String>> hmStationInfoLineList) {
		int iLineKindOrg = mainActivity.getResources().getInteger(
				R.integer.line_kind_default);
		// A non-numeric line_kind makes Integer.parseInt throw NumberFormatException, and a
		// missing key throws NullPointerException on toString.
		if (hmStationInfoLineList.get(0).get("line_kind").toString().length() > 0) {
			iLineKindOrg = Integer.parseInt(hmStationInfoLineList.get(0)
					.get("line_kind").toString());
		}
		// 線種を判別
		int iLineKind = 0;
		// For example, a raw value equal to line_kind_bus_start fails the train test and passes
		// the bus test, so the result is line_kind_bus.
		if (iLineKindOrg >= mainActivity.getResources().getInteger(
				R.integer.line_kind_train_start)
				&& iLineKindOrg <= mainActivity.getResources().getInteger(
						R.integer.line_kind_train_end)) {
			iLineKind = mainActivity.getResources().getInteger(
					R.integer.line_kind_train);
		} else if (iLineKindOrg >= mainActivity.getResources().getInteger(
				R.integer.line_kind_bus_start)
				&& iLineKindOrg <= mainActivity.getResources().getInteger(
						R.integer.line_kind_bus_end)) {
			iLineKind = mainActivity.getResources().getInteger(
					R.integer.line_kind_bus);
		} else if (iLineKindOrg >= mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int_start)
				&& iLineKindOrg <= mainActivity.getResources().getInteger(
						R.integer.line_kind_air_int_end)) {
			iLineKind = mainActivity.getResources().getInteger(
					R.integer.line_kind_air_int);
		} else if (iLineKindOrg >= mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom_start)
				&& iLineKindOrg <= mainActivity.getResources().getInteger(
						R.integer.line_kind_air_dom_end)) {
			iLineKind = mainActivity.getResources().getInteger(
					R.integer.line_kind_air_dom);
		}
		String.format("getStationInfoLineKind line_kind=%d (org=%s)",
				iLineKind, iLineKindOrg);
		return iLineKind;
	}

	/**
	 * Copies row iCount into a new map under the keys that LineTrainListSimpleAdapter reads. Each
	 * key read here must be present in the row, since toString on a missing key's null throws
	 * NullPointerException.
	 */
	private static HashMap<String, String> createLineRowMap(
			ArrayList<HashMap<String, String>> hmStationList, int iCount) {
		HashMap<String, String> map = new HashMap<>();
		// 路線の駅が表示中の駅と同じ場合は駅名を表示しない
		String sLineStationName = "";
		// When the line's station is the displayed station itself, the name stays empty. The row
		// adapter then hides the station name view.
		if (!hmStationList.get(iCount).get("line_station_cd").toString()
				.equals(hmStationList.get(iCount).get("station_cd").toString())) {
			String sLineStationNameU = hmStationList.get(iCount)
					.get("line_station_name").toString();
			String sLineStationUnique = hmStationList.get(iCount)
					.get("line_station_unique").toString();
			String sLineStationKind = hmStationList.get(iCount)
					.get("line_station_kind").toString();
			sLineStationName = CommonSurface.getStationUniqueName(
					sLineStationNameU, CommonSurface
							.getStationUniqueWithoutPrefName(
									sLineStationUnique,
									hmStationList.get(iCount)
											.get("pref_name").toString()),
					sLineStationKind);
		}
		map.put("line_station_name", sLineStationName);
		map.put("line_name", hmStationList.get(iCount).get("line_name")
				.toString());
		// Combines the three station_f_name parts into the one station_f_name value that the train
		// and bus row layout shows.
		map.put("station_f_name", CommonSurface.getStationFName(hmStationList
				.get(iCount).get("station_f_name_1").toString(),
				hmStationList.get(iCount).get("station_f_name_2").toString(),
				hmStationList.get(iCount).get("station_f_name_3").toString()));

		map.put("line_name_a1", hmStationList.get(iCount).get("line_name_a1")
				.toString());
		map.put("station_cd", hmStationList.get(iCount).get("station_cd")
				.toString());
		map.put("line_cd",
				hmStationList.get(iCount).get("line_cd").toString());
		map.put("line_g_cd",
				hmStationList.get(iCount).get("line_g_cd").toString());
		map.put("line_kind",
				hmStationList.get(iCount).get("line_kind").toString());
		map.put("line_number", hmStationList.get(iCount).get("line_number")
				.toString());
		map.put("line_type",
				hmStationList.get(iCount).get("line_type").toString());
		map.put("line_color", hmStationList.get(iCount).get("line_color")
				.toString());
		map.put("line_station_number",
				hmStationList.get(iCount).get("line_station_number").toString());
		map.put("line_dir", hmStationList.get(iCount).get("line_dir")
				.toString());

		map.put("station_n_cd", hmStationList.get(iCount).get("station_n_cd")
				.toString());
		map.put("station_n_name",
				hmStationList.get(iCount).get("station_n_name").toString());
		map.put("station_n_number",
				hmStationList.get(iCount).get("station_n_number").toString());
		map.put("station_n_exists", hmStationList.get(iCount)
				.get("station_n_exists").toString());
		String.format(
				"setStationInfoLineTrainListRow i=%d line_station_name=%s line_name=%s line_station_number=%s line_cd=%s line_g_cd=%s line_kind=%s line_number=%s line_type=%s line_color=%s station_n_cd=%s station_n_name=%s station_n_number=%s station_n_exists=%s",
				iCount, map.get("line_station_name"), map.get("line_name"),
				map.get("line_station_number"), map.get("line_cd"),
				map.get("line_g_cd"), map.get("line_kind"),
				map.get("line_number"), map.get("line_type"),
				map.get("line_color"), map.get("station_f_name"),
				map.get("station_n_cd"), map.get("station_n_name"),
				map.get("station_n_number"), map.get("station_n_exists"));
		return map;
	}

	/**
	 * Runs only for a first page (iRowStart 0); load-more pages never chain. It picks the next
	 * line kind from the current kind, the station kind and the station group kind, and requests
	 * it. When no next kind applies and func_map is on, it requests nearby stations for the map
	 * instead. For example, a station whose kind is in the train range and whose group kind is
	 * outside the air ranges goes train, then bus, then stops and loads the map list.
	 */
	private void loadNextLineList(
			ArrayList<HashMap<String, String>> hmStationList, int iLineKind,
			int iRowStart, int iRowNum) {
		String sStationCd = hmStationList.get(0).get("station_cd").toString();
		int iStationKind = Integer.parseInt(hmStationList.get(0)
				.get("station_kind").toString());
		int iStationGKind = Integer.parseInt(hmStationList.get(0)
				.get("station_g_kind").toString());
		String.format(
				"loadStationInfoNextLineList station_cd=%s station_kind=%d station_g_kind=%d line_kind=%d",
				sStationCd, iStationKind, iStationGKind, iLineKind);
		// iLineKindNew stays 0 unless a branch sets it, and 0 ends the chain.
		if (iRowStart == 0) {
			int iLineKindNew = 0;
			// 次に表示する路線種を決める
			if (iLineKind == mainActivity.getResources().getInteger(
					R.integer.line_kind_train)) {
				// 路線種=鉄道
				if (iStationKind >= mainActivity.getResources().getInteger(
						R.integer.line_kind_bus_start)
						&& iStationKind <= mainActivity.getResources()
								.getInteger(R.integer.line_kind_bus_end)) {
					if (iStationGKind >= mainActivity.getResources()
							.getInteger(R.integer.line_kind_air_int_start)
							&& iStationGKind <= mainActivity.getResources()
									.getInteger(R.integer.line_kind_air_dom_end)) {
						// Here, as in the bus branch, everything from air_int_start through
						// air_dom_end counts as an air group kind. International air is always
						// followed by domestic air.
						iLineKindNew = mainActivity.getResources().getInteger(
								R.integer.line_kind_air_int);
					}
				} else {
					iLineKindNew = mainActivity.getResources().getInteger(
							R.integer.line_kind_bus);
				}
			} else if (iLineKind == mainActivity.getResources().getInteger(
					R.integer.line_kind_bus)) {
				// 路線種=バス
				if (iStationKind >= mainActivity.getResources().getInteger(
						R.integer.line_kind_bus_start)
						&& iStationKind <= mainActivity.getResources()
								.getInteger(R.integer.line_kind_bus_end)) {
					// ステーションがバスの場合は鉄道を表示する
					iLineKindNew = mainActivity.getResources().getInteger(
							R.integer.line_kind_train);
				} else if (iStationKind >= mainActivity.getResources()
						.getInteger(R.integer.line_kind_train_start)
						&& iStationKind <= mainActivity.getResources()
								.getInteger(R.integer.line_kind_train_end)
						&& iStationGKind >= mainActivity.getResources()
								.getInteger(R.integer.line_kind_air_int_start)
						&& iStationGKind <= mainActivity.getResources()
								.getInteger(R.integer.line_kind_air_dom_end)) {
					// ステーションが鉄道系の場合は国際線を表示する
					iLineKindNew = mainActivity.getResources().getInteger(
							R.integer.line_kind_air_int);
				}
			} else if (iLineKind == mainActivity.getResources().getInteger(
					R.integer.line_kind_air_int)) {
				// 路線種=国際線
				// 国内線を表示する
				iLineKindNew = mainActivity.getResources().getInteger(
						R.integer.line_kind_air_dom);
			} else if (iLineKind == mainActivity.getResources().getInteger(
					R.integer.line_kind_air_dom)) {
				if (iStationKind >= mainActivity.getResources().getInteger(
						R.integer.line_kind_air_int_start)
						&& iStationKind <= mainActivity.getResources()
								.getInteger(R.integer.line_kind_air_dom_end)) {
					// ステーションが飛行機の場合は鉄道を表示する
					iLineKindNew = mainActivity.getResources().getInteger(
							R.integer.line_kind_train);
				}
			}
			String.format("loadStationInfoNextLineList line_kind_new=%d",
					iLineKindNew);
			// データ読み込み開始処理を実行する
			if (iLineKindNew > 0) {
				// The dataset name "lineInfoByStation" tells the receiver that this request
				// continues the chain. It is not the first request and not a load-more page.
				this.lineInfoListener.loadLineInfo("lineInfoByStation",
						sStationCd, iLineKindNew, iRowStart, iRowNum);
			} else if (getResources().getBoolean(R.bool.func_map)) {
				loadMapLocationList("st");
			}
		}
	}

	/**
	 * Builds a row for the other list, used when a row has no next station. Unlike
	 * createLineRowMap, the station name is always built. line_station_cd is kept for the click,
	 * line_station_kind for the icon and station_n_exists for the arrow.
	 */
	private static HashMap<String, String> createLineOtherMap(
			ArrayList<HashMap<String, String>> hmStationList, int iCount) {
		HashMap<String, String> map = new HashMap<String, String>();

		String sLineStationNameU = hmStationList.get(iCount)
				.get("line_station_name").toString();
		String sLineStationUnique = hmStationList.get(iCount)
				.get("line_station_unique").toString();
		String sLineStationKind = hmStationList.get(iCount)
				.get("line_station_kind").toString();
		String sLineStationName = CommonSurface.getStationUniqueName(
				sLineStationNameU, CommonSurface
						.getStationUniqueWithoutPrefName(sLineStationUnique,
								hmStationList.get(iCount).get("pref_name")
										.toString()),
				sLineStationKind);
		map.put("line_station_name", sLineStationName);
		map.put("station_cd", hmStationList.get(iCount).get("station_cd")
				.toString());
		map.put("line_station_cd", hmStationList.get(iCount)
				.get("line_station_cd").toString());

		map.put("line_station_kind", hmStationList.get(iCount)
				.get("line_station_kind").toString());
		map.put("line_station_number", hmStationList.get(iCount)
				.get("line_station_number").toString());
		map.put("station_n_exists", hmStationList.get(iCount)
				.get("station_n_exists").toString());
		String.format(
				"setStationInfoLineTrainListRow i=%d line_station_name=%s line_station_cd=%s line_station_kind=%s line_station_number=%s station_n_exists=%s",
				iCount, map.get("line_station_name"),
				map.get("line_station_cd"), map.get("line_station_kind"),
				map.get("line_station_number"), map.get("station_n_exists"));
		return map;
	}

	/**
	 * Sends the other-list map to the list of the given kind. A kind that matches none of the four
	 * ids drops the row.
	 */
	private void addLineOtherToList(
			ArrayList<HashMap<String, String>> hmStationList, int iCount,
			int iLineKind) {
		HashMap<String, String> hmOtherMap = new HashMap<String, String>();
		String.format(
				"addStationInfoLineOtherListMap i=%d line_kind_id=%d",
				iCount, iLineKind);
		// リスト表示
		hmOtherMap = createLineOtherMap(hmStationList, iCount);
		if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_train)) {
			trainOtherList.add(hmOtherMap);
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_bus)) {
			busOtherList.add(hmOtherMap);
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int)) {
			airIntOtherList.add(hmOtherMap);
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom)) {
			airDomOtherList.add(hmOtherMap);
		}
	}

	/**
	 * Only train and bus rows become main-list entries. For the air kinds a row that has a next
	 * station name is therefore added to no list.
	 */
	private void addLineInfoToList(
			final ArrayList<HashMap<String, String>> hmStationList, int iCount,
			int iLineKind) {
		HashMap<String, String> hmLineMap = new HashMap<String, String>();
		String.format("addStationInfoLineListMap i=%d line_kind_id=%d",
				iCount, iLineKind);
		if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_train)) {
			// ステーションリスト表示
			hmLineMap = createLineRowMap(hmStationList, iCount);
			trainList.add(hmLineMap);
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_bus)) {
			// ステーションリスト表示
			hmLineMap = createLineRowMap(hmStationList, iCount);
			busList.add(hmLineMap);
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int)) {
			// 飛行機の路線はここでは一覧に追加しない
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom)) {
			// 飛行機の路線はここでは一覧に追加しない
		}
	}

	/**
	 * Shows a section only when its two lists hold at least one row. It binds each non-empty list
	 * to its adapter and compares the row count with the server's total. For example, 10 shown of
	 * 25 makes the train load-more button visible, while 25 of 25 hides it. With no rows nothing
	 * changes here.
	 */
	private void toggleLineListVisibility(int iLineKind, int iRowTotal) {
		String.format("toggleStationInfoLineListVisibility line_kind=%d",
				iLineKind);
		int iItemNum = 0;
		// 項目があるときは一覧の表示非表示を切り替える
		if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_train)) {
			// 電車
			iItemNum = trainList.size() + trainOtherList.size();
			// setAdapter is called on every pass, so after a load-more page the list view is bound
			// again to the same adapter and list.
			if (iItemNum > 0) {
				trainTitle.setVisibility(View.VISIBLE);
				trainNotFound.setVisibility(View.GONE);
				if (trainList.size() > 0) {
					trainListView.setVisibility(View.VISIBLE);
					trainListView.setAdapter(trainAdapter);
				}
				if (trainOtherList.size() > 0) {
					trainOtherListView.setVisibility(View.VISIBLE);
					trainOtherListView.setAdapter(trainOtherAdapter);
				}
				if (iItemNum < iRowTotal) {
					trainLoadMore.setVisibility(View.VISIBLE);
				} else {
					trainLoadMore.setVisibility(View.GONE);
				}
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_bus)) {
			iItemNum = busList.size() + busOtherList.size();
			if (iItemNum > 0) {
				busTitle.setVisibility(View.VISIBLE);
				busNotFound.setVisibility(View.GONE);
				if (busList.size() > 0) {
					busListView.setVisibility(View.VISIBLE);
					busListView.setAdapter(busAdapter);
				}
				if (busOtherList.size() > 0) {
					busOtherListView.setVisibility(View.VISIBLE);
					busOtherListView.setAdapter(busOtherAdapter);
				}
				if (iItemNum < iRowTotal) {
					busLoadMore.setVisibility(View.VISIBLE);
				} else {
					busLoadMore.setVisibility(View.GONE);
				}
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int)) {
			iItemNum = airIntList.size() + airIntOtherList.size();
			if (iItemNum > 0) {
				airIntTitle.setVisibility(View.VISIBLE);
				airIntNotFound.setVisibility(View.GONE);
				if (airIntList.size() > 0) {
					airIntListView.setVisibility(View.VISIBLE);
					airIntListView.setAdapter(airIntAdapter);
				}
				if (airIntOtherList.size() > 0) {
					airIntOtherListView.setVisibility(View.VISIBLE);
					airIntOtherListView.setAdapter(airIntOtherAdapter);
				}
				// The air branches only ever hide the button. initLineListViews has already hidden
				// it, so air sections never show load more.
				if (iItemNum >= iRowTotal) {
					airIntLoadMore.setVisibility(View.GONE);
				}
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom)) {
			iItemNum = airDomList.size() + airDomOtherList.size();
			if (iItemNum > 0) {
				airDomTitle.setVisibility(View.VISIBLE);
				airDomNotFound.setVisibility(View.GONE);
				if (airDomList.size() > 0) {
					airDomListView.setVisibility(View.VISIBLE);
					airDomListView.setAdapter(airDomAdapter);
				}
				if (airDomOtherList.size() > 0) {
					airDomOtherListView.setVisibility(View.VISIBLE);
					airDomOtherListView.setAdapter(airDomOtherAdapter);
				}
				if (iItemNum >= iRowTotal) {
					airDomLoadMore.setVisibility(View.GONE);
				}
			}
		}
		String
				.format(
						"toggleStationInfoLineListVisibility line_kind=%d list_row=%d row_total=%d",
						iLineKind, iItemNum, iRowTotal);
	}

	/**
	 * Handles a row that has neither a next station name nor a line_station_name_u. It shows the
	 * kind's title and not-found message, but only when the displayed station's own kind lies in
	 * that line kind's range. A bus station with no bus rows therefore shows the bus not-found
	 * text, while a train station in the same case shows nothing for bus.
	 */
	private void showLineSectionForKind(
			ArrayList<HashMap<String, String>> hmStationInfoLineList,
			int iLineKindId) {
		int iStationKind = Integer.parseInt(hmStationInfoLineList.get(0)
				.get("station_kind").toString());
		String.format(
				"dispStationInfoLineListNoMessage line_kind=%d station_kind=%d",
				iLineKindId, iStationKind);
		// data カラムがないとき
		// 電車のタイトルを表示する
		if (iLineKindId == mainActivity.getResources().getInteger(
				R.integer.line_kind_train)) {
			// The method runs once for each such row. The result is the same each time, so
			// repeated rows do no harm.
			if (iStationKind >= mainActivity.getResources().getInteger(
					R.integer.line_kind_train_start)
					&& iStationKind <= mainActivity.getResources().getInteger(
							R.integer.line_kind_train_end)) {
				trainTitle.setVisibility(View.VISIBLE);
				trainListView.setVisibility(View.GONE);
				trainNotFound.setVisibility(View.VISIBLE);
			}
		} else if (iLineKindId == mainActivity.getResources().getInteger(
				R.integer.line_kind_bus)) {
			// バスのタイトルを表示する
			if (iStationKind >= mainActivity.getResources().getInteger(
					R.integer.line_kind_bus_start)
					&& iStationKind <= mainActivity.getResources().getInteger(
							R.integer.line_kind_bus_end)) {
				busTitle.setVisibility(View.VISIBLE);
				busListView.setVisibility(View.GONE);
				busNotFound.setVisibility(View.VISIBLE);
			}
		} else if (iLineKindId == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int)) {
			// 国際線のタイトルを表示する
			if (iStationKind >= mainActivity.getResources().getInteger(
					R.integer.line_kind_air_int_start)
					&& iStationKind <= mainActivity.getResources().getInteger(
							R.integer.line_kind_air_int_end)) {
				airIntTitle.setVisibility(View.VISIBLE);
				airIntListView.setVisibility(View.GONE);
				airIntNotFound.setVisibility(View.VISIBLE);
			}
		} else if (iLineKindId == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom)) {
			// 国内線のタイトルを表示する
			if (iStationKind >= mainActivity.getResources().getInteger(
					R.integer.line_kind_air_dom_start)
					&& iStationKind <= mainActivity.getResources().getInteger(
							R.integer.line_kind_air_dom_end)) {
				airDomTitle.setVisibility(View.VISIBLE);
				airDomListView.setVisibility(View.GONE);
				airDomNotFound.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 詳細取得処理を実行する
	 */
	private void dispStationInfoLines(
			ArrayList<HashMap<String, String>> hmStationList, int iRowTotal,
			final int iRowStart, int iRowNum) {
		// The first-page path. It removes any failure view, replaces all eight lists and adapters,
		// classifies the kind from the first row and rebuilds that kind's section. Each row then
		// goes to the main list when station_n_name is set, to the other list when
		// line_station_name_u is set, and otherwise triggers the not-found display. Visibility and
		// the next kind's request come last.
		String.format("dispStationInfoLine row_total=%d row_start=%d row_num=%d",
				iRowTotal, iRowStart, iRowNum);

		// Clears a failure view left by showLoadFailure, so a successful load that follows a retry
		// does not show both.
		try {
            View vFailure = bodyOuter.findViewById(R.id.not_found_retry);
            if (null != vFailure) {
                bodyOuter.removeView(vFailure);
            }
		} catch (Exception e) {
		}

		// listの宣言
		trainList = new ArrayList<HashMap<String, String>>();
		// Train and bus adapters share the train row layout. Each key in the from array fills the
		// view id at the same position in the to array.
		trainAdapter = new LineTrainListSimpleAdapter(mainActivity,
				trainList, new String[] { "line_station_name", "line_name",
						"line_number", "line_station_number", "station_f_name",
						"station_n_name", "station_n_number" }, new int[] {

				R.id.st_info_line_train_list_station_name,
				R.id.st_info_line_train_list_line_name,
				R.id.st_info_line_train_list_line_number,
				R.id.st_info_line_train_list_line_station_number,
				R.id.st_info_line_train_list_station_f_name,
				R.id.st_info_line_train_list_station_n_name,
				R.id.st_info_line_train_list_station_n_number });
		busList = new ArrayList<HashMap<String, String>>();
		busAdapter = new LineTrainListSimpleAdapter(mainActivity, busList,
				new String[] { "line_station_name", "line_name",
						"line_number", "line_station_number", "station_f_name",
						"station_n_name", "station_n_number" }, new int[] {

				R.id.st_info_line_train_list_station_name,
				R.id.st_info_line_train_list_line_name,
				R.id.st_info_line_train_list_line_number,
				R.id.st_info_line_train_list_line_station_number,
				R.id.st_info_line_train_list_station_f_name,
				R.id.st_info_line_train_list_station_n_name,
				R.id.st_info_line_train_list_station_n_number });
		airIntList = new ArrayList<HashMap<String, String>>();
		// The air adapters bind station_f_name_1 to the terminal text view of the air row layout.
		airIntAdapter = new LineAirListSimpleAdapter(
				mainActivity, airIntList, new String[] { "line_station_name",
						"line_name", "line_number", "station_f_name_1",
						"station_n_name", "station_n_number" },
				new int[] { R.id.st_info_line_air_list_station_name,
						R.id.st_info_line_air_list_line_name,
						R.id.st_info_line_air_list_line_number,
						R.id.st_info_line_air_list_station_f_name_1,
						R.id.st_info_line_air_list_station_n_name,
						R.id.st_info_line_air_list_station_n_number });
		airDomList = new ArrayList<HashMap<String, String>>();
		airDomAdapter = new LineAirListSimpleAdapter(
				mainActivity, airDomList, new String[] { "line_station_name",
						"line_name", "line_number", "station_f_name_1",
						"station_n_name", "station_n_number" },
				new int[] { 
				R.id.st_info_line_air_list_station_name,
				R.id.st_info_line_air_list_line_name,
				R.id.st_info_line_air_list_line_number,
				R.id.st_info_line_air_list_station_f_name_1,
				R.id.st_info_line_air_list_station_n_name,
				R.id.st_info_line_air_list_station_n_number });
		// The other-list adapters bind only the station name. The kind icon and the arrow are set
		// in LineOtherListSimpleAdapter.getView.
		trainOtherList = new ArrayList<HashMap<String, String>>();
		trainOtherAdapter = new LineOtherListSimpleAdapter(
				mainActivity, trainOtherList,
				new String[] { "line_station_name" },
				new int[] { R.id.st_info_line_other_list_station_name });
		busOtherList = new ArrayList<HashMap<String, String>>();
		busOtherAdapter = new LineOtherListSimpleAdapter(
				mainActivity, busOtherList,
				new String[] { "line_station_name" },
				new int[] { R.id.st_info_line_other_list_station_name });
		airIntOtherList = new ArrayList<HashMap<String, String>>();
		airIntOtherAdapter = new LineOtherListSimpleAdapter(
				mainActivity, airIntOtherList,
				new String[] { "line_station_name" },
				new int[] { R.id.st_info_line_other_list_station_name });
		airDomOtherList = new ArrayList<HashMap<String, String>>();
		airDomOtherAdapter = new LineOtherListSimpleAdapter(
				mainActivity, airDomOtherList,
				new String[] { "line_station_name" },
				new int[] { R.id.st_info_line_other_list_station_name });

		// 線種ID
		int iLineKindId = getLineKind(hmStationList);
		// 表示設定
		initLineListViews(hmStationList, iLineKindId, iRowStart);

		// リストに設定する
		for (int i = 0; i < hmStationList.size(); i++) {
			// 路線リスト項目設定
			if (hmStationList.get(i).get("station_n_name").toString().length() > 0) {
				// 路線項目設定
				addLineInfoToList(hmStationList, i, iLineKindId);
			} else if (hmStationList.get(i).get("line_station_name_u")
					.toString().length() > 0) {
				// その他選択肢項目設定
				addLineOtherToList(hmStationList, i, iLineKindId);
			} else {
				// データカラムがないとき
				showLineSectionForKind(hmStationList, iLineKindId);
			}
		}
		// Visibility is decided only after every row has been sorted, and the server's row total
		// decides whether load more stays visible.
		toggleLineListVisibility(iLineKindId, iRowTotal);

		// 次の路線一覧を取得する
		loadNextLineList(hmStationList, iLineKindId, iRowStart, iRowNum);
	}

	/**
	 * adapter for spot list
	 */
	public class SpotListSimpleAdapter extends SimpleAdapter {

		/**
		 * The same list object passed to SimpleAdapter, kept so that getView can read the
		 * spot_kind of each row.
		 */
		private ArrayList<HashMap<String, String>> spotItems;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 * @param data
		 * @param from
		 * @param to
		 */
		public SpotListSimpleAdapter(Context context,
				ArrayList<HashMap<String, String>> data, String[] from, int[] to) {
			super(context, data, R.layout.st_info_spot_list_row, from, to);
			// リスト項目を保持
			this.spotItems = data;
		}

		/**
		 * Picks the kind icon from the first two characters of spot_kind: "12" gives drawable
		 * sp_kind_12. An empty kind, "0", or a name with no matching drawable (getIdentifier
		 * returns 0) falls back to sp_kind followed by spot_kind_default. A spot_kind of exactly
		 * one character throws StringIndexOutOfBoundsException at substring(0, 2).
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 親クラスのgetView()で、デフォルトのViewを取得
			View v = super.getView(position, convertView, parent);
			HashMap<String, String> map = spotItems.get(position);
			String sSpotName = map.get("spot_name");
			String sSpotKind = map.get("spot_kind");
			String.format("getView position=%d spot_name=%s spot_kind=%s", position,
					sSpotName, sSpotKind);
			String sId = null;
			int resId = 0;

			if (sSpotKind.length() > 0 && !sSpotKind.equals("0")) {
				sId = "drawable/sp_kind_" + sSpotKind.substring(0, 2);
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			// The fallback icon is assumed to exist. If it does not, resId stays 0 and
			// getDrawable(0) throws Resources.NotFoundException.
			if (resId == 0) {
				sId = "drawable/sp_kind_"
						+ Integer.toString(getResources().getInteger(
								R.integer.spot_kind_default));
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			String.format("getView position=%d sId=%s", position, sId);
			ImageView iv = (ImageView) v
					.findViewById(R.id.st_info_spot_list_spot_kind);
			iv.setImageDrawable(getResources().getDrawable(resId));

			return v;
		}
	}

	/**
	 * adapter for info 他の路線・便 list
	 */
	public class LineOtherListSimpleAdapter extends SimpleAdapter {

		/**
		 * The list handed to SimpleAdapter, kept so that getView can read the kind and the exists
		 * flag of each row.
		 */
		private ArrayList<HashMap<String, String>> lineOtherItems;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 * @param data
		 * @param from
		 * @param to
		 */
		public LineOtherListSimpleAdapter(Context context,
				ArrayList<HashMap<String, String>> data, String[] from, int[] to) {
			super(context, data, R.layout.st_info_line_other_list_row, from, to);
			// リスト項目を保持
			this.lineOtherItems = data;
		}

		/**
		 * The icon is tpt_kind followed by line_station_kind, falling back to tpt_kind followed by
		 * line_kind_default when the kind is empty, "0" or unknown. The arrow uses the same
		 * station_n_exists rule as the click listeners in initLineListViews, so it appears only on
		 * rows that open a station.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 親クラスのgetView()で、デフォルトのViewを取得
			View v = super.getView(position, convertView, parent);
			HashMap<String, String> map = lineOtherItems.get(position);
			String sLineStationName = map.get("line_station_name");
			String sLineStationKind = map.get("line_station_kind");
			String sLineStationNExists = map.get("station_n_exists");
			String.format("getView position=%d line_station_name=%s line_station_kind=%s", position,
					sLineStationName, sLineStationKind);
			String sId = null;
			int resId = 0;

			if (sLineStationKind.length() > 0 && !sLineStationKind.equals("0")) {
				sId = "drawable/tpt_kind_" + sLineStationKind;
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			if (resId == 0) {
				sId = "drawable/tpt_kind_"
						+ Integer.toString(getResources().getInteger(
								R.integer.line_kind_default));
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			String.format("getView position=%d sId=%s", position, sId);
			ImageView iv = (ImageView) v
					.findViewById(R.id.st_info_line_other_list_station_kind);
			iv.setImageDrawable(getResources().getDrawable(resId));

			//image View の切り替え
			int iArrowVis = View.GONE;
			// A row without station_n_exists throws NullPointerException at length().
			// createLineOtherMap always sets that key.
			if (sLineStationNExists.length() > 0 && !sLineStationNExists.equals("0")) {
				iArrowVis = View.VISIBLE;
			}
			iv = (ImageView) v
					.findViewById(R.id.st_info_line_other_list_station_n_arrow);
			iv.setVisibility(iArrowVis);

			return v;
		}
	}

	/**
	 * adapter for info 国内線・国際線 list
	 */
	public class LineAirListSimpleAdapter extends SimpleAdapter {

		/**
		 * The list handed to SimpleAdapter. getView reads eight keys from each row, and each of
		 * them must be present.
		 */
		private ArrayList<HashMap<String, String>> lineAirItems;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 * @param data
		 * @param from
		 * @param to
		 */
		public LineAirListSimpleAdapter(Context context,
				ArrayList<HashMap<String, String>> data, String[] from, int[] to) {
			super(context, data, R.layout.st_info_line_air_list_row, from, to);
			// リスト項目を保持
			this.lineAirItems = data;
		}

		/**
		 * line_type wins over line_kind when it is set and not "0". For example, line_type "3"
		 * gives line_type_3, while an empty line_type with line_kind "2" gives tpt_kind_2. A
		 * missing drawable falls back to the default kind icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 親クラスのgetView()で、デフォルトのViewを取得
			View v = super.getView(position, convertView, parent);
			HashMap<String, String> map = lineAirItems.get(position);
			String sLineStationName = map.get("line_station_name");
			String sLineKind = map.get("line_kind");
			String sLineType = map.get("line_type");
			String sLineNumber = map.get("line_number");
			String sLineColor = map.get("line_color");
			String sStationFName1 = map.get("station_f_name_1");
			String sStationNExists = map.get("station_n_exists");
			String sStationNNumber = map.get("station_n_number");
			String.format("getView position=%d line_color=%s", position,
					sLineColor);
			String sId = null;
			int resId = 0;

			// ステーションタイトルの表示非表示を切り替える
			TextView tv = (TextView) v
					.findViewById(R.id.st_info_line_air_list_station_name);
			if (sLineStationName.length() > 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			// 路線種の表示非表示を切り替える
			if (sLineType.length() > 0
					&& !sLineType.equals("0")) {
				sId = "drawable/line_type_" + sLineType;
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			} else if (sLineKind.length() > 0
					&& !sLineKind.equals("0")) {
				sId = "drawable/tpt_kind_" + sLineKind;
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			if (resId == 0) {
				sId = "drawable/tpt_kind_"
						+ Integer.toString(getResources().getInteger(
								R.integer.line_kind_default));
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			String.format("getView position=%d sId=%s", position, sId);
			ImageView iv = (ImageView) v
					.findViewById(R.id.st_info_line_air_list_line_type);
			iv.setImageDrawable(getResources().getDrawable(resId));

			// 路線カラーのリストを切り替える
			int iBgColor;
			// Any non-empty line_color is given a "#" prefix and parsed. Color.parseColor throws
			// IllegalArgumentException for text it cannot read, such as "12345".
			if (sLineColor.length() > 0) {
				iBgColor = Color.parseColor("#" + sLineColor);
			} else {
				iBgColor = mainActivity.getResources().getColor(
						R.color.def_line_color);
			}
			v.findViewById(R.id.st_info_line_air_list_line_color)
					.setBackgroundColor(iBgColor);
			// ターミナルの表示非表示を切り替える
			tv = (TextView) v
					.findViewById(R.id.st_info_line_air_list_station_f_name_1);
			if (sStationFName1.length() > 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) v
					.findViewById(R.id.st_info_line_air_list_line_number);
			if (sLineNumber.length() > 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			// 次駅番号の表示非表示を切り替える

			tv = (TextView) v
					.findViewById(R.id.st_info_line_air_list_station_n_number);
			if (sStationNNumber.length() > 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			// 矢印の表示非表示を切り替える
			iv = (ImageView) v
					.findViewById(R.id.st_info_line_air_list_station_n_arrow);
			// INVISIBLE keeps the arrow's space in the row, so rows with and without an arrow stay
			// aligned.
			if (sStationNExists.length() > 0 && !sStationNExists.equals("0")) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}

			return v;
		}
	}

	/**
	 * adapter for info 電車・バス list
	 */
	public class LineTrainListSimpleAdapter extends SimpleAdapter {

		/**
		 * The list handed to SimpleAdapter. The final values in getView are captured by the stop
		 * button listener of each row.
		 */
		private ArrayList<HashMap<String, String>> lineTrainItems;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 * @param data
		 * @param from
		 * @param to
		 */
		public LineTrainListSimpleAdapter(Context context,
				ArrayList<HashMap<String, String>> data, String[] from, int[] to) {
			super(context, data, R.layout.st_info_line_train_list_row, from, to);
			// リスト項目を保持
			this.lineTrainItems = data;
		}

		/**
		 * Sets the icon, line colour, badges and arrow for one train or bus row, and wires its
		 * stop button. The icon follows the same line_type-then-line_kind order as the air
		 * adapter.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 親クラスのgetView()で、デフォルトのViewを取得
			View v = super.getView(position, convertView, parent);
			HashMap<String, String> map = lineTrainItems.get(position);
			final String sStationCd = map.get("station_cd");
			String sLineStationName = map.get("line_station_name");
			final String sLineGCd = map.get("line_g_cd");
			final String sLineKind = map.get("line_kind");
			final String sLineType = map.get("line_type");
			final String sLineNumber = map.get("line_number");
			final String sLineColor = map.get("line_color");
			String sLineStationNumber = map.get("line_station_number");
			final String sLineName = map.get("line_name");
			final String sLineNameA1 = map.get("line_name_a1");
			final String sLineDir = map.get("line_dir");
			String sStationNNumber = map.get("station_n_number");
			String sStationNExists = map.get("station_n_exists");
			String.format(
					"getView position=%d line_type=%s line_number=%s line_color=%s",
					position, sLineType, sLineNumber, sLineColor);
			String sId = null;
			int resId = 0;

			// ステーションタイトルの表示非表示を切り替える
			TextView tv = (TextView) v
					.findViewById(R.id.st_info_line_train_list_station_name);
			if (sLineStationName.length() > 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			// 路線種の表示非表示を切り替える
			if (sLineType.length() > 0
					&& !sLineType.equals("0")) {
				sId = "drawable/line_type_" + sLineType;
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			} else if (sLineKind.length() > 0
					&& !sLineKind.equals("0")) {
				sId = "drawable/tpt_kind_" + sLineKind;
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			if (resId == 0) {
				sId = "drawable/tpt_kind_"
						+ Integer.toString(getResources().getInteger(
								R.integer.line_kind_default));
				Resources res = mainActivity.getResources();
				resId = res.getIdentifier(sId, "drawable",
						mainActivity.getPackageName());
			}
			String.format("getView position=%d sId=%s", position, sId);
			ImageView iv = (ImageView) v
					.findViewById(R.id.st_info_line_train_list_line_type);
			iv.setImageDrawable(getResources().getDrawable(resId));

			// 路線カラーのリストを切り替える
			int iBgColor;
			// Only a six-character colour is parsed: "FF0000" becomes #FF0000, and anything else
			// uses def_line_color. The same colour also fills the three number badges, so they
			// match the line's colour strip.
			if (sLineColor.length() == 6) {
				iBgColor = Color.parseColor("#" + sLineColor);
			} else {
				iBgColor = mainActivity.getResources().getColor(
						R.color.def_line_color);
			}
			v.findViewById(R.id.st_info_line_train_list_line_color)
					.setBackgroundColor(iBgColor);
			// 路線番号の表示非表示・背景色を切り替える
			tv = (TextView) v
					.findViewById(R.id.st_info_line_train_list_line_station_number);
			// INVISIBLE keeps the station number's space in the row, unlike the GONE used for the
			// other two badges.
			if (sLineStationNumber.length() > 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setBackgroundColor(iBgColor);
			} else {
				tv.setVisibility(View.INVISIBLE);
			}
			// 番号の表示非表示・背景色を切り替える
			tv = (TextView) v
					.findViewById(R.id.st_info_line_train_list_line_number);
			if (sLineNumber.length() > 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setBackgroundColor(iBgColor);
			} else {
				tv.setVisibility(View.GONE);
			}
			// 次駅番号の表示非表示を切り替える
			tv = (TextView) v
					.findViewById(R.id.st_info_line_train_list_station_n_number);
			if (sStationNNumber.length() > 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setBackgroundColor(iBgColor);
			} else {
				tv.setVisibility(View.GONE);
			}

			// 矢印の表示非表示を切り替える
			iv = (ImageView) v
					.findViewById(R.id.st_info_line_train_list_station_n_arrow);
			if (sStationNExists.length() > 0 && !sStationNExists.equals("0")) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}

			// A recycled row view gets a new listener here that replaces the old one, so a click
			// always sends the values of the row now shown.
			Button btStopInfo = (Button) v
					.findViewById(R.id.st_info_line_train_list_bt_stop);
			btStopInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The bundle's line_cd carries the row's line_g_cd value, not its line_cd.
					bundle.putString("line_cd", sLineGCd);
					bundle.putString("station_cd", sStationCd);
					bundle.putString("line_dir", sLineDir);
					bundle.putString("line_color", sLineColor);
					bundle.putString("line_kind", sLineKind);
					bundle.putString("line_type", sLineType);
					bundle.putString("line_name", sLineName);
					bundle.putString("line_name_a1", sLineNameA1);
					bundle.putString("line_number", sLineNumber);
					String.format(
							"onClick line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s",
							bundle.get("line_cd"), bundle.get("station_cd"),
							bundle.get("line_dir"), bundle.get("line_color"),
							bundle.get("line_kind"), bundle.get("line_type"),
							bundle.get("line_name"), bundle.get("line_name_a1"),
							bundle.get("line_number"));
					dispStopListener.dispStop(bundle);
				}
			});

			return v;
		}
	}

	/**
	 * 現在のマーカーの情報ウィンドウを表示する
	 */
	void openMarkerInfoWindow() {
		// Called after the markers are set and from each thumbnail callback. With the photo
		// function on and a thumbnail code present, the window opens only once the bitmap has
		// loaded. Without a code, or with the function off, it opens at once with the default
		// content. With no current marker nothing happens.
		if (googleMap == null) {
			// Map View is gone
			String.format("openMarkerInfoWindow  map view has gone");
			return;
		}
		if (currentMarker != null) {
			// info_windowが選択されたときの処理をsetInfoWindowAdapterで指定できる
			String.format("openMarkerInfoWindow  mkCurrent is existing");
			String.format("openMarkerInfoWindow sPhotoThumbCd=%s",
					photoThumbCd);
			if (getResources().getBoolean(R.bool.func_photo)
					&& photoThumbCd != null && photoThumbCd.length() > 0) {
				if (photoThumbnail != null) {
					String.format("openMarkerInfoWindow  thumbail has been loaded");
					// Returning null from getInfoWindow keeps the default window frame and puts
					// the layout from getInfoContents inside it.
					this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						@Override
						public View getInfoWindow(Marker marker) {
							return null;
						}

						@Override
						public View getInfoContents(Marker marker) {
							View v = mainActivity
									.getLayoutInflater()
									.inflate(R.layout.map_info_window,
											null);
							// The title is built the same way as the station marker titles: the
							// name, plus " (unique)" when the unique name is still non-empty after
							// the prefecture is removed.
							String sStName = getArguments().get("station_name").toString();
							String sStUnique = getArguments().get("station_unique").toString();
							String sPrefName = getArguments().get("pref_name").toString();
							sStUnique = CommonSurface.getStationUniqueWithoutPrefName(sStUnique,
									sPrefName);
							if (sStUnique.length() > 0) {
								sStName += " (" + sStUnique + ")";
							}
							TextView tv = (TextView) v
									.findViewById(R.id.map_info_title);
							tv.setText(sStName);
							ImageView iv = (ImageView) v
									.findViewById(R.id.map_info_photo);
								iv.setImageBitmap(photoThumbnail);
							return v;
						}
					});
					// Tapping the photo window moves the content pager to its "photo" page.
					this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						// 写真フラグメントに遷移する
						@Override
						public void onInfoWindowClick(Marker marker) {
							contentViewPagerListener.setStationContentViewPagerPosition("photo");
						}
					});
					// The adapter and the click listener are set on the whole map before the
					// window is shown, so they also apply to any other marker's window opened
					// later.
					this.currentMarker.showInfoWindow();
				} else {
					// No window is shown yet. The onLoadingComplete callback calls this method
					// again once the bitmap arrives.
					String.format("openMarkerInfoWindow  thumbail has not been loaded");
				}
			} else {
				String.format("openMarkerInfoWindow  thumbnail is not existing");
				// A missing or cleared thumbnail code falls back to the default window that shows
				// the marker title.
				this.currentMarker.showInfoWindow();
			}
		} else {
			String.format("openMarkerInfoWindow  mkCurrent is not existing");
		}
	}

	/**
	 * マップにマーカーを設定する
	 */
	public final void setMapMarkers(ArrayList<HashMap<String, String>> hmTrainMap,
			String sDataset) {
		// Handles two passes. The station pass (dataset stationListByStationInfoMapLocation)
		// clears the map, adds station markers and, when the spot function is on, requests nearby
		// spots. Any other dataset adds markers without clearing, then opens the info window, and
		// for a station page with the spot function it builds the spot lists from these rows. With
		// the spot function off, the station pass goes straight to the info window.
		if (googleMap == null) {
			return;
		}
		String.format("setStationInfoMapMarker  dataset=%s content_size=%d", sDataset, hmTrainMap.size());

		int iResId;
		if (mapView == null) {
			return;
		}
		// Only the station pass clears the map, so the spot markers from the second pass are added
		// on top of the station markers.
		if (sDataset.equals("stationListByStationInfoMapLocation")) {
			googleMap.clear();
		}

		BitmapDescriptor bmd;
		MarkerOptions opt;
		Marker mk;

		// Each row has its own try block, so a row with a missing key or an unreadable lat or lon
		// is skipped and the others are still added.
		for (int i = 0; i < hmTrainMap.size(); i++) {
			try {
				String sDataType = hmTrainMap.get(i).get("data_type").toString();
				Double latitude = Double.parseDouble(hmTrainMap.get(i)
						.get("lat").toString());
				Double longitude = Double.parseDouble(hmTrainMap.get(i)
						.get("lon").toString());
				String sName = "";
				// Station markers are titled with the name plus " (unique)" when the unique name
				// is not empty after the prefecture is removed. Every other data_type uses
				// spot_name.
				if (sDataType.equals("st")) {
					sName = hmTrainMap.get(i).get("station_name").toString();
					String sUnique = hmTrainMap.get(i).get("station_unique")
							.toString();
					String sPrefName = hmTrainMap.get(i).get("pref_name")
							.toString();
					sUnique = CommonSurface.getStationUniqueWithoutPrefName(sUnique, sPrefName);
					if (sUnique.length() > 0) {
						sName += " (" + sUnique + ")";
					}
				} else {
					// 場所名
					sName = hmTrainMap.get(i).get("spot_name").toString();
				}
				iResId = CommonSurface.getMarkerResourceId(hmTrainMap, i, mainActivity);
				bmd = BitmapDescriptorFactory.fromResource(iResId);
				opt = new MarkerOptions();
				opt.position(new LatLng(latitude, longitude));
				opt.title(sName);
				opt.icon(bmd);
				// Anchor 0.5, 0.5 centres the icon on the coordinate instead of using the default
				// bottom-centre point.
				opt.anchor(0.5f, 0.5f);
				mk = googleMap.addMarker(opt);
				mk.getId();

				// 現在選択されているステーションの場合変数（mkCurrent）に保持しておく
				if (getArguments().containsKey("data_type")
						&& getArguments().get("data_type").toString()
								.equals(sDataType)) {
					// A marker becomes current only when its data_type equals the argument's.
					// Stations match by station_cd. Spots match by spot_cd when the argument has
					// one, and otherwise by spot_name. A later match replaces an earlier one.
					if (sDataType.equals("st")) {
						if (getArguments().get("station_cd").toString()
								.equals(hmTrainMap.get(i).get("station_cd").toString())) {
							this.currentMarker = mk;
						}
					} else {
						// スポットの場合はsCdがあるときは一致チェック
						if (getArguments().get("spot_cd").toString().length() > 0) {
							if (getArguments().get("spot_cd").toString()
									.equals(hmTrainMap.get(i).get("spot_cd").toString())) {
								this.currentMarker = mk;
							}
						} else {
							// スポット名称が一致した場合
							if (getArguments().get("spot_name").toString()
									.equals(hmTrainMap.get(i).get("spot_name").toString())) {
								this.currentMarker = mk;
							}
						}
					}
				}

			} catch (Exception ex) {
				String.format("setMarker  cannot set marker information by an error");
			}
		}

		// The spot request is made only on the station pass, so the second pass does not loop back
		// into another request.
		if (commonSurface.hasCountryFunction("spot")
				&& sDataset.equals("stationListByStationInfoMapLocation")) {
			loadMapLocationList("sp");
		} else {
			openMarkerInfoWindow();
			if (getArguments().get("data_type").equals("st")
					&& commonSurface.hasCountryFunction("spot")) {
				setStationInfoSpotList(hmTrainMap);
			}
		}
	}

	/**
	 * ロケーションをもとにステーション・スポット一覧を取得する
	 */
	private void loadMapLocationList(String sDataType) {
		// Builds the search point from the lat and lon arguments and passes the zm argument as a
		// float. The dataset names used here are the ones setMapMarkers checks to tell the station
		// pass from the spot pass. Missing or non-numeric arguments throw before any request is
		// made.
		Location location = new Location("");
		Double lat = Double.parseDouble(getArguments()
				.get("lat").toString());
		Double lon = Double.parseDouble(getArguments()
				.get("lon").toString());
		location.setLatitude(lat);
		location.setLongitude(lon);
		String.format("loadStationInfoMapMarker data_type=%s lat=%.10f lon=%.10f", sDataType, lat, lon);

		// "st" goes to the station listener, and every other data type goes to the spot listener.
		float zoom = Float.parseFloat(getArguments().get("zm").toString());
		if (sDataType.equals("st")) {
			// ステーションコールバックに移譲
			this.stationListListener.loadStationList("stationListByStationInfoMapLocation", location, zoom);
		} else {
			// スポットコールバックに移譲
			this.spotListListener.loadSpotList("spotListByStationInfoMapLocation", location, zoom);
		}
	}

	/**
	 * 表示中のステーション・スポットのマップを開く
	 */
	private void openMapFragment() {
		// Opens the full map for the current station or spot, with a zoom resource chosen by data
		// type.
		String sDataType = getArguments().get("data_type").toString();
		String.format("openMapFragment data_type=%s", sDataType);
		// This is the fragment's own arguments object, so the dataset and zm written below stay in
		// it. Later reads, such as the zoom in onMapReady, see the new values.
		Bundle bundle = getArguments();
		String sDataset;
		float zoom;
		if (sDataType.equals("st")) {
			sDataset = "dispMapByStationInfo";
			zoom = getResources().getInteger(
					R.integer.st_content_map_zoom_station);
		} else {
			sDataset = "dispMapBySpotInfo";
			zoom = getResources().getInteger(
					R.integer.st_content_map_zoom_spot);
		}
		String.format("openMapFragment dataset=%s zm=%.2f", sDataset, zoom);
		bundle.putString("dataset", sDataset);
		// An integer zoom such as 15 is stored as "15.0", which Float.parseFloat reads back
		// without loss.
		bundle.putString("zm", Float.toString(zoom));
		openMapListener.openMap(bundle, sDataset);
	}

    /**
     * ロード失敗の場合を表示する
     */
    public final void showLoadFailure(final String sDataset) {
        String.format("loadStationInfoFailure dataset=%s", sDataset);
        // Adds a not_found_retry view to the end of the body. Each load path removes it again
        // before it shows new data.
        try {
            // Inflateのための準備
            LayoutInflater inflaterFailure = mainActivity.getLayoutInflater();
            View bodyFailure = inflaterFailure.inflate(
                    R.layout.not_found_retry, null);
            bodyOuter.addView(bodyFailure);

            failureMessage = (TextView) bodyOuter
                    .findViewById(R.id.mes_failure);

            retryButton = (Button) bodyOuter
                    .findViewById(R.id.bt_failure_retry);
            // Retry reruns the whole load, and loadStationInfo removes this failure view before it
            // requests anything.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadStationInfo();
                }
            });
        } catch (Exception ex) {
            String.format("loadStationInfoFailure cannot display not_found retry");
        }
    }

	/**
	 * ステーションまたはスポットの情報を読み込む
	 */
	public final void loadStationInfo() {
		// An empty data_type does nothing. "st" loads station lines, and any other value is
		// handled as a spot, which happens only when func_map is true.
		String sDataType = getArguments().get("data_type").toString();
		String.format("loadStationInfo data_type=%s", sDataType);
		if (sDataType.length() == 0) {
			return;
		}
		if (sDataType.equals("st")) {
			// ステーション詳細を表示する
			String sCd = getArguments().get("station_cd").toString();
			String.format("loadStationInfoStation station_cd=%s", sCd);
			// A station page without a code cannot load, so the back stack is popped instead.
			if (sCd.length() == 0) {
				getActivity().getSupportFragmentManager().popBackStack();
				return;
			}
			try {
				View vFailure = bodyOuter.findViewById(R.id.not_found_retry);
				if (null != vFailure) {
					bodyOuter.removeView(vFailure);
				}
			} catch (Exception e) {
			}
			// データ読み込み開始
			int iRowNum = mainActivity.getResources().getInteger(R.integer.st_info_line_row_num);
			// The photo suffix on the dataset name asks for the photo code with the first page.
			// showStationInfo reads it from the first row as ex_photo_cd.
			String sDataset = "lineInfoByStationFirst";
			if (commonSurface.hasCountryFunction("photo")) {
				sDataset += "WithExPhotoThumb";
			}
			// Line kind 0 and row start 0 mark the very first page. The response's own line_kind
			// decides which section getLineKind builds.
			this.lineInfoListener.loadLineInfo(sDataset, sCd, 0, 0, iRowNum);
		} else {
			// Without the map function a spot page loads nothing at all.
			if (!getResources().getBoolean(R.bool.func_map)) {
				return;
			}
			// スポット詳細を表示する
			String sCd = getArguments().get("spot_cd").toString();
			String sName = getArguments().get("spot_name").toString();
			String sPrefName = getArguments().get("pref_name").toString();
			String.format("loadStationInfoSpot spot_cd=%s", sCd);
			// A spot can be loaded either by code or by name plus prefecture. With neither, the
			// back stack is popped.
			if (sCd.length() > 0) {
			    // CDがあれば抽出できる
			} else if (sName.length() > 0 && sPrefName.length() > 0) {
			    // 名称と都道府県がセットされていれば検索できる
			} else {
			    getActivity().getSupportFragmentManager().popBackStack();
			    return;
			}
			try {
                View vFailure = bodyOuter.findViewById(R.id.not_found_retry);
                if (null != vFailure) {
                    bodyOuter.removeView(vFailure);
                }
            } catch (Exception e) {
            }
			// データ読み込み開始
			this.spotInfoListener.loadSpotInfo("spotInfoBySpot", sCd, sName, sPrefName);
		}
	}

	/**
	 * ステーション情報表示処理を実行する
	 */
	public final void showStationInfo(
			ArrayList<HashMap<String, String>> hmStationInfo, int iRowTotal,
			int iRowStart, int iRowNum) {
		// Entry point for the first page of station lines. It clears a failure view, stores the
		// photo code, starts an asynchronous thumbnail load when both the map and photo functions
		// are on, and then shows the lines without waiting for the image.
		String.format("dispStationInfoStation content.size=%d",
				hmStationInfo.size());
		try {
            View vFailure = bodyOuter.findViewById(R.id.not_found_retry);
            if (null != vFailure) {
                bodyOuter.removeView(vFailure);
            }
		} catch (Exception ex) {
			// 障害無視
		}

		// The first row must carry ex_photo_cd, or toString on a missing key throws
		// NullPointerException.
		this.photoThumbCd = hmStationInfo.get(0)
				.get("ex_photo_cd").toString();
		String.format("dispStationInfoStation sPhotoThumbCd=%s", photoThumbCd);

		if (getResources().getBoolean(R.bool.func_map) && this.commonSurface.hasCountryFunction("photo")) {
			if (photoThumbCd != null && photoThumbCd.length() > 0) {
				// The URL is the photo_url resource followed by a fixed script path, with the
				// photo code as the pc parameter and thumb=1.
				final String sUrl = mainActivity.getResources().getString(R.string.photo_url)
						+ "load_ex_photo.php?pc="
						+ photoThumbCd
						+ "&exsv=gplaces&thumb=1";
				String.format("dispStationInfoStation sUrl=%s", sUrl);

				// The singleton is fetched and initialised again here because onPause destroys it.
				this.imageLoader = ImageLoader.getInstance();
				this.imageLoader.init(ImageLoaderConfiguration.createDefault(mainActivity));
				// Every callback calls openMarkerInfoWindow. Failure and cancel first clear
				// photoThumbCd so the default window is used, while completion stores the bitmap
				// so the photo window can open.
				ImageLoadingListener listener = new ImageLoadingListener() {
					// 読み込み開始
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						String.format("dispStationInfoStation onLoadingStarted imageUri=%s", imageUri);
					}

					// 読み込み失敗
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						String.format("dispStationInfoStation onLoadingFailed imageUri=%s", imageUri);
						try {
							photoThumbCd = null;
							openMarkerInfoWindow();
						} catch (Exception ex) {
							String.format("dispStationInfoStation onLoadingFailed an error occurred on image loading");
						}
					}

					// 読み込み完了
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						String.format("dispStationInfoStation onLoadingComplete imageUri=%s", imageUri);
						try {
							// Storing the bitmap before the call matters: openMarkerInfoWindow
							// checks photoThumbnail to decide whether to open the photo window.
							photoThumbnail = loadedImage;
							openMarkerInfoWindow();
						} catch (Exception ex) {
							String.format("dispStationInfoStation onLoadingComplete an error occurred on image loading");
						}
					}

					// 読み込み中止
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						String.format("dispStationInfoStation onLoadingCancelled imageUri=%s", imageUri);
						try {
							photoThumbCd = null;
							openMarkerInfoWindow();
						} catch (Exception ex) {
							String.format("dispStationInfoStation onLoadingCancelled an error occurred on image loading");
						}
					}
				};
				// loadImage returns at once. The listener runs later, possibly after setMapMarkers
				// has already set currentMarker, or before it has.
				imageLoader.loadImage(sUrl, listener);
			}
		}

		// hmStationInfoに基づいて路線・その他選択肢の表示処理を行う
		dispStationInfoLines(hmStationInfo, iRowTotal, iRowStart, iRowNum);
	}

	/**
	 * 路線一覧を追加表示する
	 */
	public final void addStationInfoLines(ArrayList<HashMap<String, String>> hmStationInfo,
			int iRowTotal, int iRowStart, int iRowNum) {
		// Entry point for a later page. Unlike dispStationInfoLines it keeps the existing lists
		// and adapters, so new rows are added after the old ones, and with iRowStart above 0
		// initLineListViews keeps the section. If iRowStart is 0 here, the section is rebuilt and
		// its lists are emptied first.
		String.format("addStationInfoLineList row_total=%d row_start=%d row_num=%d", iRowTotal, iRowStart, iRowNum);

		// 路線種判別
		int iLineKind = getLineKind(hmStationInfo);

		// 読み込み追加表示設定
		initLineListViews(hmStationInfo, iLineKind, iRowStart);

		// リストに設定する
		for (int i = 0; i < hmStationInfo.size(); i++) {
			// 路線リスト項目設定
			if (hmStationInfo.get(i).get("station_n_name").toString().length() > 0) {
				// 路線項目設定
				addLineInfoToList(hmStationInfo, i, iLineKind);
			} else if (hmStationInfo.get(i).get("line_station_name_u").toString().length() > 0) {
				// ほかの路線情報を表示する
				addLineOtherToList(hmStationInfo, i, iLineKind);
			} else {
				showLineSectionForKind(hmStationInfo,iLineKind);
			}
		}
		// リスト表示設定
		if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_train)) {
			// Notifying the adapter makes an already bound list view show the added rows.
			// toggleLineListVisibility then binds it again and updates load more.
			if (trainList.size() > 0) {
				trainAdapter.notifyDataSetChanged();
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_bus)) {
			if (busList.size() > 0) {
				busAdapter.notifyDataSetChanged();
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_int)) {
			if (airIntList.size() > 0) {
				airIntAdapter.notifyDataSetChanged();
			}
		} else if (iLineKind == mainActivity.getResources().getInteger(
				R.integer.line_kind_air_dom)) {
			if (airDomList.size() > 0) {
				airDomAdapter.notifyDataSetChanged();
			}
		}
		// The same row total test as the first page. For example, once a train page brings the
		// count to the total, the load-more button is hidden.
		toggleLineListVisibility(iLineKind, iRowTotal);

		// With iRowStart above 0 this call requests nothing. It is kept so that both display paths
		// end the same way.
		loadNextLineList(hmStationInfo, iLineKind, iRowStart, iRowNum);
	}

	/**
	 * スポット情報を表示する
	 */
	public final void showSpotInfo(ArrayList<HashMap<String, String>> hmSpotInfo) {
		// Replaces the st_info_spot block of an earlier call with a fresh one. The first row must
		// carry spot_kind, resource_name, resource_url and date_start.
		String.format("dispStationInfoSpot content.size=%d", hmSpotInfo.size());
		// Clears a failure view, rebuilds the spot block, fills its body with HTML made from the
		// field rows, shows the source and start date from the first row, and with the map
		// function on goes on to request nearby stations.
		try {
            View vFailure = bodyOuter.findViewById(R.id.not_found_retry);
            if (null != vFailure) {
                bodyOuter.removeView(vFailure);
            }
		} catch (Exception ex) {
			// 障害無視
		}

		// Inflateのための準備
		try {
			LayoutInflater inflater = mainActivity.getLayoutInflater();
			View bodyStation = inflater.inflate(
					R.layout.st_info_spot, null);
			// The old block is found through its st_info_spot_body child and removed as that
			// child's parent view.
			View oldSpotBody = bodyOuter.findViewById(R.id.st_info_spot_body);
			if (oldSpotBody != null) {
				bodyOuter.removeView((View) oldSpotBody.getParent());
			}
			bodyOuter.addView(bodyStation);
		} catch (Exception ex) {
		}

		String sPackageName = getActivity().getPackageName();
		Resources res = mainActivity.getResources();

		// 詳細は一覧のHTML表示
		String sDetail = "";
		String sId;
		int resId;
		String sSpotKind = hmSpotInfo.get(0).get("spot_kind");
		// Only the first character of spot_kind chooses the colours. An empty spot_kind takes the
		// plain ones.
		sSpotKind = sSpotKind.substring(0, Math.min(1, sSpotKind.length()));
		// Rows with an empty field_text are skipped. Every other row adds an h3 heading holding
		// field_name in the kind's heading colour, followed by a paragraph holding field_text in
		// st_info_spot_text colour.
		for (int i = 0; i < hmSpotInfo.size(); i++) {
			if (hmSpotInfo.get(i).get("field_text").length() == 0) {
				continue;
			}
			sId = "st_info_spot_field_text_" + sSpotKind;
			resId = res.getIdentifier(sId, "color",
					mainActivity.getPackageName());
			String.format("dispStationInfoSpotDetail sId=%s resId=%d", sId, resId);
			if (resId == 0) {
				resId = res.getIdentifier("st_info_spot_field_text", "color",
						mainActivity.getPackageName());
			}
			// The font colour attribute is written as the decimal int that res.getColor returns.
			sDetail += "<h3>";
			sDetail += "<font color=\"" + res.getColor(resId) + "\">";
			sDetail += hmSpotInfo.get(i).get("field_name");
			sDetail += "</font>";
			sDetail += "</h3>";
			resId = res.getIdentifier("st_info_spot_text", "color",
					mainActivity.getPackageName());
			sDetail += "<p>";
			sDetail += "<font color=\"" + res.getColor(resId)
					+ "\">";
			sDetail += hmSpotInfo.get(i).get("field_text");
			sDetail += "</font>";
			sDetail += "</p>";
		}
		// These views are looked up by resource name in rootView. Each view must exist in the
		// inflated st_info_spot layout, or setText throws NullPointerException.
		TextView tvSpotBody = (TextView) rootView.findViewById(res
				.getIdentifier("st_info_spot_body", "id", sPackageName));
		tvSpotBody.setText(Html.fromHtml(sDetail));

		// 出典を表示する（URLがあればリンクにする）
		String.format("dispStationInfoSpotDetail resource_name=%s date_start=%s",hmSpotInfo.get(0).get("resource_name"),hmSpotInfo.get(0).get("date_start"));
		// With a resource_url the source name becomes a link, and the link movement method below
		// makes it tappable. Without one the plain name is put into the st_info_spot_resource
		// format.
		if (hmSpotInfo.get(0).get("resource_name").length() > 0) {
			String sResourceText = "";
			if (hmSpotInfo.get(0).get("resource_url").length() > 0) {
				sResourceText = "<a href=\""
						+ hmSpotInfo.get(0).get("resource_url") + "\">";
				sResourceText += hmSpotInfo.get(0).get("resource_name");
				sResourceText += "</a>";
			} else {
				sResourceText = hmSpotInfo.get(0).get("resource_name");
			}
			sDetail = String.format(res.getString(R.string.st_info_spot_resource), sResourceText);
			TextView tvResource = (TextView) rootView.findViewById(res
					.getIdentifier("st_info_spot_resource", "id",
							sPackageName));
			tvResource.setText(Html.fromHtml(sDetail));
			tvResource.setMovementMethod(LinkMovementMethod.getInstance());
		}
		if (hmSpotInfo.get(0).get("date_start").length() > 0) {
			String sDateStart = hmSpotInfo.get(0).get("date_start");
			// date_start must begin in yyyy-MM-dd form: year at characters 0 to 3, month at 5 and
			// 6, day at 8 and 9. Shorter or non-numeric text throws.
			int iDateYear = Integer.parseInt(sDateStart.substring(0,4));
			int iDateMonth = Integer.parseInt(sDateStart.substring(5,7));
			int iDateDay = Integer.parseInt(sDateStart.substring(8,10));
			String.format("dispStationInfoSpotDetail date_start=%04d-%02d-%02d", iDateYear, iDateMonth, iDateDay);
			Calendar calDateStart = Calendar.getInstance();
			// Calendar の月は0始まり
			calDateStart.set(iDateYear, iDateMonth - 1, iDateDay);
			// The date is formatted with the device's date format for the app context.
			java.text.DateFormat df = DateFormat.getDateFormat(mainActivity.getApplicationContext());
			String sDateFormatted = df.format(calDateStart.getTime());
			String.format("dispStationInfoSpotDetail date_formatted=%s", sDateFormatted);
			sDetail = String.format(res.getString(R.string.st_info_spot_date_start), sDateFormatted);
			TextView tvDateStart = (TextView) rootView
					.findViewById(res.getIdentifier("st_info_spot_date_start",
							"id", sPackageName));
			tvDateStart.setText(Html.fromHtml(sDetail));
		}

		// Continues to nearby stations. The station pass of setMapMarkers then requests spots, and
		// its second pass fills the spot lists.
		if (getResources().getBoolean(R.bool.func_map)) {
			// 座標から付近のステーション一覧を読み込む
			loadMapLocationList("st");
		}
	}

	/**
	 * 付近のスポット一覧を種別ごとに設定する
	 */
	public void setStationInfoSpotList(ArrayList<HashMap<String, String>> hmStInfo) {
		// Splits the "sp" rows into one list per run of equal spot_type_name and calls
		// showSpotList at each change of type and once at the end. Rows must be grouped by type: a
		// type that appears in two separate runs gets two blocks. Rows of other data types are
		// ignored.
		String sSpotTypeName = "", sSpotKind;
		float fSpotDistance, fSpotDistanceMax;
		int resId;
		Resources res = mainActivity.getResources();
		spotList = new ArrayList<HashMap<String, String>>();
		String.format("setStationInfoSpotList content.size()=%d", hmStInfo.size());
		// 前回のスポット一覧を外す
		while (bodyOuter.findViewById(R.id.st_info_spot_list) != null) {
			bodyOuter.removeView((View) bodyOuter.findViewById(R.id.st_info_spot_list).getParent());
		}

		for (int i = 0; i < hmStInfo.size(); i++) {
			// スポット一覧を新しく設定する(距離の基準がある)
			if (hmStInfo.get(i).get("data_type").toString().equals("sp")) {
				// The empty starting name means the first spot row never flushes, and each later
				// change of type shows the type before it.
				if (!hmStInfo.get(i).get("spot_type_name").toString()
						.equals(sSpotTypeName)) {
					if (sSpotTypeName.length() > 0) {
						showSpotList();
					}
					sSpotTypeName = hmStInfo.get(i).get("spot_type_name")
							.toString();
					String.format("setStationInfoSpotList spot_type_name=%s",sSpotTypeName);
					// New list and adapter objects per type, so the block already shown keeps its
					// own data.
					spotList = new ArrayList<HashMap<String, String>>();
					spotAdapter = new SpotListSimpleAdapter(mainActivity,
							spotList, new String[] { "spot_name",
									"spot_kind_name" }, new int[] {
									R.id.st_info_spot_list_spot_name,
									R.id.st_info_spot_list_spot_kind_name });
				}
				sSpotKind = hmStInfo.get(i).get("spot_kind").toString();
				// dist is compared with an integer resource picked by the first character of
				// spot_kind, with st_info_spot_distance as the fallback. For example, dist "1.2"
				// against a limit of 1 is skipped.
				fSpotDistance = Float.parseFloat(hmStInfo.get(i).get("dist").toString());
				resId = res.getIdentifier(
						"st_info_spot_distance_" + sSpotKind.substring(0, Math.min(1, sSpotKind.length())), "integer",
						mainActivity.getPackageName());
				if (resId == 0) {
					resId = res.getIdentifier("st_info_spot_distance",
							"integer", mainActivity.getPackageName());
				}
				// getInteger(0) throws Resources.NotFoundException if the fallback resource is
				// also missing.
				fSpotDistanceMax = res.getInteger(resId);
				String.format(
						"setStationInfoSpotList content(%d) spot_kind=%s spot_name=%s dist=%.3f dist_max=%.3f",
						i, sSpotKind, hmStInfo.get(i).get("spot_name")
								.toString(), fSpotDistance, fSpotDistanceMax);
				// Rows beyond the kind's distance limit, or past st_info_spot_row_num rows for the
				// type, are skipped. For example, with a limit of 5 the sixth row of a type is
				// dropped.
				if (fSpotDistance > fSpotDistanceMax
						|| spotList.size() == res.getInteger(R.integer.st_info_spot_row_num)) {
					// 距離外または上限件数に達した場合は追加しない
					continue;
				}
				// The original row map is added, not a copy, so the adapter reads spot_name,
				// spot_kind_name and spot_kind from it directly.
				spotList.add(hmStInfo.get(i));
				String.format("setStationInfoSpotList size=%d",spotList.size());
			}
		}
		// 最後の種別の一覧を表示する
		showSpotList();
	}

	/**
	 * スポット一覧を表示する
	 */
	private void showSpotList() {
		// An empty spotList adds nothing. Otherwise a new block for the current type is added to
		// the end of bodyOuter and bound to spotAdapter. The try block drops the whole block if
		// any step throws.
		if (spotList.size() > 0) {
			Resources res = mainActivity.getResources();
			// Inflateのための準備
			try {
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				View bodySpot = inflater.inflate(
						R.layout.st_info_spot_list, null);
				bodyOuter.addView(bodySpot);
				spotListView = (MeasuredListView) bodySpot
						.findViewById(R.id.st_info_spot_list);
				// The listener reads the spotList field when the item is tapped.
				spotListView
						.setOnItemClickListener(new OnItemClickListener() {

							// スポットリストがクリックされたときの処理
							public void onItemClick(AdapterView<?> parent, View view,
									int pos, long id) {
								String.format("openSpotMapFragment pos=%d", pos);
								// マップ表示
								Bundle bundle = CommonSurface.getSpotInfoBundle(
										spotList.get(pos), "dispMapByStationInfoSpotList");
								// The spot zoom resource is written into the bundle as a float
								// string, the same way openMapFragment does it.
								float zoom = getResources().getInteger(
                                        R.integer.st_content_map_zoom_spot);
                                String.format("openSpotMapFragment zm=%.2f",zoom);
								bundle.putString("zm", Float.toString(zoom));
								openMapListener.openMap(bundle, "dispMapByStationInfoSpotList");
							}
						});

				// 　スポットリストにセットする
				int resId;
				// The type name and the heading colour both come from the first row, since
				// setStationInfoSpotList puts only one type in each list.
				String sSpotTypeName = spotList.get(0).get("spot_type_name").toString();
				String sSpotKind = spotList.get(0).get("spot_kind").toString();
				String.format(
						"dispStationInfoSpotList set list view spot_type_name=%s hmStInfoSpotList.size()=%d",
						sSpotTypeName, spotList.size());
				// The heading colour comes from the first row's spot_kind, using its first
				// character, and st_info_spot_field_text otherwise.
				String sId = "st_info_spot_field_text_"
						+ sSpotKind.substring(0, Math.min(1, sSpotKind.length()));
				resId = res.getIdentifier(sId, "color",
						mainActivity.getPackageName());
				if (resId == 0) {
					resId = res.getIdentifier("st_info_spot_field_text", "color",
							mainActivity.getPackageName());
				}
				String.format("dispStationInfoSpotList sId=%s resId=%d", sId,
						resId);
				TextView tv = (TextView) bodySpot
						.findViewById(R.id.st_info_spot_type_name);
				tv.setTextColor(res.getColor(resId));
				tv.setText(sSpotTypeName);

				tv.setTextColor(res.getColor(resId));

				// The adapter is bound last, after the heading is set.
				spotListView.setAdapter(spotAdapter);
				String.format(
						"dispStationInfoSpotList set list view spot_type_name=%s hmStInfoSpotList.size()=%d",
						sSpotTypeName, spotList.size());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 路線を追加する
	 */
	@Override
	public void addRoute(Route newRoute, boolean bCached) {
		// Passes the route on to the host activity. The activity always receives false as the
		// second argument, whatever bCached was.
		String.format("addRoute sRouteCd=%s sRouteName=%s bResume=%s",newRoute.code,newRoute.name,(bCached?"Y":"N"));

		this.addRouteListener.addRoute(newRoute, false);
	}


	/** Listener関係 **/

	public interface LoadStationListListener {
		// イベントでstationfragmentを利用する場合に引数を渡すためのメソッド
		public void loadStationList(String sDataset, Location loc, float zm);
	}

	/**
	 * Called by loadMapLocationList for "spotListByStationInfoMapLocation", with the argument
	 * location and zoom.
	 */
	public interface LoadSpotListListener {
		// イベントでstationfragmentを利用する場合に引数を渡すためのメソッド
		public void loadSpotList(String sDataset, Location loc, float zm);
	}

	/**
	 * Has no methods. onAttach still throws when the host does not implement it.
	 */
	public interface LoadWeatherInfoListener {
	}

	public interface LoadStationInfoListener {
        void openStationInfo(String sCd, String sDataset);
	}

	public interface LoadLineInfoListener {
		/**
		 * Receives a dataset name, a station code, a line kind (0 on the first request), a row
		 * offset and a row count.
		 */
		void loadLineInfo(String sDataset, String sCd, int iLineKind, int iRowStart, int iRowNum);
	}

	/**
	 * Receives the dataset "spotInfoBySpot" and either a spot code or a name and prefecture. An
	 * empty code is passed as it is.
	 */
	public interface LoadSpotInfoListener {
		void loadSpotInfo(String sDataset, String sCd, String sName, String sPrefName);
	}

	/**
	 * Receives a bundle with the line and station fields of one train or bus row.
	 */
	public interface DispStopFragmentListener {
		void dispStop(Bundle bundle);
	}

	/**
	 * Has no methods. onAttach still requires the host to implement it.
	 */
	public interface LoadHttpJsonListener {
	}

	/**
	 * Has no methods, but the host activity must still implement it.
	 */
	public interface ToastListener {
	}

	/**
	 * Receives the arguments bundle with dataset and zm already written, plus the dataset name
	 * again.
	 */
	public interface OpenMapFragmentListener {
		void openMap(Bundle bundle, String dataset);
	}

	public interface AddRouteListener {
		void addRoute(Route newRoute, boolean bResume);
	}

	/**
	 * Called with "photo" from the photo info window and with "map" from a marker tap.
	 */
	public interface SetStationContentViewPagerPositionListener {
		public void setStationContentViewPagerPosition(String sMenuId);
	}

    /**
     * This callback: called when the map is ready to use.
     * @param map The GoogleMap instance which can be used.
     */
    public void onMapReady(GoogleMap map) {
        // Places a fixed camera at the lat, lon and zm arguments, turns off every control and
        // gesture so the map only acts as a button, wires the map and marker taps, and only then
        // makes the view visible. Missing or non-numeric arguments throw here.
        this.googleMap = map;
        if (googleMap != null) {
            Double dLon = Double.parseDouble(getArguments().get("lon").toString());
            Double dLat = Double.parseDouble(getArguments().get("lat").toString());
            float zoom = Float.parseFloat(getArguments().get("zm").toString());
            String.format("dispStationInfoMap lon=%.10f lat=%.10f zoom=%.2f",
                    dLon, dLat, zoom);

            // Compass, my-location button and zoom controls are turned off, so the map shows no
            // controls.
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            UiSettings mapUiSettings = this.googleMap.getUiSettings();
            mapUiSettings.setCompassEnabled(false);
            mapUiSettings.setMyLocationButtonEnabled(false);
            mapUiSettings.setZoomControlsEnabled(false);

            // disable All gesture case moving camera
            mapUiSettings.setAllGesturesEnabled(false);

            mapUiSettings.setRotateGesturesEnabled(false);
            mapUiSettings.setScrollGesturesEnabled(false);
            mapUiSettings.setTiltGesturesEnabled(false);
            mapUiSettings.setZoomGesturesEnabled(false);
            // moveCamera jumps without animation, so the view is already in place when it becomes
            // visible below.
            CameraPosition camera = new CameraPosition.Builder().target(new LatLng(dLat, dLon)).zoom(zoom)
                    .build();
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

            String.format("dispStationInfoMap camerapos=(%.7f,%.7f) zoom=%.2f",
                    camera.target.latitude, camera.target.longitude, zoom);

            // Any tap on the map opens the full map fragment for the current station or spot.
            this.googleMap
                    .setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng position) {
                            openMapFragment();
                        }
                    });
            this.googleMap
                    .setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            contentViewPagerListener.setStationContentViewPagerPosition("map");
                            // Returning true consumes the tap, so the map's default marker
                            // handling (centring the camera and opening the info window) does not
                            // run.
                            return true;
                        }
                    });
            // The map is shown only after the camera is in place.
            this.mapView.setVisibility(View.VISIBLE);
        }
    }
}
