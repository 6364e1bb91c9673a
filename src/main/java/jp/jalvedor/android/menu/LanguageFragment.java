package jp.jalvedor.android.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 言語選択画面
 * Lists the languages of the current country with the one in use chosen. Done (host toolbar)
 * loads the chosen language's maps; the reply goes through LoadJson "languageSurfaceList".
 */
public class LanguageFragment extends Fragment {

    public Context context;
    public MainActivity host;
    public OpenSurfaceListener surfaceLoader;
    public ToggleDisplayLoadingDialogLister refreshIndicator;
    // 表示中のサーフェス一覧 (メニューと共有)
    public ArrayList<HashMap<String, String>> surfaceCache;
    public String lang = "";
    public String langA = "";

    private SetToolBarTitleListener toolBarTitleListener;
    private LoadHttpJsonListener httpJsonListener;
    private CommonListAdapter languageListAdapter;
    private ArrayList<String> langCds = new ArrayList<String>();
    private ArrayList<String> langACds = new ArrayList<String>();
    private Timer timer = null;
    private Handler handler = new Handler();

    public interface OpenSurfaceListener {
        void openSurface();
    }

    public interface ToggleDisplayLoadingDialogLister {
        void setLoading(boolean isLoading);
    }

    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String tag);
    }

    public interface LoadHttpJsonListener {
        void loadHttpJson(Bundle args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        host = (MainActivity) context;

        if (context instanceof OpenSurfaceListener) {
            surfaceLoader = (OpenSurfaceListener) context;
        } else {
            throw new ClassCastException("context が OpenSurfaceListener を実装していません.");
        }

        if (context instanceof ToggleDisplayLoadingDialogLister) {
            refreshIndicator = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }

        if (context instanceof SetToolBarTitleListener) {
            toolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof LoadHttpJsonListener) {
            httpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException("context が LoadHttpJsonListener を実装していません.");
        }

        surfaceCache = host.surfaceMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_language, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolBarTitleListener.setToolBarTitle(getResources().getString(R.string.language),
                getResources().getString(R.string.fr_language_tag));

        // 現在の国の言語一覧
        CommonSurface commonSurface = new CommonSurface(context);
        HashMap<String, String> countryInfo = commonSurface.getCurrentCountryInfo();
        String current = CommonSurface.getLanguageCode();
        languageListAdapter = new CommonListAdapter(context, "language");
        for (HashMap<String, String> country : commonSurface.getCountryList()) {
            if (countryInfo == null || !country.get("country_cd").equals(countryInfo.get("country_cd"))) {
                continue;
            }
            String[] cds = country.get("lang_cds_str").split(",");
            String[] aCds = country.get("def_lang_a_cds_str").split(",");
            for (int i = 0; i < cds.length; i++) {
                langCds.add(cds[i]);
                langACds.add(aCds[i]);
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("code", cds[i]);
                row.put("label", CommonSurface.getLanguageName(cds[i]));
                row.put("type", "radio");
                row.put("class", "");
                languageListAdapter.appendItem(row);
                if (cds[i].equals(current)) {
                    languageListAdapter.setSelectedIndex(i);
                }
            }
        }
        ((ListView) view.findViewById(R.id.language_list)).setAdapter(languageListAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLoading();
    }

    /**
     * 選択した言語のサーフェス一覧を読み込む
     */
    public final void loadSurfaceList() {
        int index = languageListAdapter.getSelectedIndex();
        HashMap<String, String> countryInfo = new CommonSurface(context).getCurrentCountryInfo();
        if (index < 0 || countryInfo == null) {
            return;
        }
        lang = langCds.get(index);
        langA = langACds.get(index);

        refreshIndicator.setLoading(true);
        Bundle args = new Bundle();
        args.putString("dataset", "languageSurfaceList");
        args.putString("cc", countryInfo.get("country_cd"));
        args.putString("lc", lang);
        args.putString("script", "surface_version.php");

        stopLoading();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshIndicator.setLoading(false);
                        showSurfaceListError(getResources().getString(R.string.mes_surface_list_failure));
                    }
                });
            }
        }, 10000);
        httpJsonListener.loadHttpJson(args);
    }

    // タイマーを停止する
    public final void stopLoading() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    // サーフェス一覧の取得に失敗
    public final void showSurfaceListError(String mes) {
        stopLoading();
        new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(mes)
                .setPositiveButton(R.string.bt_ok, null).show();
    }
}
