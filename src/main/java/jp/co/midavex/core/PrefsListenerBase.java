package jp.co.midavex.core;

import android.content.SharedPreferences;

/**
 * Declares a static slot for a preference change listener, which stays null until something
 * assigns it.
 */
public class PrefsListenerBase extends PrefsBase {
	
	protected static SharedPreferences.OnSharedPreferenceChangeListener
		changeListener = null;

}
