// Stand-in for the Azure Mobile Services SDK: a table query (GET tables/{name}?k=v&$skip=&$top=).
package com.microsoft.windowsazure.mobileservices.table.query;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.util.ArrayList;
import java.util.List;

public class ExecutableJsonQuery {
    private final MobileServiceClient mClient;
    private final String mPath;
    private final List<Pair<String, String>> mParameters = new ArrayList<>();

    public ExecutableJsonQuery(MobileServiceClient client, String path) {
        mClient = client;
        mPath = path;
    }

    public ExecutableJsonQuery parameter(String name, String value) {
        mParameters.add(new Pair<>(name, value));
        return this;
    }

    /**
     * Each call appends another $skip or $top pair, so repeated calls send both; the Azure Mobile
     * Services SDK keeps one value, the last one set.
     */
    public ExecutableJsonQuery skip(int count) {
        return parameter("$skip", String.valueOf(count));
    }

    public ExecutableJsonQuery top(int count) {
        return parameter("$top", String.valueOf(count));
    }

    public void execute(final TableJsonQueryCallback callback) {
        mClient.request("GET", mPath, mParameters, null, new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response) {
                callback.onCompleted(jsonElement, exception, response);
            }
        });
    }
}
