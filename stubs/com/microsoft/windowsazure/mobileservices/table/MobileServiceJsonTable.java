// Stand-in for the Azure Mobile Services SDK: a server table reached at tables/{name}.
package com.microsoft.windowsazure.mobileservices.table;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.query.ExecutableJsonQuery;

import java.util.List;

public class MobileServiceJsonTable {
    private final String mName;
    private final MobileServiceClient mClient;

    public MobileServiceJsonTable(String name, MobileServiceClient client) {
        mName = name;
        mClient = client;
    }

    public void insert(JsonObject element, TableJsonOperationCallback callback) {
        insert(element, null, callback);
    }

    public void insert(JsonObject element, List<Pair<String, String>> parameters, TableJsonOperationCallback callback) {
        mClient.request("POST", "tables/" + mName, parameters, element, toObject(callback));
    }

    public void update(JsonObject element, TableJsonOperationCallback callback) {
        JsonElement id = element.get("id");
        // When the element has no id, this stub still sends the PATCH to the bare table path,
        // unlike the Azure Mobile Services SDK, which reports an error for an element without an
        // id.
        String path = "tables/" + mName + (id == null || id.isJsonNull() ? "" : "/" + id.getAsString());
        mClient.request("PATCH", path, null, element, toObject(callback));
    }

    public ExecutableJsonQuery parameter(String name, String value) {
        return new ExecutableJsonQuery(mClient, "tables/" + mName).parameter(name, value);
    }

    private static ApiJsonOperationCallback toObject(final TableJsonOperationCallback callback) {
        return new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response) {
                callback.onCompleted(jsonElement != null && jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null,
                        exception, response);
            }
        };
    }
}
