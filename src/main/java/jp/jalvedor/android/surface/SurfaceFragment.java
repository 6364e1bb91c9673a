/*
 * Shows one zoomable railway map image and keeps its state in the default SharedPreferences, where
 * FC, FV, FE, FX and FY describe the map on screen and TMP_FC with TMP_X, TMP_Y and TMP_Z describe
 * the one to show next. On each resume, displaySurfaceView finds the TMP_FC record in the FILES
 * preference. It checks that the downloaded file exists and has the listed size, or else asks the
 * host to download it. It then joins an asset base image to the file through the host's copy
 * callback and hands the result to the image view. When the view reports ready, onReadySurfaceView
 * promotes the TMP_* values to FC and its companion keys, restores the position, and can place a
 * pin and open the station fragment. Touch, zoom and layout changes go through adjustCenter, which
 * pulls the center back inside the image after a short delay and may ask the host for the
 * neighbouring map. The host activity must be a MainActivity implementing every listener
 * interface, which onAttach checks.
 */
package jp.jalvedor.android.surface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationHandleFragment;

/**
 * 地図情報を表示するための Fragment です.
 */
public class SurfaceFragment extends Fragment implements View.OnClickListener {

    // 駅情報のコールバック
    LoadStationInfoListener loadStationInfoListener;
    // ドロワーリスト初期化のコールバック
    InitDrawerListListener initDrawerListListener;
    // 次ダウンロードする路線図情報のコールバック
    private LoadNextSurfaceInfoListener loadNextSurfaceInfoListener;
    // 路線図のファイルのコピーのコールバック
    private CopyFileUsingBufferedInputStreamByBufferListener copyFileListener;
    // 路線図のダウンロードの有無チェックとダウンロードのコールバック
    private CheckDownloadStatusListener checkDownloadStatusListener;
    // ピン位置の駅情報. StationHandleFragment を開いた後にクリアする.
    public HashMap<String, String> stationInfo;
    // 路線図画像のサイズ
    PointF bitmapSize;
    // ツールバー上の国名リストのコールバック
    private LoadCountryListListener loadCountryListListener;
    // このフラグメントの View
    public View rootView;
    // 親アクティビティ
    MainActivity mainActivity;
    // 地図情報読み込みのコールバック
    private LoadMapInfoListener loadMapInfoListener;
    // 広告表示のために必要な要素
    private CommonAd commonAd;
    // 広告表示領域
    public LinearLayout adLayout;
    // フロート制御のコールバック
    private ToggleLayoutFloatListener toggleLayoutFloatListener;
    // Fragment 固有のフレームレイアウト
    public FrameLayout layoutOuter;
    // 路線図のビュー
    public SurfaceImageView surfaceImageView;
    // 広告の高さ
    public int adHeight = 0;
    // 中心位置調整を遅延実行するためのタイマー
    Timer adjustTimer = null;
    /**
     * Bound to the looper of the thread that creates the fragment; adjustCenter's Timer fires on
     * its own thread and posts through this handler so the view calls run back on that thread.
     */
    Handler handler = new Handler();
    // トーストの表示のコールバック
    private ToastListener toastListener;
    // 路線図が取得できなかった場合に表示するフレームレイアウト
    public LinearLayout notFoundRetryLayout;
    // 路線図が取得できなかった場合に表示するテキスト
    public TextView failureMessage;
    // 路線図が取得できなかった場合リトライを促すボタン. onViewCreated で初期化.
    public Button retryButton;
    // 路線図内での自分の位置を表示するフロートボタン
    public FloatingActionButton locationButton;
    // ツールバーの表示制御のコールバック
    private SetToolBarTitleListener setToolBarTitleListener;
    // インストール画面を開くためのコールバック
    private OpenInstallFragmentListener openInstallFragmentListener;
    // 現在地の表示のコールバック
    private CurrentLocationListener currentLocationListener;
    // コントロールの説明のコールバック
    DisplayTutorialListener displayTutorialListener;
    // 共通関数の格納
    CommonSurface commonSurface;
    // 対象路線図の名前から情報を拾うパターン.
    private static final Pattern surfaceNamePattern =
            Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    // View のサイズ
    private PointF viewSize;

    /**
     * 路線図の表示位置とズームを移動し、その値を保存する.
     */
    final void moveSurfaceView(int x, int y, float z, boolean bPlot) {
        String.format("moveSurfaceView x=%d y=%d z=%.2f bPlot=%s",
                x, y, z, (bPlot ? "Y" : "N"));

        // Zero means "no zoom recorded": TMP_Z defaults to 0 when read elsewhere, so a missing
        // value becomes the default zoom here rather than a scale of zero.
        if (z == 0) z = CommonSurface.getSurfaceZoomDefault(mainActivity);

        // Both the scale and the center point are in source image pixels, the same units as the
        // stored X and Y.
        surfaceImageView.setScaleAndCenter(z, new PointF(x, y));

        // The values actually applied (with the substituted default zoom) become the current
        // position that downloadSurfaceFile and onPause later read back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("X", x);
        e.putInt("Y", y);
        e.putFloat("Z", z);
        // commit writes synchronously, so the next reader of X/Y/Z sees these values even if the
        // process stops right after.
        e.commit();

        String.format("moveSurfaceView save preference X=%d Y=%d Z=%.2f", x, y, z);
    }

    /**
     * 路線図をダウンロードする.
     *
     * @param dataset   表示要求元のデータセット名
     * @param downloads ダウンロード対象の情報
     */
    private void downloadSurfaceFile(String dataset, String downloads) {
        String.format("downloadSurfaceFile dataset=%s", dataset);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // FC is 0 until onReadySurfaceView has promoted a map at least once, so 0 means nothing is
        // displayed yet.
        int fc = prefs.getInt("FC", 0);
        int cur_x = prefs.getInt("X", 0);
        int cur_y = prefs.getInt("Y", 0);
        float cur_z = prefs.getFloat("Z",
                CommonSurface.getSurfaceZoomDefault(mainActivity));

        String.format("downloadSurfaceFile load preferences FC=%d X=%d Y=%d Z=%.2f", fc, cur_x,
                cur_y, cur_z);

        SharedPreferences.Editor e = prefs.edit();
        // The record built by displaySurfaceView is stored as given; this method does not parse
        // it.
        e.putString("DOWNLOADS", downloads);
        String.format("downloadSurfaceFile save preferences DOWNLOADS=%s", downloads);

        // When a map is already on screen, the TMP_* keys are overwritten with that map's code and
        // its current X/Y/Z. For example, FC=12 at (500,300,1.5) makes TMP_FC=12, TMP_X=500,
        // TMP_Y=300, TMP_Z=1.5, whatever pending target was stored before.
        if (fc > 0) {
            e.putInt("TMP_FC", fc);
            e.putInt("TMP_X", cur_x);
            e.putInt("TMP_Y", cur_y);
            e.putFloat("TMP_Z", cur_z);

            String.format(
                    "downloadSurfaceFile save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f",
                    fc, cur_x, cur_y, cur_z);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the listener call below already sees DOWNLOADS and the TMP_* values.
        e.apply();

        // The dataset name is passed through unchanged so the host knows which request caused the
        // check.
        checkDownloadStatusListener.checkDownloadStatus(dataset);
    }

    /**
     * 路線図の画像の準備ができた時に、表示中の路線図情報を保存して位置を復元する.
     */
    private void onReadySurfaceView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        int fc = prefs.getInt("FC", 0);
        int fv = prefs.getInt("FV", 0);
        int tmp_fc = prefs.getInt("TMP_FC", 0);
        int tmp_x = prefs.getInt("TMP_X", 0);
        int tmp_y = prefs.getInt("TMP_Y", 0);
        // TMP_Z defaults to 0 here, which moveSurfaceView replaces with the default zoom.
        float tmp_z = prefs.getFloat("TMP_Z", 0);
        int fx = prefs.getInt("FX", 0);
        int fy = prefs.getInt("FY", 0);
        boolean bPlot = prefs.getBoolean("PLOT", false);

        String.format(
                "onReadySurfaceView load preference FC=%d TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FX=%d FY=%d PLOT=%s",
                fc, tmp_fc, tmp_x, tmp_y, tmp_z, fx, fy, (bPlot ? "Y" : "N"));

        // The lookup uses the pending code TMP_FC, not FC, because the map just loaded is the
        // pending one.
        HashMap<String, String> surfaceInfo = CommonSurface.getSingleSurfaceInfo(tmp_fc, commonSurface.getSurfaceInfos());
        // 読み込み中に更新版が見つかって一覧から外れた路線図は、保存済みの版と拡張子のまま表示する
        if (surfaceInfo.isEmpty()) {
            // With no list entry, the saved FV and FE stand in so the commit below still has a
            // version and an extension to write.
            surfaceInfo.put("surface_version", Integer.toString(fv));
            surfaceInfo.put("file_ext", prefs.getString("FE", ""));
        }
        // Without a ready image there are no view or bitmap sizes, so nothing is promoted or moved
        // until a later ready event.
        if (!updateSurfaceSize()) {
            return;
        }

        // From here the pending map becomes the displayed one: FC takes TMP_FC, and FV, FE, FX and
        // FY describe the loaded image. The fc variable still holds the FC from before this write,
        // which the size check below compares against.
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("FC", tmp_fc);
        e.putInt("FV", Integer.parseInt(surfaceInfo.get("surface_version")));
        e.putString("FE", surfaceInfo.get("file_ext"));
        e.putInt("FX", (int) bitmapSize.x);
        e.putInt("FY", (int) bitmapSize.y);
        e.commit();

        String.format("onReadySurfaceView save preference FC=%d FV=%d FE=%s FX=%d FY=%d",
                tmp_fc, Integer.parseInt(surfaceInfo.get("surface_version")),
                surfaceInfo.get("file_ext"), (int) bitmapSize.x, (int) bitmapSize.y);

        // 同じ路線図で画像サイズが変わっていた場合は路線図情報の位置へ移動する.
        if (tmp_fc == fc && fx > 0 && fy > 0
                && ((int) bitmapSize.x != fx || (int) bitmapSize.y != fy)) {
            String.format(
                    "onReadySurfaceView different surface size (%d,%d)->(%d,%d) so point moved to center (%d,%d)->(%d,%d)",
                    fx, fy, (int) bitmapSize.x, (int) bitmapSize.y, tmp_x, tmp_y,
                    Integer.parseInt(surfaceInfo.get("pos_x")),
                    Integer.parseInt(surfaceInfo.get("pos_y")));
            tmp_x = Integer.parseInt(surfaceInfo.get("pos_x"));
            tmp_y = Integer.parseInt(surfaceInfo.get("pos_y"));
        }

        // This also saves X/Y/Z, so the restored position becomes the current one.
        moveSurfaceView(tmp_x, tmp_y, tmp_z, bPlot);
        // PLOT is set by a single tap and cleared again inside displayPlot, so the pin and the
        // station fragment appear once per tap.
        if (bPlot) {
            displayPlot(tmp_x, tmp_y);
            openStationHandleFragment();
        } else {
            // Without a pending plot any pin left from a previous map is cleared.
            removePin();
        }
        // The tutorial and drawer list are only refreshed once a map is ready and positioned.
        displayTutorialListener.displayTutorial("surface", 0);
        initDrawerListListener.initDrawerList();
    }

    /**
     * 遅延表示タイマーを止める.
     */
    private void cancelAdjustTimer() {
        // cancel stops the pending task, purge drops it from the timer's queue, and the null lets
        // later calls and adjustCenter know nothing is pending, so at most one delayed adjustment
        // exists at a time.
        if (adjustTimer != null) {
            adjustTimer.cancel();
            adjustTimer.purge();
            adjustTimer = null;
        }
    }

    /**
     * ファイルサイズ情報をもとに保存済みの画像ファイルを開いて路線図を表示する.
     *
     * @param dataset 表示要求元のデータセット名
     */
    public final void displaySurfaceView(final String dataset) {
        String.format("displaySurfaceView dataset=%s", dataset);

        // Without a current country nothing below can be resolved, so the call is a no-op.
        if (commonSurface.getCurrentCountryInfo() == null) {
            String.format("displaySurfaceView country info is null");
            return;
        }

        /*
         * FC(路線図コード)からサーフェスのバージョンを割り出す.
         * それでファイルが無いようなら dataset を元にしてファイルのダウンロードを要求する.
         * もしファイルがあるようなら後続の処理を続ける.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        int fc = prefs.getInt("FC", 0);
        int fv = prefs.getInt("FV", 0);
        int tmp_fc = prefs.getInt("TMP_FC", 0);
        int tmp_x = prefs.getInt("TMP_X", 0);
        int tmp_y = prefs.getInt("TMP_Y", 0);
        float tmp_z = prefs.getFloat("TMP_Z", 0);
        int fx = prefs.getInt("FX", 0);
        int fy = prefs.getInt("FY", 0);
        boolean bPlot = prefs.getBoolean("PLOT", false);
        String files = prefs.getString("FILES", "");
        // The language code is part of every map file name, so the same code with another language
        // is a different file.
        String lang = prefs.getString("lang", "en");

        String.format(
                "displaySurfaceView load preference FC=%d FV=%d TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FX=%d FY=%d PLOT=%s FILES=%s LC=%s",
                fc, fv, tmp_fc, tmp_x, tmp_y, tmp_z, fx, fy, (bPlot ? "Y" : "N"), files, lang);

        // FILES is the '#'-terminated list of available maps; an empty list means there is nothing
        // to match.
        if (files.length() == 0) {
            String.format("displaySurfaceView surface list is null");
            return;
        }

        // 表示対象の路線図コードが未設定なら何もしない.
        if (tmp_fc == 0) {
            String.format("displaySurfaceView tmp_fc = 0");
            return;
        }

        // LC(Language Code) と tmp_fc をもとに正しい情報かどうか割り出す.
        String pt_str = tmp_fc + lang + "_([0-9]+)(\\.(" +
                this.mainActivity.getResources().getString(R.string.surface_ext) +
                "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";
        // Groups: 1 version, 2 optional ".ext", 3 extension, 4 name, 5 second text field, 6 and 7
        // two numbers, 8 listed file size in bytes. For example, with TMP_FC=12 and lang "en", the
        // record "12en_3|Name|Other|100|200|51234#" gives version "3", no extension, and size
        // 51234.
        Pattern pt = Pattern.compile(pt_str);
        String.format("displaySurfaceView pt_str=%s", pt_str);

        // <コード><言語>_<バージョン>[.<拡張子>]|<名前>|<...>|<数値>|<数値>|<ファイルサイズ>#
        Matcher m = pt.matcher(files);
        // No record for this code and language means no file name can be built, so the method
        // stops without downloading.
        if (!m.find()) {
            String.format("displaySurfaceView tmp_fc = 0");
            return;
        }
        String surface_version = m.group(1);
        String surface_name = m.group(4);
        int surface_x = Integer.parseInt(m.group(6));
        int surface_y = Integer.parseInt(m.group(7));
        long surface_size = Long.parseLong(m.group(8));

        // アプリのファイル領域に格納されているファイルの一覧を '#' 区切りで連結する.
        String[] content_list = mainActivity.fileList();
        String data_files_str = "";
        for (int c_counter = 0; c_counter < content_list.length; c_counter++) {
            data_files_str += content_list[c_counter] + "#";
        }
        String.format("displaySurfaceView data_files_str=%s", data_files_str);

        // ファイル領域に保存されているファイルを探すためのパターン
        pt_str = tmp_fc + lang + "_" + surface_version + "\\." +
                "(" + this.mainActivity.getResources().getString(R.string.surface_ext) + ")#";
        // This pattern accepts any extension allowed by surface_ext, while file_name below uses
        // the one recorded in the list.
        pt = Pattern.compile(pt_str);
        String.format("displaySurfaceView pt_str=%s", pt_str);

        // 一覧に記録された拡張子（記録が無ければ既定の拡張子）から正式ファイル名を確定.
        final String ext = m.group(3) != null ? m.group(3) : this.mainActivity.getResources().getString(R.string.surface_ext);
        // Example: TMP_FC=12, lang "en", version "3" gives "12en_3." followed by the extension.
        final String file_name = tmp_fc + lang + "_" + surface_version + "." + ext;
        // The download record repeats the list fields 4 to 8 after the file name and adds the
        // pending TMP_X, TMP_Y and TMP_Z, ending with '#'.
        final String downloads = file_name + "|" + m.group(4) + "|" + m.group(5) + "|" +
                m.group(6) + "|" + m.group(7) + "|" + m.group(8) + "|" +
                Integer.toString(tmp_x) + "|" + Integer.toString(tmp_y) + "|" +
                Float.toString(tmp_z) + "#";

        // ファイル領域に該当ファイルが無ければダウンロードを開始.
        Matcher userM = pt.matcher(data_files_str);
        // A missing file goes straight to download; the size check further down only runs for
        // files that exist.
        if (!userM.find()) {
            downloadSurfaceFile(dataset, downloads);
            return;
        }

        // FC（路線図コード）の状態チェック
        do {
            // 表示中の路線図と同じ場合のみ位置を復元する.
            if (fc != tmp_fc) break;
            // The do/while(false) block is used only for its break: every break falls through to
            // the size check and a full reload below.
            String.format("displaySurfaceView FC == TMP_FC");

            // surface_version が同じで表示準備ができていれば位置を復元する.
            if (fv == 0 || fv == Integer.parseInt(surface_version)) {
                // FV 0 means no version has been saved yet and is treated like a match.
                String.format("displaySurfaceView surface_version is the same");

                // An image view that is not ready has nothing to move, so the code breaks out and
                // reloads the file; onReadySurfaceView restores the position once it is ready.
                if (!surfaceImageView.isReady()) {
                    break;
                }

                moveSurfaceView(tmp_x, tmp_y, tmp_z, bPlot);
                if (bPlot) {
                    displayPlot(tmp_x, tmp_y);

                    // 路線図拡大表示の場合に StationHandleFragment を開く.
                    openStationHandleFragment();
                }
                // Returning here skips reloading, because the same map and version are already
                // shown.
                return;
            }
            String.format("displaySurfaceView surface_version is different");
            // A new version of the displayed map shows a toast and then falls through to checking
            // and reloading the file.
            toastListener.showToast(
                    getResources().getString(R.string.mes_surface_refreshed));
        } while (false);

        // ダウンロードの整合性を確認する.
        final long sizeInAsset = CommonSurface.getFileSize(file_name);
        String.format("displaySurfaceView surface_version=%s surface_name=%s file_name=%s(%d bytes)",
                surface_version, surface_name, file_name, sizeInAsset);
        if (sizeInAsset != surface_size) {
            String.format("displaySurfaceView file(%s; %d bytes) should have size %d bytes",
                    file_name, sizeInAsset, surface_size);
            downloadSurfaceFile(dataset, downloads);
            return;
        }

        // この位置より下はサーフェスの確認が終わったとみなす.
        commonAd = new CommonAd(mainActivity, rootView);
        CommonAd.initAd("main");

        // まず表示する広告の縦のサイズを取得.
        adLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        adHeight = adLayout.getMeasuredHeight();

        // 拡張子に対応するベース画像と路線図ファイルを連結して開く.
        String base_name = "base." + ext;
        InputStream fileStream = null, baseStream = null;
        try {
            String.format("displaySurfaceView open surface file(%s)", file_name);

            // openFileInput reads from the app's private files, the same place that fileList
            // searched above.
            fileStream = mainActivity.openFileInput(file_name);

            // ベース画像をアセットから開く.
            String.format("displaySurfaceView open PNG-base file(%s)", base_name);
            // The base comes from the packaged assets, not from the downloaded files.
            baseStream = mainActivity.getAssets().open(base_name);

            // 入力ストリームを構築.
            String.format("displaySurfaceView setting input stream");
            // SequenceInputStream reads the whole base stream and then the whole map file stream,
            // so the copied image holds the base bytes followed by the downloaded bytes.
            SequenceInputStream joinedStream = new SequenceInputStream(baseStream, fileStream);
            // The temporary name depends only on the extension, so every map with that extension
            // uses the same file name.
            final String fileName = "tmpSurface" + "." + ext;
            copyFileListener.copyFileUsingBufferedInputStreamByBuffer(joinedStream, fileName);
            // getFileStreamPath resolves the name in the same private files directory that
            // openFileInput uses.
            Uri fileUri = Uri.fromFile(mainActivity.getFileStreamPath(fileName));

            // コピーしたファイルにもとづいて画像を表示する.
            notFoundRetryLayout.setVisibility(View.INVISIBLE);
            // The image view loads the URI in the background; its onReady callback later runs
            // onReadySurfaceView, which does the position restore for this load.
            surfaceImageView.setImage(ImageSource.uri(fileUri));
        } catch (IOException e1) {
            String.format("displaySurfaceView failed setting input stream");

            e1.getMessage();
            try {
                if (fileStream != null) fileStream.close();
                if (baseStream != null) baseStream.close();
            } catch (IOException e2) {
                e2.getMessage();
            }

            // エラー時はダウンロード状況の確認を依頼する.
            checkDownloadStatusListener.checkDownloadStatus(dataset);
            return;
        }

        String.format("displaySurfaceView isReady=%s",
                surfaceImageView.isReady() ? "Y" : "N");

        // The toolbar title is taken from the pending code TMP_FC, which onReadySurfaceView will
        // also promote to FC.
        String title = commonSurface.getSurfaceTitle(tmp_fc);
        String tag = getResources().getString(R.string.fr_surface_tag);
        setToolBarTitleListener.setToolBarTitle(title, tag);

        // 国名リストを読み込む
        loadCountryListListener.loadCountryList();

        // フロートボタンを制御
        toggleLayoutFloatListener.toggleLayoutFloat();
    }

    /**
     * ピンを表示する.
     *
     * @param x 路線図上の x 座標
     * @param y 路線図上の y 座標
     */
    public final void displayPlot(int x, int y) {
        String.format("displayPlot x=%d y=%d", x, y);

        // Negative coordinates skip the pin, but PLOT is still cleared below.
        if (x >= 0 && y >= 0) {
            // 赤色のピンを立てる.
            surfaceImageView.setPin(new PointF(x, y));
        }

        // Clearing PLOT stops later calls to displaySurfaceView or onReadySurfaceView from placing
        // the pin and opening the station fragment again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("PLOT", false);
        e.commit();

        String.format("displayPlot save preference PLOT=N");
    }

    /**
     * 路線図上の座標が移動対象矩形内あるかどうかチェックし、収まっていない場合には収まるように移動させる.
     *
     * @param bNext true の時、次の描画に移る.
     */
    public final void adjustCenter(boolean bNext) {
        String.format("adjustCenter bNext=%s", (bNext ? "Y" : "N"));

        // A new call replaces any adjustment still waiting, so only the latest center is acted on.
        cancelAdjustTimer();
        PointF currentCenter = surfaceImageView.getCenter();
        // There is no center until the image is ready, and then nothing is clamped.
        if(currentCenter == null) {
            String.format("adjustCenter center is null");
            return;
        }
        String.format("adjustCenter center=(%d,%d)", (int) currentCenter.x, (int) currentCenter.y);

        // Needs viewSize and bitmapSize from a successful updateSurfaceSize. The center must stay
        // half a view, in source pixels, away from each edge. Example: view 1080x1920 at scale 0.5
        // is 2160x3840 source pixels, so on a 4000x3000 bitmap min=(1080,1920) and
        // max=(2920,1080).
        float scale = getCurrentScale();
        PointF min = new PointF(viewSize.x / 2.0f / scale, viewSize.y / 2.0f / scale);
        PointF max = new PointF(bitmapSize.x - viewSize.x / 2.0f / scale,
                bitmapSize.y - (viewSize.y / 2.0f / scale));
        String.format("adjustCenter center=(%d,%d) viewSize=(%d,%d) bitmapSize=(%d,%d) min=(%d,%d) max=(%d,%d) scale=%.2f",
                (int) currentCenter.x, (int) currentCenter.y,
                (int) viewSize.x, (int) viewSize.y,
                (int) bitmapSize.x, (int) bitmapSize.y,
                (int) min.x, (int) min.y,
                (int) max.x, (int) max.y,
                scale);

        // The four checks run in order on the original center. When min exceeds max, as for y in
        // the example above, a center between them matches both checks and ends at max (1080).
        PointF adjustCenter = new PointF(currentCenter.x, currentCenter.y);
        if (currentCenter.x < min.x) adjustCenter.x = min.x;
        if (currentCenter.x > max.x) adjustCenter.x = max.x;
        if (currentCenter.y < min.y) adjustCenter.y = min.y;
        if (currentCenter.y > max.y) adjustCenter.y = max.y;
        String.format("adjustCenter adjustCenter=(%d,%d)",
                (int) adjustCenter.x, (int) adjustCenter.y);

        // 調整が必要な場合は遅延でタイマーを開始.
        if (adjustCenter.x != currentCenter.x || adjustCenter.y != currentCenter.y) {
            // The threshold is a sixth of the shorter view side: 1080/6 = 180 for a 1080x1920
            // view.
            float overDistMin;
            if (viewSize.y > viewSize.x) {
                overDistMin = viewSize.x / 6;
            } else {
                overDistMin = viewSize.y / 6;
            }
            String.format("adjustCenter overDistMin=%d", (int) overDistMin);

            // overDist is the signed overshoot past the violated bound: negative before min,
            // positive past max, and 0 on an axis within bounds.
            PointF overDist = new PointF(0.0f, 0.0f);

            if (currentCenter.x < min.x) {
                overDist.x = currentCenter.x - min.x;
            } else if (currentCenter.x > max.x) {
                overDist.x = currentCenter.x - max.x;
            }

            if (currentCenter.y < min.y) {
                overDist.y = currentCenter.y - min.y;
            } else if (currentCenter.y > max.y) {
                overDist.y = currentCenter.y - max.y;
            }

            // 次のサーフェスに移るかどうかをオーバー距離が水平、垂直どちらかで閾値を超えているかどうかで判断.
            boolean bLoadNext = false;
            // Example: center.x=800 with min.x=1080 gives overDist.x=-280; abs 280 is at least
            // 180, so with bNext the neighbouring map is requested. Calls with bNext false only
            // clamp.
            if (bNext && ((Math.abs(overDist.x) >= overDistMin || Math.abs(overDist.y) >= overDistMin))) {
                bLoadNext = true;
            }

            // オーバー距離の大きい方向の端を次の中心とする.
            PointF nextCenter;
            // The axis with the larger overshoot decides the edge, and a tie goes to x. The edge
            // point keeps the other coordinate: a negative x overshoot gives (0, center.y), a
            // positive one gives (bitmap width, center.y).
            if (Math.abs(overDist.y) > Math.abs(overDist.x)) {
                if (overDist.y < 0) {
                    nextCenter = new PointF(currentCenter.x, 0.0f);
                } else {
                    nextCenter = new PointF(currentCenter.x, bitmapSize.y);
                }
            } else {
                if (overDist.x < 0) {
                    nextCenter = new PointF(0.0f, currentCenter.y);
                } else {
                    nextCenter = new PointF(bitmapSize.x, currentCenter.y);
                }
            }

            String.format("adjustCenter overDist=(%d,%d) bLoadNext=%s nextCenter=(%d,%d)",
                    (int) overDist.x, (int) overDist.y, (bLoadNext ? "Y" : "N"),
                    (int) nextCenter.x, (int) nextCenter.y);
            // The true argument makes the timer thread a daemon, so it does not keep the process
            // alive.
            adjustTimer = new Timer(true);
            final boolean loadNextCopy = bLoadNext;
            final PointF nextCenterCopy = nextCenter;
            // The adjustment runs 200 ms later on the handler's thread, so a burst of gesture
            // events results in a single snap.
            adjustTimer.schedule(
                    new TimerTask() {
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    // Clearing the timer first lets adjustCenter calls caused by
                                    // the move below start a fresh timer.
                                    cancelAdjustTimer();
                                    // The view is snapped to the clamped center at the scale read
                                    // when the timer was set, not at any scale reached since.
                                    surfaceImageView.setScaleAndCenter(scale, adjustCenter);

                                    if (loadNextCopy) {
                                        // The host receives the edge point on the current bitmap
                                        // and the scale, not the clamped center.
                                        loadNextSurfaceInfoListener.loadNextSurfaceInfo(
                                                (int) nextCenterCopy.x,
                                                (int) nextCenterCopy.y,
                                                scale);
                                    }
                                }
                            });
                        }
                    }, 200);
        }
    }

    /**
     * 現在のズーム率を返す.
     *
     * @return 現在のズーム率
     */
    public float getCurrentScale() {
        // Returns 0 while the image view has not been assigned in onViewCreated.
        float z = 0;
        if (surfaceImageView != null) z = surfaceImageView.getScale();
        String.format("getCurrentScale z=%.2f", z);
        return z;
    }

    /**
     * 路線図のビューと画像のサイズを取得する.
     *
     * @return 画像の準備ができていて取得できた場合は true
     */
    public final boolean updateSurfaceSize() {
        boolean retValue;
        // Before the image is ready the earlier viewSize and bitmapSize are left as they are.
        if (!surfaceImageView.isReady()) {
            retValue = false;
        } else {
            // viewSize is the measured view in screen pixels; bitmapSize uses
            // getSWidth/getSHeight, the source image size, which is the unit of all stored
            // coordinates.
            viewSize = new PointF(surfaceImageView.getMeasuredWidth(),surfaceImageView.getMeasuredHeight());
            bitmapSize = new PointF(surfaceImageView.getSWidth(), surfaceImageView.getSHeight());
            String.format(
                    "setSurfaceSize viewSize=(%d,%d) bitmapSize=(%d,%d)",
                    (int) viewSize.x, (int) viewSize.y,
                    (int) bitmapSize.x, (int) bitmapSize.y
            );
            retValue = true;
        }
        return retValue;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // fragment management
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * このフラグメントが起動されるときに親アクティビティで公開すべきコールバック
     */
    public interface CurrentLocationListener {
        /**
         * Called from onClick with the fixed dataset "stationInfoByCurrentLocation".
         */
        void showStationInfoByCurrentLocation(String dataset);
    }
    /**
     * Has no methods, but onAttach still requires the host to implement it.
     */
    public interface LoadMapInfoListener {
    }
    public interface ToastListener {
        /**
         * Used when a newer version of the displayed map is found.
         */
        void showToast(String message);
    }
    /**
     * Has no methods, but onAttach still requires the host to implement it.
     */
    public interface OpenInstallFragmentListener {
    }
    public interface SetToolBarTitleListener {
        /**
         * Called with app_name_short when the view is created, and with the map title after a
         * successful load.
         */
        void setToolBarTitle(String title, String tag);
    }


    // 路線図ダウンロードの状況チェックを依頼するのに必要なコールバック.
    public interface CheckDownloadStatusListener {
        /**
         * Receives the dataset passed to displaySurfaceView, or "resumeSurface" from the retry
         * button.
         */
        void checkDownloadStatus(String dataset);
    }
    public interface ToggleLayoutFloatListener {
        void toggleLayoutFloat();
    }
    public interface LoadCountryListListener {
        void loadCountryList();
    }

    // 駅情報の表示のコールバック
    public interface LoadStationInfoListener {
        /**
         * Receives the tapped point in source image pixels and the zoom at the time of the tap.
         */
        void loadStationInfo(int px, int py, float pz);
    }
    // 次路線図情報の表示のコールバック（キャンバス内を移動した場合）
    public interface LoadNextSurfaceInfoListener {
        /**
         * Receives an edge point of the current bitmap and the scale, as chosen in adjustCenter.
         */
        void loadNextSurfaceInfo(int px, int py, float pz);
    }
    // ファイルコピーコールバック
    public interface CopyFileUsingBufferedInputStreamByBufferListener {
        /**
         * An IOException thrown here is caught in displaySurfaceView, which then asks the host to
         * check the download status.
         */
        void copyFileUsingBufferedInputStreamByBuffer(InputStream in, String fileName)
                throws IOException;
    }
    // コントロール説明のサポートコールバック
    public interface DisplayTutorialListener {
        /**
         * Called with "surface" and 0 after each map becomes ready.
         */
        void displayTutorial(String str, int menuId);
    }
    // ドロワーリスト初期化のコールバック
    public interface InitDrawerListListener {
        /**
         * Called after each map becomes ready and positioned.
         */
        void initDrawerList();
    }

    /**
     * Activity に attach されるとき呼ばれる.
     *
     * @param context コンテキストインスタンス.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast comes first, so a context that is not a MainActivity fails here before any
        // listener check.
        mainActivity = (MainActivity) context;

        commonSurface = new CommonSurface(context);

        // Each check below throws ClassCastException at attach time when the host lacks an
        // interface, so a missing callback stops the attach instead of causing a null reference
        // later.
        if (context instanceof CurrentLocationListener) {
            currentLocationListener = (CurrentLocationListener) context;
        } else {
            throw new ClassCastException(
                    "context が CurrentLocationListener を実装していません.");
        }

        if (context instanceof LoadMapInfoListener) {
            loadMapInfoListener = (LoadMapInfoListener) context;
        } else {
            throw new ClassCastException(
                    "context が LoadMapInfoListener を実装していません.");
        }
        if (context instanceof ToastListener) {
            toastListener = (ToastListener) context;
        } else {
            throw new ClassCastException(
                    "context が ToastListener を実装していません.");
        }

        if (context instanceof OpenInstallFragmentListener) {
            openInstallFragmentListener = (OpenInstallFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "context が OpenInstallFragmentListener を実装していません.");
        }

        if (context instanceof SetToolBarTitleListener) {
            setToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException(
                    "context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof DisplayTutorialListener) {
            displayTutorialListener = (DisplayTutorialListener) context;
        } else {
            throw new ClassCastException(
                    "context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof CheckDownloadStatusListener) {
            checkDownloadStatusListener = (CheckDownloadStatusListener) context;
        } else {
            throw new ClassCastException(
                    "activity が CheckDownloadStatusListener を実装していません.");
        }

        if (context instanceof LoadCountryListListener) {
            loadCountryListListener = (LoadCountryListListener) context;
        } else {
            throw new ClassCastException(
                    "activity が LoadCountryListListener を実装していません.");
        }

        if (context instanceof CopyFileUsingBufferedInputStreamByBufferListener) {
            copyFileListener = (CopyFileUsingBufferedInputStreamByBufferListener) context;
        } else {
            throw new ClassCastException(
                    "activity が CopyFileUsingBufferedInputStreamByBufferListener を実装していません.");
        }

        if (context instanceof LoadStationInfoListener) {
            loadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException(
                    "context が LoadStationInfoListener を実装していません.");
        }

        if (context instanceof LoadNextSurfaceInfoListener) {
            loadNextSurfaceInfoListener = (LoadNextSurfaceInfoListener) context;
        } else {
            throw new ClassCastException(
                    "context が LoadNextSurfaceInfoListener を実装していません.");
        }

        if (context instanceof ToggleLayoutFloatListener) {
            toggleLayoutFloatListener = (ToggleLayoutFloatListener) context;
        } else {
            throw new ClassCastException(
                    "context が ToggleLayoutFloatListener を実装していません.");
        }

        if (context instanceof InitDrawerListListener) {
            initDrawerListListener = (InitDrawerListListener) context;
        } else {
            throw new ClassCastException(
                    "context が InitDrawerListListener を実装していません.");
        }
    }

    /**
     * ボタンが押された時の処理
     *
     * @param v イベントの起きたView
     */
    @Override
    public void onClick(View v) {
        // Both buttons share this listener; they are told apart by identity with the views stored
        // in onViewCreated.
        if (v == locationButton) {
            currentLocationListener.showStationInfoByCurrentLocation("stationInfoByCurrentLocation");
        } else if (v == retryButton) {
            // 一旦エラーメッセージなどは消す.
            notFoundRetryLayout.setVisibility(View.INVISIBLE);
            // Retry uses the same "resumeSurface" dataset as onResume.
            checkDownloadStatusListener.checkDownloadStatus("resumeSurface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because the instance is retained, fields such as stationInfo survive recreation, while
        // onAttach binds mainActivity and every listener to the new activity.
        super.onCreate(savedInstanceState);

        // configuration change 時にも fragment を残す.
        setRetainInstance(true);
    }

    /**
     * このフラグメントの画面を生成する.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; rootView is kept because onViewCreated and
        // the ad setup look up views through it.
        rootView =
                inflater.inflate(R.layout.fr_surface, container, false);
        return rootView;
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
        // The position must be saved before recycle, because saving reads the view's center and
        // scale.
        saveSurfacePreferences();

        if (surfaceImageView != null) {
            surfaceImageView.destroyDrawingCache();
            // recycle releases the loaded image, which is why onResume reloads it through
            // displaySurfaceView.
            surfaceImageView.recycle();
        }

        // A pending adjustment would otherwise run against the recycled view.
        cancelAdjustTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload starts from the TMP_* values that onPause just saved.
        displaySurfaceView("resumeSurface");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screen tracking only runs when the func_ga boolean resource is true.
        if (this.getResources().getBoolean(R.bool.func_ga)) {
            // Obtain the shared Tracker instance.
            App application = (App) this.mainActivity.getApplication();

            Tracker tracker = application.getTracker(
                    App.TrackerName.APP_TRACKER,
                    this.getResources().getString(R.string.ga_property_id));

            tracker.enableAdvertisingIdCollection(true);
            // The screen is reported under this fragment's simple class name.
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // レイアウトが変わった時にサイズを取り直すためのリスナーを登録する.
        layoutOuter = (FrameLayout) rootView.findViewById(R.id.surface_outer);
        // A layout change re-reads the sizes and only clamps the center; it never requests the
        // neighbouring map.
        layoutOuter.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (updateSurfaceSize()) {
                    adjustCenter(false);
                }
            }
        });

        // 路線図のImageView の設定
        surfaceImageView = (SurfaceImageView) rootView.findViewById(R.id.surface);
        // Panning is allowed past the image edges, and adjustCenter later pulls the center back
        // inside.
        surfaceImageView.setPanLimit(SurfaceImageView.PAN_LIMIT_OUTSIDE);
        // Double-tap zoom keeps the tapped point under the finger.
        surfaceImageView.setDoubleTapZoomStyle(SurfaceImageView.ZOOM_FOCUS_FIXED);
        surfaceImageView.setMinimumScaleType(SurfaceImageView.SCALE_TYPE_CUSTOM);
        int minTileDpi = mainActivity.getResources().getInteger(R.integer.min_tile_dpi);
        // Devices below API 18 use a separate tile dpi resource.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            minTileDpi = mainActivity.getResources().getInteger(R.integer.min_tile_dpi_low_spec);
        }
        String.format("initViews API_LEVEL=%d dpi=%d",
                android.os.Build.VERSION.SDK_INT, minTileDpi);
        surfaceImageView.setMinimumTileDpi(minTileDpi);

        // ダブルタップで拡大する際のイベント.
        // シングルタップで駅情報を読み込む際のイベント.
        final GestureDetector gestureDetector = new GestureDetector(mainActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                // viewToSourceCoord returns null before the image is ready, so the tap is ignored.
                PointF position = surfaceImageView.viewToSourceCoord(
                        new PointF(motionEvent.getX(), motionEvent.getY()));
                if (position == null) {
                    return false;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        mainActivity);
                SharedPreferences.Editor e = prefs.edit();
                // The tapped source point is stored as NEXT_X/NEXT_Y. Returning false leaves the
                // event unhandled by this listener.
                e.putInt("NEXT_X", (int) position.x);
                e.putInt("NEXT_Y", (int) position.y);
                e.commit();
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

                // シングルタップした際の画像座標を取得する.
                float currentZoom = getCurrentScale();
                PointF position = surfaceImageView.viewToSourceCoord(
                        new PointF(motionEvent.getX(), motionEvent.getY()));
                if (position == null) {
                    return false;
                }
                // Source coordinates are truncated to whole pixels before they are stored and
                // passed on.
                int x = (int) position.x;
                int y = (int) position.y;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        mainActivity);
                SharedPreferences.Editor e = prefs.edit();
                // The tap becomes both the current and the pending position, with PLOT set.
                // displaySurfaceView or onReadySurfaceView then places the pin there and opens the
                // station fragment.
                e.putBoolean("PLOT", true);
                e.putInt("TMP_X", x);
                e.putInt("TMP_Y", y);
                e.putFloat("TMP_Z", currentZoom);
                e.putFloat("Z", currentZoom);
                e.putInt("X", x);
                e.putInt("Y", y);
                e.commit();

                // サーフェスのサイズを確認しておく.
                updateSurfaceSize();

                // タップした位置の駅情報を読み込む.
                loadStationInfoListener.loadStationInfo(x, y, currentZoom);

                // Returning true marks the single tap as handled by this listener.
                return true;
            }
        });

        surfaceImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The view's own pan and zoom handling only gets the event when the detector does
                // not report it as handled.
                return gestureDetector.onTouchEvent(event);
            }
        });

        surfaceImageView.setOnStateChangedListener(
                new SubsamplingScaleImageView.OnStateChangedListener() {
                    @Override
                    public void onScaleChanged(float newScale, int origin) {
                        // Only scale changes from an animation, such as double-tap zoom, may
                        // request the neighbouring map; other origins only clamp.
                        if( origin == SurfaceImageView.ORIGIN_ANIM) {
                            adjustCenter(true);
                        } else {
                            adjustCenter(false);
                        }
                    }

                    @Override
                    public void onCenterChanged(PointF newCenter, int origin) {
                        // Only center changes made by touch may request the neighbouring map;
                        // other origins only clamp.
                        if( origin == SurfaceImageView.ORIGIN_TOUCH) {
                            adjustCenter(true);
                        } else {
                            adjustCenter(false);
                        }
                    }
                });

        surfaceImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                // Every load started in displaySurfaceView ends here once the image is ready.
                onReadySurfaceView();
            }

            @Override
            public void onImageLoaded() {
            }

            @Override
            public void onPreviewLoadError(Exception e) {
            }

            @Override
            public void onImageLoadError(Exception e) {
            }

            @Override
            public void onTileLoadError(Exception e) {
            }

            @Override
            public void onPreviewReleased() {
            }
        });

        // 広告関係のレイアウトを設定する.
        adLayout = (LinearLayout) rootView.findViewById(R.id.layout_ad_banner_main);

        // 現在地へ移動ボタンの設定.
        locationButton = (FloatingActionButton) rootView.findViewById(R.id.surface_location);
        // Routed to this fragment's onClick.
        locationButton.setOnClickListener(this);

        notFoundRetryLayout = (LinearLayout) rootView.findViewById(R.id.not_found_retry);

        failureMessage = (TextView) rootView.findViewById(R.id.mes_failure);

        // リトライボタンの設定.
        retryButton = (Button) rootView.findViewById(R.id.bt_failure_retry);
        // Routed to this fragment's onClick.
        retryButton.setOnClickListener(this);

        String title, tag;
        title = getResources().getString(R.string.app_name_short);
        tag = getResources().getString(R.string.fr_surface_tag);
        // A generic title is shown until displaySurfaceView sets the map title.
        setToolBarTitleListener.setToolBarTitle(title, tag);
    }

    /**
     * 路線図から赤いピンを消す.
     */
    public final void removePin() {
        String.format("removePin");
        // Clearing the pin alone does not redraw. initPinBitmap and invalidate do.
        surfaceImageView.pin = null;
        surfaceImageView.initPinBitmap();
        surfaceImageView.invalidate();
    }

    /**
     * Saves the current center and scale as both the current and the pending position, with TMP_FC
     * set to FC, so the next displaySurfaceView reloads the displayed map where it was left.
     */
    public final void saveSurfacePreferences() {
        String.format("saveSurfacePreferences");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        int fc = prefs.getInt("FC", 0);
        int tmp_fc = prefs.getInt("TMP_FC", 0);
        String.format(
                "saveSurfacePreferences load preferences FC=%d TMP_FC=%d",
                fc, tmp_fc);

        PointF center = surfaceImageView.getCenter();
        // getCenter can be null before the image is ready, as adjustCenter also checks. The
        // exception from center.x is caught here and nothing is written.
        try {
            int x = (int) center.x;
            int y = (int) center.y;
            float z = surfaceImageView.getScale();

            SharedPreferences.Editor e = prefs.edit();
            e.putInt("X", x);
            e.putInt("Y", y);
            e.putFloat("Z", z);

            String.format("saveSurfacePreferences save preferences X=%d Y=%d Z=%.2f", x, y, z);

            e.putInt("TMP_FC", fc);
            e.putInt("TMP_X", x);
            e.putInt("TMP_Y", y);
            e.putFloat("TMP_Z", z);

            String.format("saveSurfacePreferences save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d" +
                    " TMP_Z=%.2f", fc, x, y, z);

            e.commit();
        } catch (Exception e) {
            String.format("saveSurfacePreferences cannot save preferences e=%s", e.getMessage());
        }
    }

    /**
     * ピンを表示したので駅情報 Fragment を開く.
     * マルチウインドウモードの場合は開かない.
     */
    public final void openStationHandleFragment() {
        boolean shouldDisplay = true;
        // isInMultiWindowMode only exists from API 24, so older devices always open the fragment.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ) {
            if (mainActivity.isInMultiWindowMode()) {
                shouldDisplay = false;
            }
        }

        if( !shouldDisplay ) {
            return;
        }

        // The manager belongs to the host activity, so the station fragment lives in the
        // activity's layout_float, not inside this fragment.
        FragmentManager fm = mainActivity.getSupportFragmentManager();

        // 既存の駅情報 Fragment を閉じる.
        closeStationHandleFragment();

        // The earlier station fragment has already been popped, so calling with no station info
        // just closes it.
        if (stationInfo == null || stationInfo.size() == 0) {
            return;
        }

        // Create new fragment and transaction
        String data_type = stationInfo.get("data_type");
        String.format("openStationHandleFragment data_type=%s", data_type);

        // "stationInfoByPlot" marks the bundle as coming from a tapped point.
        Bundle bundle = CommonSurface.getStationInfoBundle(
                stationInfo, "stationInfoByPlot");

        FragmentTransaction transaction = fm.beginTransaction();

        String fragmentTag = getResources().getString(R.string.fr_station_handle_tag);
        StationHandleFragment stationHandleFragment = new StationHandleFragment();
        stationHandleFragment.setArguments(bundle);
        // The back stack entry is named with the same tag that closeStationHandleFragment pops.
        transaction.addToBackStack(fragmentTag);

        // layout_float に駅情報 Fragment を表示する.
        transaction.replace(R.id.layout_float,
                stationHandleFragment, fragmentTag);

        transaction.commit();

        // Clearing it makes each stationInfo open one fragment; a new one must be stored before
        // the next call.
        stationInfo = null;
    }

    /**
     * 駅情報 Fragment を閉じる.
     */
    public final void closeStationHandleFragment() {
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        String tag = getResources().getString(R.string.fr_station_handle_tag);
        // POP_BACK_STACK_INCLUSIVE removes the named entry and every entry above it; when no entry
        // has that name, nothing is popped.
        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
