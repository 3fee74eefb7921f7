// Stand-in for the Azure Mobile Services SDK (table query callback).
package com.microsoft.windowsazure.mobileservices.table;

import com.google.gson.JsonElement;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

public interface TableJsonQueryCallback {
    void onCompleted(JsonElement result, Exception exception, ServiceFilterResponse response);
}
