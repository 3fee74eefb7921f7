// Stand-in for the Azure Mobile Services SDK: the social providers a server-side login could use.
package com.microsoft.windowsazure.mobileservices.authentication;

public enum MobileServiceAuthenticationProvider {
    Facebook, Google
}
