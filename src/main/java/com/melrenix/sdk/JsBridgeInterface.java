package com.melrenix.sdk;

import wendu.dsbridge.special.OnReturnValue;

/** The JavaScript bridge to the page inside one web view. */
public interface JsBridgeInterface {
    void addJavascriptObject(Object object, String namespace);
    <T> void callHandler(String method, Object[] args, OnReturnValue<T> callback);
    <T> void callHandler(String method, OnReturnValue<T> callback);
    void callHandler(String method, Object[] args);
    void evaluateJavascript(String script);
    void callFocusView();
}
