// Stand-in for the Azure Mobile Services SDK: the server's answer; getContent() is the raw body.
package com.microsoft.windowsazure.mobileservices.http;

public interface ServiceFilterResponse {
    String getContent();
}
