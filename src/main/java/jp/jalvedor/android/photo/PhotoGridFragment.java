/*
 * Shows a station's photos as a thumbnail grid inside a fragment hosted by MainActivity. onAttach
 * takes the host as two callback interfaces. On each onResume, the fragment either asks the host
 * to load photo info for the station code in its arguments, or, once photoInfoList is non-null,
 * binds an ImageAdapter or shows a not-found message. The adapter builds a request URL per cell
 * from the list entry and screen size, and hands it to Universal Image Loader, which fills the
 * thumbnail and drives a progress bar. Tapping a cell saves its position to shared preferences and
 * asks the host to open the photo pager with the same arguments.
 */
package jp.jalvedor.android.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 駅の写真をグリッドで一覧表示する
 */
public class PhotoGridFragment extends Fragment {
	public CommonSurface surface;
	protected AbsListView gridView;
	public View rootView;
	public MainActivity activity;
	private FrameLayout outerLayout;
	private CommonAd commonAd;

	/**
	 * Null means no data has been requested yet, and an empty list means no photos. Each map must
	 * hold "ex_photo_cd" and "ex_service", which getView reads. This class only reads the field.
	 */
	public ArrayList<HashMap<String, String>> photoInfoList = null;

	/**
	 * Passed to PauseOnScrollListener, so image loading keeps running during a normal scroll but
	 * pauses during a fling.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	DisplayImageOptions displayOptions;

	private LoadExPhotoInfoByStationListener loadExPhotoInfoListener;
	public static interface LoadExPhotoInfoByStationListener {
		public void loadExPhotoInfoByStation(String stationCd, String fromClass);
	}

	OpenPhotoPagerFragmentListener openPhotoPagerListener;
	public static interface OpenPhotoPagerFragmentListener {
		public void openPhotoPager(Bundle args);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// If the host is not a MainActivity, this cast throws ClassCastException before either
		// listener check runs.
		activity = (MainActivity)context;
		surface = new CommonSurface(context);

		// Both callback interfaces are required, and a host missing either fails here at attach
		// time rather than later on a null listener.
		if (context instanceof LoadExPhotoInfoByStationListener) {
			loadExPhotoInfoListener = (LoadExPhotoInfoByStationListener)context;
		} else {
			throw new ClassCastException("context が LoadExPhotoInfoByStationListener を実装していません.");
		}
		if (context instanceof OpenPhotoPagerFragmentListener) {
			openPhotoPagerListener = (OpenPhotoPagerFragmentListener)context;
		} else {
			throw new ClassCastException("context が OpenPhotoPagerFragmentListener を実装していません.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment instance, and with it photoInfoList and displayOptions, survives
		// configuration changes. The views are rebuilt, and onResume rebinds them.
		setRetainInstance(true);

		/** 画像表示オプション **/
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Three placeholders are set: a stub while loading, one for an empty or null URI, and one
		// for a failed load.
		builder.showImageOnLoading(R.drawable.ic_photo_stub);
		builder.showImageForEmptyUri(R.drawable.ic_photo_empty);
		builder.showImageOnFail(R.drawable.ic_photo_error);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		// RGB_565 stores 2 bytes per pixel instead of 4, halving thumbnail memory at the cost of
		// alpha and colour depth.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = builder.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String.format("onCreateView");
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fr_photo_grid, container, false);

		return rootView;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		String.format("onDestroy");

		// Clearing the adapter drops the grid's reference to the ImageAdapter, which as an inner
		// class holds this fragment.
		if (gridView != null)
			gridView.setAdapter(null);
	}

	@Override
	public void onPause() {
		String.format("onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		String.format("onResume");

		// Three states are handled: list filled, so bind the grid; list empty, so show a message;
		// list null, so ask the host to fetch.
		if (photoInfoList != null) {
			if (photoInfoList.size() > 0) {
				//有効データがある
				String.format("initPhotoGrid");
				View viewMessage = null;
				try {
					// Removes a not-found message left from an earlier empty result before
					// binding. Any exception is swallowed so binding still proceeds.
					viewMessage = outerLayout.findViewById(R.id.photo_not_found_retry);
					if (viewMessage != null) {
						outerLayout.removeView(viewMessage);
					}
				} catch (Exception ignored) {
				}
				gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
				// A new adapter is created on every resume, and its count is read live from
				// photoInfoList.
				gridView.setAdapter(new ImageAdapter());
			} else {
				//無効データ (メッセージが既に表示中なら追加しない)
				if (outerLayout.findViewById(R.id.photo_not_found_retry) == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View viewMessage = inflater.inflate(R.layout.photo_not_found, null);
					outerLayout.addView(viewMessage);
				}
			}
		} else {
			//まだデータ取得していない
			String.format("loadPhotoInfo");
			View viewMessage = null;
			try {
				viewMessage = outerLayout.findViewById(R.id.photo_not_found_retry);
				if (viewMessage != null) {
					outerLayout.removeView(viewMessage);
				}
			} catch (Exception ignored) {
			}
			Bundle args = getArguments();
			// The arguments must contain "station_cd". A missing bundle or key throws
			// NullPointerException here.
			String stationCd = args.get("station_cd").toString();
			String.format("loadPhotoInfo station_cd=%s", stationCd);
			// The grid is not bound after this call; binding happens only in a later onResume that
			// finds photoInfoList non-null.
			loadExPhotoInfoListener.loadExPhotoInfoByStation(stationCd, "exPhotoGridByStation");
		}

		super.onResume();
	}

	@Override public void onStart() {
		super.onStart();
		// A boolean resource switches the analytics screen hit on or off. The screen name is this
		// class's simple name.
		if (getResources().getBoolean(R.bool.func_ga)) {
			App app = (App) getActivity().getApplication();
			Tracker tracker = app.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			tracker.enableAdvertisingIdCollection(true);
			tracker.setScreenName(this.getClass().getSimpleName());
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String.format("initViews");
		// rootView is the view returned by onCreateView, so these lookups match the view
		// parameter.
		outerLayout = (FrameLayout) rootView.findViewById(R.id.photo_grid_outer);
		gridView = (GridView) rootView.findViewById(R.id.grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				// commit writes synchronously, so the position is stored before the pager is
				// opened.
				editor.putInt("photo_position", position);
				editor.commit();
				String.format("onItemClick save preferences photo_position=%d", position);
				openPhotoPagerListener.openPhotoPager(PhotoGridFragment.this.getArguments());
			}
		});

		//Mobile Ad loading
		commonAd = new CommonAd(activity, rootView);
		// initAd is static and is called only after the CommonAd instance has been built from
		// rootView.
		CommonAd.initAd("main");
	}

	/**
	 * Kept in each cell's tag so recycled cells skip the findViewById lookups.
	 */
	final static class PhotoViewHolder {
		ImageView thumbnail;
		ProgressBar progressBar;
	}

	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * getActivity is used here, so the adapter must be created while the fragment is attached.
		 */
		ImageAdapter() {
			inflater = LayoutInflater.from(PhotoGridFragment.this.getActivity());
		}
		@Override public int getCount() {
			return photoInfoList.size();
		}
		@Override public Object getItem(int position) {
			return null;
		}
		@Override public long getItemId(int position) {
			// Item ids are plain positions, and getItem returns null, so callers work by index
			// into photoInfoList.
			return position;
		}
		@Override public View getView(final int position, View view, ViewGroup parent) {
			final PhotoViewHolder holder;
			// A null view means a fresh cell to inflate and tag. Otherwise the recycled cell's
			// holder is reused.
			if (view == null) {
				view = inflater.inflate(R.layout.item_grid_image, parent, false);
				holder = new PhotoViewHolder();
				assert view != null;
				holder.thumbnail = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (PhotoViewHolder) view.getTag();
			}

			DisplayMetrics dm = new DisplayMetrics();
			PhotoGridFragment.this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int iPhotoWidth = dm.widthPixels;
			int iPhotoHeight = dm.heightPixels;
			int iPhotoMaxValue;
			String sPhotoMaxKey;
			// The shorter screen side becomes the size limit. For example, a portrait 1080x1920
			// screen gives maxwidth=1080, and a landscape 1920x1080 screen gives maxheight=1080.
			if (iPhotoWidth < iPhotoHeight) {
				iPhotoMaxValue = iPhotoWidth;
				sPhotoMaxKey = "maxwidth";
			} else {
				iPhotoMaxValue = iPhotoHeight;
				sPhotoMaxKey = "maxheight";
			}
			String.format("initViews fPhotoWidth=%d fPhotoHeight=%d sPhotoMaxKey=%s iPhotoMaxValue=%d", iPhotoWidth, iPhotoHeight, sPhotoMaxKey, iPhotoMaxValue);
//parameter
//pc・・・ex_photo_cd
//exsv・・・ex_service
//maxwidth・・・結果画像の最大幅
//maxheight・・・結果画像の最大高さ

			String sUrl = activity.getResources().getString(R.string.photo_url) +
					"load_ex_photo.php?type=" + getResources().getString(R.string.web_api_type) +
					"&pc=" + photoInfoList.get(position).get("ex_photo_cd") +
					"&exsv=" + photoInfoList.get(position).get("ex_service") +
					"&" + sPhotoMaxKey + "=" + iPhotoMaxValue;

			// The URL built above joins the photo_url base, the API type and this position's photo
			// code and service with the chosen max key, for example "&maxwidth=1080".
			String.format("instantiateItem sUrl=%s", sUrl);
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			// The holder is captured as final, so the callbacks update the progress bar of the
			// cell that started this load.
			imageLoader.displayImage(sUrl, new ImageViewAware(holder.thumbnail), displayOptions, new SimpleImageLoadingListener() {
				@Override public void onLoadingStarted(String imageUri, View view) {
					if (holder != null) {
						// Progress restarts at 0 and the bar is shown for each new load. A failed
						// or completed load hides it again.
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}
				}
				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (holder != null)
						holder.progressBar.setVisibility(View.GONE);
				}
				@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (holder != null)
						holder.progressBar.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener() {
				// Bytes are turned into a percentage, for example current 512 of total 2048 gives
				// Math.round(25.0) = 25.
				@Override public void onProgressUpdate(String imageUri, View view, int current, int total) {
					if (holder != null)
						holder.progressBar.setProgress(Math.round(100.0f * current / total));
				}
			});
			return view;
		}
	}

}
