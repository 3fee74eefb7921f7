// Stand-in for Google+ (not the real SDK): the Account API (Plus.AccountApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient client);

    void clearDefaultAccount(GoogleApiClient client);
}
