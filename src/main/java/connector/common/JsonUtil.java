package connector.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Conversion between maps and JSON object text (org.json).
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * The map as JSON object text. Entries with a null value are left out; a null map gives "{}".
     */
    public static String toJson(Map map) {
        if (map == null) {
            return "{}";
        }
        return new JSONObject(map).toString();
    }

    /**
     * The JSON object text as a map (nested objects become maps, arrays lists). Null or blank text
     * gives an empty map; text that is not a JSON object throws org.json.JSONException.
     */
    public static Map toMap(String json) {
        if (json == null || json.trim().length() == 0) {
            return new HashMap();
        }
        return new JSONObject(json).toMap();
    }
}
