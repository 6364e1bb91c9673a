/*
 * Checks whether text parses as a JSON array or as a JSON object using org.json; any exception
 * during parsing gives false.
 */
package jp.co.midavex.core;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtil {

	public static boolean isJsonArray(String text) {
		JSONArray arr = null;
		try {
			arr = new JSONArray(text);
		}catch(Exception e) {
			return false;
		}
		return (arr instanceof JSONArray);
	}
	
	public static boolean isJsonObject(String text) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(text);
		}catch(Exception e) {
			return false;
		}
		return (obj instanceof JSONObject);
	}

}
