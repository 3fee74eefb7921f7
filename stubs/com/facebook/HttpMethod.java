// Stand-in for the Facebook SDK v3 (not the real SDK): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
