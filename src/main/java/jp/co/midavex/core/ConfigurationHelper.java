/*
 * Returns the Configuration from the resources of ContextHolder's context. It returns null when no
 * context is available, the context is null or it has no resources.
 */
package jp.co.midavex.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class ConfigurationHelper extends ServiceChain1 {

	public static Configuration getConfiguration() {
		Configuration ret = null;
		Resources res = null;

		if (ContextHolder.isAvailable() == false) {

		} else {
			Context context = ContextHolder.getContext();
			if (context == null) {
		
			} else {
				res = context.getResources();
			}
		}
		if (res == null) {

		} else {
			ret = res.getConfiguration();
		}
		return ret;
	}

}
