/*
 * Checks that promiseError gives an error only for an __error object holding a message, and null
 * for other JSON, a non-object __error, non-JSON text and null.
 */
package com.melrenix.sdk.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SDKErrorTest {
    @Test
    public void promiseErrorNamesOnlyAnErrorText() {
        assertEquals("RoomFull", SDKError.promiseError("{\"__error\":{\"message\":\"RoomFull\"}}").getMessage());
        assertNull(SDKError.promiseError("{\"closed\":true}"));
        assertNull(SDKError.promiseError("{\"__error\":\"RoomFull\"}"));
        assertNull(SDKError.promiseError("not json"));
        assertNull(SDKError.promiseError(null));
    }
}
