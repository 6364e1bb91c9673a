package jp.co.midavex.core;

import java.util.HashMap;
import java.util.Map;

public class VarDumper extends BaseLogger {

	/**
	 * dumps hashmap entries at level 5.
	 * @see VarDumper::dumpMaps
	 */
	public static void dumpMap(HashMap<?,?> map) {
		if (map == null) {
			// A null map logs a note instead of throwing.
			VarDumper.dump("Hashtable is null.");
		}else{
			for (Map.Entry<?,?> entry : map.entrySet()) {
				// Key and value are passed as arguments, so a % inside them prints literally.
				Logger.logFormatted(5, "vardump", "'%s'=>'%s'", entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * dumps string array.
	 * @see VarDumper::dump
	 * @param arr
	 */
	public static void dumpArray(String[] arr) {
		if (arr == null) {
			VarDumper.dump("String[] is null.");
		}else{
			for (int i = 0; i < arr.length; i++){
				// Preformatted text reaches String.format again, so a % in an element acts as a
				// directive; an invalid one falls back to raw text.
				VarDumper.dump(String.format("'%d' => '%s'", i, arr[i]));
			}
		}
	}

	/**
	 * dumps hashmap array.
	 * @see VarDumper::dumpMap
	 */
	public static void dumpMaps(HashMap<?,?>[] maps) {
		if (maps == null) {
			// A null array logs nothing, unlike dumpMap and dumpArray.
			return;
		}else{
			for (int i = 0; i < maps.length; i++){
				Logger.dumpMap(maps[i]);
			}
		}
	}

	/**
	 * @param text forwarded to Logger::logFormatted at level 5 with the "vardump" tag
	 */
	public static void dump(String text) {
		Logger.logFormatted(5, "vardump", text);
	}
}
