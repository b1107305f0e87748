// Stand-in for Google Play Services (common.api): PendingResult. The callback is delivered on the
// main looper, as the real one does for a client built on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
