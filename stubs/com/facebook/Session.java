// Stand-in for the Facebook SDK v3 (not the real SDK): opening a session signs in, on the main
// looper, the account in the file named by System property "fixi.facebook.account"; with none
// named the session ends CLOSED_LOGIN_FAILED as a cancelled login does. No login UI, no network; the
// activity still gets the login screen's result (request code 64206), as with the real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.List;

import fixistubs.SignInAccount;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static Session activeSession;

    private final Context context;
    private SessionState state;
    private JSONObject account;

    public Session(Context context) {
        this.context = context.getApplicationContext();
        // Only a flag is cached, not a token, so CREATED_TOKEN_LOADED here means only that an
        // earlier open succeeded.
        state = tokenCache().getBoolean("token", false) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public void openForRead(final OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + state);
        }
        state = SessionState.OPENING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != SessionState.OPENING) {
                    return;
                }
                account = SignInAccount.load(SignInAccount.FACEBOOK);
                Exception error = null;
                if (account != null) {
                    state = SessionState.OPENED;
                    tokenCache().edit().putBoolean("token", true).commit();
                } else {
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    error = new FacebookOperationCanceledException("Log in attempt aborted.");
                }
                // The callback hears only the final state, once, while the real SDK also reports
                // OPENING and later changes.
                if (request.callback != null) {
                    request.callback.call(Session.this, state, error);
                }
                if (request.activity != null) {
                    loginScreenResult(request.activity, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                }
            }
        });
    }

    private static void loginScreenResult(Activity activity, int resultCode) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, new Intent());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sign-in has already finished when the login screen's result arrives, so there is nothing left to handle. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * No status callback hears of this close, unlike the real SDK.
     */
    public void closeAndClearTokenInformation() {
        tokenCache().edit().clear().commit();
        account = null;
        state = SessionState.CLOSED;
    }

    /** The signed-in account (null unless open); read by Request and WebDialog. */
    public JSONObject getAccount() {
        return isOpened() ? account : null;
    }

    private SharedPreferences tokenCache() {
        return context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {

        private final Activity activity;
        private StatusCallback callback;
        private List<String> permissions;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
