/*
 * Shared helpers for an Android app that places stations and spots on surface files kept in its
 * private files directory: distance on a sphere, marker and string lookup by resource names built
 * at run time, station display names and search queries, and localized date strings. Most state
 * lives in the default SharedPreferences as text records. FILES and DOWNLOADS hold '#'-terminated
 * surface records that saveSurfaceList writes and getSurfaceInfos, getSurfaceTitle and
 * getSurfaceFileListStr read. countries_str holds '|'-separated country records that
 * saveCountryList and overwriteCountryList write, parsed through getCountryInfoPattern, and the
 * country in use is the one owning the TMP_FC preference. Install and purchase checks compare
 * stored times with periods taken from resources, and every method that touches resources, files
 * or preferences goes through the static appContext, so the constructor must run before any of
 * them.
 */
package jp.jalvedor.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Static helpers and instance methods are mixed here; the instance methods read only the static
 * appContext and preferences, so any instance gives the same results as any other.
 */
public class CommonSurface {
	/**
	 * Shared by every method that reads resources, files or preferences. Only the constructor sets
	 * it, so at least one instance must be built before static calls such as getFileSize,
	 * isAgreement or getLanguageCode; each later instance replaces the value for all callers.
	 */
	public static Context appContext;
	public CommonSurface(Context context) {
		appContext = context;
	}
	///////////////////////////////////////////////////
    //	public static getDistanceKm()
    //	距離の取得
    ///////////////////////////////////////////////////
    public static double getDistanceKm(double longitudeFrom,double latitudeFrom,double longitudeTo,double latitudeTo) {
    	double distance;
    	// Spherical law of cosines: the central angle in radians is multiplied by 6371, which
    	// gives kilometres. Example: two points on one meridian one degree of latitude apart give
    	// about 0.017453 rad, or about 111.19 km. Each point is passed longitude first, then
    	// latitude.
    	// Rounding can put the cosine just above 1 for (nearly) equal points, so it is capped there.
    	distance=6371 * Math.acos(Math.min(1, Math.cos(Math.toRadians(latitudeTo))* Math.cos(Math.toRadians(latitudeFrom))
						* Math.cos(Math.toRadians(longitudeFrom) - Math.toRadians(longitudeTo))+ Math.sin(Math.toRadians(latitudeTo))
						* Math.sin(Math.toRadians(latitudeFrom))));
		String.format("getDistance distance=%.10f",distance);
		return distance;		
    }
	///////////////////////////////////////////////////
	//	public static getSurfaceZoomDefault()
	//	ZOOMの初期値の取得
	///////////////////////////////////////////////////
    public static float getSurfaceZoomDefault(Activity act) {
    	// Reads two float resources into one reused TypedValue and returns their product. The
    	// second getValue overwrites the first, which is why zoomDefault is copied out before it.
    	// With a base of 1.5 and a multiplier of 2.0 the result is 3.0. Both resources must hold
    	// float values, since getFloat reads the stored data as a float.
    	TypedValue outValue = new TypedValue();
    	act.getResources().getValue(R.dimen.surface_zoom, outValue, true);
    	float zoomDefault=outValue.getFloat();
    	act.getResources().getValue(R.dimen.surface_zoom_multiplier, outValue, true);
    	float zoomMultiplier=outValue.getFloat();
		String.format("getSurfaceZoomDefault zoomDefault=%.2f zoomMultiplier=%.1f zoomDefault2=%.2f",
					zoomDefault,zoomMultiplier,zoomDefault*zoomMultiplier);
    	zoomDefault=zoomDefault*zoomMultiplier;
    	return zoomDefault;
    }
	///////////////////////////////////////////////////
	//	public static getMarkerResourceId()
	//	マーカー画像のリソースIDの取得
	///////////////////////////////////////////////////
    public static int getMarkerResourceId(ArrayList<HashMap<String, String>> datas,int index,Activity act) {
    	// Picks the marker drawable for row index of datas by building a resource name and
    	// resolving it at run time. Rows whose data_type is "st" use marker_st_ plus station_kind;
    	// every other value is treated as a spot and uses marker_sp_ plus the first two characters
    	// of spot_kind. getIdentifier returns 0 when no such drawable exists, which triggers the
    	// fallback to the kind in the default integer resource; if that fails too, 0 is returned.
    	int resId;
    	// A missing data_type key makes get return null and toString throw NullPointerException;
    	// the same holds for the kind keys read below.
    	if(datas.get(index).get("data_type").toString().equals("st")){
    		//駅
    		String sKey="drawable/marker_st_"+datas.get(index).get("station_kind").toString();
    		resId=act.getResources().getIdentifier(sKey,"drawable",act.getPackageName());
    		if(resId==0){
    			//種別に対応する画像が無い場合はデフォルト
    			String sKeyDefault="drawable/marker_st_"
    					+Integer.toString(act.getResources().getInteger(R.integer.station_kind_default));
    			resId=act.getResources().getIdentifier(sKeyDefault,"drawable",act.getPackageName());
    		}
    	}else{
    		//スポット
    		String sKey="drawable/marker_sp_"+datas.get(index).get("spot_kind").toString().substring(0, 2);
    		// Example: spot_kind "0312" gives marker_sp_03. A spot_kind shorter than two
    		// characters makes substring throw StringIndexOutOfBoundsException before any lookup.
    		resId=act.getResources().getIdentifier(sKey,"drawable",act.getPackageName());
    		if(resId==0){
    			//種別に対応する画像が無い場合はデフォルト
    			String sKeyDefault="drawable/marker_sp_"
    					+Integer.toString(act.getResources().getInteger(R.integer.spot_kind_default));
    			resId=act.getResources().getIdentifier(sKeyDefault,"drawable",act.getPackageName());
    		}
    	}
    	return resId;
    }
	///////////////////////////////////////////////////
    //	public static getFileSize()
    //	ファイルサイズの取得
    //	param : String file_name
    //	rtrn : long lDataSize
    ///////////////////////////////////////////////////
    public static long getFileSize(String file_name) {
		// Returns the byte count of a file in the app's private files directory, taken from
		// available() right after opening, which for a freshly opened local file is its full
		// length. An empty name, a failed open or a failed available() all give 0. The stream is
		// closed in finally, so a failure after opening does not leave it open.
		FileInputStream fis = null;
		long lDataSize=0;
		String.format("getFileSize file_name=%s", file_name);
		// file_name must be non-null, because length() is called before anything else.
		if (file_name.length()==0) {
			// 読み込むＤａｔａの存在しない場合はここで終了
			String.format("getFileSize can not open file(%s)", file_name);
		} else {
			try {
				// openFileInput takes a bare file name, not a path. It throws
				// FileNotFoundException, an IOException, when the file is absent; the empty catch
				// then leaves the size at 0.
				fis = appContext.openFileInput(file_name);
				lDataSize = fis.available(); // データのサイズを取得
			} catch (IOException e) {
				//ここでは何もしない
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					//ここでは何もしない
				}
			}
			String.format("getFileSize file(%s) %d bytes", file_name,lDataSize);
		}
		return lDataSize;
    }
	/**
	 * Returns dtEnd minus dtStart, converted from milliseconds. TimeUnit.convert truncates toward
	 * zero, so 36 hours in DAYS gives 1 and minus 36 hours gives -1. saveCountryList uses it with
	 * DAYS to age a country's start date.
	 */
	public static long getElapsedTime(Date dtStart,Date dtEnd,TimeUnit unit) {
		long time = dtEnd.getTime() - dtStart.getTime();
		return unit.convert(time, TimeUnit.MILLISECONDS);
	}
    
	///////////////////////////////////////////////////
	//	public static getStationInfoBundle()
	//	駅情報の取得
	///////////////////////////////////////////////////
	public static Bundle getStationInfoBundle(HashMap<String, String> station,String dataset) {
		String.format("getStationInfoBundle dataset=%s",dataset);
		// Copies the station fields a detail view needs into a Bundle, together with the caller's
		// dataset label. Every listed key must be present in station: a missing one makes get
		// return null and toString throw. getRouteCd and getRouteName read station_kind,
		// station_cd, station_g_cd, station_name and station_name_u back out of a Bundle built
		// this way.
		Bundle station_bundle = new Bundle();
		station_bundle.putString("dataset", dataset);
		station_bundle.putString("data_type", station.get("data_type").toString() );
		station_bundle.putString("lon", station.get("lon").toString() );
		station_bundle.putString("lat", station.get("lat").toString() );
		station_bundle.putString("zm", station.get("zm").toString() );
		station_bundle.putString("station_cd", station.get("station_cd").toString() );
		station_bundle.putString("station_g_cd", station.get("station_g_cd").toString() );
		station_bundle.putString("station_name", station.get("station_name").toString() );
		station_bundle.putString("station_unique", station.get("station_unique").toString() );
		station_bundle.putString("station_name_u", station.get("station_name_u").toString() );
		station_bundle.putString("station_name_a1", station.get("station_name_a1").toString() );
		station_bundle.putString("station_kind", station.get("station_kind").toString() );
		station_bundle.putString("station_number_str", station.get("station_number_str").toString() );
		station_bundle.putString("pref_name", station.get("pref_name").toString() );
		return station_bundle;
	}
	///////////////////////////////////////////////////
	//	public static getSpotInfoBundle()
	//	スポット情報の取得
	///////////////////////////////////////////////////
	public static Bundle getSpotInfoBundle(HashMap<String, String> spot,String dataset) {
		String.format("getSpotInfoBundle dataset=%s",dataset);
		// Spot counterpart of getStationInfoBundle with the same rules: every listed key is
		// required, values are copied as strings, and dataset is stored under its own key.
		Bundle spot_bundle = new Bundle();
		spot_bundle.putString("dataset", dataset);
		spot_bundle.putString("data_type", spot.get("data_type").toString() );
		spot_bundle.putString("lon", spot.get("lon").toString() );
		spot_bundle.putString("lat", spot.get("lat").toString() );
		spot_bundle.putString("zm", spot.get("zm").toString() );
		spot_bundle.putString("spot_cd", spot.get("spot_cd").toString() );
		spot_bundle.putString("spot_name", spot.get("spot_name").toString() );
		spot_bundle.putString("spot_kind", spot.get("spot_kind").toString() );
		spot_bundle.putString("spot_kind_name", spot.get("spot_kind_name").toString() );
		spot_bundle.putString("pref_name", spot.get("pref_name").toString() );
		return spot_bundle;
	}
	///////////////////////////////////////////////////
    //	public static String getDateTimeStr()
    //	日時文字列の取得
    //	param : long dtMS
    //	rtrn : String dtStr
    ///////////////////////////////////////////////////
    public static String getDateTimeStr(long dtMS) {
    	// Formats an epoch-millisecond time with the device's short date format and time format
    	// from android.text.format.DateFormat, joined by one space. Zero or a negative value
    	// returns an empty string rather than a 1970 date.
    	String dtStr="";
    	if(dtMS>0){
    		Date datetime = new Date(dtMS);
    		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
	  		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);  			    		
    		dtStr=dateFormat.format(datetime)+" "+timeFormat.format(datetime);
    	}
		String.format("getDateTimeStrFromMilliSecond dtMS=%d dtStr=%s",dtMS,dtStr);
		return dtStr;
    }
    ///////////////////////////////////////////////////
    //	public static String getVersionName()
    //	バージョン文字列の取得
    ///////////////////////////////////////////////////
    public static String getVersionName(Context ctx) {
    	ctx.getPackageManager();
		// The returned value comes only from the version_name_short string resource.
		String version_name=ctx.getResources().getString(R.string.version_name_short);
		String trim_build_type="N";
		String.format("getVersionName version_name=%s trim_build_type=%s",version_name,trim_build_type);
		return version_name;
    }
	///////////////////////////////////////////////////
	//	public static String getRouteCd()
	//	路線コードの取得
	///////////////////////////////////////////////////
    public static String getRouteCd(Context context,Bundle bundle) {
		// Chooses the code that identifies the route for a station Bundle. Kinds inside the
		// inclusive range from line_kind_air_int_start to line_kind_air_dom_end are treated as
		// airports and use station_g_cd; all other kinds use station_cd. station_kind must parse
		// as an int, or parseInt throws NumberFormatException.
		String sRouteCd="";
		//航空の場合は有効空港コードは空港グループコード
		int iStationKind=Integer.parseInt( bundle.get("station_kind").toString());
		String.format("getRouteCd iStationKind=%d",iStationKind);
		// Both ends are inclusive: with a range of 10 to 19, kind 19 takes the group code and kind
		// 20 the station code.
		if(iStationKind>=context.getResources().getInteger(R.integer.line_kind_air_int_start)
				&& iStationKind<=context.getResources().getInteger(R.integer.line_kind_air_dom_end)){
			String.format("getRouteCd station kind is airport");
			sRouteCd=bundle.get("station_g_cd").toString();
		}else{
			String.format("getRouteCd station kind is not airport");
			sRouteCd=bundle.get("station_cd").toString();
		}
		String.format("getRouteCd sRouteCd=%s",sRouteCd);    	
		return sRouteCd;
    }    	
	///////////////////////////////////////////////////
	//	public static String getRouteName()
	//	路線名の取得
	///////////////////////////////////////////////////
    public static String getRouteName(Context context,Bundle bundle) {
		// Uses the same airport range test as getRouteCd, so the two must change together.
		// Airports return station_name; every other kind returns station_name_u.
		String sRouteName="";
		//航空の場合は駅名、それ以外は駅名＋付加情報
		int iStationKind=Integer.parseInt( bundle.get("station_kind").toString());
		String.format("getRouteName iStationKind=%d",iStationKind);
		if(iStationKind>=context.getResources().getInteger(R.integer.line_kind_air_int_start)
				&& iStationKind<=context.getResources().getInteger(R.integer.line_kind_air_dom_end)){
			String.format("getRouteName station kind is airport");
			sRouteName=bundle.get("station_name").toString();
		}else{
			String.format("getRouteName station kind is not airport");
			sRouteName=bundle.get("station_name_u").toString();
		}
		String.format("getRouteName sRouteName=%s",sRouteName);    	
		return sRouteName;
    }    	
	///////////////////////////////////////////////////
	//	public static String getResourceStringWithLanguage()
	//	リソースより言語に紐づいた文字列を取得する
	///////////////////////////////////////////////////
    public static String getResourceStringWithLanguage(Context context,String sKey) {
		// Looks up a string resource by trying up to three names in order: sKey plus the user's
		// language code, sKey plus the def_lang_cd default, then sKey alone. Codes are lower-cased
		// and hyphens become underscores to fit resource naming, so key title with language
		// zh-Hant tries title_zh_hant first. When none of the three exists the result is an empty
		// string.
		String sId=sKey;
		String str="";
		int resId=0;
		String packageName=context.getPackageName(); 
		Resources resources=context.getResources();
		//利用言語コードを取得
		String lc=CommonSurface.getLanguageCode();
		//DEFAULTの言語コードを取得
		String lc_default=context.getResources().getString(R.string.def_lang_cd);
		String.format("getResourceStringWithLanguage lc_default=%s",lc_default);
		//利用言語コードでの検索
		sId=sKey+"_"+lc.toLowerCase().replace("-", "_");
		resId=context.getResources().getIdentifier(sId,"string", context.getPackageName());
		if(resId==0){
			//デフォルト言語コードでの検索
			sId=sKey+"_"+lc_default.toLowerCase().replace("-", "_");
			resId=context.getResources().getIdentifier(sId,"string", context.getPackageName());
			if(resId==0){
				//言語コード無しでの検索
				sId=sKey;
				resId=context.getResources().getIdentifier(sId,"string", context.getPackageName());
			}
		}
		//リソースの取得
		if(resId>0){
			str=context.getResources().getString(resId);
		}
		String.format("getResourceStringWithLanguage prefix=%s sId=%s str=%s",sKey,sId,str);
		return str;
	} 
 	///////////////////////////////////////////////////
	//	public static String getStationUniqueWithoutPrefName()
	//	駅属性からPREFを除外した文字列を取得
	///////////////////////////////////////////////////
	public static String getStationUniqueWithoutPrefName(String station_unique,String pref_name) {
		String.format("getStationUniqueWithoutPrefName station_unique=%s pref_name=%s station_delimiter=%s",
				station_unique,pref_name,appContext.getResources().getString(R.string.station_delimiter));
		// Removes the prefecture part from a station's unique qualifier. sPrefStation is pref_name
		// followed by the station_delimiter resource; every occurrence of it is deleted, and a
		// value equal to pref_name alone becomes empty. Example with pref_name P and delimiter D:
		// "PDnorth" becomes "north", "P" becomes "", and "north" stays as it is. The result is
		// trimmed of surrounding whitespace.
		String sPrefStation=pref_name+appContext.getResources().getString(R.string.station_delimiter);
		// indexOf finds the prefix anywhere, not only at the start, and replace then removes every
		// occurrence of it.
		if(station_unique.indexOf(sPrefStation)>=0){
			//station_uniqueから都道府県を除く
			station_unique=station_unique.replace(sPrefStation, "");
		}else{
			//都道府県名のみの場合は空にする
			if(station_unique.equals(pref_name)){
				station_unique="";
			}
		}
		String.format("getStationUniqueWithoutPrefName station_unique=%s",station_unique);	
		return station_unique.trim();
	}
	///////////////////////////////////////////////////
	//	public static String getStationUniqueName()
	//	駅名＋付加情報文字列の取得
	///////////////////////////////////////////////////
	public static String getStationUniqueName(String sStationName,String sStationUnique,String sStationKind) {
		
		// Builds the display name in two steps: the name is inserted into the format resource
		// chosen by station kind, then a non-empty unique qualifier is appended in parentheses. If
		// the format were "%s Sta.", name A with unique B gives "A Sta. (B)", and with an empty
		// unique just "A Sta.". When the format resource is missing, getStringByKey returns "" and
		// the result is "" or " (B)".
		String.format("getStationUniqueName station_name=%s station_unique=%s station_kind=%s",
				sStationName,sStationUnique,sStationKind);
		String.format("getStationSimpleName station_name=%s station_kind=%s",sStationName,sStationKind);
		//駅名＋種別表記に変更				
		String sStationSimpleName=String.format(getStringByKey(getStationNameFormatKey(sStationKind)), sStationName);		
		String.format("getStationSimpleName station_simple_name=%s",sStationSimpleName);		
		//「駅名 (付加情報)」の形式にする
		if(sStationUnique.length()>0){
			sStationSimpleName=sStationSimpleName+" ("+sStationUnique+")";
		}
		String.format("getStationUniqueName station_unique_name=%s",sStationSimpleName);
		
		return sStationSimpleName;
	}
    ///////////////////////////////////////////////////
    //	private static getStationNameFormatKey()
    //	駅名＋種別表示フォーマットのKEYを取得する
    ///////////////////////////////////////////////////
    private static  String getStationNameFormatKey(String station_kind) {
		//種別コードが無い場合があるため、デフォルトを設定しておく
		String sKey="string/fm_station_name_"+Integer.toString(appContext.getResources().getInteger(R.integer.station_kind_default));
		if(station_kind.length()>0&&!station_kind.equals("0")){
			sKey="string/fm_station_name_"+station_kind;
		}
		String.format("getStationNameFormatKey station_kind=%s sKey=%s",station_kind,sKey);		
		return sKey;
    }
	///////////////////////////////////////////////////
	//	public static String getStationNameQuery()
	//	駅名検索用クエリの取得
	///////////////////////////////////////////////////	
	public static String getStationNameQuery(ArrayList<HashMap<String, String>> station_datas,String dataset) {
		// Builds the search string from each row's formatted name, joined with OR, followed by the
		// OR-joined non-empty station_unique values. Example: names formatted as X and Y with
		// uniques "u" and "" give "((X) OR (Y)) (u)". An empty list gives "". dataset does
		// not affect the result.
		String.format("getStationNameQuery dataset=%s",dataset);
		// query collects the name terms and sStationUnique the qualifier terms. In each, " OR "
		// goes only between entries, so neither starts with an operator.
		String query="";
		String sStationUnique="";
		for (int i = 0; i < station_datas.size(); i++) {
			String sStationKind=station_datas.get(i).get("station_kind").toString();				
			String sLangCd=station_datas.get(i).get("lang_cd").toString();	
			String sStationName=station_datas.get(i).get("station_name").toString();				
			String sStationUniqueTemp=station_datas.get(i).get("station_unique").toString();						
			//駅の言語で駅名表示フォーマットを取得する
			String sKey=getStationNameFormatKey(sStationKind);
			//言語変更
	  		Locale localeCurrent; 
			// Each row's format string is read in that row's own language: the Resources
			// configuration is switched to the row's locale, the string is read, and the original
			// locale is put back. The restore must follow at once, because updateConfiguration
			// changes the Resources object of appContext that every other lookup shares; without
			// it, later strings would come out in the row's language.
			Resources resources = appContext.getResources();
			Configuration configuration = resources.getConfiguration();
			Locale locale_org = configuration.locale;
			Locale locale_set=null;
			// zh-Hans and zh-Hant are script tags that the Locale constructor used here does not
			// take, so they map to zh_CN and zh_TW; any other code is used as a bare language.
			// This is the reverse of the mapping in getLanguageCodeFromLocale.
			if(sLangCd.equals("zh-Hans")){
				 locale_set = new Locale("zh","CN");
			}else if(sLangCd.equals("zh-Hant")){
				 locale_set = new Locale("zh","TW");
			}else{
				 locale_set = new Locale(sLangCd);
			}
	  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
	  			localeCurrent=appContext.getResources().getConfiguration().getLocales().get(0);
	  		}else{
	  			localeCurrent=appContext.getResources().getConfiguration().locale;
	  		}
			
			String.format("getLocaleFromLanguageCode lang_cd=%s locale_lang=%s locale_country=%s",
					sLangCd,localeCurrent.getLanguage(),localeCurrent.getCountry());
			configuration.locale = locale_set;				
			resources.updateConfiguration(configuration, null);
			String sStationNameFormat=getStringByKey(sKey);	
			//元に戻す
			configuration.locale = locale_org;				
			resources.updateConfiguration(configuration, null);
			String.format("getStringByKey sKey=%s lang_cd=%s str=%s",sKey,sLangCd,sStationNameFormat);
			// The separator is added only after the first term, so one row gives "(X)" and two
			// give "(X) OR (Y)".
			if(query.length()>0){
				query=query+" OR ";
			}
			// The format must contain one %s for the name. An empty format from a missing resource
			// adds "()" for that row.
			query=query+"("+String.format(sStationNameFormat,sStationName)+")";
			if(sStationUniqueTemp.length()>0){
				if(sStationUnique.length()>0){
					sStationUnique=sStationUnique+" OR ";
				}
				sStationUnique=sStationUnique+"("+sStationUniqueTemp+")";
			}
			String.format("getStationNameQuery (%d) sStationKind=%s sLangCd=%s sStationName=%s sStationUnique=%s",
					i,sStationKind,sLangCd,sStationName,sStationUniqueTemp);
		}
		// A single term never contains ") OR (", so the outer parentheses appear only with two or
		// more terms. Testing for an index above 0 is enough, because the string starts with "("
		// and the separator can never sit at position 0.
		if(query.indexOf(") OR (")>0){
			//複数ＯＲ検索が返るためかっこで括る
			query="("+query+")";
		}
		//uniqueでORが返ってる場合もOK
		if(sStationUnique.indexOf(") OR (")>0){
			//複数ＯＲ検索が返るためかっこで括る
			sStationUnique="("+sStationUnique+")";
		}
		// The qualifier group follows the name terms after a single space, with no OR between the
		// two groups.
		if(sStationUnique.length()>0){
			query=query+" "+sStationUnique;
		}
		String.format("getStationNameQuery sQuery=%s",query);
		return query;
	}
	///////////////////////////////////////////////////
	//	public static void initImageLoader()
	//	画像読込ライブラリの初期化
	///////////////////////////////////////////////////
	public static void initImageLoader(Context context) {
		// ImageLoader is a process-wide singleton, so init must run before any display call, and
		// its settings apply to every later user. LIFO order loads the most recently requested
		// image first, and NORM_PRIORITY - 2 keeps loader threads below normal thread priority.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// スレッド優先度
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		// メモリ上に同一画像の複数サイズを保持しない
		config.denyCacheImageMultipleSizesInMemory();
		// ディスクキャッシュのファイル名生成
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(52428800); // 50 MiB
		// タスクの処理順
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		// デバッグログの出力
		config.writeDebugLogs();

		// 設定で画像読込ライブラリを初期化する
		ImageLoaderConfiguration imageLoaderConfig = config.build();
		ImageLoader.getInstance().init(imageLoaderConfig);

	}
	
	///////////////////////////////////////////////////
	//	private static String getStringByKey()
	//	キーを元に文字列リソースの文字列を取得する
	///////////////////////////////////////////////////
    private static String getStringByKey(String sKey) {
		// Resolves a resource name, with or without a "string/" prefix, to its text. A name that
		// does not exist gives resId 0 and an empty string, and a NotFoundException from getString
		// also becomes "". Unlike getResourceString, which falls back to the key itself, a miss
		// here is always "".
		String str="";
		//キーを元にリソースIDを取得
		String packageName=appContext.getPackageName(); 
		Resources resources=appContext.getResources();
		int resId=resources.getIdentifier(sKey,"string",packageName);
		if(resId>0){
			try{
				str=resources.getString(resId);
			}catch(Resources.NotFoundException e){
	            //未处理
				str="";
			}
		}
		String.format("getStringByKey sKey=%s resId=%d str=%s",sKey,resId,str);
		return str;

    }
	///////////////////////////////////////////////////
    //	public static String getKeyFromRates()
    //	 出現確率からKEYを取得する
    ///////////////////////////////////////////////////
    public static String getKeyFromRates(HashMap<String, Integer> rates) {
    	// Picks a key at random, reading the values as percentages. A number from 0 to 99 is drawn
    	// and the values are summed in iteration order until the running total exceeds it.
    	// Example: {a=30, b=70} with a draw of 45 passes a (45 is not below 30, total becomes 30)
    	// and returns b (45 < 100). If the weights add up to less than 100, the leftover share
    	// returns "", and an empty map always returns "". HashMap order is not fixed, but each
    	// key's chance is its value out of 100 as long as the sum is at most 100.
    	String rateKey="";
    	String.format("getKeyFromRates rates.size=%d",rates.size());
		if(rates.size()>0){
	    	Random rand = new Random();
	    	int count=0;
	        //乱数を返します（0～99）
	    	int iRand=rand.nextInt(100);
	        for (Map.Entry<String, Integer> entry : rates.entrySet()) {
	        	String.format("getKeyFromRates count=%d key=%s value=%d",count,entry.getKey(),entry.getValue());
	        	if(iRand<count+entry.getValue()){
	        		rateKey=entry.getKey();
	        		String.format("getKeyFromRates rand=%d rateKey=%s",iRand,rateKey);
	        		break;
	        	}
        		count=count+entry.getValue();
	        }
		}
    	return rateKey;
    }
    ///////////////////////////////////////////////////
    //	public static String getSingleSurfaceInfo()
    //	 サーフェス情報の取得
    ///////////////////////////////////////////////////
    public static HashMap<String, String> getSingleSurfaceInfo
    												(int surface_cd,ArrayList<HashMap<String, String>> surface_data){
	
		String.format("getSingleSurfaceInfo surface_cd=%d",surface_cd);
		// Returns the first row whose surface_cd equals the decimal form of surface_cd. The row is
		// the same map object held in the list, so changes to it show in surface_data. With no
		// match a new empty map is returned, never null. Codes are compared as strings, so a
		// stored "007" does not match 7, and a row without surface_cd makes equals throw.
		HashMap<String, String> single_surface_info=new HashMap<String, String>();
    	// サーフェス情報を取得する
    	for(int i_surface=0;i_surface<surface_data.size();i_surface++){
    		//指定ＦＣと一致すれば処理する
    		if(surface_data.get(i_surface).get("surface_cd").equals(Integer.toString(surface_cd))){
    			single_surface_info=surface_data.get(i_surface);
    			break;
    		}
    	}
    	return single_surface_info;
    }
    ///////////////////////////////////////////////////
    //	public static void saveSurfaceList()
    //	 サーフェス情報の保存
    ///////////////////////////////////////////////////	
    public static void saveSurfaceList(ArrayList<HashMap<String, String>> surface_data,boolean bDownloading) {
		String.format("saveSurfaceList isDownloading=%s",bDownloading?"Y":"N");
    	// SPに記録
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = data.edit();
        // Rebuilds the FILES and DOWNLOADS preference strings from the given surface list and the
        // files already in the private files directory. Each record is
        // code+lang_version.ext|name|summary|x|y|size followed by '#'. Both strings start empty,
        // so entries from an earlier save are replaced, not merged. When bDownloading is true only
        // FILES is written and the stored DOWNLOADS stays unchanged.
        String files_str="";
        String downloads_str="";
	    	// まずFILESDIRにあるファイルを取得する
			String[] filename_array = appContext.fileList();
			// data_files_str holds every file name followed by '#', so the patterns below can
			// require the extension to end exactly at a name's end. getDataFilesStr builds the
			// same string.
			String data_files_str="";
			for (int i = 0; i < filename_array.length; i++) {
				data_files_str+=filename_array[i]+"#";
			}
			String.format("saveSurfaceList data_files_str=%s",data_files_str);
    	
    	
	    for(int i_surface=0;i_surface<surface_data.size();i_surface++){
	    	
	    	String surface_cd=surface_data.get(i_surface).get("surface_cd");
			String lc=surface_data.get(i_surface).get("lang_cd");
			String surface_version=surface_data.get(i_surface).get("surface_version");			
			String file_ext=surface_data.get(i_surface).get("file_ext");			
			String surface_name=surface_data.get(i_surface).get("surface_name");			
			String surface_summary=surface_data.get(i_surface).get("surface_summary");

			// These three values must parse as numbers. A bad value throws before anything is
			// committed, so the preferences stay untouched.
			int x=Integer.parseInt(surface_data.get(i_surface).get("pos_x_center"));
			int y=Integer.parseInt(surface_data.get(i_surface).get("pos_y_center"));			
			long file_size=Long.parseLong(surface_data.get(i_surface).get("file_size"));

			String file_name=surface_cd+lc+"_"+surface_version;
    		// The record starts with the same code+lang_version stem that the patterns below,
    		// getSurfaceInfos, getSurfaceTitle and getSurfaceFileListStr search for. The readers
    		// split fields on '|' and records on '#', so name and summary must contain neither
    		// character, and getSurfaceInfos also needs both to be non-empty.
    		String record=surface_cd+lc+"_"+surface_version+"."+file_ext+"|"+
					surface_name+"|"+surface_summary+"|"+x+"|"+y+"|"+
					Long.toString(file_size)+"#";
    		//DOWNLOADSに既に存在するか
    		Pattern pt_downloads=Pattern.compile(surface_cd+lc+"_([0-9]+)");
    		// Both checks look for this surface's code and language, any version, among the
    		// records already added during this call, so a code that appears twice in surface_data
    		// is placed only once.
    		Matcher matcher_downloads=pt_downloads.matcher(downloads_str);
    		//FILESに既に存在するか
    		Pattern pt_files=Pattern.compile(surface_cd+lc+"_([0-9]+)");
    		Matcher matcher_files=pt_files.matcher(files_str);
    		
    		// Only a surface not yet queued or listed is examined. If the files directory holds
    		// this surface in a version other than surface_version, the record goes to DOWNLOADS.
    		// Example: a stored file 101en_2 with version 3 in the list queues the record; a
    		// stored 101en_3 does not.
    		if(matcher_downloads.find()){
    		}else if(matcher_files.find()){
    		}else{
        		Pattern pt_data_files=Pattern.compile(surface_cd+lc+"_([0-9]+)\\.("+appContext.getResources().getString(R.string.surface_ext)+")#");
        		Matcher matcher_data_files=pt_data_files.matcher(data_files_str);
	    		//データエリアに同じサーフェスのファイルが存在する場合
	    		if(matcher_data_files.find()){
	    			//データエリアのバージョンと現在のバージョンが異なる場合はDOWNLOADSへ
	    			if(!surface_version.equals(matcher_data_files.group(1))){
		        		downloads_str+=record;
		        		String.format("saveSurfaceList content[%d] file(%s) is added to DOWNLOADS",i_surface,file_name);
	    			}
	    		}
    		}
    		// FILES placement is decided separately from the DOWNLOADS step: the record is added
    		// when the current version is on disk, or when no version of the surface is on disk at
    		// all. A surface with only an older version on disk therefore ends up in DOWNLOADS but
    		// not in FILES.
    		if(pt_files.matcher(files_str).find()){
    		}else{
    			Pattern pt_preferences=null;
    			Matcher matcher_preferences=null;
    			
    			// The version is part of this pattern and must be followed directly by '.', the
    			// extension and '#', so only an exact version match counts: version 3 does not
    			// match a file of version 30.
    			pt_preferences=Pattern.compile(surface_cd+lc+"_"+surface_version+"\\.("+appContext.getResources().getString(R.string.surface_ext)+")#");
    			matcher_preferences=pt_preferences.matcher(data_files_str);
    			//データエリアに現在のバージョンのファイルが存在すればFILESへ
    			if(matcher_preferences.find()){
    					files_str+=record;
		        		String.format("saveSurfaceList content[%d] file(%s) is added to FILES (exists)",i_surface,file_name);
    			}else{
        			pt_preferences=Pattern.compile(surface_cd+lc+"_([0-9]+)\\.("+appContext.getResources().getString(R.string.surface_ext)+")#");
        			matcher_preferences=pt_preferences.matcher(data_files_str);
    				//データエリアのファイルがなければファイル完了とする
    				if(!matcher_preferences.find()){
	    					files_str+=record;
			        		String.format("saveSurfaceList content[%d] file(%s) is added to FILES (no-exists)",i_surface,file_name);
    				}
    			}
    		}
    	}
        // SP保存
  		editor.putString("FILES", files_str);
		String.format("saveSurfaceList save preferences FILES=%s",files_str);
		// DOWNLOADS is written only when no download is in progress. commit writes synchronously,
		// so both keys are stored by the time this method returns.
		if(!bDownloading){
			editor.putString("DOWNLOADS", downloads_str);
			String.format("saveSurfaceList save preferences DOWNLOADS=%s",downloads_str);
		}		
		editor.commit();
    }
    ///////////////////////////////////////////////////
    //	public static boolean isAgreement()
    //	利用許可
    //	rtrn : boolean bAgreement
    ///////////////////////////////////////////////////
    public static boolean isAgreement() {
		// Terms count as accepted when the terms_of_use function flag is off, or when a stored
		// agreement_datetime of 0 or more exists. A missing value reads as -1 and means not
		// accepted, which is the state clearAllPreferences returns to by removing the key.
		boolean bAgreement=false;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        //機能制御無しの場合は常に許可される
        int agreement_datetime=-1;
        if(CommonSurface.isFunctionEnabled("terms_of_use")){
	        agreement_datetime=data.getInt("agreement_datetime", -1);
			String.format("isAgreement load preferences agreementDatetime=%d", agreement_datetime);        	        
        }else{
        	//機能が無効な場合は利用許可とする
	        agreement_datetime=0;
        } 
        if(agreement_datetime>=0){
        	//preferencesに値が存在した場合（０もありうる）
        	bAgreement=true;
        }
    	return bAgreement;
	}
    ///////////////////////////////////////////////////
    //	public static boolean isNetworkConnected()
    //	ネットワーク接続の有無
    //	rtrn : boolean bConnected
    ///////////////////////////////////////////////////
    public static boolean isNetworkConnected(NetworkInfo info) {
    	// A null NetworkInfo means not connected. A connection that is still being set up counts
    	// as connected, because isConnectedOrConnecting is used.
    	boolean bConnected=false;
    	if(info==null){
    		String.format("getConnectNetwork network info is null");
    	}else if(!info.isConnectedOrConnecting()){
    		String.format("getConnectNetwork not connected");
    	}else{
    		String.format("getConnectNetwork connected");
    		bConnected=true;
    	}
    	return bConnected;
    }
    ///////////////////////////////////////////////////
    //	public static String urlEncode()
    //	URLエンコード文字列の取得
    ///////////////////////////////////////////////////
    public static String urlEncode(String str) {
    	// Encodes as UTF-8 form data, then rewrites the three characters where form encoding
    	// differs from percent-encoding: a space becomes %20 instead of '+', and '*' and '-',
    	// which URLEncoder leaves alone, become %2a and %2d. A literal '+' in the input is already
    	// %2B before the replace, so only spaces are affected. Example: "a b*-" becomes
    	// "a%20b%2a%2d". If UTF-8 were unsupported, the input would come back unchanged.
    	String encoded;
    	try{
    		str=URLEncoder.encode(str, "utf-8");
    		str=str.replace("+", "%20");
    		str=str.replace("*", "%2a");
    		encoded=str.replace("-", "%2d");
    	}catch(UnsupportedEncodingException e){
    		encoded=str;
    	}
    	return encoded;
    }
    ///////////////////////////////////////////////////
    //	public static String getStationFName()
    //	駅正式名称の取得
    ///////////////////////////////////////////////////
    public static String getStationFName(String station_f_name_1,String station_f_name_2,String station_f_name_3) {
    	String.format("SetStationFName station_f_name_1=%s station_f_name_2=%s station_f_name_3=%s station_full_name=%s station_f_name=%s",
    			station_f_name_1,station_f_name_2,station_f_name_3,
    			appContext.getResources().getString(R.string.station_delimiter),
    			appContext.getResources().getString(R.string.fm_station_f));
    	// Joins up to three official-name parts with the station_delimiter resource, skipping
    	// empty second and third parts, and inserts the result into the fm_station_f format.
    	// Example with delimiter D: parts "A", "" and "C" give "ADC" before formatting. An empty
    	// first part returns "" even when the others are set. All three arguments must be
    	// non-null.
    	String station_f_name="";
    	if(station_f_name_1.length()>0){
    		String station_full_name=""+station_f_name_1;
    		if(station_f_name_2.length()>0){
    			station_full_name=station_full_name+appContext.getResources().getString(R.string.station_delimiter)+station_f_name_2;
    		}
    		if(station_f_name_3.length()>0){
    			station_full_name=station_full_name+appContext.getResources().getString(R.string.station_delimiter)+station_f_name_3;
    		}
    		station_f_name=String.format(appContext.getResources().getString(R.string.fm_station_f),station_full_name);
    	}
    	String.format("SetStationFName s=%s",station_f_name);
    	return station_f_name;
    }
    ///////////////////////////////////////////////////
    //	public static String getResourceString()
    //	リソースからの項目の取得
    //	param : String key
    //	rtrn : String ret
    ///////////////////////////////////////////////////
    public static String getResourceString(String key) {
		// Returns the text of the string resource named key, or key itself when no such resource
		// exists, so a missing entry shows the raw key instead of nothing.
		String ret=key;
		String sId=key;
		int resId=0;
		String packageName=appContext.getPackageName(); 
		resId=appContext.getResources().getIdentifier(sId,"string",packageName);
		if(resId>0){
			ret=appContext.getResources().getString(resId);
		}
		return ret;
    }    	
    ///////////////////////////////////////////////////
    //	public static String getPlanIconName()
    //	プランに紐づいたアイコン名をリソースIDを取得する
    //	rtrn : String ret
    ///////////////////////////////////////////////////
    public static String getPlanIconName(String plan_code){
    	// Maps a plan code to an icon resource name by substring. premium is tested first, so a
    	// code containing both words gets the premium icon, and a code containing neither gets "".
    	// plan_code must be non-null.
    	String ret="";
    	if(plan_code.contains("premium")){
    		ret="ic_plan_paid_premium";
    	}else if(plan_code.contains("passport")){
    		ret="ic_plan_paid_passport";
    	}
    	return ret;
    }   	
    ///////////////////////////////////////////////////
    //	public String getPaidProductName()
    //	有償プロダクト名の取得
    //	rtrn : String ret
    ///////////////////////////////////////////////////
    public String getPaidProductName(){
    	// Shows plan_free unless isProductPaid finds any stored expiry, whether passed or not. The
    	// paid name follows the same premium-before-passport order as getPlanIconName, and a paid
    	// product ID containing neither word keeps plan_free.
    	String ret="";
    	ret=getResourceString("plan_free");
    	if(isProductPaid()){
    		if(getPaidProductID().contains("premium")){
    			ret=getResourceString("plan_paid_premium");
    		}else if(getPaidProductID().contains("passport")){
    			ret=getResourceString("plan_paid_passport");
    		}
    	}
    	return ret;
    }    	
    ///////////////////////////////////////////////////
    //	public static void deleteCountryList()
    //	国情報の削除
    ///////////////////////////////////////////////////
    public static void deleteCountryList(){
    	// Removes only countries_str. Afterwards hasCountry is false and getCountryList returns an
    	// empty list until saveCountryList writes again.
    	PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("countries_str").commit();
    }
    ///////////////////////////////////////////////////
    //	public static boolean hasCountry()
    //	国情報が保存されているか
    ///////////////////////////////////////////////////
    public static boolean hasCountry(){
    	// True only if the stored string holds at least one record that fits
    	// getCountryInfoPattern; a non-empty but malformed string counts as having no country.
    	String countries_str=PreferenceManager.getDefaultSharedPreferences(appContext).getString("countries_str", "");
    	return Pattern.compile(getCountryInfoPattern()).matcher(countries_str).find();
    }
    ///////////////////////////////////////////////////
    //	public static void deleteSurfaceFiles()
    //	サーフェスファイルの削除
    ///////////////////////////////////////////////////
    public static void deleteSurfaceFiles(){
		// Deletes every private file in whose name MainActivity.SURFACE_FILE_PATTERN finds a
		// match. fileList returns an array fetched before the loop, so deleting inside it does not
		// change what is iterated. The FILES and DOWNLOADS preferences are left as they are.
		String[] filename_list = appContext.fileList();
		for (int i_file = 0; i_file < filename_list.length; i_file++) {
			if(MainActivity.SURFACE_FILE_PATTERN.matcher(filename_list[i_file]).find()){
				appContext.deleteFile(filename_list[i_file]);
			}
		}
    }
    ///////////////////////////////////////////////////
    //	public static void clearSurfaceCache()
    //	サーフェス一覧の削除
    ///////////////////////////////////////////////////
    public static void clearSurfaceCache(){
    	// Drops both surface list strings in one commit; getSurfaceInfos then returns an empty
    	// list until saveSurfaceList rebuilds them.
    	PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("FILES").remove("DOWNLOADS").commit();
    }
    ///////////////////////////////////////////////////
    //	public final void clearSurface()
    //	表示中のサーフェス情報の初期化
    ///////////////////////////////////////////////////
    public final void clearSurface(){
  		// Zeroes the stored keys FC, FV, FE, FX, FY, X, Y and Z in one commit. With FC at 0,
  		// getSurfaceInfos marks no surface as current unless one has code 0.
  		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		editor.putInt("FC", 0);
		editor.putInt("FV", 0);
		editor.putString("FE", "");
		editor.putInt("FX", 0);
		editor.putInt("FY", 0);
		editor.putInt("X", 0);
		editor.putInt("Y", 0);
		editor.putFloat("Z", 0.0F);
		editor.commit();
    }
    ///////////////////////////////////////////////////
    //	public static void deleteInstallDatetime()
    //	install_datetimeの初期化
    ///////////////////////////////////////////////////
    public static void deleteInstallDatetime(){
    	// Stores -1 instead of removing the key; readers default to -1, so the effect is the same.
    	// isExistingInstallPeriod and checkValidateInstallPeriod then return false, and
    	// getInstallPeriodEndDatetimeStr returns "".
    	int installDatetime=-1;
    	SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
  		SharedPreferences.Editor editor = data.edit();
  		editor.putInt("install_datetime",installDatetime);
		editor.commit();
		String.format("deleteInstallDatetime save preferences installDatetime=%d",installDatetime);    	
    }
    ///////////////////////////////////////////////////
    //	public static void deleteProductPaid()
    //	プロダクトパラメータの削除
    ///////////////////////////////////////////////////
    public static void deleteProductPaid(){
    	// Removes the four receipt keys. Afterwards isProductPaid is false, getPaidProductID
    	// returns "" and checkValidateProductPeriod returns true, because it only limits a stored
    	// positive expiry.
    	SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
  		SharedPreferences.Editor editor = data.edit();
  		editor.remove("receipt_product_id");
  		editor.remove("receipt_purchase_date_ms");
		editor.remove("receipt_expires_date_ms");
		editor.remove("receipt_is_trial_period");
		editor.commit();
		String.format("deleteProductPaid delete preferences productId purchaseDateMs expiresDateM isTrialPeriod");    	    	
    }
    ///////////////////////////////////////////////////
    //	public static void clearAllPreferences()
    //	全パラメータの初期化
    ///////////////////////////////////////////////////
    public static void clearAllPreferences(){
    	// Removes the install, receipt, agreement, country and topics keys but keeps FILES,
    	// DOWNLOADS, lang and the FC family of keys. apply writes to disk asynchronously, unlike
    	// the commit calls elsewhere, although the in-memory values change at once.
    	SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
  		SharedPreferences.Editor editor = data.edit();
  		editor.remove("install_datetime");
  		editor.remove("receipt_product_id");
  		editor.remove("receipt_purchase_date_ms");
		editor.remove("receipt_expires_date_ms");
		editor.remove("receipt_is_trial_period");
		editor.remove("agreement_datetime");
		editor.remove("countries_str");
		editor.remove("topics_datetime");
		editor.apply();
		String.format(
				"saveSurfaceList remove preferences install_datetime, receipt_product_id, receipt_purchase_date_ms, receipt_expires_date_ms,"
						+ " receipt_is_trial_period, agreement_datetime, countries_str topics_datetime");
    }    
    /**
     * Reads the bool resource named func_ plus func_code. The resource must exist: for an unknown
     * code getIdentifier returns 0 and getBoolean throws Resources.NotFoundException. isAgreement
     * and hasCountryFunction depend on this flag.
     */
    public static boolean isFunctionEnabled(String func_code) {
		String pkg_name=appContext.getPackageName();
		Resources resources=appContext.getResources();
		int resId=resources.getIdentifier("func_"+func_code, "bool",pkg_name);
	    boolean bFuncEnabled=resources.getBoolean(resId);
		String.format("getFunction code=%s func_flg=%s",func_code,bFuncEnabled?"Y":"N");
		return bFuncEnabled;
	}
    ///////////////////////////////////////////////////
    //	public static boolean rollChance()
    //	 ルーレットの実行
    ///////////////////////////////////////////////////
    public static boolean rollChance(int odds){
    	// Returns true with a chance of 1 in odds, by drawing 0 to odds-1 and succeeding only on
    	// 0. Odds 4 gives 25%, odds 1 is always true, and zero or negative odds are always false.
    	String.format("getRoulette odds=%d",odds);
    	boolean result=false;
		if(odds>0){
	    	Random rand = new Random();
	        //乱数を返します（0～odds-1）
	    	int iRand=rand.nextInt(odds);
	        String.format("getRoulette rand=%d",iRand);
	        if(iRand==0){
        		result=true;
        	}
		}
		String.format("getRoulette result=%s",result?"Y":"N");
    	return result;
    }
    ///////////////////////////////////////////////////
    //	public static boolean isNumeric()
    //	 数字かの判定
    //	param : String str
    //	rtrn : boolean bNumeric
    ///////////////////////////////////////////////////
	public static boolean isNumeric(String str) {
		// Accepts an optional leading '-' followed by decimal digits. The flag is set only when
		// the loop reaches the last character without meeting a non-digit. Examples: "-5" is true;
		// "5-" is false because a '-' after the first position is checked as a digit; "-" alone is
		// false because a single character is always checked; "" is false. Character.digit also
		// accepts non-ASCII decimal digits. str must be non-null.
		boolean bNumeric=false;
		if(!str.isEmpty()){
			for (int i = 0; i < str.length(); i++){
			  if(i!=0||str.charAt(i)!='-'||str.length()==1) {
				  // 負数の可能性を考慮
				  if (Character.digit(str.charAt(i), 10) < 0) {
					  break;
				  }
			  }
			  if (i == str.length() - 1) {
				  bNumeric=true;
			  }			  
			}	    
		}
		return bNumeric;
	}
	///////////////////////////////////////////////////
	//	public static boolean checkValidateInstallPeriod()
	//	インストールの回数時間内判定
	//	rtrn : boolean bActive
	///////////////////////////////////////////////////
	public static boolean checkValidateInstallPeriod() {
		// Returns true while now is within the install period. install_datetime is stored in
		// seconds and scaled to milliseconds. The period comes from install_period_minute and is
		// divided by ten, with integer division, in debug builds. A missing value (-1) returns
		// false.
		boolean bActive=true;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
		int installDatetime=data.getInt("install_datetime", -1);
		String.format("checkValidateInstallPeriod load preferences installDatetime=%d",installDatetime);    	        
		if(installDatetime==-1){
			//初回アクセス時の場合は無効
			bActive=false;
		}else{
			int installPeriodMinute=appContext.getResources().getInteger(R.integer.install_period_minute);
			if(appContext.getResources().getBoolean(R.bool.debug_build)){
				installPeriodMinute=installPeriodMinute/10;
			}
			String.format("checkValidateInstallPeriod installPeriodMinute=%d",installPeriodMinute);
			// Both terms are widened to long before multiplying, so the millisecond values cannot
			// overflow int. Example: install_datetime 1000 and a 60-minute period give 1,000,000 +
			// 3,600,000 = 4,600,000 ms. A current time equal to that end still counts as valid.
			// getInstallPeriodEndDatetimeStr repeats this sum and must stay in step with it.
			long installPeriodEndMS=(long)installDatetime*1000+(long)installPeriodMinute*60*1000;
			String.format("checkValidateInstallPeriod installPeriodEndMS=%d",installPeriodEndMS);
			long nowDateMs;
			nowDateMs=System.currentTimeMillis();
			String.format("checkValidateInstallPeriod nowDateMs=%d",nowDateMs);
			if(nowDateMs>installPeriodEndMS){
				bActive=false;
				String.format("checkValidateInstallPeriod install period has expired");
			}else{
				String.format("checkValidateInstallPeriod install period is valid");					
			}
		}
		return bActive;
	}
	///////////////////////////////////////////////////
	//	public static boolean isExistingInstallPeriod()
	//	インストールが完了しているか
	//	rtrn : boolean bExist
	///////////////////////////////////////////////////
	public static boolean isExistingInstallPeriod() {
		// Reports whether an install time has been stored. Any negative value, including the -1
		// default and the -1 written by deleteInstallDatetime, counts as none.
		boolean bExist=true;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
		//初回アクセス時の場合は-1となる
		int installDatetime=data.getInt("install_datetime", -1);
		String.format("isExistingInstallPeriod load preferences installDatetime=%d",installDatetime);    	        
		if(installDatetime<0){
			//初回アクセス時の場合は未インストール
			bExist=false;
		}
		return bExist;
	}
	///////////////////////////////////////////////////
	//	public static boolean isProductPaid()
	//	製品状態の有無
	//	rtrn : boolean bPaidUser
	///////////////////////////////////////////////////
	public static boolean isProductPaid() {
		// A stored expiry of 0 or more means paid, whether or not that time has passed;
		// checkValidateProductPeriod is what compares the date with now.
		boolean bPaidUser=false;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        long expiresDateMs=data.getLong("receipt_expires_date_ms", -1);
		String.format("isProductPaid load preferences expiresDateMs=%d",expiresDateMs);    	        	        
        //値が-1より大きい場合はバリッド
        if(expiresDateMs>-1){
        	//preferencesに値が存在した場合（０もありうる）
        	bPaidUser=true;
        }
    	return bPaidUser;
	}
	///////////////////////////////////////////////////
	//	public static boolean isProductTrialPeriod()
	//	現在は無償トライアル期間中か
	//	rtrn : boolean bIsTrialPeriod
	///////////////////////////////////////////////////
	public static boolean isProductTrialPeriod() {
		// Returns the stored trial flag, or false when it is missing, for example after
		// deleteProductPaid.
		boolean bIsTrialPeriod=false;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        bIsTrialPeriod=data.getBoolean("receipt_is_trial_period", false);
		String.format("isProductPaid load preferences isTrialPeriod=%s",bIsTrialPeriod?"Y":"N");    	        	        
    	return bIsTrialPeriod;
	}
	///////////////////////////////////////////////////
	//	public static boolean checkValidateProductPeriod()
	//	プロダクトの有効期限内判定
	//	rtrn : boolean bActive
	///////////////////////////////////////////////////
	public static boolean checkValidateProductPeriod() {
		// Returns true unless a positive stored expiry, extended by a grace period, lies in the
		// past. No expiry (-1) and 0 both return true, since only values above 0 are tested. The
		// grace minutes come from product_after_expired_minute and are divided by ten in debug
		// builds. Example: a 60-minute grace adds 3,600,000 ms, and a current time exactly at the
		// extended expiry is still valid.
		boolean bActive=true;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        long expiresDateMs=data.getLong("receipt_expires_date_ms", -1);
		String.format("checkValidateProductPeriod load preferences receipt_expires_date_ms=%d",expiresDateMs);
		if(expiresDateMs>0){
			//debug_buildの時は１０で割って指定
			int productAfterExpiredMinute=appContext.getResources().getInteger(R.integer.product_after_expired_minute);
			if(appContext.getResources().getBoolean(R.bool.debug_build)){
				productAfterExpiredMinute=productAfterExpiredMinute/10;
			}
			String.format("checkValidateProductPeriod productAfterExpiredMinute=%d",productAfterExpiredMinute);
			// 期限切れ後のアプリ利用可猶予期間を追加する        	
			expiresDateMs=expiresDateMs+productAfterExpiredMinute*60*1000;
	        String.format("checkValidateProductPeriod expiresDateMs=%d",expiresDateMs);
			long nowDateMs;
			nowDateMs=System.currentTimeMillis();
			String.format("checkValidateProductPeriod nowDateMs=%d",nowDateMs);
			if(nowDateMs<=expiresDateMs){
				String.format("checkValidateProductPeriod product is valid");
				bActive=true;        
	        }else{
	        	bActive=false;
	    		String.format("checkValidateProductPeriod product is expired");        		
	        }
		}
		return bActive;
	}
	///////////////////////////////////////////////////
	//	public String getPaidProductID()
	//	支払済プロダクトIDの取得
	//	rtrn : String productId
	///////////////////////////////////////////////////
	public String getPaidProductID() {
        // Returns the stored product ID, or "" when none is stored; getPaidProductName searches it
        // for the plan words.
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        String productId=data.getString("receipt_product_id", "");
		String.format("getPaidProductID load preferences productId=%s",productId);    	        	        
    	return productId;
	}
	///////////////////////////////////////////////////
	//	public String getProductPurchaseDatetimeStr()
	//	プロダクトの購入日時の取得
	//	rtrn : String ret
	///////////////////////////////////////////////////
	public String getProductPurchaseDatetimeStr() {
        // Formats the stored purchase time with the device date format and adds the time of day
        // only in debug builds. A missing value (-1) gives "", while 0 is formatted as the epoch.
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        long purchaseDateMs=data.getLong("receipt_purchase_date_ms", -1);
		String.format("getProductPurchaseDatetimeStr load preferences purchaseDateMs=%d",purchaseDateMs);   
		String purchaseDateStr="";
        //値が-1より大きい場合はバリッド
        if(purchaseDateMs>-1){
        	//preferencesに値が存在した場合（０もありうる）
    		Date datetime = new Date(purchaseDateMs);
    		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
    		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);  			    		
    		purchaseDateStr=dateFormat.format(datetime);
			if(appContext.getResources().getBoolean(R.bool.debug_build)){
				purchaseDateStr=purchaseDateStr+" "+timeFormat.format(datetime);
			}        	
        }
		String.format("getProductPurchaseDatetimeStr expiresDateStr=%s",purchaseDateStr);		        
    	return purchaseDateStr;
	}
	///////////////////////////////////////////////////
	//	public String getProductPeriodDatetimeStr()
	//	プロダクト利用可能期間の取得
	//	rtrn : String expiresDateStr
	///////////////////////////////////////////////////
	public String getProductPeriodDatetimeStr() {
        // Same formatting rules as getProductPurchaseDatetimeStr, applied to the stored expiry.
        // The shown date is the raw expiry, without the grace period that
        // checkValidateProductPeriod adds.
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        long expiresDateMs=data.getLong("receipt_expires_date_ms", -1);
		String.format("getProductPeriodDatetimeStr load preferences expiresDateMs=%d",expiresDateMs);    	        
		String expiresDateStr="";
        //値が-1より大きい場合はバリッド
        if(expiresDateMs>-1){
        	//preferencesに値が存在した場合（０もありうる）
    		Date datetime = new Date(expiresDateMs);
    		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
    		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);  			    		
    		expiresDateStr=dateFormat.format(datetime);
			if(appContext.getResources().getBoolean(R.bool.debug_build)){
				expiresDateStr=expiresDateStr+" "+timeFormat.format(datetime);
			}        	
        }
		String.format("getProductPeriodDatetimeStr expiresDateStr=%s",expiresDateStr);		        
    	return expiresDateStr;
	}
	///////////////////////////////////////////////////
	//	public String getNowDateTimeStr()
	//	現在日時文字列の取得
	//	rtrn : String nowDateTimeStr
	///////////////////////////////////////////////////
	public String getNowDateTimeStr() {
  		// Current time in the device's date and time formats joined by one space, the same layout
  		// as getDateTimeStr.
  		Date datetime = new Date();
  		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
  		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);  			    		
  		String nowDateTimeStr=dateFormat.format(datetime)+" "+timeFormat.format(datetime);
		String.format("getNowDateTimeStr dtStr=%s",nowDateTimeStr);		        		        
    	return nowDateTimeStr;
	}
	///////////////////////////////////////////////////
	//	public String getInstallPeriodEndDatetimeStr()
	//	インストール有効期間の取得
	//	rtrn : String installPeriodEndDatetimeStr
	///////////////////////////////////////////////////
	public String getInstallPeriodEndDatetimeStr() {
		// Formats the same period end that checkValidateInstallPeriod tests: install seconds times
		// 1000 plus the period minutes times 60,000, with the same division by ten in debug
		// builds. A missing install time gives "".
		long installPeriodEndMS;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
		int installDatetime=data.getInt("install_datetime", -1);
		String.format("getInstallPeriodEndDatetimeStr load preferences installDatetime=%d",installDatetime);    	        
		String installPeriodEndDatetimeStr="";
		if(installDatetime!=-1){
			int installPeriodMinute=appContext.getResources().getInteger(R.integer.install_period_minute);
			if(appContext.getResources().getBoolean(R.bool.debug_build)){
				installPeriodMinute=installPeriodMinute/10;
			}
			String.format("getInstallPeriodEndDatetimeStr installPeriodMinute=%d",installPeriodMinute);
			installPeriodEndMS=(long)installPeriodMinute*60*1000+(long)installDatetime*1000;
			String.format("getInstallPeriodEndDatetimeStr installPeriodEndMS=%d",installPeriodEndMS);
			Calendar installPeriodEndCal = Calendar.getInstance();
			installPeriodEndCal.setTimeInMillis(installPeriodEndMS);
	  		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
	  		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);  			    		
			installPeriodEndDatetimeStr=dateFormat.format(installPeriodEndCal.getTime())+" "+timeFormat.format(installPeriodEndCal.getTime());
			String.format("getInstallPeriodEndDatetimeStr installPeriodEndDatetimeStr=%s",installPeriodEndDatetimeStr);
		}
    	return installPeriodEndDatetimeStr;
	}
	///////////////////////////////////////////////////
	//	public ArrayList<String> getProductIDs()
	//	プロダクトIDリストの取得
	//	rtrn : ArrayList<String> productIDs
	///////////////////////////////////////////////////
	public ArrayList<String> getProductIDs() {
		// Builds product IDs as product_id_prefix plus each product_id_suffix_0, _1, ... resource.
		// Scanning stops at the first missing index and never goes past 9, so at most ten IDs are
		// returned; with suffixes 0, 1 and 3 defined, only two IDs come back.
		String productIDPrefix=appContext.getResources().getString(R.string.product_id_prefix);
		String.format("getProductIDs productIDPrefix=%s",productIDPrefix);
  		ArrayList<String> productIDs=new ArrayList<String>();
  		int i_id=0;
  		for(i_id=0;i_id<=9;i_id++){
  	  		String sKey="product_id_suffix_"+i_id;
  	  		int resId=appContext.getResources().getIdentifier(sKey,"string", appContext.getPackageName());
  	  		if(resId==0){
  	  			break;
  	  		}else{
  	  			String productIDSuffix=appContext.getResources().getString(resId);
  	  			String.format("getProductIDs productIDSuffix[%d]=%s",i_id,productIDPrefix);
  	  			productIDs.add(productIDPrefix+productIDSuffix);
  	  		}
  		}
		String.format("getProductIDs productIDs.size=%d",productIDs.size());    	        
    	return productIDs;
	}
	///////////////////////////////////////////////////
	//	public static String getSurfaceFileListStr()
	//	サーフェスファイルリスト文字列の取得
	//	rtrn : String file_list_str
	///////////////////////////////////////////////////
	public static String getSurfaceFileListStr() {
        // Lists the FILES records for the current language as code_version pairs joined by commas.
        // Example: with lang "en" and records starting 101en_3 and 102en_1, the result is
        // "101_3,102_1". Records in other languages do not match the pattern and are skipped, and
        // an unset lang preference is read as "en".
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        String files_str=data.getString("FILES", "");
        String lc=data.getString("lang", "en");
		String.format("getSurfaceFileListStr load preference FILES=%s LC=%s",files_str,lc);    	        			
		String file_list_str="";
		String pt_str="([0-9]+)"+lc+"_([0-9]+)";
		Pattern pt=Pattern.compile(pt_str);
		String.format("getSurfaceFileListStr pt_str=%s",pt_str);    	        					
		Matcher matcher=pt.matcher(files_str);
    	while(matcher.find()){
    		if(file_list_str.length()>0){
    			file_list_str=file_list_str+",";
    		}
    		file_list_str=file_list_str+matcher.group(1)+"_"+matcher.group(2);
    	}
    	String.format("getSurfaceFileListStr file_list_str=%s",file_list_str);    	        			
    	return file_list_str;
	}
	///////////////////////////////////////////////////
	//	public final String getSurfaceTitle()
	//	国名＋サーフェス名のタイトル文字列の取得
	//	param : int surface_cd
	//	rtrn : String title
	///////////////////////////////////////////////////
	public final String getSurfaceTitle(int surface_cd) {
        // The title is the current country's name with '*' removed, followed by the surface name
        // in brackets only when FILES lists two or more surfaces and a name is found for
        // surface_cd. With no current country the name part is empty.
        String files_str=PreferenceManager.getDefaultSharedPreferences(appContext).getString("FILES", "");
		String.format("getSurfaceTitle load preference FILES=%s",files_str);
		//登録されているサーフェス数
		int surface_num=files_str.length()-files_str.replaceAll("#", "").length();
		String country_name="";
		HashMap<String, String> cur_country_info=getCurrentCountryInfo();
		if(cur_country_info!=null){
			country_name=""+cur_country_info.get("country_name").replace("*", "");
		}
		//サーフェス名の取得
		String surface_name="";
		if(surface_cd>0){
	        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
	        String files=data.getString("FILES", "");
	        String lc=data.getString("lang", "en");
			String.format("getSurfaceName load preference FILES=%s LC=%s",files,lc);
			// Group 4 is the surface name: group 1 is the version, and groups 2 and 3 hold the
			// optional extension. getSurfaceInfos has one more leading group, so its group numbers
			// are shifted by one.
			String pt_str=surface_cd+lc+"_([0-9]+)(\\.("+appContext.getResources().getString(R.string.surface_ext)
					+"))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";
			Pattern pt=Pattern.compile(pt_str);
			String.format("getSurfaceName pt_str=%s",pt_str);
			Matcher matcher=pt.matcher(files);
			// Only the first matching record is used. A surface_cd of 0 or less skips the search
			// and leaves the name empty.
			if(matcher.find()){
				surface_name=matcher.group(4);
			}
		}
		String.format("getSurfaceName surface_cd=%d surface_name=%s",surface_cd,surface_name);
		//サーフェスが複数ある場合のみサーフェス名を付与する
		return surface_num>=2&&surface_name.length()>0 ? country_name+" ["+surface_name+"]" : country_name;
	}
	///////////////////////////////////////////////////
	//	public final void requestLocationPermission()
	//	位置情報の権限を要求する
	///////////////////////////////////////////////////
	public final void requestLocationPermission(final Activity act,final int requestCode) {
		// Asks for fine location. When the platform says a rationale should be shown, meaning the
		// user has denied before without blocking further prompts, a dialog explains first and the
		// request is made only from its OK button; closing the dialog any other way makes no
		// request. Otherwise the request is made at once. The answer arrives in the activity's
		// onRequestPermissionsResult with requestCode.
		if(ActivityCompat.shouldShowRequestPermissionRationale(act,"android.permission.ACCESS_FINE_LOCATION")){
			//説明ダイアログを表示してから要求する
			new AlertDialog.Builder(act).setTitle(act.getResources().getString(R.string.mes_allow_location))
					.setMessage(act.getResources().getString(R.string.mes_permission_location_notice))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(act,new String[]{"android.permission.ACCESS_FINE_LOCATION"},requestCode);
				}
			}).create().show();
		}else{
			ActivityCompat.requestPermissions(act,new String[]{"android.permission.ACCESS_FINE_LOCATION"},requestCode);
		}
	}

    ///////////////////////////////////////////////////
    //  public static HashMap<String, Integer> loadRates()
    //  キーをもとに比率設定をロードする
    ///////////////////////////////////////////////////
    public static HashMap<String, Integer> loadRates(String record_key) {
		//キーを元にレート設定文字列を取得
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);

		String.format("loadRates title=%s",record_key);
        // Parses a stored rate string of key=value; pairs for getKeyFromRates, so "a=30;b=70;"
        // gives {a=30, b=70}. Keys may contain letters, digits, '-' and '_'. Pieces that do not
        // fit, including a final pair without ';', are skipped, a repeated key keeps its last
        // value, and a value too large for int makes parseInt throw. A missing preference gives an
        // empty map.
        String record=data.getString(record_key, "");
		String.format("loadRates load preferences %s=%s",record_key,record);    	        
    	Pattern pattern=Pattern.compile("([-_A-Za-z0-9]+)=([0-9]+);");
    	Matcher matcher=pattern.matcher(record);
    	String key="";
    	int value=0;
    	HashMap<String, Integer> rates=new HashMap<String, Integer>();
    	while(matcher.find()){
    		key=matcher.group(1);
    		value=Integer.parseInt(matcher.group(2));
    		rates.put(key, value);
    		String.format("loadRates %s=%d",key,value);
    	}
    	return rates;
    }
	///////////////////////////////////////////////////
	//	public static String getLanguageName()
	//	言語コードから言語名の取得
	///////////////////////////////////////////////////
    public static String getLanguageName(String lang_cd) {
   		// Turns a language code into a lang_ resource name, lower-cased with '-' changed to '_',
   		// so "zh-Hant" looks up lang_zh_hant.
   		String sId="";
   		String str="";
   		int resId=0;
   		sId="lang_"+lang_cd.toLowerCase().replace("-", "_");
   		resId=appContext.getResources().getIdentifier(sId,"string", appContext.getPackageName());
   		//TODO:一致するものが無かった場合
   		str=appContext.getResources().getString(resId);
   		String.format("getLanguageName lang_cd=%s lang_name=%s",lang_cd,str);
    	return str;
    }
    ///////////////////////////////////////////////////
    //	public static String getLanguageCode()
    //	言語コードの取得
    //	rtrn : String lc
    ///////////////////////////////////////////////////
    public static String getLanguageCode() {
		// Returns the stored lang preference, or "" when it is unset. Other readers of this key
		// use their own defaults: "en" in the surface methods and def_lang_cd in the country
		// methods.
		String lc="";
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        lc=data.getString("lang", "");
		String.format("getLanguageCode load preferences lc=%s", lc);
        return lc;
    }
    ///////////////////////////////////////////////////
    //	public static String getLanguageCodeFromLocale()
    //	現在の言語設定に基づいた言語コードの取得
    //	rtrn : String locale_lang
    ///////////////////////////////////////////////////
    public static String getLanguageCodeFromLocale() {
        // Takes a language code from the first configured locale, using getLocales on Android 7.0
        // and later and the older locale field before that. Chinese is split by country: CN and SG
        // give zh-Hans, every other zh locale gives zh-Hant. Java reports Indonesian with the
        // legacy code "in", which is turned into "id". Other languages come back as the bare code,
        // such as "ja" for ja_JP.
        Locale locale_current; 
  		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
  			locale_current=appContext.getResources().getConfiguration().getLocales().get(0);
  		}else{
  			locale_current=appContext.getResources().getConfiguration().locale;
  		}
  		
		String locale_lang=locale_current.getLanguage();
		String locale_country=locale_current.getCountry();

        String.format("getLanguageCodeFromLocale org locale_lang=%s locale_country=%s", locale_lang,locale_country);
 		if(locale_lang.equals("zh")){
			if(locale_country.equals("CN")||locale_country.equals("SG")){
				//簡体中国語
				locale_lang="zh-Hans";
			}else{
				//繁体中国語
				locale_lang="zh-Hant";
			}
	    }
		if(locale_lang.equals("in")){
			locale_lang="id";
		}
		String.format("getLanguageCodeFromLocale after locale_lang=%s",locale_lang);
		return locale_lang;
    }
    ///////////////////////////////////////////////////
    //	public String getCountryMotherLanguage()
    //	国の母国語統一コードの取得
    //	rtrn : String mother_lang
    ///////////////////////////////////////////////////
    public  String getCountryMotherLanguage() {
		// Returns the first comma-separated code in the current country's lang_cds_str, so "ja,en"
		// gives "ja". When no current country is found the result is "".
		String mother_lang="";
		String[] mother_langs;
		// CountryInfoを取得します
		HashMap<String, String> cur_country_info=getCurrentCountryInfo();
		if(cur_country_info!=null){
			mother_langs=cur_country_info.get("lang_cds_str").split(",");
			if(mother_langs.length>0){
				mother_lang=mother_langs[0];
			}
		}
		String.format("getCountryMotherLanguage motherLang=%s", mother_lang);
        return mother_lang;
    }
    ///////////////////////////////////////////////////
    //	public final boolean hasCountryFunction()
    //	国依存機能が存在するか
    //	param : String function
    //	rtrn : boolean bFunction
    ///////////////////////////////////////////////////  
	public final boolean hasCountryFunction(String function) {
		// Requires two things: the func_ bool resource for function is true, and the current
		// country's comma-separated function_str lists exactly the same name. An empty
		// function_str splits into one empty string and matches nothing. With no current country
		// the result is false.
		boolean bFunction=false;
		//機能を持っている場合の処理
		if(CommonSurface.isFunctionEnabled(function)){
			HashMap<String, String> cur_country=getCurrentCountryInfo();
			if(cur_country!=null){
				String[] functions = cur_country.get("function_str").split(",");
	    		for (int i_func=0;i_func<functions.length;i_func++){
	    			if (functions[i_func].equals(function)) {
	    				bFunction=true;
	    				break;
	    			}
	    		}
			}
		}
		String.format("getCountryFunction function=%s bFunction=%s",function,bFunction?"Y":"N");
		return bFunction;
	}
    ///////////////////////////////////////////////////
    //	private static String getCountryInfoPattern()
    //	国情報の正規表現パターンを取得
    //	rtrn : String regex_str
    ///////////////////////////////////////////////////
	private static String getCountryInfoPattern() {
		// Regex for one stored country record: fourteen '|'-separated fields ending in '#'. Groups
		// 1 to 14 are country_cd, number, def_surface_cd, country_name, country_section_name,
		// lang_cds_str, def_lang_a_cds_str, lang_a_cds_str, function_str, lc, la, fc, x and y.
		// Group 7 and groups 9 to 14 may be empty, which lets saveCountryList write "|||||" for a
		// new country. Readers take groups by number and saveCountryList builds a copy of this
		// pattern, so the field order must match in all of them.
		String regex_str="";
		regex_str="([A-Z]+)"; //country_cd
		regex_str=regex_str+"\\|([0-9]+)";	//number
		regex_str=regex_str+"\\|([0-9]+)";				//def_surface_cd
		regex_str=regex_str+"\\|([^\\|]+)";    //country_name
		regex_str=regex_str+"\\|([^\\|]+)";	//country_section_name
		regex_str=regex_str+"\\|([-,A-Za-z]+)";//lang_cds_str
		regex_str=regex_str+"\\|([-,A-Za-z]*)";				//def_lang_a_cds_str
		regex_str=regex_str+"\\|([-,A-Za-z]+)";				//lang_a_cds_str
		regex_str=regex_str+"\\|([-_,A-Za-z0-9]*)";//function_str
		regex_str=regex_str+"\\|([-A-Za-z]*)";//lc
		regex_str=regex_str+"\\|([-A-Za-z]*)";//la
		regex_str=regex_str+"\\|([0-9]*)";//fc
		regex_str=regex_str+"\\|([0-9]*)";//x
		regex_str=regex_str+"\\|([0-9]*)";//y
		regex_str=regex_str+"#";		
		String.format("getCurrentCountryInfo pt_str=%s",regex_str);		
    	return regex_str;	
	}
	///////////////////////////////////////////////////
    //	public  ArrayList<HashMap<String, String>> getCountryList()
    //	国情報から国リストを取得
    //	rtrn : ArrayList<HashMap<String, String>> country_datas
    ///////////////////////////////////////////////////
	public  ArrayList<HashMap<String, String>> getCountryList() {
		// Parses every well-formed record in countries_str into a map keyed by field name, in
		// stored order. Records that do not fit the pattern are skipped without notice. Groups 10
		// and 11 are stored under the keys lang and lang_a. An empty string gives an empty list.
		String regex_str="";
		// CountryInfoを取得します
		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
	    String countries_str=data.getString("countries_str", "");
	    String.format("getCountryList load preferences countries_str=%s",countries_str);	    	        	    
		ArrayList<HashMap<String, String>> country_datas=new ArrayList<HashMap<String, String>>();		
		HashMap<String, String> country_row;
	    if(countries_str.length()!=0){
	    	regex_str=getCountryInfoPattern();
	    	Pattern pt=Pattern.compile(regex_str);
	    	Matcher matcher=pt.matcher(countries_str);
	    	while(matcher.find()){
	    		country_row=new HashMap<String, String>();
	        	country_row.put("country_cd", matcher.group(1));
	        	country_row.put("country_number", matcher.group(2));
	        	country_row.put("def_surface_cd", matcher.group(3));
	        	country_row.put("country_name", matcher.group(4));
	        	country_row.put("country_section_name", matcher.group(5));
	        	country_row.put("lang_cds_str", matcher.group(6));
	        	country_row.put("def_lang_a_cds_str", matcher.group(7));
	        	country_row.put("lang_a_cds_str", matcher.group(8));
	        	country_row.put("function_str", matcher.group(9));
	        	country_row.put("lang", matcher.group(10));
	        	country_row.put("lang_a", matcher.group(11));
	        	country_row.put("fc", matcher.group(12));
	        	country_row.put("x", matcher.group(13));
	        	country_row.put("y", matcher.group(14));
		    	country_datas.add(country_row);
	    	}
			String.format("getCountryList datas.size=%d", country_datas.size());
	    }
    	return country_datas;
    }
	///////////////////////////////////////////////////
    //	public  HashMap<String, String> getCurrentCountryInfo()
    //	現在の国情報を取得する
    //	rtrn : HashMap<String, String> country_info
    ///////////////////////////////////////////////////
	public HashMap<String, String> getCurrentCountryInfo() {
		// Finds the country that owns the surface code in TMP_FC. A country owns a code when the
		// code is its number followed by exactly three digits: number 12 owns 12345 but not 1234
		// or 123456. The loop breaks on the first owner, so the matcher still holds that record's
		// groups when they are copied out. Returns null when countries_str is empty, TMP_FC is 0
		// or no country owns the code.
		String regex_str="";
		// CountryInfoを取得します
		SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
	    String countries_str=data.getString("countries_str", "");
   	    int tmp_fc=data.getInt("TMP_FC", 0);    
	    String.format("getCurrentCountryInfo load preferences countries_str=%s tmp_fc=%d",
	    		countries_str,tmp_fc);	    	        	    
		HashMap<String, String> country_info=null;
	    if(countries_str.length()>0&&tmp_fc!=0){
	    	regex_str=getCountryInfoPattern();
	    	Pattern pt=Pattern.compile(regex_str);
	    	Matcher matcher=pt.matcher(countries_str);
	    	boolean bFind=false;
	    	while(matcher.find()){
    			if(Pattern.compile("^"+matcher.group(2)+"[0-9]{3}$").matcher(Integer.toString(tmp_fc)).find()){
	    			bFind=true;
	    			break;
    			}
	    	}
	    	if(bFind){
				country_info=new HashMap<String, String>();
	        	String.format("getCurrentCountryInfo country_cd=%s country_number=%s",matcher.group(1),matcher.group(2));				
	        	country_info.put("country_cd", matcher.group(1));
	        	country_info.put("country_number", matcher.group(2));
	        	country_info.put("def_surface_cd", matcher.group(3));
	        	country_info.put("country_name", matcher.group(4));
	        	country_info.put("country_section_name", matcher.group(5));
	        	country_info.put("lang_cds_str", matcher.group(6));
	        	country_info.put("def_lang_a_cds_str", matcher.group(7));
	        	country_info.put("lang_a_cds_str", matcher.group(8));
	        	country_info.put("function_str", matcher.group(9));
	        	country_info.put("lang", matcher.group(10));
	        	country_info.put("lang_a", matcher.group(11));
	        	country_info.put("fc", matcher.group(12));
	        	country_info.put("x", matcher.group(13));
	        	country_info.put("y", matcher.group(14));
	    	}else{
	    		String.format("getCurrentCountryInfo countryInfo is null");
	    	}
	    }else{
    		String.format("getCurrentCountryInfo countryInfo is null");	    	
	    }
    	return country_info;
    }
	///////////////////////////////////////////////////
    //	public  String getDataFilesStr()
    //	ＤＡＴＡエリアのファイルリストの文字列を取得する
    //	rtrn : String data_files_str
    ///////////////////////////////////////////////////
	public String getDataFilesStr() {
		// Lists every file in the private files directory, each followed by '#', so patterns can
		// end at a whole file name. saveSurfaceList builds the same string inline.
		String data_files_str="";
	    // まずFILESDIRにあるファイルを取得する
		String[] filename_list = appContext.fileList();
		for (int i_file = 0; i_file < filename_list.length; i_file++) {
			data_files_str+=filename_list[i_file]+"#";
		}
		String.format("getDataFilesStr data_files_str=%s",data_files_str);
    	return data_files_str;
    }
	///////////////////////////////////////////////////
    //	public  ArrayList<String> getHavingCountries()
    //	有する国のリストを取得する
    //	rtrn : ArrayList<String> country_number_list
    ///////////////////////////////////////////////////
	public ArrayList<String> getHavingCountries() {
		// Collects the distinct country numbers of the surface files on disk, in fileList order. A
		// surface file name is digits, a language code, '_', a version and the surface extension,
		// and the country number is the digits before the last three of the code. Example:
		// 12345en_3 with the surface extension yields "12", and a second file 12999en_1 adds
		// nothing new. The pattern is anchored at both ends, so the whole name must fit.
		String.format("getHavingCountries");
		Pattern pt_file=null;
   	    Matcher matcher_file=null;
	    // まずFILESDIRにあるファイルを取得する
		String[] filename_list = appContext.fileList();
		String regex_str="^([0-9]+)[0-9]{3}"; //number
		regex_str=regex_str+"([-A-Za-z]+)_"; //lc
		regex_str=regex_str+"([0-9]+)"; //version
		regex_str=regex_str+"\\.("+appContext.getResources().getString(R.string.surface_ext)+")$"; //extention		
		pt_file = Pattern.compile(regex_str);
		ArrayList<String> country_number_list=new ArrayList<String>();
		int idx_temp=-1;
		for (int i_file = 0; i_file < filename_list.length; i_file++){
			matcher_file=pt_file.matcher(filename_list[i_file]);  //file_name
			if(matcher_file.find()){
				//ファイルが取得できたらここまで到達
				idx_temp=country_number_list.indexOf(matcher_file.group(1));
				if(idx_temp==-1){
					country_number_list.add(matcher_file.group(1));
					String.format("getHavingCountries country_number=%s file is found",matcher_file.group(1));									
				}
			}
		}
		return country_number_list;
    }
	///////////////////////////////////////////////////
    //	public  int getHavingCountriesNum()
    //	有する国の数を取得する
    //	rtrn : int countries_num
    ///////////////////////////////////////////////////
	public int getHavingCountriesNum() {
		// Counts distinct country numbers among the surface files, not the files themselves.
		int countries_num=getHavingCountries().size();
		String.format("getHavingCountriesNum countries_num=%d",countries_num);
		return countries_num;
	}
	///////////////////////////////////////////////////
    //	public ArrayList<HashMap<String, String>> getSurfaceInfos()
    //	サーフェス情報リストを取得する
    //	rtrn : ArrayList<HashMap<String, String>> surface_infos
    ///////////////////////////////////////////////////
	public ArrayList<HashMap<String, String>> getSurfaceInfos() {
		// Turns the FILES records for the current language into maps and adds three flags. exists
		// is Y when any version of the surface is in the files directory; download is Y when
		// DOWNLOADS holds any version of it; current is Y when the code equals the FC preference.
		// Group 1 is the code, 2 the version, 4 the extension, and 5 to 9 are name, summary, x, y
		// and file size. Records in other languages, or with an empty name or summary, do not
		// match and are left out.
		String.format("getSurfaceInfos");
		ArrayList<HashMap<String, String>> surface_infos=new ArrayList<HashMap<String, String>>();
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
        String files_str=data.getString("FILES", "");
        String downloads_str=data.getString("DOWNLOADS", "");
        String lc=data.getString("lang", "en");
        int fc=data.getInt("FC", 0);
		String.format("getSurfaceInfos load preference FILES=%s DOWNLOADS=%s LC=%s FC=%s",files_str,downloads_str,lc,fc);
		String data_files_str=getDataFilesStr();
		Pattern pt=Pattern.compile("([0-9]+)"+lc+"_([0-9]+)(\\.("
				+appContext.getResources().getString(R.string.surface_ext)
				+"))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#");
		Matcher matcher=pt.matcher(files_str);
		while(matcher.find()){
			// Rebuilds the on-disk name, code+lang_version.ext, from the record's groups.
			String file_name=matcher.group(1)+lc+"_"+matcher.group(2);
			file_name=file_name+"."+matcher.group(4);
			HashMap<String, String> surface_info=new HashMap<String, String>();
			surface_info.put("surface_cd", matcher.group(1));
			surface_info.put("surface_version", matcher.group(2));
			surface_info.put("file_ext", matcher.group(4));
			surface_info.put("file_name", file_name);
			surface_info.put("surface_name", matcher.group(5));
			surface_info.put("surface_summary", matcher.group(6));
			surface_info.put("pos_x", matcher.group(7));
			surface_info.put("pos_y", matcher.group(8));
			surface_info.put("file_size", matcher.group(9));
			//同じサーフェスのファイル（バージョン問わず）
			Pattern pt_file=Pattern.compile(matcher.group(1)+lc+"_([0-9]+)"+"\\."+matcher.group(4));
			//データエリアに存在するか
			if(pt_file.matcher(data_files_str).find()){
				surface_info.put("exists", "Y");
			}else{
				surface_info.put("exists", "N");
			}
			//ダウンロード対象か
			if(pt_file.matcher(downloads_str).find()){
				surface_info.put("download", "Y");
			}else{
				surface_info.put("download", "N");
			}
			//現在のサーフェスか
			if(matcher.group(1).equals(Integer.toString(fc))){
				surface_info.put("current", "Y");
			}else{
				surface_info.put("current", "N");
			}
			surface_infos.add(surface_info);
		}
		return surface_infos;
	}
	///////////////////////////////////////////////////
    //	public final void overwriteCountryList()
    //	国情報を上書きする
    ///////////////////////////////////////////////////
	// プリファレンスデータと画面の表面情報から該当プリファレンスのcountryを上書きする
	public final void overwriteCountryList() {
	    // Rewrites countries_str from its own records. The country owning TMP_FC gets the current
	    // lang, lang_a, TMP_FC, TMP_X and TMP_Y as its saved fields, and every country with
	    // surface files on disk loses the '*' from its name; all other fields are copied
	    // unchanged. Records that do not fit the pattern are dropped from the result. Nothing is
	    // written when countries_str is empty or TMP_FC is 0.
	    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
		ArrayList<String> country_number_list;
		
	    String countries_str=data.getString("countries_str", "");
   	    int tmp_fc=data.getInt("TMP_FC", 0);    
	    int tmp_x=data.getInt("TMP_X", 0);    
	    int tmp_y=data.getInt("TMP_Y", 0);    
			//プリファレンスの言語設定を取得する
			String lc=data.getString("lang",appContext.getResources().getString(R.string.def_lang_cd));
			String la=data.getString("lang_a", appContext.getResources().getString(R.string.def_lang_cd));
	    String.format("overwriteCountryList load preferences countries_str=%s tmp_fc=%d tmp_x=%d tmp_y=%d lc=%s la=%s",
	    		countries_str,tmp_fc,tmp_x,tmp_y,lc,la);	    	        	    
		String new_number="0";		
		String new_country_name="";
		String new_lc="";
		String new_la="";
		String new_fc="";
		String new_x="";
		String new_y="";
		String countries_str_new="";
		
		country_number_list=getHavingCountries();
	    if(countries_str.length()!=0&&tmp_fc!=0){
	    	//regexをもとに情報を取得する
	    	String regex_str=getCountryInfoPattern();
	    	Pattern pt_temp=Pattern.compile(regex_str);
	    	Matcher matcher_temp=pt_temp.matcher(countries_str);
	    	while(matcher_temp.find()){
	    		new_number=matcher_temp.group(2);		
	    		new_country_name=matcher_temp.group(4);
	    		new_lc=matcher_temp.group(10);
	    		new_la=matcher_temp.group(11);
	    		new_fc=matcher_temp.group(12);
	    		new_x=matcher_temp.group(13);
	    		new_y=matcher_temp.group(14);
	    		
	    		// Same ownership test as getCurrentCountryInfo: the country number followed by
	    		// exactly three digits must equal TMP_FC.
	    		if(Pattern.compile("^"+new_number+"[0-9]{3}$").matcher(Integer.toString(tmp_fc)).find()){
	    			//編集対象の国は現在の設定値を入れる
	    			new_lc=lc;
	    			new_la=la;
	    			new_fc=Integer.toString(tmp_fc);
	    			new_x=Integer.toString(tmp_x);
	    			new_y=Integer.toString(tmp_y);
	    		}
	    		// The '*' is the mark saveCountryList gives to new countries that have no files on
	    		// disk yet.
	    		if(country_number_list.indexOf(new_number)>=0){
	    			//ＤＬ済みの国は国名から*を除く
	    			new_country_name=matcher_temp.group(4).replace("*", "");
	    		}
		    	countries_str_new=countries_str_new+matcher_temp.group(1);
		    	countries_str_new=countries_str_new+"|"+new_number;
		    	countries_str_new=countries_str_new+"|"+matcher_temp.group(3);
		    	countries_str_new=countries_str_new+"|"+new_country_name;
		    	countries_str_new=countries_str_new+"|"+matcher_temp.group(5);
		    	countries_str_new=countries_str_new+"|"+matcher_temp.group(6);
		    	countries_str_new=countries_str_new+"|"+matcher_temp.group(7);
		    	countries_str_new=countries_str_new+"|"+matcher_temp.group(8);
		    	countries_str_new=countries_str_new+"|"+matcher_temp.group(9);
		    	countries_str_new=countries_str_new+"|"+new_lc;
		    	countries_str_new=countries_str_new+"|"+new_la;
		    	countries_str_new=countries_str_new+"|"+new_fc;
		    	countries_str_new=countries_str_new+"|"+new_x;
		    	countries_str_new=countries_str_new+"|"+new_y;
		    	countries_str_new=countries_str_new+"#";
	    	}    	
	        // commit writes synchronously, so a getCurrentCountryInfo call right afterwards sees
	        // the new values.
	        SharedPreferences.Editor editor = data.edit();
	        editor.putString("countries_str", countries_str_new);
	        editor.commit();
		    String.format("overwriteCountryList save preferences countries_str=%s",countries_str_new);   	    				
		}
	}
	///////////////////////////////////////////////////
    //	public final void saveCountryList()
    //	国情報を保存
    //	param : String dataset,ArrayList<HashMap<String, String>> country_datas
    ///////////////////////////////////////////////////
	public final void saveCountryList(String dataset,ArrayList<HashMap<String, String>> country_datas) {
		// Replaces countries_str with one record per entry of country_datas, in list order. Stored
		// countries missing from the list are dropped. An empty list returns before anything is
		// written. dataset does not affect the result.
		String.format("saveCountryList dataset=%s data.size=%d",dataset,country_datas.size());
	    // The current selection (TMP_FC, TMP_X, TMP_Y, lang, lang_a) is read up front, because the
	    // record of the country owning TMP_FC stores these live values instead of its previous
	    // ones.
	    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
	    
		Date dtNow;
		String dateStart="";
		long dayDiff=0;
		// Parses date_start as yyyy-MM-dd in the default time zone, which gives midnight of that
		// day.
		SimpleDateFormat formatDtDatetimeNow=new SimpleDateFormat("yyyy-MM-dd");
		Pattern pt=null;
   	    Matcher matcher=null;
		ArrayList<String> country_number_list;
		String regex_country_set;
		
	    String countries_str=data.getString("countries_str", "");
   	    int tmp_fc=data.getInt("TMP_FC", 0);    
	    int tmp_x=data.getInt("TMP_X", 0);    
	    int tmp_y=data.getInt("TMP_Y", 0);    
			//プリファレンスの言語設定を取得する
			String lc=data.getString("lang",appContext.getResources().getString(R.string.def_lang_cd));
			String la=data.getString("lang_a", appContext.getResources().getString(R.string.def_lang_cd));
	    String.format("saveCountryList load preferences countries_str=%s tmp_fc=%d tmp_x=%d tmp_y=%d lc=%s la=%s",
	    		countries_str,tmp_fc,tmp_x,tmp_y,lc,la);	    	        	    
	    dtNow=new Date();
	    String.format("saveCountryList dtNow=%s",formatDtDatetimeNow.format(dtNow));   	    				
		
		// Countries with surface files on disk are never marked as new.
		country_number_list=getHavingCountries();
		String country_cd="";		
		String number="0";		
		String def_surface_cd="";
		String country_name="";
		String country_section_name="";
		String lang_cds_str="";
		String def_lang_a_cds_str="";
		String lang_a_cds_str="";
		String function_str="";
		String lc_org="";
		String la_org="";
		String fc_org="";
		String x_org="";
		String y_org="";
		String countries_str_new="";
		
		// Returning early keeps the stored countries when the list is empty, instead of writing an
		// empty string.
		if(country_datas.size()==0){
			//空リストが渡された場合は処理終了
			return;
		}
	    
		for (int i = 0; i < country_datas.size(); i++){
			country_cd=country_datas.get(i).get("country_cd");
			number=country_datas.get(i).get("country_number");
			def_surface_cd=country_datas.get(i).get("def_surface_cd");				
			country_name=country_datas.get(i).get("country_name");
			country_section_name=country_datas.get(i).get("country_section_name");
			lang_cds_str=country_datas.get(i).get("lang_cds_str");
			def_lang_a_cds_str=country_datas.get(i).get("def_lang_a_cds_str");			
			lang_a_cds_str=country_datas.get(i).get("lang_a_cds_str");			
			function_str=country_datas.get(i).get("function_str");

			dateStart=country_datas.get(i).get("date_start");
			String.format("saveCountryList country(%d) country_cd=%s date_start=%s",
						i,country_cd,dateStart);
			// Marking rule: a country with no files on disk, whose date_start is a yyyy-MM-dd date
			// other than 0000-00-00 and at most 30 whole days before now, gets '*' appended to its
			// name. Example: a start 10 days ago gives dayDiff 10 and the mark, while 31 days
			// gives none. A start date in the future gives a negative dayDiff and is marked as
			// well. An unparsable date leaves the name as it is, and date_start must be present.
			if(country_number_list.indexOf(number)==-1){
				//未ＤＬの国で開始日から30日以内の場合は国名に*を付与する
				if(Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(dateStart).find()){
					if(!dateStart.equals("0000-00-00")){
						String.format("saveCountryList data_start=%s",dateStart);
						try {
							Date dtStart=formatDtDatetimeNow.parse(dateStart);		
							// Days are whole days truncated toward zero, counted from midnight of
							// the start date to now, so a start 30 days and 23 hours ago still
							// counts as 30.
							dayDiff=getElapsedTime(dtStart, dtNow, TimeUnit.DAYS);
							String.format("saveCountryList dtStart=%s dayDiff=%d",formatDtDatetimeNow.format(dtStart),dayDiff);
							if(dayDiff<=30){
								country_name=country_name+"*";
							}
						} catch (ParseException e) {
						}
					}
				}

			}	    
	    	//regexをもとに情報を取得する
	    	regex_country_set="("+country_cd+")";
	    	// This regex differs from getCountryInfoPattern only in that group 1 is the literal
	    	// country_cd, so it finds this country's previous record to take saved fields from.
	    	// Its fields must stay in the same order as getCountryInfoPattern.
	    	regex_country_set=regex_country_set+"\\|([0-9]+)";
	    	regex_country_set=regex_country_set+"\\|([0-9]+)";
	    	regex_country_set=regex_country_set+"\\|([^\\|]+)";
	    	regex_country_set=regex_country_set+"\\|([^\\|]+)";
	    	regex_country_set=regex_country_set+"\\|([-,A-Za-z]+)";
	    	regex_country_set=regex_country_set+"\\|([-,A-Za-z]*)";  //def_lang_a_cds_str
	    	regex_country_set=regex_country_set+"\\|([-,A-Za-z]+)";//lang_a_cds_str
	    	regex_country_set=regex_country_set+"\\|([-_,A-Za-z0-9]*)"; //function_str
	    	regex_country_set=regex_country_set+"\\|([-A-Za-z]*)";//lc
	    	regex_country_set=regex_country_set+"\\|([-A-Za-z]*)";//la
	    	regex_country_set=regex_country_set+"\\|([0-9]*)";//fc
	    	regex_country_set=regex_country_set+"\\|([0-9]*)";//x
	    	regex_country_set=regex_country_set+"\\|([0-9]*)";//y
			regex_country_set=regex_country_set+"#";		
			pt=Pattern.compile(regex_country_set);
		    matcher=pt.matcher(countries_str);
		    // The first nine fields always come from the new data, so the given names, languages
		    // and function list replace what was stored.
		    countries_str_new=countries_str_new+country_cd;
		    countries_str_new=countries_str_new+"|"+number;
    		countries_str_new=countries_str_new+"|"+def_surface_cd;				
    		countries_str_new=countries_str_new+"|"+country_name;
    		countries_str_new=countries_str_new+"|"+country_section_name;
    		countries_str_new=countries_str_new+"|"+lang_cds_str;
    		countries_str_new=countries_str_new+"|"+def_lang_a_cds_str;
    		countries_str_new=countries_str_new+"|"+lang_a_cds_str;
    		countries_str_new=countries_str_new+"|"+function_str;
    				
	    	//編集中の国は現在の設定値を保存する
	    	if(Pattern.compile("^"+number+"[0-9]{3}$").matcher(Integer.toString(tmp_fc)).find()){
	    		countries_str_new=countries_str_new+"|"+lc;
	    		countries_str_new=countries_str_new+"|"+la;
	    		countries_str_new=countries_str_new+"|"+Integer.toString(tmp_fc);
	    		countries_str_new=countries_str_new+"|"+Integer.toString(tmp_x);
	    		countries_str_new=countries_str_new+"|"+Integer.toString(tmp_y);
	    	}else{
		    	// For countries other than the current one, the saved lc, la, fc, x and y are
		    	// carried over from the previous record with the same code. A country seen for the
		    	// first time gets "|||||", five empty fields, which getCountryInfoPattern accepts.
		    	if(matcher.find()){
		    		//登録済みの設定値を引き継ぐ
		    		lc_org=matcher.group(10);
		    		la_org=matcher.group(11);
		    		fc_org=matcher.group(12);
		    		x_org=matcher.group(13);
		    		y_org=matcher.group(14);
		    		
		    		countries_str_new=countries_str_new+"|"+lc_org;
		    		countries_str_new=countries_str_new+"|"+la_org;
		    		countries_str_new=countries_str_new+"|"+fc_org;
		    		countries_str_new=countries_str_new+"|"+x_org;
		    		countries_str_new=countries_str_new+"|"+y_org;						
		    	}else{
		    		//未登録の国は空とする
		    		countries_str_new=countries_str_new+"|||||";
		    	}
	    	}
	    	countries_str_new=countries_str_new+"#";    	    		
		}
        SharedPreferences.Editor editor = data.edit();
        editor.putString("countries_str", countries_str_new);
	    String.format("saveCountryList save preferences countries_str=%s",countries_str_new);   	    				
		editor.commit();
	}
	///////////////////////////////////////////////////
    //	public final void cleanUpDataFilesOfOtherCountry()
    //	選択中の国以外のデータファイルを削除する
    ///////////////////////////////////////////////////
	public final void cleanUpDataFilesOfOtherCountry() {
   	    // Deletes the surface files of every country except the one owning TMP_FC and leaves all
   	    // other files alone. The owner is found in getCountryList with the same
   	    // number-plus-three-digits rule; if TMP_FC is 0 or no country owns it, nothing is deleted.
   	    // The leading digits before the last three of each file's code are compared with the kept
   	    // number: with country 12 kept, 12345en_3 stays and 34001en_2 is removed.
   	    String.format("cleanUpDataFilesOfOtherCountry");
   	    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(appContext);
   	    int tmp_fc=data.getInt("TMP_FC", 0);    
	    String.format("cleanUpDataFilesOfOtherCountry load preferences tmp_fc=%d",tmp_fc);
   	    
   	    if(tmp_fc!=0){
	   	    ArrayList<HashMap<String, String>> country_datas=getCountryList();
	   	    String sel_country_number="";
	   	    String sel_country_cd="";
	   	    for (int i = 0; i < country_datas.size(); i++) {
	   	    	if(Pattern.compile("^"+country_datas.get(i).get("country_number")+"[0-9]{3}$").matcher(Integer.toString(tmp_fc)).find()){
	   	    		sel_country_cd=country_datas.get(i).get("country_cd");
	   	    		sel_country_number=country_datas.get(i).get("country_number");
	   	    		break;
	   	    	}
	   	    }
	   	    String.format("cleanUpDataFilesOfOtherCountry sel_country_cd=%s sel_country_number=%s",
	   	    			sel_country_cd,sel_country_number);
	   	    if(sel_country_number.length()!=0){
	   	    	String regex_file="([0-9]+)"+"[0-9]{3}"+"([-A-Za-z]+)_([0-9]+)"+"\\.("+appContext.getResources().getString(R.string.surface_ext)+")";
	   	    	Pattern pt_file = Pattern.compile(regex_file);
				String[] filename_list = appContext.fileList();
				for (int i_file = 0; i_file < filename_list.length; i_file++) {
					String file_name = filename_list[i_file];
					Matcher matcher_file = pt_file.matcher(file_name);
					if(matcher_file.find()){
						if(!matcher_file.group(1).equals(sel_country_number)){
							// deleteFile returns false rather than throwing when a file cannot be
							// removed, so the loop goes on with the remaining files.
							if(appContext.deleteFile(file_name)){
								String.format("cleanUpDataFilesOfOtherCountry file[%d](%s) delete from datas area",i_file,file_name);
							}else{
								String.format("cleanUpDataFilesOfOtherCountry file[%d](%s) can not delete from datas area",i_file,file_name);
							}
						}
					}	
				}
	   	    }
   	    }
	}
}
