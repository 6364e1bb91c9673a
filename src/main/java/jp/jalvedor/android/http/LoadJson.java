/*
 * Turns one JSON response into a list of string maps and hands it to the screen that asked for it.
 * parseJson reads the status, id, dataset, row counts, result and message from the top of the
 * response. For status 200 it flattens the "data" array into maps whose keys depend on the dataset
 * name, and it stores any [key]value pairs found in the message as preferences. dispatchContent
 * then posts work to the main thread that routes the list by the same dataset name to MainActivity
 * or one of its fragments. sendAnalytics reports the outcome as an analytics event. Call parseJson
 * before either of the other two.
 */
package jp.jalvedor.android.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.install.InstallFragment;
import jp.jalvedor.android.map.MapFragment;
import jp.jalvedor.android.menu.CountryFragment;
import jp.jalvedor.android.menu.LanguageFragment;
import jp.jalvedor.android.photo.LoadPhotoInfoClickListener;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.RouteResultFragment;
import jp.jalvedor.android.search.SearchFragment;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.stop.StopFragment;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.surface.MapErrorOkClickListener;
import jp.jalvedor.android.surface.SurfaceFragment;
import jp.jalvedor.android.timetable.TimetableFragment;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * Each instance holds the result of the most recent parseJson call in public fields, which callers
 * read directly after parsing. The Context is held statically, so it is shared by every instance.
 */
public class LoadJson {
	private static String TAG = "LoadJson";
	
	/**
	 * Shared by every instance, and each constructor overwrites it. dispatchContent casts it to
	 * MainActivity, so the last Context passed to a constructor must be that activity by the time
	 * dispatchContent runs. saveMeta and sendAnalytics also read preferences and resources through
	 * it.
	 */
	public static Context context = null;

	/**
	 * Raw text given to the last parseJson call. sendAnalytics reports a null value as "no
	 * response".
	 */
	public String jsonText;
	/**
	 * Request id echoed by the server. It is 0 after a reset or when the field is missing, because
	 * asInt returns 0 for a missing node.
	 */
	public int id;
	/**
	 * Response status. 200 is the only value for which addContent fills the list, and
	 * sendAnalytics maps 0, 200, 400 and 500 to their own event labels.
	 */
	public int status;
	/**
	 * Name of the request kind echoed by the server. It selects both the field mapping in
	 * addContent and the handler in dispatchContent and sendAnalytics. A missing field reads as
	 * the empty string, which matches no case.
	 */
	public String dataset;
	/**
	 * Parsed tree of the last non-null text. parseJson does not reset it when the text is null, so
	 * it then keeps the previous tree.
	 */
	public JsonNode tree;
	/**
	 * Total row count reported by the server. dispatchContent passes it, together with rowStart
	 * and rowNum, to StationInfoFragment for the line-info datasets so the fragment can page
	 * through the rows.
	 */
	public int row;
	public int rowStart;
	public int rowNum;
	/**
	 * Unlike the other header fields, this one is not cleared at the start of parseJson, so it
	 * changes only when a parsable tree is read.
	 */
	public String result;
	/**
	 * Free text from the server. saveMeta scans its trimmed form for [key]value pairs.
	 */
	public String message;

    /*
	 * リストデータ
	 */
	protected ArrayList<HashMap<String, String>> content = null;

	/**
	 *
	 * Constructor
	 * @param context Context
	 */
	public LoadJson(Context context) {
		// Writes the static field, so constructing a second instance changes the Context seen by
		// every existing instance.
		this.context = context;
	}

	/**
	 * JSON 文字列をツリーに変換
	 * 
	 * @param jsonText
	 */
	private JsonNode parseTree(String jsonText) {
        // Returns null when readTree throws IOException. parseJson treats a null tree as "no
        // header fields" and leaves status at 0.
        JsonNode tree = null;
        // A new mapper is built on each call, so parses share no mapper state.
        ObjectMapper mapper = new ObjectMapper();
        try {
            tree = mapper.readTree(jsonText);
        } catch (IOException e) {
            // 解析失敗時は null を返す
        }
        return tree;
	}

	/**
	 * データーを Content に追加
	 */
	private void addContent() {
		// Only called from parseJson, after tree is non-null and content has just been created.
		// The status must be 200.
		String sMethod = String.format("addContent");
        String sFmt = String.format("%s dataset=%s", sMethod, dataset);

        HashMap<String, String> map;

		// データー無の場合
		if (tree.path("data").size() == 0) {
			sFmt = String.format("%s data size is zero", sMethod);
			return;
		}

		// データーをContent にセット
		switch (dataset) {
			case "stationListByName":
				// get(i) returns null once i passes the last array element, so the loop adds
				// exactly one map per element. For example, a three-element array gives i = 0, 1,
				// 2 and three maps. Fields missing from an element still get a key, because
				// path(...).asText() yields "" for a missing node.
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					// "st" marks a station row and "sp" a spot row. Map and station-info screens
					// receive lists of either kind.
					map.put("data_type", "st");
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_kind", tree.path("data").path(i).path("station_kind").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("station_unique", tree.path("data").path(i).path("station_unique").asText());
					map.put("station_name_u", tree.path("data").path(i).path("station_name_u").asText());
					map.put("station_name_a1", tree.path("data").path(i).path("station_name_a1").asText());
					map.put("station_number", tree.path("data").path(i).path("station_number").asText());
					map.put("line_color", tree.path("data").path(i).path("line_color").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					// The server echoes the search text here. dispatchContent compares it with the
					// text currently typed to drop stale results.
					map.put("query", tree.path("data").path(i).path("query").asText());

					content.add(map);
				}
				break;

			// These single-station datasets read only element 0 of "data", so any further elements
			// are ignored and content holds at most one map.
			case "stationInfoByPosition":
			case "mapInfoByPosition":
			case "stationInfoByStation":
			case "stationInfoByHandleStation":
			case "stationInfoByStopStation":
			case "stationInfoByNextStation":
			case "stationInfoByOtherStation":
			case "stationInfoByRouteStation":
			case "stationInfoByQueryStation":
			case "stationInfoByMapStation":
			case "nextSurfaceInfoByPosition":
			case "stationInfoByCurrentLocation":
			case "stationInfoByRouteLocation":
			case "stationInfoByInstallCurrentLocation":
				map = new HashMap<String, String>();
				map.put("data_type", "st");
				map.put("station_cd", tree.path("data").path(0).path("station_cd").asText());
				map.put("station_kind", tree.path("data").path(0).path("station_kind").asText());
				map.put("station_g_cd", tree.path("data").path(0).path("station_g_cd").asText());
				map.put("station_g_kind", tree.path("data").path(0).path("station_g_kind").asText());
				map.put("station_name", tree.path("data").path(0).path("station_name").asText());
				map.put("station_unique", tree.path("data").path(0).path("station_unique").asText());
				map.put("station_name_u", tree.path("data").path(0).path("station_name_u").asText());
				map.put("station_name_a1", tree.path("data").path(0).path("station_name_a1").asText());
				map.put("station_number", tree.path("data").path(0).path("station_number").asText());
				map.put("station_number_str", tree.path("data").path(0).path("station_number_str").asText());
				map.put("pref_name", tree.path("data").path(0).path("pref_name").asText());
				map.put("country_cd", tree.path("data").path(0).path("country_cd").asText());
				map.put("lon", tree.path("data").path(0).path("lon").asText());
				map.put("lat", tree.path("data").path(0).path("lat").asText());
				map.put("surface_cd", tree.path("data").path(0).path("surface_cd").asText());
				map.put("surface_version", tree.path("data").path(0).path("surface_version").asText());
				map.put("surface_sort", tree.path("data").path(0).path("surface_sort").asText());
				// posx, posy and zm are kept as text. dispatchContent later parses them with
				// Integer.parseInt, Math.round(Float.valueOf(...)) or Float.parseFloat, depending
				// on the dataset.
				map.put("posx", tree.path("data").path(0).path("posx").asText());
				map.put("posy", tree.path("data").path(0).path("posy").asText());
				map.put("zm", tree.path("data").path(0).path("zm").asText());

				content.add(map);
				break;

			// The same field set as the single-station case, but built for every array element.
			// dispatchContent uses the whole list for map markers and only the first row for the
			// surface position.
			case "stationListByMapLocation":
            case "stationListByStationInfoMapLocation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("data_type", "st");
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_kind", tree.path("data").path(i).path("station_kind").asText());
					map.put("station_g_cd", tree.path("data").path(i).path("station_g_cd").asText());
					map.put("station_g_kind", tree.path("data").path(i).path("station_g_kind").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("station_unique", tree.path("data").path(i).path("station_unique").asText());
					map.put("station_name_u", tree.path("data").path(i).path("station_name_u").asText());
					map.put("station_name_a1", tree.path("data").path(i).path("station_name_a1").asText());
					map.put("station_number", tree.path("data").path(i).path("station_number").asText());
					map.put("station_number_str", tree.path("data").path(i).path("station_number_str").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					map.put("country_cd", tree.path("data").path(i).path("country_cd").asText());
					map.put("lon", tree.path("data").path(i).path("lon").asText());
					map.put("lat", tree.path("data").path(i).path("lat").asText());
					map.put("surface_cd", tree.path("data").path(i).path("surface_cd").asText());
					map.put("surface_version", tree.path("data").path(i).path("surface_version").asText());
					map.put("surface_sort", tree.path("data").path(i).path("surface_sort").asText());
					map.put("posx", tree.path("data").path(i).path("posx").asText());
					map.put("posy", tree.path("data").path(i).path("posy").asText());
					map.put("zm", tree.path("data").path(i).path("zm").asText());

					content.add(map);
				}
				break;

			// These rows carry no data_type key. The list is handed to
			// MainActivity.loadExStationByStationOnLoad as is.
			case "exStationByStation":
			case "exStationListByStation":
			case "regExStationByStation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("ex_service", tree.path("data").path(i).path("ex_service").asText());
					map.put("ex_station_cd", tree.path("data").path(i).path("ex_station_cd").asText());
					map.put("ex_station_name", tree.path("data").path(i).path("ex_station_name").asText());

					content.add(map);
				}
				break;

			// The whole list is passed to CommonSurface.getStationNameQuery, which builds the
			// search query from these name rows.
			case "twitterStationNameByStation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_kind", tree.path("data").path(i).path("station_kind").asText());
					map.put("lang_cd", tree.path("data").path(i).path("lang_cd").asText());
					map.put("name_flg", tree.path("data").path(i).path("name_flg").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("station_unique", tree.path("data").path(i).path("station_unique").asText());
					map.put("station_number", tree.path("data").path(i).path("station_number").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					map.put("lon", tree.path("data").path(i).path("lon").asText());
					map.put("lat", tree.path("data").path(i).path("lat").asText());

					content.add(map);
				}
				break;

			// Each row flattens one line through the station into a single map. It carries the
			// station itself, its photo and weather, the line and company, the three station_f_*
			// entries, and the station_n_* entry. Datasets that do not send some of these fields
			// still get every key with an empty value.
			case "lineInfoByStation":
			case "lineInfoByStationFirst":
            case "lineInfoByStationFirstWithExPhotoThumb":
			case "addLineInfoByStation":
            case "lineInfoByStationWithPhotoWithWeather":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("data_type", "st");
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_kind", tree.path("data").path(i).path("station_kind").asText());
					map.put("station_g_cd", tree.path("data").path(i).path("station_g_cd").asText());
					map.put("station_g_kind", tree.path("data").path(i).path("station_g_kind").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("station_unique", tree.path("data").path(i).path("station_unique").asText());
					map.put("station_name_u", tree.path("data").path(i).path("station_name_u").asText());
					map.put("station_name_a1", tree.path("data").path(i).path("station_name_a1").asText());
					map.put("station_number", tree.path("data").path(i).path("station_number").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					map.put("lon", tree.path("data").path(i).path("lon").asText());
					map.put("lat", tree.path("data").path(i).path("lat").asText());
					map.put("zm", tree.path("data").path(i).path("zm").asText());

					map.put("weather_icon", tree.path("data").path(i).path("weather_icon").asText());
					map.put("temp", tree.path("data").path(i).path("temp").asText());
					map.put("photo_url_thumb", tree.path("data").path(i).path("photo_url_thumb").asText());
					map.put("photo_url_org", tree.path("data").path(i).path("photo_url_org").asText());
                    // 駅の外観
					map.put("ex_photo_cd", tree.path("data").path(i).path("ex_photo_cd").asText());
					map.put("ex_photo_attr", tree.path("data").path(i).path("ex_photo_attr").asText());
					map.put("station_l_cd", tree.path("data").path(i).path("station_l_cd").asText());
                    // ライン
					map.put("line_station_cd", tree.path("data").path(i).path("line_station_cd").asText());
					map.put("line_station_kind", tree.path("data").path(i).path("line_station_kind").asText());
					map.put("line_station_name", tree.path("data").path(i).path("line_station_name").asText());
					map.put("line_station_unique", tree.path("data").path(i).path("line_station_unique").asText());
					map.put("line_station_name_u", tree.path("data").path(i).path("line_station_name_u").asText());
					map.put("line_station_number", tree.path("data").path(i).path("line_station_number").asText());
					map.put("company_cd", tree.path("data").path(i).path("company_cd").asText());
					map.put("company_kind", tree.path("data").path(i).path("company_kind").asText());
					map.put("company_name", tree.path("data").path(i).path("company_name").asText());
					map.put("line_cd", tree.path("data").path(i).path("line_cd").asText());
					map.put("line_g_cd", tree.path("data").path(i).path("line_g_cd").asText());
					map.put("line_kind", tree.path("data").path(i).path("line_kind").asText());
					map.put("line_dir", tree.path("data").path(i).path("line_dir").asText());
					map.put("line_name", tree.path("data").path(i).path("line_name").asText());
					map.put("line_name_a1", tree.path("data").path(i).path("line_name_a1").asText());
					map.put("line_number", tree.path("data").path(i).path("line_number").asText());
					map.put("line_color", tree.path("data").path(i).path("line_color").asText());
					map.put("line_type", tree.path("data").path(i).path("line_type").asText());
                    // 前中次駅
					map.put("station_f_cd_1", tree.path("data").path(i).path("station_f_cd_1").asText());
					map.put("station_f_cd_2", tree.path("data").path(i).path("station_f_cd_2").asText());
					map.put("station_f_cd_3", tree.path("data").path(i).path("station_f_cd_3").asText());
					map.put("station_f_name_1", tree.path("data").path(i).path("station_f_name_1").asText());
					map.put("station_f_name_2", tree.path("data").path(i).path("station_f_name_2").asText());
					map.put("station_f_name_3", tree.path("data").path(i).path("station_f_name_3").asText());
					map.put("station_n_cd", tree.path("data").path(i).path("station_n_cd").asText());
					map.put("station_n_name", tree.path("data").path(i).path("station_n_name").asText());
					map.put("station_n_number", tree.path("data").path(i).path("station_n_number").asText());
					map.put("station_n_exists", tree.path("data").path(i).path("station_n_exists").asText());

					content.add(map);
				}
				break;

            /**
             * Stop に行き着くまでのデータ構造。路線情報と駅情報。
             */
			case "stopInfoByLine":
			case "stopInfoByLineStation":
			case "stopInfoByLineStopStation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("line_cd", tree.path("data").path(i).path("line_cd").asText());
					map.put("line_kind", tree.path("data").path(i).path("line_kind").asText());
					map.put("line_number", tree.path("data").path(i).path("line_number").asText());
					map.put("line_color", tree.path("data").path(i).path("line_color").asText());
					map.put("line_type", tree.path("data").path(i).path("line_type").asText());
					map.put("line_name", tree.path("data").path(i).path("line_name").asText());
					map.put("line_name_a1", tree.path("data").path(i).path("line_name_a1").asText());
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_kind", tree.path("data").path(i).path("station_kind").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("station_unique", tree.path("data").path(i).path("station_unique").asText());
					map.put("station_name_u", tree.path("data").path(i).path("station_name_u").asText());
					map.put("station_name_a1", tree.path("data").path(i).path("station_name_a1").asText());
					map.put("station_number", tree.path("data").path(i).path("station_number").asText());
					map.put("pref_cd", tree.path("data").path(i).path("pref_cd").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					map.put("dir", tree.path("data").path(i).path("dir").asText());
					map.put("arrow", tree.path("data").path(i).path("arrow").asText());
					map.put("active", tree.path("data").path(i).path("active").asText());
					map.put("station_exists", tree.path("data").path(i).path("station_exists").asText());
					map.put("line_n_exists", tree.path("data").path(i).path("line_n_exists").asText());
					map.put("line_n_cd", tree.path("data").path(i).path("line_n_cd").asText());
					map.put("line_n_kind", tree.path("data").path(i).path("line_n_kind").asText());
					map.put("line_n_number", tree.path("data").path(i).path("line_n_number").asText());
					map.put("line_n_color", tree.path("data").path(i).path("line_n_color").asText());
					map.put("line_n_type", tree.path("data").path(i).path("line_n_type").asText());
					map.put("line_n_name", tree.path("data").path(i).path("line_n_name").asText());
					map.put("line_n_name_a1", tree.path("data").path(i).path("line_n_name_a1").asText());
					map.put("station_n_cd", tree.path("data").path(i).path("station_n_cd").asText());
					map.put("station_n_kind", tree.path("data").path(i).path("station_n_kind").asText());
					map.put("station_n_name", tree.path("data").path(i).path("station_n_name").asText());
					map.put("station_n_unique", tree.path("data").path(i).path("station_n_unique").asText());
					map.put("station_n_name_u", tree.path("data").path(i).path("station_n_name_u").asText());
					map.put("station_n_name_a1", tree.path("data").path(i).path("station_n_name_a1").asText());
					map.put("station_n_number", tree.path("data").path(i).path("station_n_number").asText());
					map.put("pref_n_cd", tree.path("data").path(i).path("pref_n_cd").asText());
					map.put("pref_n_name", tree.path("data").path(i).path("pref_n_name").asText());

					content.add(map);
				}
				break;

			// Every surface-list dataset shares this mapping. dispatchContent hands the list to
			// CommonSurface.saveSurfaceList or the install, country and language fragments.
			case "surfaceVersion":
			case "loadSurfaceFile":
			case "dispSurfaceFile":
			case "updateSurfaceList":
			case "updateSurfaceAll":
			case "installSurfaceList":
			case "countrySurfaceList":
			case "languageSurfaceList":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("surface_cd", tree.path("data").path(i).path("surface_cd").asText());
					map.put("country_cd", tree.path("data").path(i).path("country_cd").asText());
					map.put("lang_cd", tree.path("data").path(i).path("lang_cd").asText());
					map.put("surface_version", tree.path("data").path(i).path("surface_version").asText());
					map.put("file_ext", tree.path("data").path(i).path("file_ext").asText());
					map.put("file_size", tree.path("data").path(i).path("file_size").asText());
					map.put("surface_name", tree.path("data").path(i).path("surface_name").asText());
					map.put("surface_summary", tree.path("data").path(i).path("surface_summary").asText());
					map.put("pos_x_center", tree.path("data").path(i).path("pos_x_center").asText());
					map.put("pos_y_center", tree.path("data").path(i).path("pos_y_center").asText());

					content.add(map);
				}
				break;

			// The photo list is capped by the photo_row_num integer resource, which is read from
			// the shared static Context.
			case "exPhotoGridByStation":
			case "exPhotoPagerByStation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("ex_service", tree.path("data").path(i).path("ex_service").asText());
					map.put("ex_photo_cd", tree.path("data").path(i).path("ex_photo_cd").asText());
					map.put("ex_photo_attr", tree.path("data").path(i).path("ex_photo_attr").asText());

					content.add(map);

					// The loop stops after the row at index limit-1. With a limit of 3 and five
					// photos, it breaks once i reaches 2 and keeps 3 maps. A limit of 0 or less
					// never matches i, so every row is kept.
					if (i == context.getResources().getInteger(R.integer.photo_row_num) - 1) break;
				}
				break;

			case "weatherInfoByLocation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("data_type", "st");
					map.put("station_cd", tree.path("data").path(i).path("station_cd").asText());
					map.put("station_name", tree.path("data").path(i).path("station_name").asText());
					map.put("station_kind", tree.path("data").path(i).path("station_kind").asText());
					map.put("place_name", tree.path("data").path(i).path("place_name").asText());
					map.put("type", tree.path("data").path(i).path("type").asText());
					map.put("dt_txt", tree.path("data").path(i).path("dt_txt").asText());
					map.put("dt", tree.path("data").path(i).path("dt").asText());
					// The timezone is not read from the response. Every weather row gets this
					// fixed value.
					map.put("timezone", "Asia/Tokyo");
					map.put("weather_main", tree.path("data").path(i).path("weather_main").asText());
					map.put("weather_description", tree.path("data").path(i).path("weather_description").asText());
					map.put("weather_icon", tree.path("data").path(i).path("weather_icon").asText());
					map.put("temp_min", tree.path("data").path(i).path("temp_min").asText());
					map.put("temp_max", tree.path("data").path(i).path("temp_max").asText());
					map.put("clouds", tree.path("data").path(i).path("clouds").asText());
					map.put("rains", tree.path("data").path(i).path("rains").asText());

					content.add(map);
				}
				break;

			// Spot rows are tagged "sp" so the marker code can tell them from station rows of the
			// same list type.
			case "spotListByStationInfoMapLocation":
			case "spotListByMapLocation":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("data_type", "sp");
					map.put("spot_cd", tree.path("data").path(i).path("spot_cd").asText());
					map.put("spot_kind", tree.path("data").path(i).path("spot_kind").asText());
					map.put("spot_kind_name", tree.path("data").path(i).path("spot_kind_name").asText());
					map.put("spot_type_name", tree.path("data").path(i).path("spot_type_name").asText());
					map.put("spot_name", tree.path("data").path(i).path("spot_name").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					map.put("lon", tree.path("data").path(i).path("lon").asText());
					map.put("lat", tree.path("data").path(i).path("lat").asText());
					map.put("dist", tree.path("data").path(i).path("dist").asText());
					map.put("zm", tree.path("data").path(i).path("zm").asText());
					map.put("image_url", tree.path("data").path(i).path("image_url").asText());

					content.add(map);
				}
				break;

			// One spot can come back as several rows, one for each field_cd, field_name and
			// field_text triple. The spot data is repeated on each row.
			case "spotInfoBySpot":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("data_type", "sp");
					map.put("spot_cd", tree.path("data").path(i).path("spot_cd").asText());
					map.put("spot_kind", tree.path("data").path(i).path("spot_kind").asText());
					map.put("spot_kind_name", tree.path("data").path(i).path("spot_kind_name").asText());
					map.put("spot_type_name", tree.path("data").path(i).path("spot_type_name").asText());
					map.put("spot_name", tree.path("data").path(i).path("spot_name").asText());
					map.put("pref_name", tree.path("data").path(i).path("pref_name").asText());
					map.put("resource_cd", tree.path("data").path(i).path("resource_cd").asText());
					map.put("resource_url", tree.path("data").path(i).path("resource_url").asText());
					map.put("resource_name", tree.path("data").path(i).path("resource_name").asText());
					map.put("lon", tree.path("data").path(i).path("lon").asText());
					map.put("lat", tree.path("data").path(i).path("lat").asText());
					map.put("zm", tree.path("data").path(i).path("zm").asText());
					map.put("date_start", tree.path("data").path(i).path("date_start").asText());
					map.put("date_end", tree.path("data").path(i).path("date_end").asText());
					map.put("image_url", tree.path("data").path(i).path("image_url").asText());
					map.put("field_cd", tree.path("data").path(i).path("field_cd").asText());
					map.put("field_name", tree.path("data").path(i).path("field_name").asText());
					map.put("field_text", tree.path("data").path(i).path("field_text").asText());

					content.add(map);
				}
				break;

			// A single map holding only the station and the URL to load. An empty url string is
			// treated as "no results" in dispatchContent.
			case "routeUrlByStation":
			case "timetableUrlByStation":
				map = new HashMap<String, String>();
				map.put("station_cd", tree.path("data").path(0).path("station_cd").asText());
				map.put("url", tree.path("data").path(0).path("url").asText());

				content.add(map);
				break;

			// All country-list datasets share this mapping. The *_str fields stay as raw strings
			// for the consumers to split.
			case "installCountryList":
			case "reinstallCountryList":
			case "reinstallCountryListInstallPeriod":
			case "reinstallCountryListPaid":
			case "installCountryListRetry":
			case "updateCountryList":
			case "openCountryList":
				for (int i = 0; tree.path("data").get(i) != null; i++) {
					map = new HashMap<String, String>();
					map.put("country_cd", tree.path("data").path(i).path("country_cd").asText());
					map.put("country_number", tree.path("data").path(i).path("country_number").asText());
					map.put("def_surface_cd", tree.path("data").path(i).path("def_surface_cd").asText());
					map.put("country_name", tree.path("data").path(i).path("country_name").asText());
					map.put("country_section_name", tree.path("data").path(i).path("country_section_name").asText());
					map.put("lang_cds_str", tree.path("data").path(i).path("lang_cds_str").asText());
					map.put("def_lang_a_cds_str", tree.path("data").path(i).path("def_lang_a_cds_str").asText());
					map.put("lang_a_cds_str", tree.path("data").path(i).path("lang_a_cds_str").asText());
					map.put("function_str", tree.path("data").path(i).path("function_str").asText());
					map.put("date_start", tree.path("data").path(i).path("date_start").asText());

					content.add(map);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * メッセージ中の [key]value をプリファレンスに保存
	 * 
	 * @param message
	 */
	private static void saveMeta(String message) {
        String.format("saveMeta message=%s", message);
		// parseJson passes the trimmed message, so an empty or whitespace-only message writes
		// nothing.
		if (message.length() == 0) return;

		// META情報の抽出

		Pattern pattern = Pattern.compile("\\[([-_A-Za-z0-9]+)\\]([^\\[]*)");
		Matcher matcher = pattern.matcher(message);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		// All pairs go into one editor. A key that appears twice ends with its last value, because
		// a later putString in the same edit replaces the earlier one.
		while (matcher.find()) {
			String key = matcher.group(1);
			String val = matcher.group(2);

			editor.putString(key, val);
            String.format("saveMeta save preferences %s=%s", key, val);
		}
		// commit writes synchronously, so the values can be read as soon as parseJson returns.
		editor.commit();
	}

	/****************************************************************
	 * UI THREAD
	 ****************************************************************/

	/**
	 * 取得したデータの利用
	 * Get data
	 */
	public final void dispatchContent() {

		// 取得データーの利用
		final ArrayList<HashMap<String, String>> content = this.content;

		// Fragment
		final String dataset = this.dataset;
		// Throws ClassCastException unless the last Context given to a constructor is a
		// MainActivity.
		final MainActivity mainActivity = (MainActivity) LoadJson.context;
		// These fragments are fetched when dispatchContent is called, not when the task runs. The
		// other branches look up their fragments inside run().
		final TimetableFragment timetableFragment = mainActivity.getTimetableFragment();
		mainActivity.getRouteSearchFragment();
		final RouteResultFragment routeResultFragment = mainActivity.getRouteResultFragment();
		final InstallFragment installFragment = mainActivity.getInstallFragment();
		final CountryFragment countryFragment = mainActivity.getCountryFragment();
		final LanguageFragment languageFragment = mainActivity.getLanguageFragment();

		// Handler(UIThread)
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable(){
			@Override
			public void run(){

				// Most branches follow one pattern: act only while the matching timer field is
				// non-null, then cancel, purge and null it. A response that arrives after its
				// timer has been cleared is therefore ignored, or shown as a failure, depending on
				// the branch.
				switch(dataset){
				case "stationInfoByPosition": { // Surface
					String.format("loadStationInfoByPositionOnLoad dataset=%s content.size=%d", dataset, content.size());
					if (mainActivity.stationInfoTimer != null) {
						mainActivity.stationInfoTimer.cancel();
						mainActivity.stationInfoTimer.purge();
						mainActivity.stationInfoTimer = null;
						SurfaceFragment surfaceFragment = mainActivity.getSurfaceFragment();
						if (surfaceFragment != null) {
							// With a station, the pin goes to posx and posy, and the break leaves
							// the whole switch. Without one, execution falls through to removing
							// the pin and closing the handle. Integer.parseInt throws on an empty
							// or decimal posx.
							if (content.size() > 0) {
								surfaceFragment.stationInfo = content.get(0);
								int posX = Integer.parseInt(content.get(0).get("posx"));
								int posY = Integer.parseInt(content.get(0).get("posy"));
								String.format("loadStationInfoByPositionOnLoad posx=%d posy=%d", posX, posY);
								surfaceFragment.displayPlot(posX, posY);
								surfaceFragment.openStationHandleFragment();
								mainActivity.openStationInfo(content.get(0).get("station_cd"));
								break;
							}
							surfaceFragment.removePin();
							surfaceFragment.closeStationHandleFragment();
						}
					}
					break;
				}
				case "mapInfoByPosition": { // Map
					String.format("loadMapInfoByPositionOnLoad dataset=%s", dataset);
					if (mainActivity.stationInfoTimer != null) {
						mainActivity.stationInfoTimer.cancel();
						mainActivity.stationInfoTimer.purge();
						mainActivity.stationInfoTimer = null;
						// With data, the map opens for the first row. An empty list shows a
						// non-cancelable error dialog whose OK button is handled by
						// MapErrorOkClickListener.
						if (content.size() > 0) {
							mainActivity.showMap(CommonSurface.getStationInfoBundle(content.get(0), dataset), dataset);
							break;
						}
						String title = mainActivity.getResources().getString(R.string.error);
						String errorMessage = mainActivity.getResources().getString(R.string.mes_map_err);
						new AlertDialog.Builder(mainActivity).setTitle(title).setMessage(errorMessage)
								.setCancelable(false)
								.setPositiveButton(mainActivity.getResources().getString(R.string.bt_ok),
										new MapErrorOkClickListener(mainActivity)).show();
					}
					break;
				}
				case "stationListByName": { // Search
					// Unlike most branches, this one goes on even when the timer is already null.
					// The timer is only cleared here.
					if (mainActivity.stationListTimer != null) {
						mainActivity.stationListTimer.cancel();
						mainActivity.stationListTimer.purge();
						mainActivity.stationListTimer = null;
					}
					SearchFragment searchFragment = mainActivity.getSearchFragment();
					if (content.size() == 0) {
						if (searchFragment != null) {
							searchFragment.showLoadFailure(null);
						}
						break;
					}
					// Only the response for the text currently in the search box is shown. If
					// "abc" was typed and then "abcd", the reply echoing "abc" differs from "abcd"
					// and is dropped.
					String sQuery = mainActivity.searchView.getQuery().toString();
					String sQueryReturn = content.get(0).get("query").toString();
					String.format("loadStationListByNameOnLoad sQuery=%s sQueryReturn=%s", sQuery, sQueryReturn);
					// 入力中のクエリと一致する結果のみ表示
					if (sQuery.equals(sQueryReturn) && searchFragment != null) {
						searchFragment.showStationList(content);
					}
					break;
				}
				// Six of these datasets write the position and open station info. The handle and
				// map variants match the inner default and, with data, only clear the timer. An
				// empty list shows the detail-failure message for all eight.
				case "stationInfoByStation": // Matrix
				case "stationInfoByHandleStation": // Handle
				case "stationInfoByStopStation": // Stop
				case "stationInfoByNextStation": // Line
				case "stationInfoByOtherStation": // Other
				case "stationInfoByRouteStation": // Route
				case "stationInfoByQueryStation": // Query
				case "stationInfoByMapStation": { // Map
					String.format("loadStationInfoByStationOnLoad dataset=%s content.size=%d", dataset, content.size());
					if (mainActivity.stationInfoTimer != null) {
						mainActivity.stationInfoTimer.cancel();
						mainActivity.stationInfoTimer.purge();
						mainActivity.stationInfoTimer = null;
						if (content.size() > 0) {
							switch (dataset) {
							case "stationInfoByStation":
							case "stationInfoByStopStation":
							case "stationInfoByNextStation":
							case "stationInfoByQueryStation":
							case "stationInfoByOtherStation":
							case "stationInfoByRouteStation": {
								int surfaceCd = Integer.parseInt(content.get(0).get("surface_cd"));
								// Unlike other branches, these positions are rounded from floats,
								// so "12.6" becomes 13 and a plain integer string parses too.
								int posX = Math.round(Float.valueOf(content.get(0).get("posx")));
								int posY = Math.round(Float.valueOf(content.get(0).get("posy")));
								// commit is synchronous, so the position and PLOT flag are stored
								// before reloadSurface or refreshSurface runs below.
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
								editor.putInt("TMP_FC", surfaceCd);
								editor.putInt("TMP_X", posX);
								editor.putInt("TMP_Y", posY);
								editor.putBoolean("PLOT", true);
								editor.commit();
								String.format("loadStationInfoByStationOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d PLOT=%s",
										surfaceCd, posX, posY, "Y");
								SurfaceFragment surfaceFragment = mainActivity.getSurfaceFragment();
								if (surfaceFragment != null) {
									surfaceFragment.stationInfo = content.get(0);
								}
								// A route station reloads the surface. Every other dataset in this
								// group only refreshes it.
								if (dataset.equals("stationInfoByRouteStation")) {
									mainActivity.reloadSurface(dataset);
								} else {
									mainActivity.refreshSurface();
								}
								mainActivity.openStationInfo(content.get(0).get("station_cd"));
								// The search view is collapsed only when expanded, and it always
								// loses focus so the keyboard does not stay over the opened
								// station.
								if (!mainActivity.searchView.isIconified()) {
									mainActivity.searchView.onActionViewCollapsed();
								}
								mainActivity.searchView.clearFocus();
								break;
							}
							default:
								break;
							}
							break;
						}
						mainActivity.showMessage(mainActivity.getResources().getString(R.string.mes_load_detail_failure));
					}
					break;
				}
				case "exStationByStation": // StationInfoFragment
				case "exStationListByStation": // StationInfoFragment
				case "regExStationByStation": // StationInfoFragment
					// The ex-station datasets skip the timer check here, and the list goes to
					// MainActivity whether or not it is empty.
					mainActivity.loadExStationByStationOnLoad(content, dataset);
					break;
				case "twitterStationNameByStation": { // Twitter
					if (mainActivity.twitterTimer != null) {
						mainActivity.twitterTimer.cancel();
						mainActivity.twitterTimer.purge();
						mainActivity.twitterTimer = null;
						TwitterFragment twitterFragment = mainActivity.getTwitterFragment();
						if (twitterFragment != null) {
							String.format("setTwitterQuery dataset=%s", dataset);
							// The query is built from the whole name list before the timeline
							// loads, so loadTimeline sees the new query.
							twitterFragment.twitterQuery = CommonSurface.getStationNameQuery(content, dataset);
							String.format("setTwitterQuery twitterQuery=%s", twitterFragment.twitterQuery);
							twitterFragment.loadTimeline();
						}
					}
					break;
				}
				case "nextSurfaceInfoByPosition": {
					if (mainActivity.stationInfoTimer != null) {
						mainActivity.stationInfoTimer.cancel();
						mainActivity.stationInfoTimer.purge();
						mainActivity.stationInfoTimer = null;
						if (content.size() > 0) {
							// The first row gives the surface code, position and zoom of the next
							// surface. Empty content clears the timer and does nothing more.
							int surfaceCd = Integer.parseInt(content.get(0).get("surface_cd"));
							int posX = Integer.parseInt(content.get(0).get("posx"));
							int posY = Integer.parseInt(content.get(0).get("posy"));
							float zoom = Float.parseFloat(content.get(0).get("zm"));
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
							editor.putInt("TMP_FC", surfaceCd);
							editor.putInt("TMP_X", posX);
							editor.putInt("TMP_Y", posY);
							editor.putFloat("TMP_Z", zoom);
							editor.commit();
							String.format("loadNextSurfaceInfoByPositionOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
									surfaceCd, posX, posY, zoom);
							mainActivity.reloadSurface(dataset);
						}
					}
					break;
				}
				case "stationListByStationInfoMapLocation": // Station Info
				case "stationListByMapLocation": { // Map
					String.format("loadStationListByMapLocationOnLoad content.size=%d", content.size());
					if (mainActivity.stationListTimer != null) {
						mainActivity.stationListTimer.cancel();
						mainActivity.stationListTimer.purge();
						mainActivity.stationListTimer = null;
						mainActivity.getSupportFragmentManager();
						if (content.size() > 0) {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
							SharedPreferences.Editor editor = pref.edit();
							switch (dataset) {
							// The station-info variant only sets markers. No preferences are
							// written for it, and the surface is not reloaded.
							case "stationListByStationInfoMapLocation": {
								StationInfoFragment stationInfoFragment = mainActivity.getStationInfoFragment();
								if (stationInfoFragment != null) {
									stationInfoFragment.setMapMarkers(content, dataset);
								}
								break;
							}
							case "stationListByMapLocation": {
								MapFragment mapFragment = mainActivity.getMapFragment();
								// Markers are set only once the map fragment has its map object.
								// Without it, the rows are dropped, but the surface still reloads
								// from the first row.
								if (mapFragment != null && mapFragment.googleMap != null) {
									mapFragment.setMarker(content, dataset);
								}
								String.format("loadStationListByMapLocationOnLoad surface_cd=%s pos=(%s,%s) zm=%s station_name=%s",
										content.get(0).get("surface_cd"),
										content.get(0).get("posx"),
										content.get(0).get("posy"),
										content.get(0).get("zm"),
										content.get(0).get("station_name_u"));
								String.format("loadStationListByMapLocationOnLoad load preferences FC=%d", pref.getInt("FC", 0));
								// The first row's surface and position become the TMP_* target
								// that reloadSurface opens, along with its zoom.
								int surfaceCd = Integer.parseInt(content.get(0).get("surface_cd"));
								int posX = Integer.parseInt(content.get(0).get("posx"));
								int posY = Integer.parseInt(content.get(0).get("posy"));
								float zoom = Float.parseFloat(content.get(0).get("zm"));
								editor.putInt("TMP_FC", surfaceCd);
								editor.putInt("TMP_X", posX);
								editor.putInt("TMP_Y", posY);
								editor.putFloat("TMP_Z", zoom);
								editor.commit();
								String.format("loadStationListByMapLocationOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
										surfaceCd, posX, posY, zoom);
								mainActivity.reloadSurface(dataset);
								break;
							}
							default:
								break;
							}
						}
					}
					break;
				}
				case "stationInfoByCurrentLocation": // Surface
				case "stationInfoByRouteLocation": // Route
				case "stationInfoByInstallCurrentLocation": {
					String.format("loadStationInfoByCurrentLocationOnLoad dataset=%s content.size=%d", dataset, content.size());
					if (mainActivity.stationInfoTimer != null) {
						mainActivity.stationInfoTimer.cancel();
						mainActivity.stationInfoTimer.purge();
						mainActivity.stationInfoTimer = null;
						if (content.size() > 0) {
							switch (dataset) {
							// The install flow receives the full station list to choose a country
							// from. It does not move any surface.
							case "stationInfoByInstallCurrentLocation": {
								InstallFragment currentInstallFragment = mainActivity.getInstallFragment();
								if (currentInstallFragment != null) {
									currentInstallFragment.openCountryList(content);
								}
								break;
							}
							case "stationInfoByRouteLocation":
								mainActivity.setRouteLocation(content, dataset);
								break;
							// Only stationInfoByCurrentLocation reaches this default. It stores
							// the first station's position with PLOT set, reloads the surface and
							// opens station info.
							default: {
								String.format("loadStationInfoByCurrentLocationOnLoad surface_cd=%s pos=(%s,%s)",
										content.get(0).get("surface_cd"),
										content.get(0).get("posx"),
										content.get(0).get("posy"));
								int surfaceCd = Integer.parseInt(content.get(0).get("surface_cd"));
								int posX = Integer.parseInt(content.get(0).get("posx"));
								int posY = Integer.parseInt(content.get(0).get("posy"));
								mainActivity.getSupportFragmentManager();
								mainActivity.getResources().getString(R.string.fr_surface_tag);
								SurfaceFragment surfaceFragment = mainActivity.getSurfaceFragment();
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
								editor.putInt("TMP_FC", surfaceCd);
								editor.putInt("TMP_X", posX);
								editor.putInt("TMP_Y", posY);
								editor.putBoolean("PLOT", true);
								editor.commit();
								String.format("loadStationInfoByCurrentLocationOnLoad save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d PLOT=%s",
										surfaceCd, posX, posY, "Y");
								if (surfaceFragment != null) {
									surfaceFragment.stationInfo = content.get(0);
								}
								mainActivity.reloadSurface(dataset);
								mainActivity.openStationInfo(content.get(0).get("station_cd"));
								break;
							}
							}
							break;
						}
						// 現在地周辺に駅が無い場合
						switch (dataset) {
						case "stationInfoByInstallCurrentLocation": {
							InstallFragment currentInstallFragment = mainActivity.getInstallFragment();
							if (currentInstallFragment != null) {
								currentInstallFragment.loadStationInfoByLocationFailed();
							}
							break;
						}
						case "stationInfoByRouteLocation":
							mainActivity.showMessage(mainActivity.getResources().getString(R.string.mes_no_surface_current_location));
							mainActivity.onRouteLocationFailure(dataset);
							break;
						default:
							mainActivity.showMessage(mainActivity.getResources().getString(R.string.mes_no_surface_current_location));
							break;
						}
					}
					break;
				}
				case "lineInfoByStation": // StationInfoFragment
				case "lineInfoByStationFirst": // StationInfoFragment
                case "lineInfoByStationFirstWithExPhotoThumb": // StationInfoFragment
				case "addLineInfoByStation": // StationInfoFragment
                case "lineInfoByStationWithPhotoWithWeather": {
					StationInfoFragment stationInfoFragment = mainActivity.getStationInfoFragment();
					if (mainActivity.lineInfoTimer != null) {
						mainActivity.lineInfoTimer.cancel();
						mainActivity.lineInfoTimer.purge();
						mainActivity.lineInfoTimer = null;
						if (content.size() > 0 && stationInfoFragment != null) {
							// lineInfoByStation and addLineInfoByStation append rows. The two
							// datasets whose names contain "lineInfoByStationFirst" (found by
							// indexOf) and the photo-and-weather variant replace the shown info
							// instead.
							if (!dataset.equals("lineInfoByStationWithPhotoWithWeather")
									&& dataset.indexOf("lineInfoByStationFirst") < 0) {
								stationInfoFragment.addStationInfoLines(content, row, rowStart, rowNum);
								break;
							}
							stationInfoFragment.showStationInfo(content, row, rowStart, rowNum);
						}
						// With the timer pending, empty content or a missing fragment changes
						// nothing on screen. The failure view is shown only when the timer was
						// already null.
						break;
					}
					if (stationInfoFragment != null) {
						stationInfoFragment.showLoadFailure(dataset);
					}
					break;
				}
                case "stopInfoByLine": // StopFragment
                case "stopInfoByLineStation": // StopFragment
                case "stopInfoByLineStopStation": { // StopFragment
					// The stop fragment is found by its tag, and stopReady also requires its list
					// container. That keeps a fragment whose view is not built yet from being
					// filled.
					StopFragment stopFragment = (StopFragment) mainActivity.getSupportFragmentManager()
							.findFragmentByTag(mainActivity.getResources().getString(R.string.fr_stop_tag));
					boolean stopReady = stopFragment != null && stopFragment.listContainer != null;
					if (mainActivity.stopTimer != null) {
						mainActivity.stopTimer.cancel();
						mainActivity.stopTimer.purge();
						mainActivity.stopTimer = null;
						if (stopReady) {
							// setStopContent gets the list even when it is empty.
							stopFragment.setStopContent(content);
						}
						break;
					}
					if (stopReady) {
						stopFragment.showFailureView();
					}
                    break;
				}
				case "updateSurfaceList": // Update Surface
				case "updateSurfaceAll": { // Update Surface
					String.format("loadSurfaceListOnLoad dataset=%s", dataset);
					if (mainActivity.updateTimer != null) {
						mainActivity.updateTimer.cancel();
						mainActivity.updateTimer.purge();
						mainActivity.updateTimer = null;
						if (content.size() > 0) {
							// The second argument is true only while MainActivity has a pending
							// update. The menu and surface view are then rebuilt from the saved
							// list.
							CommonSurface.saveSurfaceList(content, mainActivity.pendingUpdate != null);
							mainActivity.updateSurfaceMenu();
							mainActivity.updateSurfaceView();
							mainActivity.onSurfaceListLoaded(dataset);
						}
					}
					break;
				}
				// This branch does not check a timer first: any response clears the loading
				// dialog. An empty list shows the surface-list failure and stops.
				case "countrySurfaceList": // Change Country
					if (countryFragment != null) {
						String.format("loadSurfaceListOnLoad dataset=%s", dataset);
						countryFragment.cancelTimer();
						countryFragment.loadingDialogListener.setLoadingDialogVisible(false);
						if (content.size() == 0) {
							countryFragment.showSurfaceListFailure(countryFragment.mainActivity.getResources().getString(R.string.mes_surface_list_failure));
							break;
						}
						// A downgrade deletes the downloaded surface files and caches before the new
						// list is stored and any surface is opened.
						if (countryFragment.getArguments().getString("dataset").equals("downgradeCountryList")) {
							CommonSurface.deleteSurfaceFiles();
							CommonSurface.clearSurfaceCache();
							countryFragment.surface.clearSurface();
						}
						CommonSurface.saveSurfaceList(content, false);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(countryFragment.mainActivity).edit();
						editor.putString("lang", countryFragment.lang);
						editor.putString("lang_a", countryFragment.langA);
						// apply stores the language pair asynchronously, unlike the commit calls
						// used for positions elsewhere.
						editor.apply();
						String.format("loadSurfaceListOnLoad save preferences LC=%s LA=%s", countryFragment.lang, countryFragment.langA);
						// The saved position is reopened only when the fragment was opened for
						// installCurrentCountryList and has all five keys, and its country_cd
						// matches the first row. Otherwise the default surface opens.
						if (countryFragment.getArguments().getString("dataset").equals("installCurrentCountryList")
								&& countryFragment.getArguments().containsKey("country_cd")
								&& countryFragment.getArguments().containsKey("surface_cd")
								&& countryFragment.getArguments().containsKey("posx")
								&& countryFragment.getArguments().containsKey("posy")
								&& countryFragment.getArguments().containsKey("zm")
								&& countryFragment.getArguments().getString("country_cd").equals(content.get(0).get("country_cd"))) {
							int surfaceCd = Integer.parseInt(countryFragment.getArguments().getString("surface_cd"));
							int posX = Integer.parseInt(countryFragment.getArguments().getString("posx"));
							int posY = Integer.parseInt(countryFragment.getArguments().getString("posy"));
							float zoom = Float.parseFloat(countryFragment.getArguments().getString("zm"));
							String.format("loadSurfaceListOnLoad tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", surfaceCd, posX, posY, zoom);
							countryFragment.openSurface(surfaceCd, posX, posY, zoom);
							break;
						}
						countryFragment.openDefaultSurface();
					}
					break;
				case "installSurfaceList": // Install Surface
					if (installFragment != null) {
						String.format("loadSurfaceListOnLoad dataset=%s", dataset);
						// As in the country branch, any response hides the loading dialog. An
						// empty list shows the error instead of opening a surface.
						installFragment.cancelTimer();
						installFragment.loadingDialogListener.setLoadingDialogVisible(false);
						if (content.size() == 0) {
							installFragment.showSurfaceListError(installFragment.activity.getResources().getString(R.string.mes_surface_list_failure));
							break;
						}
						CommonSurface.saveSurfaceList(content, false);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(installFragment.activity).edit();
						editor.putString("lang", installFragment.language);
						editor.putString("lang_a", installFragment.languageAlias);
						editor.apply();
						String.format("loadSurfaceListOnLoad save preferences LC=%s LA=%s", installFragment.language, installFragment.languageAlias);
						// The position kept in countryInfo is used only when every key is present
						// and its country matches the first returned row. Otherwise the default
						// surface opens.
						if (installFragment.countryInfo.size() > 0 && installFragment.countryInfo.containsKey("country_cd")
								&& installFragment.countryInfo.containsKey("surface_cd") && installFragment.countryInfo.containsKey("posx")
								&& installFragment.countryInfo.containsKey("posy") && installFragment.countryInfo.containsKey("zm")
								&& installFragment.countryInfo.get("country_cd").equals(content.get(0).get("country_cd"))) {
							int surfaceCd = Integer.parseInt(installFragment.countryInfo.get("surface_cd"));
							int posX = Integer.parseInt(installFragment.countryInfo.get("posx"));
							int posY = Integer.parseInt(installFragment.countryInfo.get("posy"));
							float zoom = Float.parseFloat(installFragment.countryInfo.get("zm"));
							String.format("loadSurfaceListOnLoad tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", surfaceCd, posX, posY, zoom);
							installFragment.openSurface(surfaceCd, posX, posY, zoom);
							break;
						}
						installFragment.openDefaultSurface();
					}
					break;
				case "languageSurfaceList": // Change Language
					if (languageFragment != null) {
						String.format("loadSurfaceListOnLoad dataset=%s", dataset);
						languageFragment.stopLoading();
						languageFragment.refreshIndicator.setLoading(false);
						if (content.size() == 0) {
							languageFragment.showSurfaceListError(languageFragment.context.getResources().getString(R.string.mes_surface_list_failure));
							break;
						}
						// A language change drops cached surfaces and zeroes the stored surface
						// code, version, extension and positions. That leaves no saved surface,
						// and the surface loader then opens one from the new list.
						languageFragment.surfaceCache.clear();
						CommonSurface.saveSurfaceList(content, false);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(languageFragment.context).edit();
						editor.putInt("FC", 0);
						editor.putInt("FV", 0);
						editor.putString("FE", "");
						editor.putInt("FX", 0);
						editor.putInt("FY", 0);
						editor.putInt("X", 0);
						editor.putInt("Y", 0);
						editor.putFloat("Z", 0.0F);
						editor.apply();
						String.format("openSurface save preferences FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f",
								0, 0, "", 0, 0, 0, 0, 0.0F);
						languageFragment.host.refreshMenu();
						languageFragment.surfaceLoader.openSurface();
					}
					break;
				case "exPhotoGridByStation": // PhotoGridFragment, MainActivity
				case "exPhotoPagerByStation": { // PhotoPagerFragment, MainActivity
					String.format("loadExPhotoInfoByStationOnLoaded content.size=%d", content.size());
					if (mainActivity.exPhotoTimer != null) {
						mainActivity.exPhotoTimer.cancel();
						mainActivity.exPhotoTimer.purge();
						mainActivity.exPhotoTimer = null;
						// Only the pager variant gets the list. For the grid variant this branch
						// only clears the timer. With the timer already null, both report failure
						// to MainActivity.
						if (dataset.equals("exPhotoPagerByStation")) {
							PhotoPagerFragment photoPagerFragment = mainActivity.getPhotoPagerFragment();
							if (photoPagerFragment != null) {
								String.format("setPhotoPagerInfo dataset=%s", dataset);
								photoPagerFragment.photoInfoList = content;
								if (photoPagerFragment.photoInfoList.size() > 0) {
									photoPagerFragment.initPhotoPager();
								} else {
									// An empty list inflates the photo_not_found layout into the
									// pager, with a retry button handled by
									// LoadPhotoInfoClickListener.
									View view = photoPagerFragment.getActivity().getLayoutInflater()
											.inflate(R.layout.photo_not_found, null);
									view.findViewById(R.id.bt_failure_retry).setOnClickListener(new LoadPhotoInfoClickListener(photoPagerFragment));
									photoPagerFragment.outerLayout.addView(view);
								}
							}
						}
						break;
					}
					mainActivity.onExPhotoLoadFailure(dataset);
					break;
				}
				case "weatherInfoByLocation": { // WeatherFragment, MainActivity
					String.format("loadWeatherInfoByLocationOnLoaded content.size=%d", content.size());
					// An empty list does nothing here at all, so the weather timer is left
					// running.
					if (content.size() != 0) {
						WeatherFragment weatherFragment = mainActivity.getWeatherFragment();
						if (mainActivity.weatherTimer != null) {
							mainActivity.weatherTimer.cancel();
							mainActivity.weatherTimer.purge();
							mainActivity.weatherTimer = null;
							if (content.size() > 0 && weatherFragment != null) {
								String.format("setWeatherInfo dataset=%s", dataset);
								weatherFragment.weatherData = content;
								weatherFragment.displayWeather();
							}
							break;
						}
						if (weatherFragment != null) {
							weatherFragment.showFailure(dataset);
						}
					}
					break;
				}
				case "spotListByStationInfoMapLocation": // StationInfoFragment
				case "spotListByMapLocation": { // MapFragment
					String.format("loadSpotListInfoByMapLocationOnLoad content.size=%d", content.size());
					// The timer is cleared if present, but the markers are set either way,
					// whatever the timer state.
					if (mainActivity.spotListTimer != null) {
						mainActivity.spotListTimer.cancel();
						mainActivity.spotListTimer.purge();
						mainActivity.spotListTimer = null;
					}
					FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
					switch (dataset) {
					case "spotListByStationInfoMapLocation": {
						StationInfoFragment stationInfoFragment = mainActivity.getStationInfoFragment();
						if (stationInfoFragment != null) {
							stationInfoFragment.setMapMarkers(content, dataset);
						}
						break;
					}
					case "spotListByMapLocation": {
						// The map fragment is found by its tag here, and markers are placed only
						// once its map object exists.
						MapFragment mapFragment = (MapFragment) fragmentManager
								.findFragmentByTag(mainActivity.getResources().getString(R.string.fr_map_tag));
						if (mapFragment != null && mapFragment.googleMap != null) {
							mapFragment.setMarker(content, dataset);
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				case "spotInfoBySpot": { // StationInfoFragment
					String.format("loadSpotInfoBySpotOnLoad content.size=%d", content.size());
					StationInfoFragment stationInfoFragment = mainActivity.getStationInfoFragment();
					if (mainActivity.spotInfoTimer != null) {
						mainActivity.spotInfoTimer.cancel();
						mainActivity.spotInfoTimer.purge();
						mainActivity.spotInfoTimer = null;
						// With the timer pending, an empty list or a missing fragment shows
						// nothing. With the timer already null, the fragment shows the load
						// failure.
						if (content.size() > 0 && stationInfoFragment != null) {
							stationInfoFragment.showSpotInfo(content);
						}
						break;
					}
					if (stationInfoFragment != null) {
						stationInfoFragment.showLoadFailure(dataset);
					}
					break;
				}
				case "routeUrlByStation": // Route Result
					if (routeResultFragment != null) {
						String.format("loadRouteResultUrlOnLoad dataset=%s", dataset);
						// The route fragment's own timer marks a pending request. The fragment
						// itself was fetched when dispatchContent was called.
						if (routeResultFragment.timer != null) {
							routeResultFragment.timer.cancel();
							routeResultFragment.timer.purge();
							routeResultFragment.timer = null;
							if (content.size() > 0) {
								String url = content.get(0).get("url").toString();
								String.format("loadRouteResultUrlOnLoad url=%s", url);
								if (url.length() > 0) {
									routeResultFragment.webView.loadUrl(url);
									break;
								}
							}
							// With no row or an empty URL, a "no results" message is shown and the
							// route result screen is popped off the back stack.
							routeResultFragment.activity.showMessage(routeResultFragment.activity.getResources().getString(R.string.mes_no_results));
							routeResultFragment.getActivity().getSupportFragmentManager().popBackStack();
						}
					}
					break;
				case "timetableUrlByStation": // Timetable
					if (timetableFragment != null) {
						String.format("loadTimetableUrlOnLoad dataset=%s", dataset);
						if (timetableFragment.timer != null) {
							timetableFragment.timer.cancel();
							timetableFragment.timer.purge();
							timetableFragment.timer = null;
							if (content.size() > 0) {
								String url = content.get(0).get("url").toString();
								String.format("loadTimetableUrlOnLoad url=%s", url);
								if (url.length() > 0) {
									timetableFragment.webView.loadUrl(url);
									break;
								}
							}
							// Instead of closing, the timetable screen hides its web view and
							// shows the no_results layout, centered vertically.
							timetableFragment.webView.setVisibility(View.GONE);
							View view = timetableFragment.activity.getLayoutInflater().inflate(R.layout.no_results, null);
							timetableFragment.outerLayout.setGravity(Gravity.CENTER_VERTICAL);
							timetableFragment.outerLayout.addView(view);
						}
					}
					break;

				case "installCountryList": // Install Surface
				case "reinstallCountryList": // Install Surface
				case "reinstallCountryListInstallPeriod": // Install Surface
				case "reinstallCountryListPaid": // Install Surface
				case "installCountryListRetry": // Install Surface
					if (installFragment != null) {
						String.format("loadCountryListOnLoad dataset=%s", dataset);
						// The fragment's own timer is the pending flag here. cancelTimer is
						// called in place of cancelling it directly.
						if (installFragment.timer != null) {
							installFragment.cancelTimer();
							if (content.size() > 0) {
								// The country list is stored through the fragment's CommonSurface
								// before CommonSurface.hasCountry is checked below.
								installFragment.commonSurface.saveCountryList(dataset, content);
								// With a country saved, the install goes on to the station at the
								// location (the terms first if not agreed yet); else the picker opens.
								if (CommonSurface.hasCountry()) {
									if (CommonSurface.isAgreement()) {
										installFragment.loadStationInfoByLocation();
									} else {
										installFragment.openAgreementListener.openAgreementFragment("installCurrentCountryList");
									}
									break;
								}
								installFragment.openCountryList(null);
								break;
							}
							installFragment.showCountryListError(installFragment.activity.getResources().getString(R.string.mes_load_list_failure));
						}
					}
					break;
				case "updateCountryList": { // Update Surface
					String.format("loadCountryListOnLoad dataset=%s", dataset);
					if (mainActivity.updateTimer != null) {
						mainActivity.updateTimer.cancel();
						mainActivity.updateTimer.purge();
						mainActivity.updateTimer = null;
						// The list is saved even when empty. A surface-list request follows, and
						// its "updateSurfaceList" reply comes back through the update-surface
						// branch of this switch.
						mainActivity.commonSurface.saveCountryList(dataset, content);
						mainActivity.requestSurfaceList("updateSurfaceList");
					}
					break;
				}
				case "openCountryList": // Change Country
					if (countryFragment != null) {
						String.format("loadCountryListOnLoad dataset=%s", dataset);
						if (countryFragment.timer != null) {
							// Any reply clears the fragment's timer. The list is rebuilt only from
							// a non-empty reply, and an empty one shows the failure text.
							countryFragment.cancelTimer();
							if (content.size() > 0) {
								countryFragment.surface.saveCountryList(dataset, content);
								countryFragment.initCountryList();
							} else {
								countryFragment.showLoadListFailure(countryFragment.mainActivity.getResources().getString(R.string.mes_load_list_failure));
							}
						}
					}
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * GA を送信
	 * Google Analytics Report
	 * 
	 * @param t
	 */
	public final void sendAnalytics(Tracker t) {

		// GA 送信
		if (context.getResources().getBoolean(R.bool.func_ga) == false) return;

		String category = null;
		String action = null;
		String label = null;

		// イベントカテゴリー
		if (jsonText == null) {
			category = context.getResources().getString(R.string.ga_event_cat_load_data_failure); // データ取得失敗
			label = context.getResources().getString(R.string.ga_event_act_no_response); // no response
		} else {
			// Status 0 covers both text that failed to parse and a response without a status
			// field, because asInt gives 0 for both. Any status other than 0, 200, 400 or 500
			// leaves category, action and label null, and the event is still sent.
			if (status == 0) {
				category = context.getResources().getString(R.string.ga_event_cat_load_data_failure); // データ取得失敗
				action = dataset;
				label = context.getResources().getString(R.string.ga_event_act_illegal_response); // illegal response
			} else if (status == 400) {
				category = context.getResources().getString(R.string.ga_event_cat_load_data_failure); // データ取得失敗
				action = dataset;
				label = context.getResources().getString(R.string.ga_event_act_no_data); // no data
			} else if (status == 500) {
				category = context.getResources().getString(R.string.ga_event_cat_load_data_failure); // データ取得失敗
				action = dataset;
				label = context.getResources().getString(R.string.ga_event_act_server_error); // server error
			} else if (status == 200) {
				category = context.getResources().getString(R.string.ga_event_cat_load_data_success); // データ取得成功
				action = dataset;
				label = null;
				// These reads use content.get(0), which throws IndexOutOfBoundsException on an
				// empty list. Call this only after a status-200 parse whose data held at least one
				// row for the labelled datasets.
				switch(dataset){
				case "stationListByName":
					break;
				case "stationListByMapLocation":
                case "stationListByStationInfoMapLocation": // Station Info
					break;
				case "mapInfoByPosition":
				case "stationInfoByPosition": // Surface
				case "stationInfoByStation": // Matrix
				case "stationInfoByHandleStation": // Handle
				case "stationInfoByStopStation": // Stop
				case "stationInfoByNextStation": // Line
				case "stationInfoByOtherStation": // Other
				case "stationInfoByRouteStation": // Route
				case "stationInfoByQueryStation": // Query
				case "stationInfoByMapStation": // Map
				case "stationInfoByCurrentLocation": // Surface
				case "stationInfoByInstallLocation": // Install
				case "stationInfoByRouteLocation": // Route
					// Station datasets are labelled with the first row's station_cd. Lists,
					// surfaces and countries keep a null label.
					label = content.get(0).get("station_cd");
					break;
				case "nextSurfaceInfoByPosition":
				case "twitterStationNameByStation": // Twitter
				case "exStationListByStation":
				case "exStationByStation":
				case "lineInfoByStation":
				case "lineInfoByStationFirst":
                case "lineInfoByStationFirstWithExPhotoThumb":
				case "addLineInfoByStation":
				case "regExStationByStation":
                case "lineInfoByStationWithPhotoWithWeather":
				case "exPhotoGridByStation":
				case "exPhotoPagerByStation":
				case "routeUrlByStation":
				case "timetableUrlByStation":
					label = content.get(0).get("station_cd");
					break;
				case "stationInfoByInstallCurrentLocation":
					break;
				case "photoGridByLocation":
				case "photoPagerByLocation":
					break;
				case "weatherInfoByLocation":
					break;
                case "stopInfoByLine": // StopFragment
                case "stopInfoByLineStation": // StopFragment
                case "stopInfoByLineStopStation": // StopFragment
                    // Stop datasets use the first row's line_cd, and spot info uses spot_cd.
                    label = content.get(0).get("line_cd");
                    break;
				case "spotListByStationInfoMapLocation":
				case "spotListByMapLocation":
					break;
				case "spotInfoBySpot":
					label = content.get(0).get("spot_cd");
					break;

				case "updateSurfaceList":
				case "updateSurfaceAll":
				case "installSurfaceList":
				case "countrySurfaceList":
				case "languageSurfaceList":
					break;
				case "installCountryList":
				case "reinstallCountryList":
				case "reinstallCountryListInstallPeriod":
				case "reinstallCountryListPaid":
				case "installCountryListRetry":
				case "updateCountryList":
				case "openCountryList":
					break;
				}
			}
		}

		// Event Report
		t.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.build());
	}

	/**
	 * JSON を解釈し、meta data, content data をメンバ変数に保存
	 */
	public final void parseJson(String jsonText) {
		// 変数初期化
		dataset = null;
		this.jsonText = jsonText;
		id = 0;
		status = 0;
		row = 0;
		rowStart = 0;
		rowNum = 0;
		message = null;

		// With null text there is no new list. sendAnalytics still reports this case through
		// jsonText being null.
		if (jsonText == null) return;

		// ツリーを取得
		tree = parseTree(jsonText);

		// コンテント初期化
		content = new ArrayList<HashMap<String, String>>();

		try
		{
			if (tree != null) {
				// Missing fields give 0 through asInt and "" through asText, so a partial response
				// still fills every field.
				status = tree.path("status").asInt();
				id = tree.path("id").asInt();
				dataset = tree.path("dataset").asText();
				row = tree.path("row").asInt(); // 総件数
				rowStart = tree.path("row_start").asInt();
				rowNum = tree.path("row_num").asInt();
				result = tree.path("result").asText();
				message = tree.path("message").asText();

				String sFmt = String.format("parseJson id=%s status=%s dataset=%s result=%s message=%s row_total=%d row_start=%d row_num=%d", id, status, dataset, result, message, row, rowStart, rowNum);
				// Only status 200 fills content. Any other status leaves the new list empty for
				// dispatchContent.
				if( status == 200)
					addContent();
				// Preferences are updated from the message for every parsed response, including
				// error statuses.
				saveMeta(message.trim());
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * getter
	 */
	public ArrayList<HashMap<String, String>> getContent() {
		// Returns the same list object that parseJson filled, so a caller's changes to it are seen
		// by dispatchContent and sendAnalytics.
		return content;
	}
}
