// Part of the Google+ stand-in (not the real SDK): a Person made from the signed-in account file
// (see GoogleApiClient) or from PlusShare.createPerson. Image URLs end in "?sz=50" as Google's do.
package com.google.android.gms.plus;

import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

final class StandInPerson implements Person {

    private final String id;
    private final String displayName;
    private final String imageUrl;

    StandInPerson(String id, String displayName, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.imageUrl = imageUrl;
    }

    static StandInPerson fromJson(JSONObject json) {
        String picture = json.optString("picture");
        return new StandInPerson(json.optString("id", null), json.optString("name", null),
                picture + (picture.contains("?") ? "&" : "?") + "sz=50");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Image getImage() {
        if (imageUrl == null) {
            return null;
        }
        return new Image() {
            @Override
            public String getUrl() {
                return imageUrl;
            }
        };
    }
}
