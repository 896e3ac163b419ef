/*
 * Stand-in for the Leiting SDK's account and billing listener (the SDK is not served): called
 * members only. Each result arrives as JSON text.
 */
package com.leiting.sdk.callback;

public interface ILeiTingCallback {
    void loginCallBack(String json);

    void payCallBack(String json);

    void loginOutCallBack(String json);

    void quitCallBack(String json);
}
