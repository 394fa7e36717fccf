package com.ixlevan.usanewyork;

/**
 * Gets the outcome of a background task; it may be called on any thread.
 */
public interface AsyncTaskResultListener<T>
{
    void onAsyncTaskSuccess(T result);

    void onAsyncTaskError(Exception ex);
}
