// Stand-in for Google+ (not the real SDK): the People and Account APIs answer from the signed-in
// account (see GoogleApiClient); loadVisible gives its friends on the main looper. No network.
package com.google.android.gms.plus;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    private static JSONObject account(GoogleApiClient client) {
        return client != null ? client.getAccount() : null;
    }

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            JSONObject account = account(client);
            return account == null ? null : StandInPerson.fromJson(account);
        }

        // Ignores pageToken and gives every friend in one result, where the real API pages through
        // them.
        @Override
        public PendingResult<LoadPeopleResult> loadVisible(final GoogleApiClient client, String pageToken) {
            return new PendingResult<LoadPeopleResult>() {
                @Override
                public void setResultCallback(final ResultCallback<? super LoadPeopleResult> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(loadFriends(client));
                        }
                    });
                }
            };
        }
    };

    /** Read when the result is due, so a connection started just before has completed. */
    private static People.LoadPeopleResult loadFriends(GoogleApiClient client) {
        JSONObject account = account(client);
        final Status status = new Status(account == null ? CommonStatusCodes.SIGN_IN_REQUIRED : CommonStatusCodes.SUCCESS);
        List<Person> people = new ArrayList<>();
        JSONArray friends = account == null ? null : account.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            people.add(StandInPerson.fromJson(friends.optJSONObject(i)));
        }
        final PersonBuffer buffer = new PersonBuffer(people);
        return new People.LoadPeopleResult() {
            @Override
            public PersonBuffer getPersonBuffer() {
                return buffer;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            JSONObject account = account(client);
            return account == null ? null : account.optString("email", null);
        }

        // Does nothing here, whereas the real call clears the account Google Play services keeps
        // as this app's default.
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    };
}
