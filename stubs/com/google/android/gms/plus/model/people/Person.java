// Stand-in for Google+ (not the real SDK): a person (the signed-in user or a friend).
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
