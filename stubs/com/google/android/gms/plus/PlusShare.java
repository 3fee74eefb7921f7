// Stand-in for Google+ (not the real SDK): builds the share intent (ACTION_SEND to the Google+
// app's package, with the recipients' ids and the content URL as extras).
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {

    public static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";
    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

    private PlusShare() {
    }

    public static Person createPerson(String id, String displayName) {
        return new StandInPerson(id, displayName, null);
    }

    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        /**
         * The user argument is ignored in this stub, while the real Builder also puts the sender's
         * id and the recipients' display names into the intent.
         */
        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<>();
            for (Person person : recipients) {
                ids.add(person.getId());
            }
            intent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
            return this;
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
