// Stand-in for the Azure Mobile Services SDK (login callback); see MobileServiceClient.
package com.microsoft.windowsazure.mobileservices;

import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceUser;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

public interface UserAuthenticationCallback {
    void onCompleted(MobileServiceUser user, Exception exception, ServiceFilterResponse response);
}
