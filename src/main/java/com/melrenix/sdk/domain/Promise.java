package com.melrenix.sdk.domain;

/** What the caller of an asynchronous operation hands in to get its result or its error. */
public interface Promise<T> {
    void then(T t);
    void catchEx(SDKError error);
}
