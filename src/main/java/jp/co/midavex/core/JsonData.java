package jp.co.midavex.core;

import org.json.JSONObject;

/**
 * A JSON object; text that is not a JSON object gives an empty one.
 */
public class JsonData {

    protected JSONObject json = new JSONObject();

    public JsonData() {
    }

    public JsonData(String text) {
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            Logger.error(JsonData.class, "JsonData", "failed to parse '%s'.", text);
        }
    }

    public static boolean isEmpty(JsonData data) {
        return data == null || data.json.length() == 0;
    }

    public final JSONObject toJson() {
        return json;
    }
}
