// Stand-in for the Azure Mobile Services SDK: a request as filters see it (passed through only).
package com.microsoft.windowsazure.mobileservices.http;

public interface ServiceFilterRequest {
}
