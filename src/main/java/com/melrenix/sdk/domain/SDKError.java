package com.melrenix.sdk.domain;

import org.json.JSONObject;

/** An error of the SDK, named by its message. */
public class SDKError extends Exception {
    public SDKError(String message) { super(message); }

    /** The error named by text of the form {"__error":{"message":…}}, or null for any other text. */
    public static SDKError promiseError(String text) {
        if (text == null) return null;
        try {
            return new SDKError(new JSONObject(text).getJSONObject("__error").getString("message"));
        } catch (Exception ignored) { return null; }
    }
}
