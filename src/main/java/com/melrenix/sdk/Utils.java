package com.melrenix.sdk;

import java.util.Map;

import org.json.JSONObject;

final class Utils {
    private Utils() {}

    /** The JSON text of a map, such as a message scope. */
    static String toJson(Map<?, ?> map) { return new JSONObject(map).toString(); }
}
