/*
 * Stand-in for the Leiting SDK's result callback (the SDK is not served): called members only.
 */
package com.leiting.sdk.callback;

public interface Callable<T> {
    void call(T arg);
}
