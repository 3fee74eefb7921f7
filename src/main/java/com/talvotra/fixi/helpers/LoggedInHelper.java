package com.talvotra.fixi.helpers;

/**
 * An interface to handle user logged in action through Azure.
 */

public interface LoggedInHelper {
    /**
     * Implementations may throw any Exception, which callers must handle.
     */
    void userLoggedIn(String name, String emailId, String userId, String profilePicUrl, String profilePicUrlBig, int check, String loginType) throws Exception;
}
