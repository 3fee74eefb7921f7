// Stand-in for the Azure Mobile Services SDK: hands a request to the next filter (or the network).
package com.microsoft.windowsazure.mobileservices.http;

import com.google.common.util.concurrent.ListenableFuture;

public interface NextServiceFilterCallback {
    ListenableFuture<ServiceFilterResponse> onNext(ServiceFilterRequest request);
}
