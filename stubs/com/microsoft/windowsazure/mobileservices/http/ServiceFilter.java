// Stand-in for the Azure Mobile Services SDK: a filter every request passes through.
package com.microsoft.windowsazure.mobileservices.http;

import com.google.common.util.concurrent.ListenableFuture;

public interface ServiceFilter {
    ListenableFuture<ServiceFilterResponse> handleRequest(ServiceFilterRequest request, NextServiceFilterCallback next);
}
