// Stand-in for Google Play services (not the real SDK): an API result still to come.
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    void setResultCallback(ResultCallback<? super R> callback);
}
