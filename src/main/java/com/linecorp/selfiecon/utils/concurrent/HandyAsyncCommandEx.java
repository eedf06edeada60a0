package com.linecorp.selfiecon.utils.concurrent;

/**
 * A piece of background work and its result callback. executeExceptionSafely runs off the main
 * thread; the callbacks run on the main thread.
 * <p>
 * Callers either override onResult, or onSuccess/onFailure/onException, which the default
 * onResult picks from: an exception goes to onException, otherwise the returned flag chooses
 * onSuccess or onFailure.
 */
public interface HandyAsyncCommandEx {

    boolean executeExceptionSafely() throws Exception;

    default void onResult(boolean result, Exception exception) {
        if (exception != null) {
            onException(exception);
        } else if (result) {
            onSuccess();
        } else {
            onFailure();
        }
    }

    default void onSuccess() {
    }

    default void onFailure() {
    }

    default void onException(Exception exception) {
    }
}
