package jp.co.midavex.core;

import android.content.res.Configuration;

import java.util.Locale;

/**
 * Returns the locale of the current configuration, or null if there is none.
 */
public final class LocaleUtil {
	public static Locale getLocale(){
    	Configuration configuration = ApplicationHub.getConfiguration();
    	// Null when ApplicationHub has no configuration, so callers must handle it.
    	return (configuration == null) ? null : configuration.locale;
	}
}
