/*
 * Hosts the settings screen: onCreate makes the toolbar the action bar, puts a SettingPrefFragment
 * in the container and sets RESULT_CANCELED in advance, so leaving by back or the up button
 * reports a cancel. When the fragment calls clearSurfaceFiles, the activity deletes the matching
 * private files, wipes the default preferences and finishes with RESULT_OK.
 */
package jp.jalvedor.android.setting;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class SettingPrefActivity extends AppCompatActivity implements SettingPrefFragment.ClearSurfaceFilesFromSettingListener {
        @Override
        public final void clearSurfaceFiles() {
                String.format("clearSurfaceFilesFromSetting");
                // fileList lists only this app's private files directory. find() succeeds when any
                // part of a name matches the pattern, unlike matches(), which needs the whole name
                // to match.
                String[] files = fileList();
                boolean deleted;
                for (int i = 0; i < files.length; i++) {
                        if(MainActivity.SURFACE_FILE_PATTERN.matcher(files[i]).find()) {
                                deleted = deleteFile(files[i]);
                                if (deleted) {
                                        String.format("ClearSurfaceFiles delete file from data area(%s)", files[i]);
                                } else {
                                        String.format("ClearSurfaceFiles not exists file in data area(%s)", files[i]);
                                }
                        }
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingPrefActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                // clear removes every key in the default preferences, not only the file-related
                // ones. commit writes synchronously, so the wipe is stored before the activity
                // finishes.
                editor.clear();
                editor.commit();
                String.format("clearSurfaceFilesFromSetting clear preferences FILES, DOWNLOADS");

                // 呼び出し元へ返す Intent
                Intent intent = new Intent();
                // 終了して戻る
                setResult(RESULT_OK, intent);
                finish();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.fr_setting);

// Tool Bar
                Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
                if (toolbar != null) {
                        setSupportActionBar(toolbar);
                }

// Action Bar
                android.support.v7.app.ActionBar actionBar = getSupportActionBar();
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);

                FragmentManager fragmentManager = getFragmentManager();
                // replace removes whatever fragment is already in layout_container, so the
                // container holds one settings fragment at a time.
                fragmentManager.beginTransaction().replace(R.id.layout_container, new SettingPrefFragment()).commit();

// 呼び出し元へ返す Intent
                Intent intent = new Intent();
                // 戻り値を設定
                setResult(RESULT_CANCELED, intent);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                boolean retval;

                // ナビゲーション ハンドル。
                if (itemId == android.R.id.home) {
                        // Finishing here keeps the result that was set last, which is
                        // RESULT_CANCELED from onCreate, because a confirmed clear finishes the
                        // activity itself.
                        finish();
                        retval = true;
                } else {
                        retval = super.onOptionsItemSelected(item);
                }
                return retval;
        }

}
