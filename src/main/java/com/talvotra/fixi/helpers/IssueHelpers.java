/*
 * Helper logic for issue lists. It converts server JSON into ModelFixiIssue objects, stores them
 * in a local issues table through DaoIssue, reads them back by list type, and starts
 * ServiceDownloadIssues when a type has no stored rows. A list type is an int: 0, 1, 2 and 4 map
 * to the own, neighbour, all and anonymous flag columns. Each row keeps one flag per list, so an
 * issue can belong to several lists at once. The class also calls the support and neighbourhood
 * web services, adjusts counters on a model, opens share choosers and logs events through Answers.
 */
package com.talvotra.fixi.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.IssueDetailActivity;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.ButteryProgressBar;
import com.talvotra.fixi.db.dao.DaoAnonymIssues;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.models.ModelAnonymIssue;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.service.ServiceDownloadIssues;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueHelpers {
    /**
     * Shared instance returned by getSingleTon and created on its first call. The class has no
     * instance fields, so all state lives in the database and in preferences.
     */
    private static IssueHelpers issueHelpers = null;

    /**
     * Receives the issue id and the server's status flag. The status is false whenever the
     * response fails the validity check.
     */
    public interface ISupportCallback {
        void callBackSupport(int issueid, boolean status);
    }

    /**
     * Called only with true, after the server accepts a pincode. A refused pincode or an invalid
     * response does not call it.
     */
    public interface INeighboorChangeCallback {
        void callBackNeghboorChange(boolean isNeighboorChangeSuccess);
    }

    public static IssueHelpers getSingleTon() {
        if (issueHelpers == null)
            issueHelpers = new IssueHelpers();
        return issueHelpers;
    }

    public void incrementSupportedCount(ModelFixiIssue issueUtil) {
        // A null count is read as 0 and the text is parsed as a decimal int, so "4" becomes "5"
        // and null becomes "1". Non-numeric text throws NumberFormatException.
        int totalSupprots = issueUtil.getTotalSupports() == null ? 0 : Integer.parseInt(issueUtil.getTotalSupports());
        issueUtil.setTotalSupports(String.valueOf(totalSupprots + 1));
    }

    public void decrementSupportedCount(ModelFixiIssue issueUtil) {
        // Same parsing as incrementSupportedCount, so "4" becomes "3". The model stores counts as
        // strings, so the result is written back with String.valueOf.
        int totalSupprots = issueUtil.getTotalSupports() == null ? 0 : Integer.parseInt(issueUtil.getTotalSupports());
        issueUtil.setTotalSupports(String.valueOf(totalSupprots - 1));
    }

    public void incrementCommentCount(ModelFixiIssue issueUtil) {
        // A null comment count counts as 0, so the first comment stores "1".
        int totalComment = issueUtil.getCommentsCount() == null ? 0 : Integer.parseInt(issueUtil.getCommentsCount());
        totalComment++;
        issueUtil.setCommentsCount(String.valueOf(totalComment));
    }

    /**
     * Only a successful support changes anything. The stored row is then rewritten through
     * updateImcIssue, so only the membership column for typeIssue is touched.
     */
    public void updateIssueList(Context context, ModelFixiIssue issueUtil, int issueID, int typeIssue, boolean status) {
        if (status) {
            // The id is set before the update because updateImcIssue looks the row up by the
            // model's own issue id and keys the update by it.
            issueUtil.setIssueId(issueID);
            issueUtil.setSupported(status);
            updateImcIssue(issueUtil, typeIssue);
        }
    }

    /**
     * Call the issue support service
     *
     * @param issueId
     * @param mAuthService
     * @param activity
     * @param iSupportCallBack
     */
    public void webserviceSupport(final int issueId, AuthService mAuthService, final Activity activity,
                                  final ISupportCallback iSupportCallBack) {
        // The result reaches the caller only through iSupportCallBack when the service call
        // completes; this method returns before that.
        mAuthService.supportIssue(issueId, new TableJsonOperationCallback() {
            @Override
            public void onCompleted(JsonObject jsonObject, Exception exception, ServiceFilterResponse serviceFilterResponse) {
                if (AzureApiResponseHelper.isResponseValid(activity, serviceFilterResponse, exception)) {
                    // Reads the boolean status member of the response object. The crouton is shown
                    // only when it is true, but the callback and the analytics event follow either
                    // way.
                    boolean status = jsonObject.get("status").getAsBoolean();
                    if (status) {
                        CroutonUtils.showCroutonMessage(activity, activity.getString(R.string.support), CroutonUtils.CROUTON_STYLE_INFO);
                    }
                    iSupportCallBack.callBackSupport(issueId, status);

                    logCustomEventInAnswers(activity);
                } else {
                    // A failed or invalid response reports false, the same value as a refused
                    // support.
                    iSupportCallBack.callBackSupport(issueId, false);
                }
            }
        });
    }

    /**
     * Tags the support event with the screen it came from: IssueDetailActivity counts as the
     * details screen, and every other activity as the list screen.
     */
    private void logCustomEventInAnswers(Activity activity) {
        String screen_name = "Issue List Screen";
        if (activity instanceof IssueDetailActivity)
            screen_name = "Issue Details Screen";
        Answers.getInstance().logCustom(new CustomEvent("Action on Issue")
                .putCustomAttribute("Key Action", "Support to Issue")
                .putCustomAttribute("Key Sreen Name", screen_name));
    }

    /**
     * @param issueUtil-get the issue raw data from this util
     */
    public void shareIssueData(Context context, ModelFixiIssue issueUtil) {
        String strLink = context.getString(R.string.share_play_store_link);
        strLink += "\n" + context.getString(R.string.playstore_link);
        String shareMessage = context.getString(R.string.share_issue_data_text);
        // The issue URL is built from the issue id and appended to the share text. The store link
        // lines are appended last.
        shareMessage += context.getResources().getString(R.string.lbl_issue_reported_url_link, String.valueOf(issueUtil.getIssueId()));
        // The chooser lets the user pick the target app. The share event below is logged as soon
        // as the chooser is started, whether or not anything is sent.
        Intent sendIntent = getShareIntent(context);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + strLink);
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));

        Answers.getInstance().logShare(new ShareEvent()
                .putMethod("Share an Issue"));
    }

    public void shareAppRequest(Context context) {
        Intent sendIntent = getShareIntent(context);
        // The app text and the store link are separated by a blank line (two newlines).
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getText(R.string.share_app_data_text) + "\n\n" +
                context.getResources().getText(R.string.playstore_link));
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));

        Answers.getInstance().logShare(new ShareEvent()
                .putMethod("Share App"));
    }

    /**
     * Base intent for both share methods: ACTION_SEND with a plain text type and the app name as
     * EXTRA_TITLE. Callers add EXTRA_TEXT themselves.
     */
    private Intent getShareIntent(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.app_name));
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Reads the per-type loading flag from preferences. Any type other than 0, 1, 2 or 4 reports
     * false.
     */
    public boolean isIssuesLoading(int typeIssue) {
        boolean isLoading = false;
        switch (typeIssue) {
            case 2:
                isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_ALL_ISSUE");
                break;
            case 0:
                isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_OWN_ISSUE");
                break;
            case 1:
                isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_NEIGHBOOR_ISSUE");
                break;
            case 4:
                isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_ANONYM_ISSUE");
                break;
            default:
                break;
        }
        return isLoading;
    }


    public void showLoadingData(View mEmptyView, ButteryProgressBar mProgressbar) {
        if (mEmptyView != null) {
            // Assumes the empty view contains lblReportIssue. Only that label is hidden; the empty
            // view keeps its own visibility.
            View reportTextView = mEmptyView.findViewById(R.id.lblReportIssue);
            reportTextView.setVisibility(View.GONE);
        }

        if (mProgressbar != null) {
            // Both steps are skipped when no progress bar is given.
            mProgressbar.setVisibility(View.VISIBLE);
            mProgressbar.start();
        }
    }


    public void hideLoadingData(View mView, ButteryProgressBar mProgressbar) {
        if (mProgressbar != null) {
            // Stops the animation first, then hides the bar; a null bar is left alone.
            mProgressbar.stop();
            mProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Method to download fixi issues such as own, neighboor and all
     *
     * @param isCallForRefresh - if true then items will be deleted first and a fresh call will be made else data will be got from DB
     * @param typeIssue    - type of issue own || neighboor || all
     * @param skipIndex        - Offset value to specify the page to be downloaded from.
     */
    public void callServiceDownload(View mEmptyView, Context context, boolean isCallForRefresh,
                                    int typeIssue, int skipIndex) {
        // Refresh clears only the rows of the requested list. Types 0, 1 and 4 delete rows whose
        // own, neighbour or anonymous flag is set; type 2 or any other value deletes the whole
        // table.
        if (isCallForRefresh) {
            DaoIssue mDaoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(), (((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance()).getSQLiteDatabase());

            if (typeIssue == 0)
                mDaoIssue.deleteByField(DaoIssue.COLUMN_IS_OWN, String.valueOf(BooleanUtils.boolToInt(true)));
            else if (typeIssue == 1)
                mDaoIssue.deleteByField(DaoIssue.COLUMN_IS_NEIGHBOOR, String.valueOf(BooleanUtils.boolToInt(true)));
            else if (typeIssue == 4)
                mDaoIssue.deleteByField(DaoIssue.COLUMN_IS_ANONYM, String.valueOf(BooleanUtils.boolToInt(true)));
            else
                mDaoIssue.deleteAll();
        }

        // A download starts only when no stored rows match the type. Example: a refresh with type
        // 1 deletes the neighbour rows, the read then finds none, and the service starts at
        // skipIndex. Without a refresh and with cached neighbour rows, nothing is started.
        List<ModelFixiIssue> mListIsuue = readIssuesType(typeIssue);
        if (mListIsuue == null || mListIsuue.isEmpty()) {
            Intent serviceDownload = ServiceDownloadIssues.getIntent(context, typeIssue, skipIndex);
            // startService returns at once, and this method does not wait for the download.
            context.startService(serviceDownload);
        }
    }

    /**
     * @param isCallForRefresh- true if items has to be deleted first and called for fresh
     * @param typeIssue
     * @param lat
     * @param lon
     * @param sortOn
     * @param sortOrder
     * @param skipIndex
     * @return true when the download was started, false when cached rows of this type suppressed it
     */
    public boolean callServiceDownload(Context context, boolean isCallForRefresh, int typeIssue,
                                    double lat, double lon, String sortOn, String sortOrder, int skipIndex) {
        // Unlike the other overload, a refresh here empties the whole table for any type, so rows
        // of the other lists are removed too.
        if (isCallForRefresh) {
            DaoIssue mDaoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(), (((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance()).getSQLiteDatabase());

            /*Remove all the records from the DB*/
            mDaoIssue.deleteAll();
        }

        List<ModelFixiIssue> mListIsuue = readIssuesType(typeIssue);
        if (mListIsuue == null || mListIsuue.isEmpty()) {
            // Passes the location and sort settings through to the service intent, with an empty
            // string as the last argument.
            Intent serviceDownload = ServiceDownloadIssues.getIntent(context, typeIssue, lat, lon, sortOn,
                    sortOrder, skipIndex, "");
            context.startService(serviceDownload);
            return true;
        }
        return false;
    }


    public List<ModelFixiIssue> readIssuesType(int typeIssue) {
        // A new DaoIssue is built on each call, over the database from the application's helper.
        DaoIssue mDaoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(), (((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance()).getSQLiteDatabase());

        // Example: type 2 selects rows whose all flag equals boolToInt(true). For a type that
        // getWhereClause does not map, the clause is null.
        final String query = "SELECT * FROM " + DaoIssue.TABLE_NAME + " WHERE " + getWhereClause(typeIssue);
        return mDaoIssue.rawQuery(query);
    }

    /**
     * insert all type of supported imc model class to database
     * for own it will add to own column.similarly for nieghb and all.
     */


    public void insertIntoDataBase(Context context, List<ModelFixiIssue> imcModels, int typeIssue) {
        // Uses the caller's context for the DAO but the application's shared database.
        DaoIssue mDaoIssue = new DaoIssue(context, (((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance()).getSQLiteDatabase());
        for (ModelFixiIssue mImcItem : imcModels) {
            // Existing ids go through updateImcIssue, so only this type's flag is written and
            // memberships in other lists survive. New ids are created with every column the model
            // holds.
            if (mDaoIssue.exists(DaoIssue.COLUMN_ISSUE_ID, String.valueOf(mImcItem.getIssueId()))) {
                updateImcIssue(mImcItem, typeIssue);
            } else {
                mDaoIssue.create(mImcItem);
            }
        }
    }

    public void insertAnonymIssueInDB(Context context, int issueID) {
        DaoAnonymIssues mDaoIssue = new DaoAnonymIssues(context, (((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance()).getSQLiteDatabase());
        ModelAnonymIssue mAnonymIssue = new ModelAnonymIssue();
        mAnonymIssue.setIssueId(issueID);
        mDaoIssue.create(mAnonymIssue);
    }


    /**
     * The ContentValues hold every membership column from the model. The model usually has only
     * its own type flag set, so writing the other flags as-is would clear the row's membership in
     * other lists. Hence only the column for typeIssue is kept.
     */
    public void updateImcIssue(ModelFixiIssue mImcItem, int typeIssue) {
        DaoIssue mDaoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(), (((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance()).getSQLiteDatabase());

        if (mDaoIssue.exists(DaoIssue.COLUMN_ISSUE_ID, String.valueOf(mImcItem.getIssueId()))) {
            // values maps the whole model, including all four flag columns, so the removals below
            // decide which flags reach the row. Example: type 1 on a row already flagged own keeps
            // its own flag and takes its neighbour flag from the model.
            ContentValues contentValues = mDaoIssue.values(mImcItem);
            if (typeIssue == 0) {
                contentValues.remove(DaoIssue.COLUMN_IS_NEIGHBOOR);
                contentValues.remove(DaoIssue.COLUMN_IS_ALL);
                contentValues.remove(DaoIssue.COLUMN_IS_ANONYM);
            } else if (typeIssue == 1) {
                contentValues.remove(DaoIssue.COLUMN_IS_OWN);
                contentValues.remove(DaoIssue.COLUMN_IS_ALL);
                contentValues.remove(DaoIssue.COLUMN_IS_ANONYM);
            } else if (typeIssue == 2) {
                contentValues.remove(DaoIssue.COLUMN_IS_NEIGHBOOR);
                contentValues.remove(DaoIssue.COLUMN_IS_OWN);
                contentValues.remove(DaoIssue.COLUMN_IS_ANONYM);
            } else if (typeIssue == 4) {
                contentValues.remove(DaoIssue.COLUMN_IS_NEIGHBOOR);
                contentValues.remove(DaoIssue.COLUMN_IS_OWN);
                contentValues.remove(DaoIssue.COLUMN_IS_ALL);
            } else {
                // Any unmapped type drops all four flags, so only the non-flag fields are updated.
                contentValues.remove(DaoIssue.COLUMN_IS_ALL);
                contentValues.remove(DaoIssue.COLUMN_IS_NEIGHBOOR);
                contentValues.remove(DaoIssue.COLUMN_IS_OWN);
                contentValues.remove(DaoIssue.COLUMN_IS_ANONYM);
            }
            // The update key is the issue id taken from the same values, so it must match the id
            // checked by exists above.
            mDaoIssue.update(contentValues.getAsString(DaoIssue.COLUMN_ISSUE_ID), contentValues);
        } else {
            // A new row gets every flag exactly as the model holds it.
            mDaoIssue.create(mImcItem);
        }
    }

    public String getWhereClause(int typeIssue) {
        // Null remains the result for any type other than 0, 1, 2 or 4.
        String where = null;
        // Each clause is an equality test on one flag column against boolToInt(true); for example,
        // type 0 compares the own column to that int.
        if (typeIssue == 0)
            where = DaoIssue.COLUMN_IS_OWN + "=" + BooleanUtils.boolToInt(true);
        else if (typeIssue == 1)
            where = DaoIssue.COLUMN_IS_NEIGHBOOR + "=" + BooleanUtils.boolToInt(true);
        else if (typeIssue == 2)
            where = DaoIssue.COLUMN_IS_ALL + "=" + BooleanUtils.boolToInt(true);
        else if (typeIssue == 4)
            where = DaoIssue.COLUMN_IS_ANONYM + "=" + BooleanUtils.boolToInt(true);
        return where;
    }

    /**
     * Converting the JsonArray returned from the Webservie to  a list of ModelFixiIssue objects
     * @param mApiResult
     * @param typeIssue
     * @return List of ModelFixiIssue objects
     */
    public List<ModelFixiIssue> getIssueList(JsonArray mApiResult, int typeIssue) {
        // Each array element must be a JSON object, or getAsJsonObject throws. An empty array
        // yields an empty list.
        List<ModelFixiIssue> listIssue = new ArrayList<>();
        for (int index = 0; index < mApiResult.size(); index++) {
            JsonObject jsonObject = mApiResult.get(index).getAsJsonObject();
            listIssue.add(jsonToIssueObject(jsonObject, typeIssue));
        }

        return listIssue;
    }

    /**
     * @param mJsonObject-Jsonobject that contains all the issue details
     * @param typeIssue-                 whether own|neighbor|all
     * @return
     */
    public ModelFixiIssue jsonToIssueObject(JsonObject mJsonObject, int typeIssue) {
        ModelFixiIssue issueUtil = new ModelFixiIssue();
        // Each field is copied only when its key is present, so missing keys leave the model's
        // default values.
        if (mJsonObject.has("id")) {
            issueUtil.setIssueId(mJsonObject.get("id").getAsInt());
        }

        if (mJsonObject.has("title")) {
            issueUtil.setTitle(mJsonObject.get("title").getAsString());
        }

        if (mJsonObject.has("latitude")) {
            issueUtil.setLat(mJsonObject.get("latitude").getAsDouble());
        }

        if (mJsonObject.has("longitude")) {
            issueUtil.setLon(mJsonObject.get("longitude").getAsDouble());
        }

        if (mJsonObject.has("description")) {
            issueUtil.setDescription(mJsonObject.get("description").getAsString());
        }

        if (mJsonObject.has("address")) {
            issueUtil.setAddress(mJsonObject.get("address").getAsString());
        }

        if (mJsonObject.has("totalSupport")) {
            // toString gives the element's JSON text, so the number 12 becomes "12", which the
            // counter methods can parse.
            issueUtil.setTotalSupports(mJsonObject.get("totalSupport").toString());
        }

        // The comment count prefers publicComment, then totalComment, and falls back to "0" when
        // neither is present.
        if (mJsonObject.has("publicComment")) {
            issueUtil.setCommentsCount(mJsonObject.get("publicComment").toString());
        } else if (mJsonObject.has("totalComment")) {
            issueUtil.setCommentsCount(mJsonObject.get("totalComment").toString());
        } else
            issueUtil.setCommentsCount("0");

        if (mJsonObject.has("status")) {
            issueUtil.setStatus(mJsonObject.get("status").getAsInt());
        }

        if (mJsonObject.has("acknowledgedDate")) {
            // toString returns JSON text, so a string date keeps its quotes here, unlike
            // createdDate, which is read with getAsString.
            issueUtil.setAcknowledgeDate(mJsonObject.get("acknowledgedDate").toString());
        }

        if (mJsonObject.has("resolvedDate")) {
            issueUtil.setCloseDate(mJsonObject.get("resolvedDate").toString());
        }

        if (mJsonObject.has("createdDate")) {
            issueUtil.setReportedDate(mJsonObject.get("createdDate").getAsString());
        }

        if (mJsonObject.has("imageName")) {
            issueUtil.setImageName(mJsonObject.get("imageName").getAsString());
        }

        // A missing Category becomes an empty string, but a Category present as JSON null leaves
        // the field unset.
        if (mJsonObject.has("Category")) {
            if (!mJsonObject.get("Category").isJsonNull()) {
                issueUtil.setCategory(mJsonObject.get("Category").getAsString());
            }
        } else issueUtil.setCategory("");

        // denyReason becomes an empty string when it is absent or JSON null.
        if (mJsonObject.has("denyReason") && !mJsonObject.get("denyReason").isJsonNull()) {
            issueUtil.setDenyReason(mJsonObject.get("denyReason").getAsString());
        } else issueUtil.setDenyReason("");

        /*-----Check whether logged in user has liked the issue or not------*/
        if (mJsonObject.has("isSupported")) {
            issueUtil.setSupported(mJsonObject.get("isSupported").getAsBoolean());
        }

        // Only one membership flag is set, for the list the data came from. Any other type, such
        // as 3, sets none.
        if (typeIssue == 0)
            issueUtil.setOwn(true);
        else if (typeIssue == 1) {
            issueUtil.setNeighboor(true);
        } else if (typeIssue == 2) {
            issueUtil.setAll(true);
        } else if (typeIssue == 4) {
            issueUtil.setAnonym(true);
        }
        return issueUtil;
    }


    /**
     * org.json counterpart of jsonToIssueObject, used by the notification handler. It sets no
     * membership flag, so callers set them. Its typed getters throw JSONException when a value
     * cannot be converted.
     */
    public ModelFixiIssue JSONToIssueData(JSONObject mJsonObject) throws JSONException {
        ModelFixiIssue issueUtil = new ModelFixiIssue();
        if (mJsonObject.has("id")) {
            issueUtil.setIssueId(mJsonObject.getInt("id"));
        }

        if (mJsonObject.has("title")) {
            issueUtil.setTitle(mJsonObject.getString("title"));
        }

        if (mJsonObject.has("latitude")) {
            issueUtil.setLat(mJsonObject.getDouble("latitude"));
        }

        if (mJsonObject.has("longitude")) {
            issueUtil.setLon(mJsonObject.getDouble("longitude"));
        }

        if (mJsonObject.has("description")) {
            issueUtil.setDescription(mJsonObject.getString("description"));
        }

        if (mJsonObject.has("address")) {
            issueUtil.setAddress(mJsonObject.getString("address"));
        }

        if (mJsonObject.has("totalSupport")) {
            issueUtil.setTotalSupports(mJsonObject.get("totalSupport").toString());
        }

        // Only the all-lowercase publiccomment key is read, with no fallback, so the comment count
        // stays unset when that key is absent.
        if (mJsonObject.has("publiccomment")) {
            issueUtil.setCommentsCount(mJsonObject.get("publiccomment").toString());
        }

        if (mJsonObject.has("status")) {
            issueUtil.setStatus(mJsonObject.getInt("status"));
        }

        if (mJsonObject.has("acknowledgedDate")) {
            issueUtil.setAcknowledgeDate(mJsonObject.get("acknowledgedDate").toString());
        }

        if (mJsonObject.has("resolvedDate")) {
            issueUtil.setCloseDate(mJsonObject.get("resolvedDate").toString());
        }

        if (mJsonObject.has("createdDate")) {
            issueUtil.setReportedDate(mJsonObject.getString("createdDate"));
        }

        if (mJsonObject.has("imageName")) {
            issueUtil.setImageName(mJsonObject.getString("imageName"));
        }

        // Unlike the Gson version, a missing Category or denyReason leaves the field unset rather
        // than an empty string.
        if (mJsonObject.has("Category")) {
            issueUtil.setCategory(mJsonObject.getString("Category"));
        }

        if (mJsonObject.has("denyReason")) {
            if (!mJsonObject.isNull("denyReason"))
                issueUtil.setDenyReason(mJsonObject.getString("denyReason"));
        }

        /*-----Check whether logged in user has liked the issue or not------*/
        if (mJsonObject.has("isSupported")) {
            issueUtil.setSupported(mJsonObject.getBoolean("isSupported"));
        }
        return issueUtil;
    }


    /**
     * @param pincode       - Pincode to be posted to the webservice
     * @param mAuthService- azure service name
     * @param callBack      -callback will be received after  a successful response
     */
    public void callSetNeighbourhoodService(final Activity activity, final ButteryProgressBar viewProgress,
                                            AuthService mAuthService, final String pincode, final INeighboorChangeCallback callBack) {
        // The user id comes from the stored preference. The pincode is saved locally only after
        // the server accepts it.
        mAuthService.setNeighbourhood(PreferenceHelper.getInteger("PREFERECE_USER_ID"), pincode,
                new ApiJsonOperationCallback() {
                    @Override
                    public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse serviceFilterResponse) {
                        if (AzureApiResponseHelper.isResponseValid(activity, serviceFilterResponse, exception)) {
                            // The response element must be an object with a boolean status member.
                            boolean status = jsonElement.getAsJsonObject().get("status").getAsBoolean();
                            if (status) {
                                CroutonUtils.showCroutonMessage(activity, activity.getString(R.string.crouton_pincode_submitted), CroutonUtils.CROUTON_STYLE_INFO);
                                PreferenceHelper.putString("pincode", pincode);
                                callBack.callBackNeghboorChange(true);
                            } else {
                                CroutonUtils.showCroutonMessage(activity, activity.getString(R.string.error_invalid_pincode), CroutonUtils.CROUTON_STYLE_INFO);
                            }
                        }
                        // The progress bar is stopped and hidden on every outcome, including an
                        // invalid response.
                        viewProgress.stop();
                        viewProgress.setVisibility(View.GONE);
                    }
                });
    }

}
