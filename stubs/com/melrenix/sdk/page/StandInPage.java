// Stand-in for the whiteboard web page inside a web view, which the SDK talks to through its
// JavaScript bridge (Robolectric's WebView runs no JavaScript). It only answers and records:
// sdk.getLifecycle gives the page's document id, every other call echoes the scope it carries.
package com.melrenix.sdk.page;

import android.os.Handler;
import android.os.Looper;

import com.melrenix.sdk.JsBridgeInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import wendu.dsbridge.special.OnReturnValue;

public class StandInPage implements JsBridgeInterface {
    /** What reached the page, in order: calls with their arguments, scripts, focus calls, objects. */
    public final List<String> received = new ArrayList<>();
    private final Map<String, String> answers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int loads = 1;

    /** The document id of the page now loaded. */
    public String documentId() { return "page-" + loads; }

    /** Loads the page anew, as a reload or a navigation does: it gets the next document id. */
    public void load() { loads++; }

    /** Sets the value text a method answers with; null makes the method never answer. */
    public void answer(String method, String value) { answers.put(method, value); }

    /** A message of the page's own, as unwrap and stateEvent take it. */
    public String message(long generation, Object value) {
        try {
            JSONObject scope = new JSONObject().put("documentId", documentId()).put("generation", generation);
            return new JSONObject().put("scope", scope).put("value", value).toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Override public void addJavascriptObject(Object object, String namespace) { received.add("object " + namespace); }

    @Override public <T> void callHandler(String method, Object[] args, OnReturnValue<T> callback) {
        received.add(method + " " + new JSONArray(Arrays.asList(args == null ? new Object[0] : args)));
        if (callback == null || (answers.containsKey(method) && answers.get(method) == null)) return;
        JSONObject answer = new JSONObject();
        try {
            if (method.equals("sdk.getLifecycle")) {
                answer.put("value", new JSONObject().put("documentId", documentId()).toString());
            } else {
                answer.put("scope", ((JSONObject) args[0]).get("__whiteScope"));
                answer.put("value", answers.getOrDefault(method, "{}"));
            }
        } catch (Exception e) { throw new IllegalStateException(e); }
        @SuppressWarnings("unchecked")
        OnReturnValue<Object> cb = (OnReturnValue<Object>) callback;
        handler.post(() -> cb.onValue(answer.toString()));
    }

    @Override public <T> void callHandler(String method, OnReturnValue<T> callback) { callHandler(method, null, callback); }
    @Override public void callHandler(String method, Object[] args) { callHandler(method, args, null); }
    @Override public void evaluateJavascript(String script) { received.add("script " + script); }
    @Override public void callFocusView() { received.add("focus"); }
}
