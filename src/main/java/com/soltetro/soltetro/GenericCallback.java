/*
 * Async callback: each outcome brings a result object and a message.
 */
package com.soltetro.soltetro;

public interface GenericCallback {
    void onSuccess(Object result, String message);

    void onError(Object result, String message);
}
