/*
 * Drives the first-run install screen: on view creation it either fetches the country list, looks
 * up the nearest station by location, or opens the agreement screen, depending on the saved
 * "countries_str" preference and the agreement state. Every network or location request goes out
 * through one of the listener interfaces that the attaching context must implement. Results come
 * back through the public methods, which either open a surface, continue to the surface-list
 * request, or show an error with a retry button. The single timer field guards one pending list
 * request with a 10-second timeout whose handler posts UI work to the handler's thread. onPause
 * and onResume read that same field to restart an interrupted load.
 */
package jp.jalvedor.android.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * onAttach requires the attaching context to implement all seven listener interfaces and to be a
 * MainActivity; if any is missing, attaching fails with ClassCastException.
 */
public class InstallFragment extends Fragment implements View.OnClickListener {

	// 実装必須
	public ToggleDisplayLoadingDialogLister loadingDialogListener;
	/**
	 * Each listener below is the attaching context itself, cast in onAttach, so every callback
	 * goes back to the same object.
	 */
	private SetToolBarTitleListener toolBarTitleListener;
	private CurrentLocationListener currentLocationListener;
	private LoadHttpJsonListener httpJsonListener;
	private OpenCountryFragmentListener openCountryListener;
	public OpenAgreementFragmentListener openAgreementListener;
	private ClearRoutesListener clearRoutesListener;
	private RemoveBackStackFragmentsListener removeBackStackListener;
	
	public MainActivity activity;
	public CommonSurface commonSurface;
	public View rootView;
	
	// ky fc lang セット用国情報
	public HashMap<String, String> countryInfo = new HashMap<String, String>();	

	// 国リストを格納
	private ArrayList<HashMap<String, String>> countryList;
	
	// about 抽出用　言語コード, 国コード
	public String language;
	/**
	 * language and languageAlias are picked together in openCountryList from two parallel comma
	 * lists, so the same index in each list always pairs them.
	 */
	public String languageAlias;
	/**
	 * Stays empty until openCountryList copies the build's country_cd resource into it;
	 * openDefaultSurface matches list entries against this value.
	 */
	private String countryCd = "";

	/**
	 * At most one of these three buttons is visible at a time, because toggleButton hides all
	 * three before showing one.
	 */
	private Button retryButton;
	private Button openButton;
	private Button continueButton;
	private TextView messageView;
	/**
	 * Non-null only while a list request's timeout is pending; cancelTimer, onPause and the check
	 * after the loop in openCountryList all rely on null meaning no request is outstanding.
	 */
	public Timer timer = null;
	/** A load whose timer onPause stopped; onResume starts the list load again. */
	private boolean loadStopped = false;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, and the
	 * timer tasks post through it so that view changes leave the timer's own thread.
	 */
	Handler handler = new Handler();
	// ConnectivityManager セット
	ConnectivityManager connectivityManager;
	
	
	// ToggleDisplayLoadingDialogLister
	// 実装すること.
	// ローディングダイアログの表示・非表示の切り替え
	public interface ToggleDisplayLoadingDialogLister {
		void setLoadingDialogVisible(boolean isVisible);
	}

	// SetToolBarTitleListener
	// 実装すること.
	// ActionBarをセットする
	public interface SetToolBarTitleListener {
		void setToolBarTitle(String title,String sub_title);
	}
	
	// CurrentLocationListener
	// 実装すること.
	// 現在位置情報による最短駅の取得
	public interface CurrentLocationListener {
		/**
		 * The dataset string is a tag handed to the listener, here
		 * "stationInfoByInstallCurrentLocation".
		 */
		void loadStationInfo(String dataset);
	}
	
	// LoadHttpJsonListener
	// 実装すること.
	// JSON文字列取得する
	public interface LoadHttpJsonListener {
		/**
		 * The bundle carries the "script" to call, a "dataset" tag and the query values, such as
		 * "ld"/"cc" or "cc"/"lc".
		 */
		void loadHttpJson(Bundle param);
	}

	// OpenCountryFragmentListener
	// 実装すること.
	// 国情報を表示する
	public interface OpenCountryFragmentListener {
		/**
		 * The country map can be empty when no country list was passed to openCountryList.
		 */
		void openCountryFragment(String dataset, HashMap<String, String> countryInfo);
	}	

	// OpenAgreementFragmentListener
	// 実装すること.
	// 同意文を表示する
	public interface OpenAgreementFragmentListener {
		void openAgreementFragment(String dataset);
	}	
	
	// ClearRoutesListener
	// 実装すること.
	// ルートを消去する
	public interface ClearRoutesListener {
		void clearRoutes();
	}
	
	// RemoveBackStackFragmentsListener
	// 実装すること.
	// フラグメントのバックスタックを消す
	public interface RemoveBackStackFragmentsListener {
		void removeBackStackFragments();
	}	
	
    /**
     * The cast to MainActivity comes before any of the interface checks, so a context of another
     * class fails at that cast, before any listener check runs.
     */
    @Override
    public void onAttach(Context context) {        	    	        
        super.onAttach(context);
        
        // Activityセット 
        this.activity = (MainActivity) context;
        
        // commonSurface セット
        this.commonSurface =  new CommonSurface(context);
        
		// context が ToggleDisplayLoadingDialogLister interface を実装しているかチェック
		if (!(context instanceof ToggleDisplayLoadingDialogLister)) {
			throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
		}
		this.loadingDialogListener = (ToggleDisplayLoadingDialogLister)context;
		
		// context が SetToolBarTitleListener を実装しているかチェック
		if (!(context instanceof SetToolBarTitleListener)) {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}
		this.toolBarTitleListener = (SetToolBarTitleListener)context;
		
		// activity が CurrentLocationListener を実装しているかチェック
		if (!(context instanceof CurrentLocationListener)) {
			throw new ClassCastException("activity が CurrentLocationListener を実装していません.");
		}
		this.currentLocationListener = (CurrentLocationListener)context;
		
		// activity が LoadHttpJsonListener を実装しているかチェック
		if (!(context instanceof LoadHttpJsonListener)) {
			throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
		}
		this.httpJsonListener = (LoadHttpJsonListener)context;
		
		// activity が OpenCountryFragmentListener を実装しているかチェック
		if (!(context instanceof OpenCountryFragmentListener)) {
			throw new ClassCastException("activity が OpenCountryFragmentListener を実装していません.");
		}
		this.openCountryListener = (OpenCountryFragmentListener)context;	
		
		// activity が OpenAgreementFragmentListener を実装しているかチェック
		if (!(context instanceof OpenAgreementFragmentListener)) {
			throw new ClassCastException("activity が OpenAgreementFragmentListener を実装していません.");
		}
		this.openAgreementListener = (OpenAgreementFragmentListener)context;
		
		// context が ClearRoutesListener interface を実装しているかチェック
		if (!(context instanceof ClearRoutesListener)) {
			throw new ClassCastException("context が ClearRoutesListener を実装していません.");
		}
		this.clearRoutesListener = (ClearRoutesListener)context;
		
		// context が RemoveBackStackFragmentsListener interface を実装しているかチェック
		if (!(context instanceof RemoveBackStackFragmentsListener)) {
			throw new ClassCastException("context が RemoveBackStackFragmentsListener を実装していません.");
		}
		this.removeBackStackListener = (RemoveBackStackFragmentsListener)context;
    }
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        	    	        
        
    	// setRetainInstance keeps this instance, with its timer and lists, across a rotation; the
    	// connectivity lookup after it needs the activity that onAttach already stored.
    	super.onCreate(savedInstanceState);
         
        // 回転してもデータを破棄しないようにする.
        setRetainInstance(true);

        // ConnectivityManager
        this.connectivityManager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    }
	/**
	 * The view is inflated with attachToRoot false and kept in rootView because onViewCreated
	 * looks up the buttons through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fr_install, container, false); 
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// 再試行ボタン
		this.retryButton = (Button) this.rootView.findViewById(R.id.bt_install_retry);
		// All three buttons start hidden; the later steps reveal exactly one through toggleButton.
		this.retryButton.setVisibility(View.GONE);
		this.retryButton.setOnClickListener(this);

		// スタートボタン
		this.openButton = (Button) this.rootView.findViewById(R.id.bt_install_start);
		this.openButton.setVisibility(View.GONE);
		this.openButton.setOnClickListener(this);	
		
		// 次へボタン
		this.continueButton = (Button) this.rootView.findViewById(R.id.bt_install_continue);
		this.continueButton.setVisibility(View.GONE);
		this.continueButton.setOnClickListener(this);	
		
		// メッセージ
		this.messageView = (TextView) rootView.findViewById(R.id.install_mes);
		
		// ActionBarをセットする
		String title = this.getResources().getString(R.string.app_name_short);
		String sub_title = this.getResources().getString(R.string.fr_install_tag);
		this.toolBarTitleListener.setToolBarTitle(title, sub_title);

		// preferencesに国配列があるかチェック
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
		// An empty "countries_str" means no country list has been stored yet, so the list is
		// fetched; otherwise the location path runs if the agreement is accepted, and the
		// agreement screen opens if it is not.
		String countriesStr = preferences.getString("countries_str", "");
		String.format("onViewCreated load preferences countries_str=%s", countriesStr);
		if(countriesStr.length() == 0) {
			// 国配列を取得してインストールデータを生成する
			this.loadCountryList();
		}else {
			// 位置情報同意文が同意されているかチェック
			if(CommonSurface.isAgreement()){
				// 位置情報を取得してインストールデータを生成する
				this.loadStationInfoByLocation();
			}else {
				// 同意文を表示する
				this.openAgreementListener.openAgreementFragment("installCurrentCountryList");
			}
		}
	}
	
	/**
	 * Retry restarts from the country list, open starts the location lookup again, and continue
	 * hides the loading dialog and calls openCountryList with null, so countryInfo keeps its
	 * current value.
	 */
	@Override
	public void onClick(View v) {	
		
		if( v == this.retryButton ) {
			this.loadCountryList();
		}else if( v == this.openButton ) {
			this.loadStationInfoByLocation();
		}else if( v == this.continueButton ) {
			this.loadingDialogListener.setLoadingDialogVisible(false);
			this.openCountryList(null);
	    }
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics runs only when the func_ga boolean resource is true.
		if( this.getResources().getBoolean(R.bool.func_ga) ) {
			// [BEGIN tracking ga]
			// APP_TRACKERタイプのGoogle Analyticsトラッカーを構築して使用を開始する。
			App application = (App) getActivity().getApplication();
		    Tracker tracker = application.getTracker(
		        App.TrackerName.APP_TRACKER, this.getResources().getString(R.string.ga_property_id));

			// 広告IDを設定
			tracker.enableAdvertisingIdCollection(true);
			// スクリーン名を設定
			tracker.setScreenName(this.getClass().getSimpleName());
			// Google Analyticsへトラッキングデータの送信
			// AppViewBuilderを使用した画面のトラッキング
			tracker.send(new HitBuilders.AppViewBuilder().build());
			// [END tracking ga]
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading so a later resume does not reload again; the
		// restart always goes through loadCountryList, which first discards the stored country
		// list.
		if (this.loadStopped) {
			this.loadStopped = false;
			this.loadCountryList();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here stops a timeout that has not yet fired from reporting an error while the
		// fragment is paused; its reply is then ignored, so onResume loads the list again.
		this.loadStopped = this.timer != null;
		this.cancelTimer();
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
	
	
	
	// 現在位置による駅情報の取得に失敗
	public final void loadStationInfoByLocationFailed() {
		String.format("loadStationInfoByInstallCurrentLocationFailed");	
		
		// This hides the dialog that loadStationInfoByLocation showed and offers only the continue
		// button, which leads to openCountryList(null).
		this.loadingDialogListener.setLoadingDialogVisible(false);
		
		String message = this.getResources().getString(R.string.mes_no_location);
		this.messageView.setText(message);			
		
		String bt_tag = this.getResources().getString(R.string.bt_continue);
		this.toggleButton("continue", bt_tag);
	}
	
	// 駅情報からサーフェスの情報を取得してサーフェスを開く
	public final void openDefaultSurface() {
		String.format("openDefaultSurface");	

		// 指定言語があれば処理する
		for (int i = 0; i < this.countryList.size(); i++) {
			 // countryList must already have been filled by openCountryList, since a null list
			 // fails here. When an entry's fc, x and y are all non-empty they are used directly,
			 // for example "12", "300" and "450" give openSurface(12, 300, 450, default zoom);
			 // otherwise def_surface_cd is looked up. If no entry matches countryCd, the method
			 // returns without opening anything or showing an error.
			 if (this.countryList.get(i).get("country_cd").equals(this.countryCd)== true) {

				// サーフェスの位置情報が登録されている場合、位置情報を用いてサーフェスを読み込む.
				if(this.countryList.get(i).get("fc").length() > 0 
						&& this.countryList.get(i).get("x").length() > 0 
						&& this.countryList.get(i).get("y").length() > 0
					) {

					// サーフェスを開く位置情報
					int tmp_fc = Integer.parseInt(this.countryList.get(i).get("fc"));
					int tmp_x = Integer.parseInt(this.countryList.get(i).get("x"));
					int tmp_y = Integer.parseInt(this.countryList.get(i).get("y"));
					float tmp_z = CommonSurface.getSurfaceZoomDefault(this.activity);
					String.format("openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",tmp_fc, tmp_x, tmp_y, tmp_z);

					// サーフェスを開く
					this.openSurface(tmp_fc, tmp_x, tmp_y, tmp_z);
					// Returning here stops the loop at the first matching entry that opens a
					// surface.
					return;
					
				}else {
					// サーフェスコードを元にサーフェス情報を取得する
					String def_surface_cd = this.countryList.get(i).get("def_surface_cd");
					String.format("openDefaultSurface defSurfaceCd=%s", def_surface_cd);	
					
					// 指定したサーフェスの情報を取得
					ArrayList<HashMap<String, String>> surfacesInfo = commonSurface.getSurfaceInfos();
					// A result without the "surface_cd" key means the code was not found; the
					// error branch below does not return, so the loop goes on to any later entry
					// with the same country code.
					HashMap<String,String> surfaceInfo = CommonSurface.getSingleSurfaceInfo(Integer.parseInt(def_surface_cd), surfacesInfo);
					if(surfaceInfo.containsKey("surface_cd")) {
						
						// サーフェスを開く位置情報
						int tmp_fc = Integer.parseInt(surfaceInfo.get("surface_cd"));
						int tmp_x = Integer.parseInt(surfaceInfo.get("pos_x"));
						int tmp_y = Integer.parseInt(surfaceInfo.get("pos_y"));
						float tmp_z = CommonSurface.getSurfaceZoomDefault(this.activity);
						String.format("openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",tmp_fc, tmp_x, tmp_y, tmp_z);

						// サーフェスを開く
						this.openSurface(tmp_fc, tmp_x, tmp_y, tmp_z);
						return;
						
					}else {
						String surface_list_failure = this.activity.getResources().getString(R.string.mes_surface_list_failure);
						this.showSurfaceListError(surface_list_failure);
					}
					
				}
			 }
		}
	}
	
	// 指定サーフェスを開く
	public final void openSurface(int tmp_fc, int tmp_x, int tmp_y, float tmp_z) {
		String.format("openSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",tmp_fc, tmp_x, tmp_y, tmp_z);		

		// サーフェス一覧情報を一部上書きする
		this.commonSurface.overwriteCountryList();

		// 一括設定
		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
		// The target surface goes into the TMP_ keys, while the current-position keys below are
		// reset to 0 or empty.
		preferencesEditor.putInt("TMP_FC", tmp_fc);
		preferencesEditor.putInt("TMP_X", tmp_x);
		preferencesEditor.putInt("TMP_Y", tmp_y);
		preferencesEditor.putFloat("TMP_Z", tmp_z);
		
		preferencesEditor.putInt("FC", 0);
		preferencesEditor.putInt("FV", 0);
		preferencesEditor.putString("FE", "");
		preferencesEditor.putInt("FX", 0);
		preferencesEditor.putInt("FY", 0);
		preferencesEditor.putInt("X", 0);
		preferencesEditor.putInt("Y", 0);
		preferencesEditor.putFloat("Z", 0);
		// apply writes asynchronously. The country list is overwritten again after this, and only
		// then are routes cleared and the back stack emptied, so those steps run after the new
		// target is queued.
		preferencesEditor.apply();
		
		String.format(
				"openSurface save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f",
				tmp_fc, tmp_x, tmp_y, tmp_z,
				0, 0, "", 0, 0, 0, 0, 0.00f );

		// サーフェス一覧情報を再度上書きする
		this.commonSurface.overwriteCountryList(); 

		// ルートを消去する
		this.clearRoutesListener.clearRoutes();
		
		// 現在開いているフラグメントをバックスタックから取り除いていく.
		this.removeBackStackListener.removeBackStackFragments();

	}	
	
	// サーフェスの国情報をロード
	private void loadCountryList() {	

		// サーフェス一覧情報を破棄する.
		CommonSurface.deleteCountryList();
		
		// 接続しているネットワークをチェック
		NetworkInfo activeNetWorkInfo = this.connectivityManager.getActiveNetworkInfo();

		// ネットワークが接続されているかチェック.		
		boolean isConnected = CommonSurface.isNetworkConnected( activeNetWorkInfo );
		// With no network the error is shown at once and no timer is started, so the timer field
		// keeps whatever value it had.
		if( isConnected == false ) {
			String mes = this.activity.getResources().getString(R.string.mes_not_connect_internet);			
			this.showCountryListError(mes);
			return;
		}
		
		String mes = this.activity.getResources().getString(R.string.mes_installing);			
		this.messageView.setText(mes);
		
		// ボタンを隠す
		this.toggleButton("","");			
		
		
		// 言語コード
		String languageCode = CommonSurface.getLanguageCodeFromLocale();
		
		// The request asks country_list.php for the "installCountryList" dataset, using the locale
		// language and the build's country code.
		Bundle args = new Bundle();
		args.putString("script", "country_list.php");
		args.putString("dataset", "installCountryList");
		args.putString("ld", languageCode);
		args.putString("cc", this.activity.getResources().getString(R.string.country_cd));
		
		String.format("loadCountryList dataset=%s ld=%s", "installCountryList", languageCode);
		// Timer(true) runs its thread as a daemon, so it does not keep the process alive; the task
		// fires once after 10000 ms unless cancelTimer runs first.
		this.timer = new Timer(true);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {

				// UIを触るためposetを使う
				handler.post(new Runnable() {
					@Override
					public void run() {

						// タイマーを停止
						if (timer != null) {
							timer.cancel();
							timer.purge();
							timer = null;
						}

						// 再試行する.
						String mes = activity.getResources().getString(R.string.mes_load_list_failure);
						showCountryListError(mes);
					}
				});
			}
		}, 10000);

		// 国リストを用意し、国と言語コードからサーフェスを取得する.
		this.httpJsonListener.loadHttpJson(args);	
	}
	
	/**
	 * Matching uses indexOf and checks retry, then open, then continue, so a name containing none
	 * of these hides all three buttons; for example ("continue", label) leaves only continueButton
	 * visible with that text.
	 */
	private void toggleButton(String sButton, String label) {
		String.format("toggleButtonDisplay sButton=%s",sButton);	

		this.retryButton.setVisibility(View.GONE);
		this.openButton.setVisibility(View.GONE);
		this.continueButton.setVisibility(View.GONE);

		if(sButton.indexOf("retry") >= 0) {
			this.retryButton.setVisibility(View.VISIBLE);
			this.retryButton.setText(label);
		}else if(sButton.indexOf("open") >= 0) {
			this.openButton.setVisibility(View.VISIBLE);
			this.openButton.setText(label);
		}else if(sButton.indexOf("continue") >= 0) {
			this.continueButton.setVisibility(View.VISIBLE);
			this.continueButton.setText(label);
		}
	}
	
	// CountryListの取得に失敗
	public final void showCountryListError(String mes) {			
		// Unlike showSurfaceListError this leaves the loading dialog alone, because
		// loadCountryList never shows it.
		String.format("loadSurfaceListFailure");
		
		// タイマーを停止
		this.cancelTimer();
		
		// 再試行する.
		this.messageView.setText(mes);
		
		String bt_tag = this.activity.getResources().getString( R.string.bt_retry );
		this.toggleButton("retry", bt_tag);		
	}
	
	// 国情報の表示
	// 現在対応国の情報を表示する / 最短地点が対応国に含まれない時などなど
	public final void openCountryList(ArrayList<HashMap<String, String>> countryList) {	
		
		// 国リストがあれば先頭要素を国情報としてセットする.
		if(countryList != null && countryList.size() > 0) {
			// Inside this method the parameter countryList hides the field of the same name; this
			// line and the else branch read the parameter, while the surface-list branch uses
			// this.countryList from commonSurface.
			this.countryInfo = countryList.get(0);
		}
		
		// The country code comes from a build resource, not from the list, so a build with an
		// empty country_cd always goes to country selection.
		this.countryCd = this.activity.getResources().getString(R.string.country_cd);
		String.format("openCountryList countryCd=%s", this.countryCd);	

		// A non-empty code leads to the surface-list request; an empty one leads to the country
		// selection screen.
		if(this.countryCd.length() > 0) {
			// 国コードに該当するファイルをロードする
			String.format("loadSurfaceList countryCd=%s", this.countryCd);	

			// 既にロード済みの国配列を取得
			this.countryList = this.commonSurface.getCountryList();
			
			// countryListからcountryCdを含む要素を取得					
			if(this.countryList != null && this.countryList.size() != 0) {

			 // 実行中であることを表示
			 String mes = this.activity.getResources().getString(R.string.mes_installing);			
			 // Same pending state as loadCountryList: progress message and no buttons.
			 this.messageView.setText(mes);

			 // ボタンを隠す
			 this.toggleButton("","");

			 // 端末のロケール言語コード
			 String localeLanguageCode = CommonSurface.getLanguageCodeFromLocale();
				
			 // Only the first entry whose country_cd equals countryCd is used, because the break
			 // below ends the loop after its request starts.
			 for (int i = 0; i < this.countryList.size(); i++) {
				 if (this.countryList.get(i).get("country_cd").equals(this.countryCd)== true) {
								 
					// 国言語コードリストを展開
					 String[] langCdsArray = this.countryList.get(i).get("lang_cds_str").split(",");
					 // The two lists are parallel, so def_lang_a_cds_str needs at least as many
					 // items as lang_cds_str up to the matching index, or indexing it fails.
					 String[] defLangACdsArray = this.countryList.get(i).get("def_lang_a_cds_str").split(",");					 
					 String.format("loadSurfaceList lang_cds_str=%s def_lang_a_cds_str=%s", this.countryList.get(i).get("lang_cds_str"), this.countryList.get(i).get("def_lang_a_cds_str"));	

					 // An entry's own non-empty lang is used as is; the locale search below runs
					 // only when it is empty.
					 this.language = this.countryList.get(i).get("lang");
					 this.languageAlias = this.countryList.get(i).get("lang_a");
						
					 // 端末のロケール言語が、対応言語に含まれている場合はそれを取得する.
					 if(this.language.length() == 0) {
						// Example: lists "ja,en" and "a1,a2" with locale "en" give language "en"
						// and alias "a2"; with locale "fr" the first pair, "ja" and "a1", stays.
						this.language = langCdsArray[0];
						this.languageAlias = defLangACdsArray[0];
						for(int j=0; j < langCdsArray.length; j++) {
							 if(langCdsArray[j].equals(localeLanguageCode) == true) {
								this.language = langCdsArray[j];
								this.languageAlias = defLangACdsArray[j];
								break;
							 }
						 }
					 }
					 String.format("loadSurfaceList tmpLang=%s tmpLangA=%s", this.language, this.languageAlias);	
	 
					 // ネットワークが接続されているかチェック.		
					 NetworkInfo activeNetWorkInfo = this.connectivityManager.getActiveNetworkInfo();
					 boolean isConnected = CommonSurface.isNetworkConnected( activeNetWorkInfo );
					 // The error path also hides the loading dialog, which has not been shown yet
					 // at this point.
					 if( isConnected == false ) {
						String mes_not_connect_internet = this.activity.getResources().getString(R.string.mes_not_connect_internet);			
						this.showSurfaceListError(mes_not_connect_internet);
						return;
					 }
					 // ローディングをスタートさせる
					 this.loadingDialogListener.setLoadingDialogVisible(true);
	
					 // スクリプト指定して出力
					 Bundle args = new Bundle();
					 // The surface_version.php request is keyed by the country code and the chosen
					 // language.
					 args.putString("dataset", "installSurfaceList");
					 args.putString("cc", countryCd);
					 args.putString("lc", this.language);
					 args.putString("script", "surface_version.php");
					 
					 String.format("loadSurfaceList cc=%s lc=%s dataset=%s", countryCd, this.language, "installSurfaceList");	

					 // 本処理
					 this.timer = new Timer(true);
					 // Same 10-second timeout pattern as loadCountryList, but it reports through
					 // showSurfaceListError so the loading dialog is hidden too.
					 this.timer.schedule(new TimerTask() {
					     @Override
					     public void run() {

					         // UIを触るためposetを使う.
					         handler.post(new Runnable() {
					             @Override
					             public void run() {

					                 // タイマーを停止する.
									 cancelTimer();

									 String mes_surface_list_failure = activity.getResources().getString(R.string.mes_surface_list_failure);			
									 showSurfaceListError(mes_surface_list_failure);
					             }
					         });
					     }
					 }, 10000);	// タイムアウト　10 * 1000ms = 10秒

					 // 国リストを用意し、国と言語コードからサーフェスを取得する.
					 httpJsonListener.loadHttpJson(args);
					 
					 // Leaving the loop with the timer set skips the fallback error below.
					 break;
				 }
			 }
			 // No entry with this country code started a request (no timer): show the retry.
			 if (this.timer == null) {
				 this.showSurfaceListError(this.activity.getResources().getString(R.string.mes_surface_list_failure));
			 }
			
			}else {
				// 国リスト読み込み失敗時、もう一度読み込み。
				this.loadCountryList();
			}
		}else {
			
			// 国コードが無い時は国選択画面へ.

			// インストール時に日付時間指定
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
			// -1 marks that no install time has been stored yet, so the timestamp is written only
			// once; it is stored as whole seconds since the epoch, cast to int.
			int installDatetime = preferences.getInt("install_datetime", -1);
			String.format("openCountryList load preferences installDatetime=%s", installDatetime);
			if(installDatetime == -1){
				installDatetime = (int) (System.currentTimeMillis() / 1000);
				// 現在のタイムスタンプを保存.
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				preferencesEditor.putInt("install_datetime", installDatetime);
				// commit writes synchronously, unlike the apply in openSurface.
				preferencesEditor.commit();
				String.format("openCountryList save preferences installDatetime=%s", installDatetime);
			}
			
			// インストール時の位置から国定義を決定する
			HashMap<String, String> selectCountryInfo = new HashMap<String, String>();
			// The selection screen receives the first element of the passed list, or an empty map
			// when the argument is null or empty, as it is after the continue button.
			if(countryList != null && countryList.size() > 0) {
				String.format("openCountryList content is not null");
				selectCountryInfo = countryList.get(0);
			}

			// 国選択画面を開く
			String dataset = "installCurrentCountryList";
			this.openCountryListener.openCountryFragment(dataset, selectCountryInfo);			
			
		}
	}
	
	
	// SurfaceListの取得に失敗
	public final void showSurfaceListError(String mes) {			
		// The retry button shown here calls loadCountryList, so recovering from a surface-list
		// failure starts again from the country list.
		String.format("loadSurfaceListFailure");
		
		// タイマーを停止
		this.cancelTimer();
		// openCountryList shows the loading dialog before the request; it goes with the error.
		this.loadingDialogListener.setLoadingDialogVisible(false);
		
		// 再試行する.
		this.messageView.setText(mes);
		
		String bt_tag = this.activity.getResources().getString( R.string.bt_retry );
		this.toggleButton("retry", bt_tag);		
	}

	// 位置情報の取得
	public final void loadStationInfoByLocation() {
		String.format("loadStationInfoByInstallCurrentLocation");	
		
		// メッセージを表示
		String mes = this.activity.getResources().getString(R.string.mes_find_location);
		// No timer is started for the location lookup, so onPause does not track it and onResume
		// will not restart it.
		this.messageView.setText(mes);			

		// ボタンを隠す
		this.toggleButton("","");			

		// ローディングだけを表示する.
		this.loadingDialogListener.setLoadingDialogVisible(true);
		
		// 現在地最短駅を取得
		String dataset = "stationInfoByInstallCurrentLocation";
		// The tag "stationInfoByInstallCurrentLocation" is handed to the location listener with
		// the request.
		this.currentLocationListener.loadStationInfo(dataset);			
	}
	
	// タイマーを停止する
	public final void cancelTimer() {
		// Safe to call repeatedly: cancel stops the pending task from being scheduled, purge drops
		// cancelled tasks, and null records that nothing is pending. A run already posted to the
		// handler still executes.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}		
	}

}
