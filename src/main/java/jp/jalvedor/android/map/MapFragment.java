/*
 * Shows a map that reloads station and spot markers whenever the camera settles far enough away or
 * at a new zoom, and opens a detail panel when a marker is tapped. onViewCreated creates the
 * MapView and requests the map asynchronously; onMapReady restores the camera from shared
 * preferences and installs the map listeners. A camera idle calls loadMarker, which asks the host
 * activity for stations; setMarker draws them and then requests spots for the same spot. A marker
 * tap first checks for nearby overlapping markers and shows a chooser dialog, otherwise opening
 * the panel. The host must be a MainActivity implementing all six listener interfaces, and the
 * camera is saved to preferences in onPause and seeded from arguments in onCreate.
 */
package jp.jalvedor.android.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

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
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.CommonDialogFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.surface.MainActivity;

public class MapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    // インターフェース
    private LoadStationListListener loadStationListListener;
    /**
     * Like the field above, this and the next four fields hold the attached context itself, cast
     * in onAttach, which throws ClassCastException if the context lacks any of the six interfaces.
     */
    private LoadSpotListListener loadSpotListListener;
    private JudgeSurfaceDrawableListener judgeSurfaceDrawableListener;
    private ToastListener toastListener;
    private SetToolBarTitleListener setToolBarTitleListener;
    private ToggleLayoutFloatListener toggleLayoutFloatListener;


    // ビュー要素
    public View rootView;
    /**
     * Looked up in onViewCreated from rootView, so it is null before the view exists.
     */
    public FrameLayout mapOuterLayout;


    // 広告　フィールド
    private CommonAd commonAd;
    public LinearLayout adBannerLayout;

    /**
     * Natural height of the banner layout, measured in onViewCreated; it stays 0 until then.
     */
    public int adBannerHeight = 0;


    // 地図関連 フィールド
    private MapView mapView;
    /**
     * Null until onMapReady runs; setMarker, isExistsOverlapMarker and initMapViewLocation
     * dereference it directly, so they may only run once the map is ready, while onPause guards
     * its use with a try block.
     */
    public GoogleMap googleMap = null;
    /**
     * Camera position at which markers were last loaded, not the live camera; onViewCreated sets
     * it to (0,0) at zoom 0, loadMarker reads its center, and onCameraIdle replaces it only when a
     * reload is triggered.
     */
    CameraPosition cameraPosition = null;
    /**
     * Compared with getDistanceKm between the cached center and the settled center: at the same
     * zoom a pan measuring 0.15 causes no reload, while one measuring 0.3 does.
     */
    float moveThreshold = 0.2f;          // カメラを移動した際にマーカーを再取得する閾値
    /**
     * Zoom at the last reload; because onViewCreated resets it to 0, the first idle after the
     * camera is restored to a saved zoom such as 10 always differs and loads markers.
     */
    float zoomLevel;                    // 現在のズーム
    /**
     * True for 3 seconds after the latest marker tap; while it is set, loadMarker returns at once,
     * so a camera idle during that time cannot reach setMarker's googleMap.clear() and wipe the
     * marker and info window just tapped.
     */
    boolean markerClicked = false;       // マーカーがクリックされたフラグ


    // アクティビティ
    private MainActivity mainActivity;
    /**
     * Created in onAttach with the attached context; also used for permission requests, country
     * info and distance calculations.
     */
    CommonSurface commonSurface;


    // マーカー
    private ArrayList<HashMap<String,String>> markerInfoList = new ArrayList<HashMap<String,String>>();   // マーカー情報が格納された HashMap を ArrayList にしたもの
    /**
     * Marker objects added in the same loop step as their markerInfoList entries;
     * openStationHandleByMarker walks it to show or hide info windows.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();   // マーカー
    /**
     * Rebuilt on every tap by isExistsOverlapMarker in markerInfoList order; the chooser dialog's
     * title and icon arrays are built from it in that same order, so dialog item i matches
     * overlayMarkers.get(i).
     */
    public ArrayList<HashMap<String,String>> overlayMarkers = new ArrayList<HashMap<String,String>>(); // 重なっているマーカーの情報を入れる ArrayList

    // マーカークリック
    Timer clickTimer = null;
    /**
     * Created while the fragment is constructed, so posted runnables run on the looper of that
     * thread; the click timer uses it to move the flag reset off its own background thread.
     */
    Handler handler = new Handler();


    // strLayer : 駅 "st"、スポット "sp"
    public final void loadMarker(String strLayer)
    {
        // Sends the cached cameraPosition center and zoomLevel, not the live camera, to the host:
        // "st" requests stations under the dataset name stationListByMapLocation, and any other
        // layer requests spots under spotListByMapLocation.
        String.format("loadMarker data_type=%s lat=%.10f lon=%.10f",
                strLayer,
                cameraPosition.target.latitude,
                cameraPosition.target.longitude);

        // While the tap flag is up, no load is requested at all, including the spot load that
        // setMarker chains after a station load.
        if (markerClicked) {
            String.format("loadMarker marker is clicked");
            return;
        }

        // The Location only carries the cached center's latitude and longitude to the listener.
        Location location = new Location("");
        location.setLatitude(cameraPosition.target.latitude);
        location.setLongitude(cameraPosition.target.longitude);

        // 駅かスポットの種類によって読み込む内容を変更する
        if (strLayer.equals("st")) {
            // Only the exact string "st" selects stations; every other value, not just "sp", falls
            // through to the spot request.
            loadStationListListener.loadStationList("stationListByMapLocation", location, zoomLevel);
        } else {
            loadSpotListListener.loadSpotList("spotListByMapLocation", location, zoomLevel);
        }
    }

    // マーカー表示
    public final void setMarker(
            ArrayList<HashMap<String, String>> contentList,
            String strDataset) {
        // A station dataset replaces everything: the map, the markers and their info are cleared
        // first. Any other dataset is treated as spots and appended, but it is dropped entirely if
        // a spot marker is already present. For example, after a station load draws 20 stations
        // and requests spots, the first spot result is added, and a second spot result arriving
        // before the next station load is ignored.
        String.format("setMarker  dataset=%s content_size=%d", strDataset, contentList.size());

        if (strDataset.equals("stationListByMapLocation")) {
            googleMap.clear();
            markers.clear();
            markerInfoList.clear();
        } else {
            for (int i = 0; i < markerInfoList.size(); i++) {
                if (markerInfoList.get(i).get("data_type").equals("sp")) {
                    String.format("setMarker  spot marker is already set");
                    return;
                }
            }
        }

        // Each entry is handled inside its own try block: a missing key or an unparsable lat or
        // lon makes the catch skip that entry and continue with the next one.
        for (int i = 0; i < contentList.size(); i++) {
            try {
                String strContentDataType = contentList.get(i).get("data_type").toString();

                double dTargetStationLatitude = Double.parseDouble(contentList.get(i).get("lat").toString());
                double dTargetStationLongitude = Double.parseDouble(contentList.get(i).get("lon").toString());
                String strTitle = "";
                // A station title is its name plus, when getStationUniqueWithoutPrefName leaves a
                // non-empty string U, a suffix " (U)"; a spot title is just spot_name.
                if (strContentDataType.equals("st")) {
                    String strTargetStationDisp = contentList.get(i).get("station_name").toString();
                    String strTargetStationUnique = contentList.get(i).get("station_unique").toString();
                    strTargetStationUnique = CommonSurface.getStationUniqueWithoutPrefName(strTargetStationUnique, contentList.get(i).get("pref_name").toString());
                    strTitle = strTargetStationDisp;
                    if (strTargetStationUnique.length() > 0) {
                        strTitle += " (" + strTargetStationUnique + ")";
                    }
                } else {
                    strTitle = contentList.get(i).get("spot_name").toString();
                }

                // The resource id chosen for this entry is also stored as a string under "icon",
                // so the overlap dialog can show the same icon later.
                int iIconImageId = CommonSurface.getMarkerResourceId(contentList, i, mainActivity);
                BitmapDescriptor iconImage = BitmapDescriptorFactory.fromResource(iIconImageId);

                String.format("setMarker  i=%d data_type=%s title=%s lon=%.7f lat=%.7f",
                        i,
                        strContentDataType,
                        strTitle,
                        dTargetStationLongitude,
                        dTargetStationLatitude);
                // The 0.5, 0.5 anchor centers the icon on the coordinate, so the distances that
                // isExistsOverlapMarker measures are between icon centers.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(dTargetStationLatitude, dTargetStationLongitude))
                        .title(strTitle)
                        .icon(iconImage)
                        .anchor(0.5f, 0.5f);
                Marker marker = googleMap.addMarker(markerOptions);
                markers.add(marker);

                String strMarkerId = marker.getId();

                // マーカー情報を保持
                HashMap hsMarkerInfo = contentList.get(i);
                hsMarkerInfo.put("marker_id", strMarkerId);
                hsMarkerInfo.put("title", strTitle);
                hsMarkerInfo.put("icon", Integer.toString(iIconImageId));
                markerInfoList.add(hsMarkerInfo);


                // 最初に表示する駅のインフォウィンドウを開く
                if (getArguments().containsKey("data_type")) {
                    String sFirstDataset = getArguments().get("dataset").toString();
                    String.format("setMarker  sFirstDataset=%s", sFirstDataset);

                    if (!sFirstDataset.equals("mapInfoByPosition")) {
                        String sDataType = getArguments().get("data_type").toString();

                        // 駅種別が一致した場合のみ
                        if (sDataType.equals(strContentDataType)) {
                            if (sDataType.equals("st")) {
                                // 選択したマーカーの駅コードと、最初の引数の駅コードが一致したら、現在のマーカーのインフォウィンドウを開く
                                String sFirstStationCd = getArguments().get("station_cd").toString();

                                if (sFirstStationCd.equals(contentList.get(i).get("station_cd").toString())) {
                                    openStationHandleByMarker(strMarkerId);
                                }
                            } else {
                                if (getArguments().get("spot_cd").toString().length() > 0) {
                                    String sFirstStationCd = getArguments().get("spot_cd").toString();
                                    if (sFirstStationCd.equals(contentList.get(i).get("spot_cd").toString())) {
                                        openStationHandleByMarker(strMarkerId);
                                    }
                                } else {
                                    String sSpotNameGet = getArguments().get("spot_name").toString();
                                    if (sSpotNameGet.equals(contentList.get(i).get("spot_name").toString())) {
                                        openStationHandleByMarker(strMarkerId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                String.format("setMarker  cannot set marker information by an error");
                continue;
            }
        }

        // Every successful station load is followed by a spot request when the current country
        // offers the spot function; that request passes through loadMarker's tap-flag check again.
        if (strDataset.equals("stationListByMapLocation")) {
            // スポット機能がある場合はスポットを読み込む
            if (commonSurface.hasCountryFunction("spot")) {
                loadMarker("sp");
            }
        }
    }


    // クリックした駅と重なる駅が存在するかどうか判定する
    public final boolean isExistsOverlapMarker(String strMarkerId)
    {
        // Finds the tapped marker's entry, derives an overlap distance from the live zoom, and
        // collects the tapped marker together with every other marker closer than that distance.
        // With two or more collected it shows a chooser dialog and returns true, so the caller
        // stops; otherwise it returns false and the caller opens the panel directly.
        String.format("isExistsOverlapMarker ");

        String.format("isExistsOverlapMarker  hmMarkerInfo.size=%d", markerInfoList.size());

        String strTitle = "";
        double dStationLatitude = 0.0, dStationLongitude = 0.0;
        // The loop does not break, so if several entries carry the same marker_id, the last one
        // supplies the title and coordinates.
        for (int i = 0; i < markerInfoList.size(); i++) {
            if (markerInfoList.get(i).get("marker_id").equals(strMarkerId)) {
                strTitle = markerInfoList.get(i).get("title");
                int iStationIconMasterId = Integer.parseInt(markerInfoList.get(i).get("icon"));
                dStationLongitude = Double.parseDouble(markerInfoList.get(i).get("lon"));
                dStationLatitude = Double.parseDouble(markerInfoList.get(i).get("lat"));
            }
        }
        // Coordinates still at 0.0, 0.0 mean no entry matched the id, and the method reports no
        // overlap; a marker placed exactly at latitude 0, longitude 0 is treated the same way.
        if (dStationLatitude == 0.0 && dStationLongitude == 0.0) {
            return false;
        }

        String.format("isExistsOverlapMarker  clicked marker(%s)=%s lat=%.10f lon=%.10f",
                strMarkerId,
                strTitle,
                dStationLatitude,
                dStationLongitude);

        // 現在のズーム
        float zoomCurr = googleMap.getCameraPosition().zoom;
        // The threshold halves with each zoom level: zoom 11 gives 1220 / 2^10 ≈ 1.19, and zoom 16
        // gives 1220 / 2^15 ≈ 0.037, in the units getDistanceKm returns.
        double dOverlapDistMin = 1220 / (Math.pow(2, (zoomCurr-1)));

        String.format("isExistsOverlapMarker zoom=%.2f dist_min=%.2f", zoomCurr, dOverlapDistMin);

        overlayMarkers.clear();

        // 重なっている駅マーカー
        ArrayList<HashMap<String,String>> overlayMarkerList = new ArrayList<HashMap<String,String>>();
        ArrayList<LatLng> overlapMarkerList = new ArrayList<LatLng>();

        // マーカーが重なっているかの判定をする
        for (int i = 0; i < markerInfoList.size(); i++) {
            double dDistance = 0.0;
            // The tapped marker keeps dDistance 0 and is always collected by the id test below, so
            // a count of two or more means at least one other marker lies within the threshold.
            if (!markerInfoList.get(i).get("marker_id").equals(strMarkerId)) {
                dDistance = CommonSurface.getDistanceKm(
                        dStationLongitude,
                        dStationLatitude,
                        Double.parseDouble(markerInfoList.get(i).get("lon")),
                        Double.parseDouble(markerInfoList.get(i).get("lat")));
                String.format("isExistsOverlapMarker  i=%d marker(%s)=%s dist=%.4f",
                        i,
                        markerInfoList.get(i).get("marker_id"),
                        markerInfoList.get(i).get("title"),
                        dDistance);
            }
            if (markerInfoList.get(i).get("marker_id").equals(strMarkerId) || dDistance < dOverlapDistMin) {
                overlayMarkers.add(markerInfoList.get(i));
                String.format("isExistsOverlapMarker  overlay marker(%s)=%s dist=%.4f",
                        markerInfoList.get(i).get("marker_id"),
                        markerInfoList.get(i).get("title"),
                        dDistance);
            }
        }

        String.format("isExistsOverlapMarker  %d overlay marker is exists", overlayMarkers.size());
        // The titles and icon ids go out as two parallel arrays in overlayMarkers order, under the
        // keys list_items_string and list_items_icon.
        if (overlayMarkers.size() >= 2) {

            String[] listItemsString = new String[overlayMarkers.size()];
            int[] listItemsId = new int[overlayMarkers.size()];
            for (int i=0; i < overlayMarkers.size(); i++) {
                listItemsString[i] = overlayMarkers.get(i).get("title");
                listItemsId[i] = Integer.parseInt(overlayMarkers.get(i).get("icon"));
            }

            Bundle args = new Bundle();
            args.putStringArray("list_items_string", listItemsString);
            args.putIntArray("list_items_icon", listItemsId);

            String strDialogTag = getResources().getString(R.string.overlay_marker_dialog_tag);

            // overlay marker の DialogFragment を呼び出す
            if (getActivity().getSupportFragmentManager().findFragmentByTag(strDialogTag) != null) {
                // A dialog with this tag is already showing, so no second one is opened;
                // overlayMarkers has already been rebuilt, and true is still returned so the
                // caller does not open the panel.
                String.format("isExistsOverlapMarker  dialog fragment is already existing");
                return true;
            } else {
                CommonDialogFragment dialogFragment = new CommonDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(getActivity().getSupportFragmentManager(), strDialogTag);
            }
            return true;
        }
        return false;
    }

    // マーカーから駅ハンドルフラグメントを呼び出す
    public final void openStationHandleByMarker(final String strMarkerId)
    {
        // Shows the info window of the marker with this id and hides any other open one. It then
        // finds the matching entry, removes any existing panel, and replaces layout_float with a
        // StationHandleFragment built from a station or spot bundle with the dataset
        // stationInfoByPlot. Finally it clears the fragment arguments, so setMarker's open-on-load
        // matching cannot reopen an item on later loads.
        String.format("openStationHandleByMarker  marker_id=%s", strMarkerId);

        // マーカーの表示を設定する
        for (int i = 0; i < markers.size(); i++) {
            // クリックしたマーカー以外のインフォウィンドウを閉じる

            if (markers.get(i).getId().equals(strMarkerId)) {
                markers.get(i).showInfoWindow();
                String.format("openStationHandleByMarker  show info window marker_id=%s",
                        markers.get(i).getId());
            } else if (markers.get(i).isInfoWindowShown()) {
                markers.get(i).hideInfoWindow();
                String.format("openStationHandleByMarker  hide info window marker_id=%s",
                        markers.get(i).getId());
            }
        }

        // マルチウィンドウの場合はトーストを表示して抜ける
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && mainActivity.isInMultiWindowMode()) {
            // This early return also skips the argument clearing at the end, so open-on-load
            // arguments survive while the app is in multi-window mode.
            toastListener.showToast(getString(R.string.mes_in_multi_window));
            return;
        }

        // 駅情報ハンドルを表示する
        for (int i = 0; i < markerInfoList.size(); i++) {
            if (markerInfoList.get(i).get("marker_id").equals(strMarkerId)) {
                String strMarkerDataType = markerInfoList.get(i).get("data_type");
                String.format("onMarkerClick  data_type=%s", strMarkerDataType);

                if (strMarkerDataType != null) {
                    if (getArguments().containsKey("data_type")) {
                        getArguments().get("dataset").toString();
                    } else {
                        strMarkerDataType.equals("st");
                    }
                    HashMap<String, String> hmInfo = markerInfoList.get(i);

                    // マルチウィンドウじゃない場合のみ駅情報ハンドルを開く
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                            || !mainActivity.isInMultiWindowMode()) {
                        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                        // Pops any earlier panel, and every back-stack entry above it, before the
                        // new one is added, so the back stack holds at most one panel entry under
                        // this tag.
                        removeStationHandleFragment();

                        if (hmInfo != null && hmInfo.size() != 0) {
                            String strDataType = hmInfo.get("data_type");
                            String.format("openStationHandleFragment data_type=%s", strDataType);

                            // 駅かスポットかによって引数を作成する
                            Bundle args = strDataType.equals("st")
                                    ? CommonSurface.getStationInfoBundle(hmInfo, "stationInfoByPlot")
                                    : CommonSurface.getSpotInfoBundle(hmInfo, "stationInfoByPlot");

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            String strTag = getResources().getString(R.string.fr_station_handle_tag);
                            StationHandleFragment fragment = new StationHandleFragment();
                            fragment.setArguments(args);
                            // The panel is pushed under the same tag that
                            // removeStationHandleFragment pops by name, and a map tap uses that to
                            // close it.
                            transaction.addToBackStack(strTag);
                            transaction.replace(R.id.layout_float, fragment, strTag);
                            transaction.commit();
                        }
                    }
                }

                // Only the first entry with a matching marker_id is used.
                break;
            }
        }

        // clear arguments
        // ハンドルを開いた後は引数をクリアする
        getArguments().clear();
        String.format("openStationHandleByMarker clear arguments");
    }

    // 現在地表示を有効にする（権限がない場合は要求する）
    public final void initMapViewLocation() {
        // Turns on the my-location layer when either fine or coarse location permission is already
        // granted. Otherwise it asks commonSurface to request permission with request code 1002,
        // and the layer stays off for this call.
        String.format("initMapViewLocation");

        if (ActivityCompat.checkSelfPermission(
                mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                mainActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            commonSurface.requestLocationPermission(mainActivity, 1002);
        } else {
            googleMap.setMyLocationEnabled(true);
        }
    }

    // 駅ハンドルを消す
    public final void removeStationHandleFragment() {
        // popBackStack with a name and POP_BACK_STACK_INCLUSIVE removes the most recent entry with
        // that name and everything above it; it runs asynchronously and does nothing when no such
        // entry exists.
        mainActivity.getSupportFragmentManager().popBackStack(getResources().getString(R.string.fr_station_handle_tag), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast throws ClassCastException for any context that is not a MainActivity, before
        // the interface checks below run.
        mainActivity = (MainActivity) context;
        commonSurface = new CommonSurface(context);

        // Each of the six interfaces is checked in turn, and the first one missing throws with a
        // message naming it.
        if (!(context instanceof LoadStationListListener)) {
            throw new ClassCastException("context が LoadStationListListener を実装していません.");
        }
        loadStationListListener = (LoadStationListListener) context;

        if (!(context instanceof LoadSpotListListener)) {
            throw new ClassCastException("context が LoadSpotListListener を実装していません.");
        }
        loadSpotListListener = (LoadSpotListListener) context;

        if (!(context instanceof JudgeSurfaceDrawableListener)) {
            throw new ClassCastException("context が JudgeSurfaceDrawableListener を実装していません.");
        }
        judgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) context;

        if (!(context instanceof ToastListener)) {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        toastListener = (ToastListener) context;

        if (!(context instanceof SetToolBarTitleListener)) {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        setToolBarTitleListener = (SetToolBarTitleListener) context;

        if (!(context instanceof ToggleLayoutFloatListener)) {
            throw new ClassCastException("context が ToggleLayoutFloatListener を実装していません.");
        }
        toggleLayoutFloatListener = (ToggleLayoutFloatListener) context;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the arguments carry lat, lon and zm, they become the starting camera: onMapReady
        // reads it back from the preferences written below.
        if (getArguments() != null
                && getArguments().containsKey("lat") && getArguments().containsKey("lon") && getArguments().containsKey("zm")) {
            // 引数から緯度経度を取得する
            double targetLat = Double.parseDouble(getArguments().get("lat").toString());
            double targetLng = Double.parseDouble(getArguments().get("lon").toString());
            float targetZoom = Float.parseFloat(getArguments().get("zm").toString());

            String.format("onCreate get arguments lon=%.10f lat=%.10f zoom=%.2f",
                    targetLng,
                    targetLat,
                    targetZoom);

            // Written only on a fresh creation; after a recreation, the position onPause saved is
            // kept instead of being reset to the arguments.
            if (savedInstanceState == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                SharedPreferences.Editor editor = prefs.edit();
                // MX holds the longitude, MY the latitude and MZ the zoom; the coordinates are
                // narrowed to float, which keeps about seven significant digits.
                editor.putFloat("MX", (float) targetLng);
                editor.putFloat("MY", (float) targetLat);
                editor.putFloat("MZ", targetZoom);
                editor.commit();
                String.format("onCreate save preferences MX=%.10f MY=%.10f MZ=%.2f",
                        targetLng,
                        targetLat,
                        targetZoom);
            }

            // Arguments without data_type are cleared here, so only arguments that name an item to
            // open reach setMarker.
            if (getArguments().containsKey("data_type")) {
                String dataType = getArguments().get("data_type").toString();
                String.format("onCreate get arguments data_type=%s", dataType);
            } else {
                getArguments().clear();
                String.format("onCreate clear arguments");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached to the container here; the fragment manager adds the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fr_map, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending flag reset from being posted after the fragment is gone.
        if (clickTimer != null) {
            clickTimer.cancel();
        }
        try {
            // MapView requires its host to forward lifecycle events; the try block covers a
            // mapView that stayed null because setup in onViewCreated failed.
            mapView.onDestroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        try {
            mapView.onLowMemory();
        } catch (Exception e) {
        }
        super.onLowMemory();
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Order matters here: the map is stored and configured, location display is enabled, the
        // camera is moved to the saved position, and only then are the listeners installed.
        googleMap = map;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setRotateGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);

        // 現在地表示
        initMapViewLocation();

        // 保存された緯度経度を読み込む
        String sMapX = "MX";
        String sMapY = "MY";
        String sMapZ = "MZ";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // With nothing saved yet, the camera opens at latitude 0, longitude 0 and zoom 10.
        double initLng = prefs.getFloat(sMapX, 0);
        double initLat = prefs.getFloat(sMapY, 0);
        float initZoom = prefs.getFloat(sMapZ, 10); // 地図を開いた直後のズーム

        String.format("initMap load preferences MX=%.10f MY=%.10f MZ=%.2f", initLng, initLat, initZoom);

        // 保存されているカメラ位置に移動する
        CameraPosition cameraPos  = new CameraPosition.Builder()
                .target(new LatLng(initLat, initLng))
                .zoom(initZoom).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        String.format("moveCamera camerapos=(%.10f,%.10f) zoom=%.2f",
                cameraPos.target.latitude,
                cameraPos.target.longitude,
                initZoom);

        // 地図をクリックしたイベントの処理
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng position) {
                String.format("onMapClick");
                // Any tap on the map outside a marker closes the open panel.
                removeStationHandleFragment();
            }
        });

        // 地図の表示が確定した際のイベント処理
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // Measures how far the settled center is from the cached cameraPosition, and reloads
            // markers when that distance exceeds moveThreshold or the zoom differs from zoomLevel.
            // Because the cache only moves on a reload, small pans accumulate: two pans measuring
            // 0.15 each in the same direction stay below 0.2 after the first and exceed it after
            // the second.
            @Override
            public void onCameraIdle() {
                CameraPosition centerPosition = googleMap.getCameraPosition();
                String.format("onCameraChange centerPosition=(%.10f,%.10f) cameraPosition=(%.10f,%.10f) cameraPosition.zoom=%.2f",
                        cameraPosition.target.longitude,
                        cameraPosition.target.latitude,
                        centerPosition.target.latitude,
                        centerPosition.target.longitude,
                        centerPosition.zoom);

                // 移動した距離を算出する
                double dist = commonSurface.getDistanceKm(
                        cameraPosition.target.longitude,
                        cameraPosition.target.latitude,
                        centerPosition.target.longitude,
                        centerPosition.target.latitude);
                String.format("onCameraChange dist=%.10f", dist);

                // 動いた距離が threshold より大きいか、ズームレベルが異なる場合にのみマーカーを読み込む
                if (moveThreshold < dist
                        || centerPosition.zoom != zoomLevel) {
                    // 新しいカメラ位置を反映する
                    cameraPosition = centerPosition;
                    // The zoom is cached together with the position, so the next idle compares
                    // against the state that was actually loaded.
                    zoomLevel = cameraPosition.zoom;
                    String.format("onCameraChange centerPosition=(%.10f,%.10f) zoomLevel=%.2f",
                            cameraPosition.target.latitude,
                            cameraPosition.target.longitude,
                            zoomLevel);

                    // マーカー情報を読み込み直す
                    loadMarker("st");
                }
            }
        });

        // マーカークリック時のイベント処理
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Raises the tap flag before anything else, restarts the 3-second reset, and then
            // either shows the overlap chooser or opens the panel for this marker. Returning true
            // in every case consumes the click, so the map's default marker behavior does not run,
            // and info windows are shown only by openStationHandleByMarker.
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // クリック本体が動作する前にフラグを立てておく
                markerClicked = true;

                // 3 秒後にクリックフラグをクリアする (前のタップのタイマーは止める)
                if (clickTimer != null) {
                    // A cancelled Timer cannot schedule again, so each tap cancels the previous
                    // one, if any, and builds a new one; the flag therefore drops 3 seconds after
                    // the latest tap.
                    clickTimer.cancel();
                }
                // The true argument makes the timer thread a daemon, so it does not keep the
                // process alive.
                clickTimer = new Timer(true);
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the flag write is
                        // posted through handler to the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                markerClicked = false;
                            }
                        });
                    }
                };
                clickTimer.schedule(task, 3000L);

                // 選択されたマーカーのマーカーIDを渡す
                String strMarkerId = marker.getId();
                String.format("onMarkerClick  marker_id=%s", strMarkerId);

                // クリックした駅と重なっている駅が存在するかどうかを判定する
                if (isExistsOverlapMarker(strMarkerId)) {
                    // 重なっている駅が存在していた場合はこの場ですぐ抜ける
                    return true;
                }

                openStationHandleByMarker(strMarkerId);

                return true;
            }
        });

        // インフォウィンドウがクリックされた際にの処理
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

    }

    @Override
    public void onPause() {
        String.format("saveMapPreferences");

        try {
            // The live camera is written back under the same MX, MY and MZ keys that onMapReady
            // reads. The try block covers a googleMap that is still null because the map never
            // became ready.
            CameraPosition camPos = googleMap.getCameraPosition();
            float zoom = camPos.zoom;
            String.format("saveMapPreferences pos=(%.10f,%.10f) zoom=%.2f",
                    camPos.target.latitude,
                    camPos.target.longitude,
                    zoom);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("MX", (float)(camPos.target.longitude));
            editor.putFloat("MY", (float)(camPos.target.latitude));
            editor.putFloat("MZ", zoom);

            editor.commit();

            String.format("saveMapPreferences save preferences MX=%.10f MY=%.10f MZ=%.2f",
                    camPos.target.latitude,
                    camPos.target.longitude,
                    zoom);
        }
        catch (Exception e) {
        }

        /** Gets a reference to the fragment for showing a dialog. */
        String strDialogTag = getResources().getString(R.string.overlay_marker_dialog_tag);
        // The chooser dialog is found by the same tag that isExistsOverlapMarker used to show it.
        Fragment dialogFragment = getActivity().getSupportFragmentManager().findFragmentByTag(strDialogTag);

        /** Dismisses the dialog if the fragment exists. */
        if (dialogFragment != null) {
            ((CommonDialogFragment) dialogFragment).dismiss();
        }

        // On pause, the fragment's super call comes first and the MapView's pause follows;
        // onResume runs these in the reverse order.
        super.onPause();

        try {
            mapView.onPause();
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mapView.onResume();
        } catch (Exception e) {}

        // The ad resume is static and is not tied to the commonAd instance created in
        // onViewCreated.
        CommonAd.resumeAds();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        try {
            // The MapView's state is saved in its own nested Bundle under mapState, and
            // onViewCreated passes that bundle back to mapView.onCreate.
            Bundle mapViewBundle = new Bundle();
            mapView.onSaveInstanceState(mapViewBundle);
            bundle.putBundle("mapState", mapViewBundle);
        } catch (Exception e) {

        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics トラッキング開始
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Only when the func_ga resource flag is true, each start sends one screen-view hit
            // named after this class's simple name, with advertising-ID collection enabled.
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // フレイムレイアウト設定
        mapOuterLayout = (FrameLayout)rootView.findViewById(R.id.map_outer);

        // 広告バナーレイアウト設定
        adBannerLayout = (LinearLayout)rootView.findViewById(R.id.layout_ad_banner_main);

        // 広告表示
        commonAd = new CommonAd(mainActivity, rootView);
        CommonAd.initAd("main");

        // 広告高さを取得する
        adBannerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        adBannerHeight = adBannerLayout.getMeasuredHeight();

        try {
            MapsInitializer.initialize(this.getActivity());

            // All map setup shares one try block, so a failure leaves mapView null, and the
            // lifecycle methods guard against that with their own try blocks.
            mapView = (MapView)rootView.findViewById(R.id.map);
            Bundle mapViewBundle = null;
            if (savedInstanceState != null) {
                mapViewBundle = savedInstanceState.getBundle("mapState");
            }
            mapView.onCreate(mapViewBundle);

            // ズームレベルとカメラ位置を初期化する
            zoomLevel = 0;
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(0, 0))
                    .zoom(zoomLevel).build();

            // onMapReady is called later, once the map is available; the fields that depend on
            // googleMap stay unusable until then.
            mapView.getMapAsync(this);
        } catch(Exception e) {}

        // ツールバー表示
        String strHeaderDisp = "";
        // The toolbar title is country_name followed by the map label in brackets; with no country
        // info, only the bracketed label is shown.
        HashMap<String, String> hmInfo = commonSurface.getCurrentCountryInfo();
        if (hmInfo != null) {
            strHeaderDisp += hmInfo.get("country_name");
        }
        strHeaderDisp += " [" + getResources().getString(R.string.ac_name_map) + "]";
        String strTag = getResources().getString(R.string.fr_map_tag);
        setToolBarTitleListener.setToolBarTitle(strHeaderDisp, strTag);

        // レイアウトを表示する
        toggleLayoutFloatListener.toggleLayoutFloat();
    }


    // MapFragment からメインアクティビティに何らかの処理を依頼する場合に使用するリスナ
    public interface LoadStationListListener {
        /**
         * loadMarker calls this with the dataset name stationListByMapLocation, the cached center
         * and the cached zoom.
         */
        void loadStationList(String dataset, Location location, float zoom);
    }
    /**
     * loadMarker calls this with the dataset name spotListByMapLocation for any layer other than
     * "st".
     */
    public interface LoadSpotListListener {
        void loadSpotList(String dataset, Location location, float zoom);
    }
    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface JudgeSurfaceDrawableListener {

    }
    /**
     * Used by openStationHandleByMarker to show the multi-window message.
     */
    public interface ToastListener {
        void showToast(String message);
    }
    /**
     * onViewCreated passes the country-and-map title together with the fr_map_tag string.
     */
    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String tag);
    }
    /**
     * Called once at the end of onViewCreated, after the toolbar title has been set.
     */
    public interface ToggleLayoutFloatListener {
        void toggleLayoutFloat();
    }
}
