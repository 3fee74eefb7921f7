package com.talvotra.fixi.helpers;

/**
 * An interface to handle user logged in action through Azure.
 */

public interface LoggedInHelper {
    /**
     * Implementations may throw any Exception, which callers must handle.
     */
    void userLoggedIn(String idProvider, String loginToken, String username, String email, String pincode, int logintype, String deviceToken) throws Exception;
}
