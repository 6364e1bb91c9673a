/*
 * Shows one station's photos as a swipeable gallery, with an owner caption and left/right arrows
 * that fade in and hide again after two seconds. The host activity must implement both listener
 * interfaces. On resume the fragment does one of three things: asks the host to load the photo
 * list, builds the pager from photoInfoList, or shows a retry view when that list is empty.
 * Swipes, arrow taps and photo taps all drive a shared hideTimer through toggleArrowVisibility.
 * The selected page index is kept in default shared preferences, so initPhotoPager can reopen at
 * it. Each page image is loaded with Picasso from a URL built from the list entry and the screen
 * size.
 */
package jp.jalvedor.android.photo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 駅ごとの写真一覧(ギャラリー)
 *
 */
public class PhotoPagerFragment extends Fragment {

	/**
	 * UI
	 */
	public Button button;
	public TextView textView;
	
	/**
	 * Taken from the host in onAttach and used by loadPhotoInfo to request photos, so
	 * loadPhotoInfo must not run before attach.
	 */
	private LoadExPhotoInfoByStationListener loadListener;
	private SetToolBarTitleListener toolBarListener;
	
	/**
	 * Others
	 */
	public ArrayList<HashMap<String, String>> photoInfoList = null;
	private CommonAd commonAd;
	public MainActivity activity = null;
	public CommonSurface surface = null;
	public FrameLayout outerLayout;
	public View rootView;
	ViewPager viewPager;
	private TextView photoOwner;
	ImageView arrowLeft;
	ImageView arrowRight;
	/**
	 * Animation
	 */
	AlphaAnimation fadeInAnimation;
	TranslateAnimation slideInAnimation;
	AlphaAnimation fadeOutAnimation;
	TranslateAnimation slideOutAnimation;
	private AnimationSet showAnimations;
	private AnimationSet hideAnimations;
	/**
	 * Pending auto-hide for the arrows; non-null means a hide is scheduled. Every path that shows
	 * or interrupts the arrows cancels it first, so at most one hide is pending, and onDestroy
	 * cancels it too.
	 */
	Timer hideTimer = null;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed the
	 * fragment.
	 */
	Handler handler = new Handler();
    
	/**
	 * 写真情報を取得
	 */
	public void loadPhotoInfo() {
    	String.format("loadPhotoInfo");
    	// Drops a retry view left from an earlier empty result before a new request; any failure
    	// here, such as outerLayout not yet being set, is ignored.
    	try {
	    	View retry = outerLayout.findViewById(R.id.photo_not_found_retry);
	    	if (retry!=null) {
	    		outerLayout.removeView(retry);
	    	}
    	} catch (Exception e) {}
    	// The fragment's arguments must carry station_cd; without it this line throws.
    	String station_cd = getArguments().get("station_cd").toString();
    	String.format("loadPhotoInfo station_cd=%s", station_cd);
        // The request goes to the host activity, and the tag names this screen as the caller.
        loadListener.loadPhotoInfoByStation(station_cd, "exPhotoPagerByStation");
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The cast to MainActivity comes first, so a host of any other type fails here before the
		// interface checks run.
		this.activity = (MainActivity)context;
		surface = new CommonSurface(context);
		
		// Both interface checks fail at attach time rather than at first use.
		if (!(context instanceof LoadExPhotoInfoByStationListener)) {
			throw new ClassCastException("context が LoadExPhotoInfoByStationListener を実装していません.");
		}
		loadListener = 	(LoadExPhotoInfoByStationListener)context;

		if (!(context instanceof SetToolBarTitleListener)) {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}
		toolBarListener = 	(SetToolBarTitleListener)context;
	}

	/**
	 * 写真情報の読み込みを context に依頼するための Interface
	 */
    public interface LoadExPhotoInfoByStationListener {
        /**
         * from identifies the caller; loadPhotoInfo passes exPhotoPagerByStation.
         */
        public void loadPhotoInfoByStation(String station_cd, String from);
    }
    
    /**
	 * context が実装すべき Interface (メソッドなし)
	 */
    public interface SetToolBarTitleListener {
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance survives a configuration change, and with it photoInfoList and hideTimer;
		// only the view is rebuilt. onResume then reuses the kept list instead of loading it
		// again.
		setRetainInstance(true);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	String.format("onCreateView");
        // Kept in rootView because onViewCreated reads all its child views from this field.
        rootView = inflater.inflate(R.layout.fr_photo_pager, container, false);
		return rootView;
	}
    
	@Override
	public void onDestroy() {
    	String.format("onDestroy");
		super.onDestroy();	
       
       // 写真ギャラリーの削除
       if (viewPager !=null) {
    	// Detaching the adapter makes the pager drop its current pages through destroyItem.
    	viewPager.setAdapter(null);
       }

       // HideTimer の削除
       if (hideTimer !=null) {
    	   // Cancelling stops a hide that would otherwise post to the handler after the fragment
    	   // is gone; purge clears the cancelled task.
    	   hideTimer.cancel();  
    	   hideTimer.purge();  
    	   hideTimer = null; 
       }
	}
	@Override
	public void onPause() {
    	String.format("onPause");
		super.onPause();
	}
	@Override
	public void onResume() {
    	String.format("onResume");

    	// There are three cases. Null means nothing is loaded yet, so a load is requested. Empty
    	// means the load found nothing, so the retry view is shown once. Otherwise the pager is
    	// built.
    	if (photoInfoList != null) {
			if (photoInfoList.size() > 0) {
				// This runs on every resume with a non-empty list, so the adapter is recreated
				// each time and the page is restored from preferences.
				initPhotoPager();
			} else {
	    		// 写真が見つかりませんでした　ボタンを追加 (既に表示中なら追加しない)
	    		if (outerLayout.findViewById(R.id.photo_not_found_retry) == null) {
	    			LayoutInflater inflater = getActivity().getLayoutInflater();
					View notFound = inflater.inflate(R.layout.photo_not_found, null);
					// The retry button calls loadPhotoInfo again, which removes the view found by
					// photo_not_found_retry before requesting.
					notFound.findViewById(R.id.bt_failure_retry).setOnClickListener(new LoadPhotoInfoClickListener(this));
	    			outerLayout.addView(notFound);
	    		}
			}

		} else {
			// ここで写真を取得
			loadPhotoInfo();
		}

		super.onResume();

    }

	@Override
	public void onStart() {

		super.onStart();

		// Google Analytics 初期化
		if(getResources().getBoolean(R.bool.func_ga)) {

			// Get tracker.
			Tracker t = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			// This runs only when func_ga is true; each start sends one screen hit named by this
			// class's simple name.
			t.enableAdvertisingIdCollection(true);
			t.setScreenName(getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		String.format("initViews");
    	// Reads from rootView, the same view that is passed in as view.
    	outerLayout = (FrameLayout)rootView.findViewById(R.id.photo_pager_outer);
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
		photoOwner = (TextView)rootView.findViewById(R.id.photo_owner);
		// Lets links in the HTML owner text set by setPhotoInfoText respond to taps.
		photoOwner.setMovementMethod(LinkMovementMethod.getInstance());
		arrowLeft = (ImageView)rootView.findViewById(R.id.photo_pager_arrow_left);
		arrowRight = (ImageView)rootView.findViewById(R.id.photo_pager_arrow_right);

		// A tap cancels any pending hide and hides both arrows before moving back one page; the
		// first page does not move. The page change then reports settling and idle, which show the
		// arrows again.
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = viewPager.getCurrentItem();
				String.format("ivArrowLeft onClick position=%d", position);
				if (hideTimer !=null) {
					hideTimer.cancel();
					hideTimer.purge();
					hideTimer = null;
				}
		    	if (viewPager == null) {
		    		String.format("ivArrowLeft  view pager is gone");
				} else {
					if (position > 0) {
						arrowLeft.setVisibility(View.INVISIBLE);
						arrowRight.setVisibility(View.INVISIBLE);
						viewPager.setCurrentItem(position - 1);
					}
				}
			}
		});

		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = viewPager.getCurrentItem();
				String.format("ivArrowRight onClick position=%d", position);
				
				if (hideTimer !=null) {
					hideTimer.cancel();
					hideTimer.purge();
					hideTimer = null;
				}

		    	if (viewPager == null) {
		    		String.format("ivArrowRight  view pager is gone");
		    	} else if (viewPager.getAdapter() == null) {
		    		String.format("ivArrowRight  view pager adapter is gone");
				} else {
					// Moves only when a page exists past position: with 4 photos, position 3 stays
					// put.
					if (position < (viewPager.getAdapter().getCount() - 1)) {

						arrowLeft.setVisibility(View.INVISIBLE);
						arrowRight.setVisibility(View.INVISIBLE);

						viewPager.setCurrentItem(position + 1);
					}
				}
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			/**
			 * This method will be invoked when a new page becomes selected. Animation is not
			 * necessarily complete.
			 *
			 * @param position Position index of the new selected page.
			 */
			@Override
			public void onPageSelected(int position) {
				String.format("setOnPageChangeListener position=%d", position);

				// Caption follows the newly selected page.
				setPhotoInfoText(position);
				// 写真の場所(position)を保管		
				SharedPreferences.Editor prefPos = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				// One key serves every station, so initPhotoPager clamps the saved value to the
				// current list.
				prefPos.putInt("photo_position", position);
				// commit writes synchronously, so the page is stored before this returns.
				prefPos.commit();         
				String.format("onPageSelected save preferences photo_position=%d", position);
			}

			/**
			 * Called when the scroll state changes. Useful for discovering when the user
			 * begins dragging, when the pager is automatically settling to the current page,
			 * or when it is fully stopped/idle.
			 *
			 * @param state The new scroll state.
			 */
			@Override
			public void onPageScrollStateChanged(int state) {
				String.format("onPageScrollStateChanged state=%d", state);
				// Only settling and idle fall through to show the arrows.
				switch(state)
				{                
				//ドラッグ中
				case ViewPager.SCROLL_STATE_DRAGGING:
					String.format("onPageScrollStateChanged SCROLL_STATE_DRAGGING", state);
					// While dragging, the caption and arrows are hidden and any pending hide is
					// dropped, so nothing reappears mid-drag.
					setOwnerVisible(false);
					if (hideTimer !=null) {
						hideTimer.cancel();
						hideTimer.purge();
						hideTimer = null;
					}

					arrowLeft.setVisibility(View.INVISIBLE);
					arrowRight.setVisibility(View.INVISIBLE);
		        	return;
				//ドラッグ終了
				case ViewPager.SCROLL_STATE_SETTLING:
					String.format("onPageScrollStateChanged SCROLL_STATE_SETTLING", state);
		        	break;
		        //まだドラッグしていない、ページの切り替えなど、アイドル状態
				case ViewPager.SCROLL_STATE_IDLE:
					String.format("onPageScrollStateChanged SCROLL_STATE_IDLE", state);
					// At rest the caption fades and slides back in.
					setOwnerVisible(true);

					// A pending hide means the arrows were just shown, as on the settling step
					// before idle. Showing them again would replay the fade, so the existing timer
					// is left to run.
					if (hideTimer !=null) {
						return;
					}
		        	break;
		        default:
		        	return;
				}
				// Reached for settling, and for idle when no hide is pending.
				toggleArrowVisibility(true);
			}
        });
		
		commonAd = new CommonAd(activity, rootView);
		CommonAd.initAd("main");
		
		// Arrows use these plain fades, and the caption uses the combined sets below; every
		// animation lasts 500 ms.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(500);
		slideInAnimation = new TranslateAnimation(0, 0, -20, 0);
		slideInAnimation.setDuration(500);
		
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(500);
		slideOutAnimation = new TranslateAnimation(0, 0, 0, -20);
		slideOutAnimation.setDuration(500);
		
		// false gives each animation its own interpolator; the caption fades in while sliding down
		// 20 px from above.
		showAnimations = new AnimationSet(false);
		showAnimations.addAnimation(fadeInAnimation);
		showAnimations.addAnimation(slideInAnimation);
		
		hideAnimations = new AnimationSet(false);
		hideAnimations.addAnimation(fadeOutAnimation);
		hideAnimations.addAnimation(slideOutAnimation);
	}
    
    /**
	 *  ViewPagerのAdapterクラス
	 */
    private final class PhotoPagerAdapter extends PagerAdapter {
		/**
		 * Built when the adapter is created, so an activity must be attached at that point.
		 */
		private LayoutInflater inflater = LayoutInflater.from(getActivity());

		PhotoPagerAdapter() {
		}

		@Override
		public int getCount() {
			// Read live from photoInfoList, which must stay non-null while this adapter is set.
			return photoInfoList.size();
		}

 		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
			
			// Pager をタップしたら
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleArrowVisibility(true);
				}
			});

    		// Size is read from the current display for each page, so a rotated screen requests a
    		// different size.
    		DisplayMetrics metrics = new DisplayMetrics();
    		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		int iPhotoWidth = metrics.widthPixels;
    		int iPhotoHeight = metrics.heightPixels;

        	int iPhotoMax;
        	String sPhotoMaxKey;
    	    // The shorter side caps the request: a 1080x1920 portrait screen sends maxwidth=1080,
    	    // and a 1920x1080 landscape screen sends maxheight=1080.
    	    if (iPhotoWidth < iPhotoHeight) {
    	    	iPhotoMax = iPhotoWidth;
    	    	sPhotoMaxKey = "maxwidth";
    	    } else {
    	    	iPhotoMax = iPhotoHeight;
    	    	sPhotoMaxKey = "maxheight";
    	    }
        	String.format("ImageAdapter instantiateItem fPhotoWidth=%d fPhotoHeight=%d sPhotoMaxKey=%s iPhotoMaxValue=%d", iPhotoWidth, iPhotoHeight, sPhotoMaxKey, iPhotoMax);

        	// Each list entry needs ex_photo_cd and ex_service; a missing one is appended as the
        	// text null.
        	String sUrl = activity.getResources().getString(R.string.photo_url) + 
        			"load_ex_photo.php" + 
        			"?type="  + getResources().getString(R.string.web_api_type) +
        			"&pc="  + photoInfoList.get(position).get("ex_photo_cd") +
        			"&exsv="  + photoInfoList.get(position).get("ex_service") +
        			"&" + sPhotoMaxKey + "=" + iPhotoMax;
        	String.format("ImageAdapter instantiateItem sUrl=%s", sUrl);

        	// The bar is hidden again only when the callback's onSuccess() runs.
        	if (progressBar!=null) {
        		progressBar.setVisibility(View.VISIBLE);
        	}

            // On failure, Picasso shows ic_photo_error in the image view.
            Picasso.with(activity).load(sUrl).error(R.drawable.ic_photo_error).into(imageView, new Callback() {

                @Override
                public void onSuccess() {
                    if (progressBar !=null) {
                    	progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                }
            });

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so a page matches only its own view
			// object.
			return view.equals(object);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the view returned by instantiateItem, so removing it undoes that addView.
			container.removeView((View) object);
		}
	}
 

  	/**
	 * 写真の説明文を更新
	 */
	private void setPhotoInfoText(int position) {
		String.format("SetPhotoInfoText position=%d", position);
		// ex_photo_attr is rendered as HTML, and its links are tappable through the movement
		// method set in onViewCreated.
		String strPhotoOwner = photoInfoList.get(position).get("ex_photo_attr");
		photoOwner.setText(Html.fromHtml(strPhotoOwner));
		photoOwner.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_text));
	}
	
	/**
	 * With true, shows the arrows that fit the current page and schedules them to hide after 2000
	 * ms. With false, fades out those that could be showing. Returns early when the pager has no
	 * adapter.
	 */
	private void toggleArrowVisibility(boolean bVisibility) {
		
		// Null Check
		if (viewPager == null) {
			String.format("ToggleVisibilityArrow  view pager is gone");
			return;
		} else if (viewPager.getAdapter() == null) {
			String.format("ToggleVisibilityArrow  view pager adapter is gone");
			return;
		}

		int position = viewPager.getCurrentItem();
		String.format("ToggleVisibilityArrow position=%d bVisibility=%s", position, bVisibility ? "Y" : "N");
		
		// Any earlier hide is dropped, so only the newest schedule runs.
		if (hideTimer !=null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}

		if (bVisibility == true) {
			if (position > 0) {
				arrowLeft.startAnimation(fadeInAnimation);
				arrowLeft.setVisibility(View.VISIBLE);
			} else {
				arrowLeft.setVisibility(View.INVISIBLE);
			}
			// With 3 photos, position 0 shows only the right arrow, 1 shows both, and 2 shows only
			// the left.
			if (photoInfoList !=null && position < (viewPager.getAdapter().getCount() - 1)) {
				arrowRight.startAnimation(fadeInAnimation);
				arrowRight.setVisibility(View.VISIBLE);
			} else {
				arrowRight.setVisibility(View.INVISIBLE);
			}
			
			// Make Timer
			hideTimer = new Timer(true);
			// A daemon timer, so it does not keep the process alive; it fires once after 2000 ms.
			hideTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
	            	// The timer runs on its own thread, so the hide is posted to handler before
	            	// views change. toggleArrowVisibility(false) then clears hideTimer, so the
	            	// next idle state can show the arrows again.
	            	handler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    					// 矢印を非表示に
	    					toggleArrowVisibility(false);
	    				}
	    			});

				}
			}, 2000);

			
		} else {
			// Only arrows that the show branch could have made visible are faded out, so a left
			// arrow already hidden on the first page is not animated.
			if (position > 0) {
				arrowLeft.startAnimation(fadeOutAnimation);
				arrowLeft.setVisibility(View.INVISIBLE);
			}
			if (photoInfoList !=null) {
				if (position < (viewPager.getAdapter().getCount() - 1)) {
					arrowRight.startAnimation(fadeOutAnimation);
					arrowRight.setVisibility(View.INVISIBLE);
				}
			}
						
		}
			
	}
    
	/**
	 * @param bVisible 表示(true:表示 false:消去)
	 */
  	private void setOwnerVisible(boolean bVisible) {
  		// Showing plays the fade-and-slide set; hiding is immediate and has no animation.
  		if (bVisible) {
  			photoOwner.startAnimation(showAnimations);
  			photoOwner.setVisibility(View.VISIBLE);
  		} else {
  			photoOwner.setVisibility(View.INVISIBLE);
  		}
  	}

	/**
	 * 初期化
	 */
	public void initPhotoPager() {
		String.format("initPhotoPager");
    	// エラーのView を破棄
    	try {
	    	View retry = outerLayout.findViewById(R.id.photo_not_found_retry);
	    	if (retry!=null) {
	    		outerLayout.removeView(retry);
	    	}
    	} catch (Exception e) {}
    	
		// 写真の場所を取得
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// The page saved for another station may be past this station's last photo.
    	int position = Math.min(pref.getInt("photo_position",0), photoInfoList.size() - 1);
    	String.format("initPhotoPager load preferences photo_position=%d", position);
		// Pager 
        viewPager.setAdapter(new PhotoPagerAdapter());
        // position was clamped to the last index above, so a saved 7 with 5 photos opens at 4.
        // onResume calls this method only with a non-empty list.
        viewPager.setCurrentItem(position);
		// Owner Text
		setPhotoInfoText(position);
		setOwnerVisible(true);

		// Arrows appear at start and hide after the usual 2000 ms.
		toggleArrowVisibility(true);

		return;
	}
}
