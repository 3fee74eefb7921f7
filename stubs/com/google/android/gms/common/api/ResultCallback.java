// Stand-in for Google Play services (not the real SDK): receives an API result.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
