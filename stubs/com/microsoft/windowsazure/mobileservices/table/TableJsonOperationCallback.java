// Stand-in for the Azure Mobile Services SDK (table insert/update callback).
package com.microsoft.windowsazure.mobileservices.table;

import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

public interface TableJsonOperationCallback {
    void onCompleted(JsonObject jsonObject, Exception exception, ServiceFilterResponse response);
}
