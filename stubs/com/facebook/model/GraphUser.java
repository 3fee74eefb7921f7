// Stand-in for the Facebook SDK v3 (not the real SDK): the Graph API user object.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getName();
}
