/*
 * Handles pushes from the Azure notifications library. onReceive ignores bundles that carry a CMD
 * key and turns the rest into system notifications. An actId of 7 gives a plain notification with
 * no intent. Any other actId gives one that opens IssueDetailActivity with the bundle, and also
 * starts a background task that parses the bundle's issue JSON and writes it to the issues table.
 * sendNotification uses the context saved in onRegistered or onReceive.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.IssueDetailActivity;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotificationHandler extends NotificationsHandler {

    /**
     * Parsed from each message's actId text; Integer.parseInt throws NumberFormatException when
     * that extra is missing or not a number.
     */
    int actID = -2;
    private Context ctx;

    @Override
    public void onRegistered(Context context, String gcmRegistrationId) {
        super.onRegistered(context, gcmRegistrationId);
        ctx = context;
    }

    @Override
    public void onReceive(Context context, Bundle bundle) {

        ctx = context;
        if (bundle != null) {
            boolean isBundleFromGoogle = false;
            // The presence of a CMD key alone suppresses the notification.
            for (String key : bundle.keySet()) {
                if (key.equals("CMD")) {
                    isBundleFromGoogle = true;
                    break;
                }
            }

            if (!isBundleFromGoogle)
                sendNotification(bundle);
        }
    }

    private void sendNotification(Bundle bundle) {

        Intent intent;
        // The id is one past the stored value; it is stored so the next notification gets another.
        int notificationId = PreferenceHelper.getInteger("NOTIFICATION_ID") + 1;
        PreferenceHelper.putInteger("NOTIFICATION_ID", notificationId);

        String nhMessage = bundle.getString("message");
        actID = Integer.parseInt(bundle.getString("actId"));
        if (actID == 7) {
            // Passes a null intent and id -1 instead of the counter value, and skips the database
            // update.
            HelperNotification.showNotification(ctx, null, ctx.getResources().getString(R.string.app_name), nhMessage, -1);
        } else {
            intent = new Intent(ctx, IssueDetailActivity.class);
            intent.setType("notification");
            intent.putExtra("bundle", bundle);
            // CLEAR_TOP removes any activities above an existing IssueDetailActivity in the task
            // instead of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setAction(Commons.IntentFilters.ACTION_FROM_NOTIFICATION);

            HelperNotification.showNotification(ctx, intent, ctx.getResources().getString(R.string.app_name), nhMessage, notificationId);
            // Runs the database write off the main thread with the same actId and bundle.
            new AsyncUpdateDBForIssue(actID, bundle).execute();
        }
    }

    private class AsyncUpdateDBForIssue extends AsyncTask<Void, Void, Void> {
        Bundle bundle;
        int actID;

        public AsyncUpdateDBForIssue(int actID, Bundle bundle) {
            this.bundle = bundle;
            this.actID = actID;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ModelFixiIssue issueUtil = new ModelFixiIssue();
            try {
                // If the issue JSON fails to parse, the blank model created above is flagged and
                // written instead.
                JSONObject jsonObject = new JSONObject(bundle.getString("issue"));
                issueUtil = IssueHelpers.getSingleTon().JSONToIssueData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The all flag reaches the table only when a new row is created. For an existing row,
            // updateImcIssue with type 1 or 0 removes the all column and writes just the neighbour
            // or own flag. An actId of 3 files the issue as neighbour, and any other as own.
            issueUtil.setAll(true);
            if (actID == 3) {
                issueUtil.setNeighboor(true);
                IssueHelpers.getSingleTon().updateImcIssue(issueUtil, 1);
            } else {
                issueUtil.setOwn(true);
                IssueHelpers.getSingleTon().updateImcIssue(issueUtil, 0);
            }
            return null;
        }
    }
}
