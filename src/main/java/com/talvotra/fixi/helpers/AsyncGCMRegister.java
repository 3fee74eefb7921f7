/*
 * Runs GCM registration off the main thread. doInBackground registers with the sender id from
 * resources and saves the returned id through PreferenceHelper. onPostExecute then calls the
 * callback on the main thread, whether registration succeeded or failed.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talvotra.fixi.R;

import java.io.IOException;

/**
 * Registers the device with GCM and stores the registration id under "gsmRegistrationID".
 */
public class AsyncGCMRegister extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final ICallBackGeneral mCallBack;

    public AsyncGCMRegister(Context context, ICallBackGeneral callBack) {
        // Only the application context is kept, so the running task holds no reference to a
        // short-lived activity.
        mContext = context.getApplicationContext();
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(mContext)
                    .register(mContext.getString(R.string.gcm_sender_id));
            PreferenceHelper.putString("gsmRegistrationID", registrationId);
            return registrationId;
        } catch (IOException e) {
            // On failure nothing is stored and null is returned, but the callback still runs.
            DebugHelper.e("AsyncGCMRegister", String.valueOf(e));
            return null;
        }
    }

    @Override
    protected void onPostExecute(String registrationId) {
        if (mCallBack != null) {
            // The registration id is not passed to the callback; it can only be read back from the
            // preferences.
            mCallBack.callBackGeneral();
        }
    }
}
