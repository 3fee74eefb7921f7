// Stand-in for the Azure Mobile Services SDK (custom API callback); see MobileServiceClient.
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

public interface ApiJsonOperationCallback {
    void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response);
}
