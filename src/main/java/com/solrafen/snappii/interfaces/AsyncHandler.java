package com.solrafen.snappii.interfaces;

/**
 * Callback of an asynchronous operation: exactly one of the two methods is called with its
 * outcome.
 */
public interface AsyncHandler<T> {

    void onSuccess(T result);

    void onError(Exception e);
}
