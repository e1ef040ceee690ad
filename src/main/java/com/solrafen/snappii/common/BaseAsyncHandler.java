package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;

/**
 * Handler that passes its outcome on to an optional delegate. Subclasses override what they need
 * and call super to forward; without a delegate success is dropped and errors are logged.
 */
public class BaseAsyncHandler<T> implements AsyncHandler<T> {
    private static final String TAG = BaseAsyncHandler.class.getSimpleName();

    private final AsyncHandler<T> delegate;

    public BaseAsyncHandler() {
        this(null);
    }

    public BaseAsyncHandler(AsyncHandler<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(T result) {
        if (delegate != null) {
            delegate.onSuccess(result);
        }
    }

    @Override
    public void onError(Exception e) {
        if (delegate != null) {
            delegate.onError(e);
        } else {
            Log.e(TAG, "Unhandled error", e);
        }
    }
}
