/*
 * Returns the package name of ContextHolder's context, or logs an error and returns null when no
 * context is available.
 */
package jp.co.midavex.core;

public class AppContextHelper {

	public static String getPackageName2() {
		String ret = null;
		if (ContextHolder.isAvailable() == false) {
			Logger.error(AppContextHelper.class, "getPackageName", "failed to get context.");
		} else {
			ret = ContextHolder.getContext().getPackageName();
		}
		return ret;
	}
}
