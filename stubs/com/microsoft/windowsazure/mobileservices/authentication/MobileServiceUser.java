// Stand-in for the Azure Mobile Services SDK: the signed-in user ("provider:id") and its token.
package com.microsoft.windowsazure.mobileservices.authentication;

public class MobileServiceUser {
    private final String mUserId;
    private String mAuthenticationToken;

    public MobileServiceUser(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        mAuthenticationToken = authenticationToken;
    }
}
