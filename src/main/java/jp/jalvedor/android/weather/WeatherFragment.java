/*
 * Shows weather forecasts for a location in three view groups: current conditions, up to eight
 * hourly slots and up to eight daily slots. loadWeatherInfo reads "lon" and "lat" from the
 * arguments and passes the request to the host activity through LoadWeatherInfoByLocationListener.
 * displayWeather renders whatever list is held in weatherData. showFailure adds a retry page whose
 * button calls loadWeatherInfo again, and both loading and displaying remove that page first. The
 * instance is retained across configuration changes, so weatherData survives and onResume can
 * redraw from it.
 */
package jp.jalvedor.android.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 天気情報フラグメント
 * 表示用 Fragment
 */
public class WeatherFragment extends Fragment {
	
	// parent Activity
	public MainActivity activity;
	
	// Views
	private View rootView;
	
	// Surface
	private CommonSurface surface;
	
	// outer container
	private FrameLayout outerLayout;
	
	// CommonAd
	private CommonAd commonAd;
	
	// animation setting
	private AnimationSet slideUpFadeAnimation;
	/**
	 * Built in onViewCreated, and it shares the same AlphaAnimation object as
	 * slideUpFadeAnimation, so changing that alpha changes both sets.
	 */
	private AnimationSet slideDownFadeAnimation;
	
	// failureMessage
	public TextView failureMessage;
	/**
	 * Assigned only in showFailure, so both fields stay null until a failure page has been shown.
	 */
	public Button retryButton;
	
	// weather information list
	public ArrayList<HashMap<String, String>> weatherData = null;
	
	// interface
	private LoadWeatherInfoByLocationListener listener;

	// 天気情報取得イベントリスナー
    public interface LoadWeatherInfoByLocationListener {
    	/**
    	 * Longitude comes before latitude. loadWeatherInfo always passes "weatherInfoByLocation"
    	 * as requestTarget.
    	 */
    	public void requestWeather(double lon, double lat, String requestTarget);
    }
	
	/**
	 * Lifecycle
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This cast runs before the listener check, so a host that is not a MainActivity fails
		// here with a ClassCastException.
		activity = (MainActivity)context;
		surface = new CommonSurface(context);
		// The host must implement the listener, because loadWeatherInfo calls it without a null
		// check.
		if (!(context instanceof LoadWeatherInfoByLocationListener)) {
			throw new ClassCastException("context が LoadWeatherInfoByLocationListener を実装していません.");
		}
		listener = (LoadWeatherInfoByLocationListener) context;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retain WeatherFragment across configuration changes
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false. rootView is kept because every later lookup goes
		// through it.
		rootView = inflater.inflate(R.layout.fr_weather, container, false);
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onStart() {
		super.onStart();
		// A screen view is sent only when the func_ga flag is true, and the class's simple name is
		// used as the screen name.
		if (getResources().getBoolean(R.bool.func_ga)) {
			Tracker t = ((App) getActivity().getApplication()).getTracker(
		    App.TrackerName.APP_TRACKER,getResources().getString(R.string.ga_property_id));
			t.enableAdvertisingIdCollection(true);		
			t.setScreenName(this.getClass().getSimpleName());		
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}	
	@Override
	public void onResume() {
		// The guard is needed because displayWeather calls weatherData.size() without checking for
		// null.
		if (getArguments() != null && getArguments().containsKey("dataset") && weatherData != null) {
			displayWeather();
		}
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * View 関連の初期化
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		String.format("initViews");
		
		// Container
		outerLayout = (FrameLayout) rootView.findViewById(R.id.weather_outer);
		
		// initialize ads banner
		commonAd = new CommonAd(activity, rootView);
		// A static call on CommonAd, made after the instance above has been built from this
		// fragment's views.
		CommonAd.initAd("main");
		
		// animation
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(500);
		// The Y arguments start the view 100 px below its final position and end at 0. The second
		// set below starts 200 px above.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
		translate.setDuration(500);
		// false means each child animation keeps its own interpolator.
		slideUpFadeAnimation = new AnimationSet(false);
		slideUpFadeAnimation.addAnimation(alpha);
		slideUpFadeAnimation.addAnimation(translate);
		translate = new TranslateAnimation(0.0f, 0.0f, -200.0f, 0.0f);
		translate.setDuration(500);
		slideDownFadeAnimation = new AnimationSet(false);
		slideDownFadeAnimation.addAnimation(alpha);
		slideDownFadeAnimation.addAnimation(translate);
	}
	
	/**
	 * 取得した天気情報のエラーイベント
	 */
	public final void showFailure(final String dataset) {
		String.format("loadWeatherInfoFailure dataset=%s", dataset);
		// Failure
		View ll = null;
		// Any exception is swallowed, for example when getActivity() returns null after detach, so
		// the failure page is simply not shown.
		try {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Each call adds another copy of the page. The removal code finds only one view with
			// id not_found_retry per call.
			ll = inflater.inflate(R.layout.not_found_retry, null);
			// init failureMessage and retry button
			outerLayout.addView(ll);
			// findViewById returns the first match, so after repeated failures these fields point
			// at the earliest copy.
			failureMessage = (TextView) outerLayout.findViewById(R.id.mes_failure);
			retryButton = (Button) outerLayout.findViewById(R.id.bt_failure_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					loadWeatherInfo();
				}
			});
		} catch (Exception e1) {
			String.format("loadWeatherInfoFailure cannot display not_found retry");
		}
	}
	
	/**
	 * load weather information
	 */
	public final void loadWeatherInfo() {
		String.format("loadWeatherInfo");
		// remove not_found failure page
		try {
			// Removes the retry page before the new request, so a later displayWeather or
			// showFailure starts from a clean container.
			View viewNotFound = outerLayout.findViewById(R.id.not_found_retry);
			if (viewNotFound != null) outerLayout.removeView(viewNotFound);
		} catch (Exception e1) {	
		}
		// Values go through toString, so they may be stored as strings or as numbers. A missing
		// key throws a NullPointerException.
		double lng = Double.parseDouble(getArguments().get("lon").toString());
		double lat = Double.parseDouble(getArguments().get("lat").toString());
		this.listener.requestWeather(lng, lat, "weatherInfoByLocation");
	}
	
	/**
	 * 天気情報を表示する
	 */
	public final void displayWeather() {
		String.format("dispWeather");
		// remove not_found failure page
		try {
			View viewNotFound = outerLayout.findViewById(R.id.not_found_retry);
			if (viewNotFound != null) outerLayout.removeView(viewNotFound);
		} catch (Exception e1) {	
		}
		
		String sId;
		String sData;
		ImageView img;
		TextView txt;
		int i;
		String packageName = this.getActivity().getPackageName();
		Resources resources = this.getResources();
		// date format
		SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat dayFormat = new SimpleDateFormat("d");
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");
		SimpleDateFormat hourFormat = new SimpleDateFormat("H");
		
		int cntDaily = 0;
		int cntHourly = 0;
		
		String.format("dispWeather weatherInfo size=%d", Integer.valueOf(weatherData.size()));
		
		// With an empty list no slots are filled, but the three groups are still made visible
		// further down.
		if (weatherData.size() > 0) {
			// set TimeZone
			TimeZone timezone = TimeZone.getTimeZone(weatherData.get(0).get("timezone"));
			dayFormat.setTimeZone(timezone);
			weekdayFormat.setTimeZone(timezone);
			hourFormat.setTimeZone(timezone);
			String.format("dispWeather timezone=%s", weatherData.get(0).get("timezone"));
			
			// If no temperature unit has been saved, Fahrenheit is used.
			String unitTemp = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("unit_temp", "F");
			
			String.format("dispWeather unit_temp=%s", unitTemp);
			
				
			// set temperature and weather icon
			for (i=0; i < weatherData.size(); i++) {
				Bitmap bm = null;
				
				String.format("dispWeather i=%d,type=%s", Integer.valueOf(i), weatherData.get(i).get("type"));
				// Entries whose type is neither "d" nor "h" are ignored. An entry with no type
				// throws a NullPointerException here.
				if (weatherData.get(i).get("type").equals("d")) {
					// check dt
					Long dt = Long.parseLong(dateKeyFormat.format(new Date(Long.parseLong(weatherData.get(i).get("dt")) * 1000)));
					Long dt_now = Long.parseLong(dateKeyFormat.format(new Date()));
					String.format("dispWeather dt=%d, dt_now=%d", dt, dt_now);
					if (dt >= dt_now) {
						cntDaily++;
						// Qualifying days fill slots 1 to 8 in list order. Slot view ids are built
						// by name, such as weather_d_date_3.
						if (cntDaily <= 8) {
							// 最大8件まで設定する
							
							// date
							Date date = new Date(Long.parseLong(weatherData.get(i).get("dt")) * 1000);
							// %n puts the weekday on a line below the day of the month.
							sData = String.format("%s%n%s", dayFormat.format(date), weekdayFormat.format(date));
							sId = "weather_d_date_" + Integer.toString(cntDaily);
							// A slot id missing from the layout gives identifier 0, findViewById
							// returns null, and setText throws.
							txt = (TextView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							txt.setText(sData);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
							// weather icons (daily)
							sData = "weather_" + weatherData.get(i).get("weather_icon");
							bm = BitmapFactory.decodeResource(resources, resources.getIdentifier(sData, "drawable", packageName));
							sId = "weather_d_icon_" + Integer.toString(cntDaily);
							img = (ImageView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							img.setImageBitmap(bm);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
							// temperature (daily)
							sData = Integer.toString(convertTemperature(Integer.parseInt(weatherData.get(i).get("temp_max")), unitTemp)) + "°"
									+ "\n" + Integer.toString(convertTemperature(Integer.parseInt(weatherData.get(i).get("temp_min")), unitTemp)) + "°";
							// Shows the maximum above the minimum, each converted to the chosen
							// unit and followed by a degree sign.
							sId = "weather_d_temp_" + Integer.toString(cntDaily);
							txt = (TextView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							txt.setText(sData);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
						}
					}
				} else if (weatherData.get(i).get("type").equals("h")) {
					// Three hours are added before comparing, so an entry that began up to three
					// hours ago still counts. For example, an entry two hours old compares as one
					// hour ahead and is shown.
					Date date3 = new Date((Long.parseLong(weatherData.get(i).get("dt")) + 3 * 3600) * 1000);
					Date date_now = new Date();
					if (date3.compareTo(date_now) >= 0) {
						cntHourly++;
						// The first qualifying hourly entry also fills the current-conditions
						// panel. Its temp_min value is used as the current temperature.
						if (cntHourly == 1) {
							// now
							// weather icons (now)
							sData = "weather_" + weatherData.get(i).get("weather_icon");
							bm = BitmapFactory.decodeResource(resources, resources.getIdentifier(sData, "drawable", packageName));
							sId = "weather_t_icon";
							img = (ImageView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							img.setImageBitmap(bm);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
							// temperature (now)
							sData = Integer.toString(convertTemperature(Integer.parseInt(weatherData.get(i).get("temp_min")), unitTemp));
							sId = "weather_t_temp";
							txt = (TextView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							txt.setText(sData);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
							// unit_temp (now)
							sData = "°" + unitTemp;
							sId = "weather_t_unit_temp";
							txt = (TextView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							txt.setText(sData);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
						}
						// This check is separate from the one above, so the first entry fills both
						// the current panel and hourly slot 1.
						if (cntHourly <= 8) {
							// 最大8件表示する
							
							// time
							sData = hourFormat.format(new Date(Long.parseLong(weatherData.get(i).get("dt")) * 1000));
							sId = "weather_h_time_" + Integer.toString(cntHourly);
							txt = (TextView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							txt.setText(sData);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							
							// weather icons (hourly)
							sData = "weather_" + weatherData.get(i).get("weather_icon");
							bm = BitmapFactory.decodeResource(resources, resources.getIdentifier(sData, "drawable", packageName));
							sId = "weather_h_icon_" + Integer.toString(cntHourly);
							img = (ImageView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							img.setImageBitmap(bm);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);

							// rains
							sData = weatherData.get(i).get("rains");
							// Only slot 1 carries the "mm" unit on a second line. The rain value
							// goes into the views named weather_h_clouds_N.
							if (cntHourly == 1) sData = sData + "\nmm";
														
							sId = "weather_h_clouds_" + Integer.toString(cntHourly);
							txt = (TextView) rootView.findViewById(resources.getIdentifier(sId, "id", packageName));
							txt.setText(sData);
							String.format("dispWeather i=%d, id=%s, s=%s", Integer.valueOf(i), sId, sData);
							 							
						}
					}
				}
			}		
		}
		
		// show weather group
		View vGrp;
		// Each group is made visible whether or not any of its slots were filled.
		vGrp = rootView.findViewById(resources.getIdentifier("weather_t", "id", packageName));
		vGrp.setVisibility(View.VISIBLE);
		vGrp = rootView.findViewById(resources.getIdentifier("weather_h", "id", packageName));
		vGrp.setVisibility(View.VISIBLE);
		vGrp = rootView.findViewById(resources.getIdentifier("weather_d", "id", packageName));
		vGrp.setVisibility(View.VISIBLE);
		
		// site name
		String sHtml = "<a href=\"" + getResources().getString(R.string.weather_site_url) + "\">"
				+ getString(R.string.weather_site_name) + "</a>";
		TextView tv = (TextView) rootView.findViewById(resources.getIdentifier("weather_site_name", "id", packageName));
		tv.setText(Html.fromHtml(sHtml));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_text));
	}

	// Kelvin温度を指定単位 ("F" なら華氏, それ以外は摂氏) の整数値にして返す
	private static int convertTemperature(int temp_k, String unit_temp) {
		// Converts first and truncates the result toward zero, so 300 K becomes 26 °C or 80 °F.
		// 270 K becomes -3 °C.
		int temp_c = (int)(temp_k - 273.15);
		// Matching is case-sensitive. Fahrenheit is computed from the untruncated Celsius value,
		// so 255 K gives -18.15 °C, then -0.67 °F, which truncates to 0.
		if (unit_temp.equals("F")) return (int)((temp_k - 273.15) * 9 / 5 + 32);
		return temp_c;
	}
	
}
