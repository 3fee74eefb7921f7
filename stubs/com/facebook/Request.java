// Stand-in for the Facebook SDK v3 (not the real SDK): answers "/me" and "/me/invitable_friends"
// from the session's signed-in account (see Session), on the main looper; no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    /**
     * The parameters and HTTP method are dropped, while the real SDK sends both with the request.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject me = response.getGraphObject();
                callback.onCompleted(me == null ? null : GraphObject.Factory.createUser(me.getInnerJSONObject()), response);
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private Response execute() {
        JSONObject account = session == null ? null : session.getAccount();
        if (account == null) {
            return new Response(null);
        }
        try {
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            if (path.equals("me")) {
                JSONObject me = new JSONObject();
                me.put("id", account.getString("id"));
                me.put("name", account.optString("name"));
                if (account.has("email")) {
                    me.put("email", account.getString("email"));
                }
                return new Response(GraphObject.Factory.create(me));
            }
            if (path.equals("me/invitable_friends")) {
                JSONArray data = new JSONArray();
                JSONArray friends = account.optJSONArray("friends");
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    JSONObject picture = new JSONObject().put("data",
                            new JSONObject().put("url", friend.optString("picture")));
                    data.put(new JSONObject().put("id", friend.getString("id"))
                            .put("name", friend.optString("name")).put("picture", picture));
                }
                return new Response(GraphObject.Factory.create(new JSONObject().put("data", data)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad account file", e);
        }
        // Any other path answers with no object, where the real SDK would ask the Graph API.
        return new Response(null);
    }
}
