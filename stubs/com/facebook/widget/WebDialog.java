// Stand-in for the Facebook SDK v3 (not the real SDK): the "apprequests" dialog, without UI. show()
// completes on the main looper: with a "request" id when every "to" id is a friend of the signed-in
// account (see Session), cancelled when "to" is empty, otherwise with an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final String action;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Builder builder) {
        session = builder.session;
        action = builder.action;
        parameters = builder.parameters == null ? new Bundle() : builder.parameters;
        listener = builder.listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = null;
                FacebookException error = null;
                try {
                    values = complete();
                } catch (FacebookException e) {
                    error = e;
                }
                if (listener != null) {
                    listener.onComplete(values, error);
                }
            }
        });
    }

    private Bundle complete() {
        JSONObject account = session == null ? null : session.getAccount();
        if (account == null) {
            // A session that is not open is reported to the listener here, while the real Builder
            // throws as soon as it is given one.
            throw new FacebookException("Session is not open");
        }
        // Only app requests are handled, while the real SDK shows any named dialog.
        if (!"apprequests".equals(action)) {
            throw new FacebookException("Unsupported dialog " + action);
        }
        List<String> to = new ArrayList<>();
        String toParam = parameters.getString("to");
        if (toParam != null) {
            for (String id : toParam.split(",")) {
                if (!id.trim().isEmpty()) {
                    to.add(id.trim());
                }
            }
        }
        if (to.isEmpty()) {
            throw new FacebookOperationCanceledException("User canceled the request");
        }
        Set<String> friendIds = new HashSet<>();
        JSONArray friends = account.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            if (friend != null) {
                friendIds.add(friend.optString("id"));
            }
        }
        Bundle values = new Bundle();
        for (int i = 0; i < to.size(); i++) {
            if (!friendIds.contains(to.get(i))) {
                throw new FacebookException("Not a friend: " + to.get(i));
            }
            values.putString("to[" + i + "]", to.get(i));
        }
        // The request id is made locally from a random number, in place of one the server returns.
        values.putString("request", String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE)));
        return values;
    }

    public static class Builder {

        private final Session session;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The context is ignored, since no dialog is shown.
         */
        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.session = session;
            this.action = action;
            this.parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }
}
