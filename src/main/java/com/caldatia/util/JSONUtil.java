/*
 * Reads optional string fields, returning the fallback when a key is absent or holds JSON null,
 * not a text form of null.
 */
package com.caldatia.util;

import org.json.JSONObject;

public class JSONUtil {

    public static String optString(JSONObject obj, String name) {
        return optString(obj, name, null);
    }

    public static String optString(JSONObject obj, String name, String fallback) {
        if (obj.isNull(name)) {
            return fallback;
        }

        return obj.optString(name, fallback);
    }
}
