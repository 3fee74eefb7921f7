// Stand-in for Google Play services (not the real SDK): an API result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
