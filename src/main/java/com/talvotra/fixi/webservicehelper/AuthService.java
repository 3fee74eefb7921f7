/*
 * Gives the app's screens one shared entry point to an Azure Mobile Services backend. getSingleTon
 * creates the instance once, and its constructor builds the client and one handle per server
 * table. Each request method packs its arguments into a JSON body or a list of query parameters
 * and passes them to a table operation or a named custom API, handing the caller's callback
 * through unchanged. The session is kept in two places: the client's current user (a "provider:id"
 * string plus a token) and preference entries for provider, user ID and token. isUserAuthenticated
 * rebuilds the client user from those preferences, and setUserAndSaveData writes both places, so
 * methods that read the stored user ID need one of them to have run first.
 */
package com.talvotra.fixi.webservicehelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talvotra.fixi.activities.ScreenSlideActivity;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.UserAuthenticationCallback;
import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceAuthenticationProvider;
import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceUser;
import com.microsoft.windowsazure.mobileservices.http.NextServiceFilterCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilter;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterRequest;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceJsonTable;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AuthService {
    private final String TAG = "AuthService";
    private final String TOKEN = "token";

    /**
     * The context from the first construction; logout uses it for cookies, the "UserData"
     * preference file and starting an activity, and setContext does not replace it.
     */
    private Context mContext;

    /**
     * The single shared instance; once created, later calls to getSingleTon return it and ignore
     * their context argument.
     */
    private static AuthService mAuthService = null;
    private MobileServiceJsonTable mTableUser;
    private MobileServiceJsonTable mTableUserAddress;
    private MobileServiceJsonTable mTableIssues;
    private MobileServiceJsonTable mTableSupport;
    private MobileServiceClient mClient;
    private MobileServiceJsonTable mTableCategory;
    private MobileServiceJsonTable mTableComment;
    private MobileServiceJsonTable mTableSetting;
    private MobileServiceJsonTable mTableImage;
    private MobileServiceJsonTable mTableCountry;
    private MobileServiceAuthenticationProvider mProvider;
    private boolean mIsCustomAuthProvider = false;
    private String APPLICATION_KEY = Commons.UrlClass.BASE_APPLICATION_KEY;
    private boolean mShouldRetryAuth;
    /**
     * Page size for issue table queries, used with skip: skipRows 20 and top 10 asks for rows 21
     * to 30.
     */
    private int MAX_ISSUE_PER_CALL = 10;

    private AuthService(Context context) {
        mContext = context;

        try {
            // If BASE_URL is malformed, the exception is only printed, so mClient and every table
            // field stay null and any later request throws NullPointerException.
            mClient = new MobileServiceClient(Commons.UrlClass.BASE_URL, APPLICATION_KEY, mContext).withFilter(new MyServiceFilter());
            // Each table handle is created once here and reused by every request on that table;
            // names come from Constant.
            mTableUser = mClient.getTable(Constant.SERVER_TABLE_USER);
            mTableUserAddress = mClient.getTable(Constant.SERVER_TABLE_USER_ADDRESS);
            mTableIssues = mClient.getTable(Constant.SERVER_TABLE_ISSUE);
            mTableSupport = mClient.getTable(Constant.SERVER_TABLE_SUPPORT);
            mTableCategory = mClient.getTable(Constant.SERVER_TABLE_CATEGORY);
            mTableComment = mClient.getTable(Constant.SERVER_TABLE_COMMENT);
            mTableSetting = mClient.getTable(Constant.SERVER_TABLE_SETTING);
            mTableImage = mClient.getTable(Constant.SERVER_TABLE_IMAGE);
            mTableCountry = mClient.getTable(Constant.SERVER_TABLE_COUNTRY);

        } catch (MalformedURLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Only the first call's context is stored; to point the client at a different context later,
     * call setContext.
     */
    public static AuthService getSingleTon(Context context) {
        if (mAuthService == null) {
            mAuthService = new AuthService(context);
        }

        return mAuthService;
    }

    /**
     * Changes only the client's context, not mContext, so logout still uses the context from first
     * construction.
     */
    public void setContext(Context context) {
        mClient.setContext(context);
    }

    /**
     * Sends a GET to the "sasurlgenerator" custom API with blobName and containerType as query
     * parameters; the reply arrives through the callback, and exceptions thrown by invokeApi
     * itself are caught and printed instead of reaching the caller.
     */
    public void sasUrl(String uniqueBlobName, String containerName, ApiJsonOperationCallback apiJsonOperationCallback) {
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("blobName", uniqueBlobName));
        parameters.add(new Pair<String, String>("containerType", containerName));
        try {
            mClient.invokeApi("sasurlgenerator", "get", parameters, apiJsonOperationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same GET pattern as sasUrl, passing location, city and country as query parameters; note the
     * API path spelling must stay exactly as written.
     */
    public void getMunicipalityByLatLong(String latitude, String longitude, String city, String country, ApiJsonOperationCallback apiJsonOperationCallback) {
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("latitude", latitude));
        parameters.add(new Pair<String, String>("longitude", longitude));
        parameters.add(new Pair<String, String>("city", city));
        parameters.add(new Pair<String, String>("country", country));
        try {
            mClient.invokeApi("municipality/getMunicipaliltyByLatLong", "get", parameters, apiJsonOperationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends userID and pincode as a JSON body; unlike the GET helpers there is no try/catch, so
     * exceptions thrown by invokeApi reach the caller.
     */
    public void setNeighbourhood(int userID, String pinCode, ApiJsonOperationCallback apiJsonOperationCallback) {
        final JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("userID", userID);
        jsonParam.addProperty("pincode", pinCode);
        mClient.invokeApi(Constant.API_setNeighbourhood, jsonParam, apiJsonOperationCallback);
    }

    /**
     * Returns the combined user id held by the client, e.g. "Custom:42" after setUserData(42,
     * "Custom", token); a current user must have been set by login, isUserAuthenticated or
     * setUserAndSaveData first.
     */
    public String getUserId() {
        return mClient.getCurrentUser().getUserId();
    }

    /**
     * Records the provider and points the client at the caller's context before starting the
     * provider login; the outcome goes only to the callback, and nothing is written to preferences
     * here.
     */
    public void login(Context cont,
                      MobileServiceAuthenticationProvider socialProvider,
                      UserAuthenticationCallback authenticationCallback) {
        mProvider = socialProvider;
        mClient.setContext(cont);

        mClient.login(socialProvider, authenticationCallback);
    }

    /**
     * Builds the address as a nested object inside the profile and updates the user row identified
     * by userId.
     */
    public void editProfile(String userId, String name, String mobileNumber, String addressLine,
                            String addressPostalZipCode, String addressCity, String addressCountry,
                            String addressCountryCode, String profileImage,
                            TableJsonOperationCallback callback) {
        JsonObject jsonProfileAddress = new JsonObject();
        jsonProfileAddress.addProperty("line", addressLine);
        jsonProfileAddress.addProperty("zip", addressPostalZipCode);
        jsonProfileAddress.addProperty("city", addressCity);
        jsonProfileAddress.addProperty("country", addressCountry);

        JsonObject jsonProfile = new JsonObject();
        jsonProfile.addProperty("id", userId);
        jsonProfile.addProperty("name", name);
        jsonProfile.addProperty("mobileNumber", mobileNumber);
        jsonProfile.add("address", jsonProfileAddress);
        jsonProfile.addProperty("imageURL", profileImage);
        mTableUser.update(jsonProfile, callback);
    }

    /**
     * Inserts a new address row; no id is sent, whereas updateUserAddress needs one to pick the
     * row to change.
     */
    public void addUserAddress(String line, String postalZipCode, String city, String country, TableJsonOperationCallback callback) {
        JsonObject jsonUserAddress = new JsonObject();
        jsonUserAddress.addProperty("line", line);
        jsonUserAddress.addProperty("zip", postalZipCode);
        jsonUserAddress.addProperty("city", city);
        jsonUserAddress.addProperty("country", country);
        mTableUserAddress.insert(jsonUserAddress, callback);
    }

    public void updateUserAddress(String id,
                                  String line,
                                  String postalZipCode,
                                  String city,
                                  String country,
                                  TableJsonOperationCallback callback) {
        JsonObject jsonUserAddress = new JsonObject();
        jsonUserAddress.addProperty("id", id);
        jsonUserAddress.addProperty("line", line);
        jsonUserAddress.addProperty("zip", postalZipCode);
        jsonUserAddress.addProperty("city", city);
        jsonUserAddress.addProperty("country", country);
        mTableUserAddress.update(jsonUserAddress, callback);
    }

    /**
     * Builds the issue row and inserts it into the issue table; the caller's callback receives the
     * insert result.
     */
    public void createIssue(String title, int categoryID, double latitude,
                            double longitude, String address, String pinCode, String city, String state, String country, String imageName, String[] imageNameArray,
                            String description, String municipalityID, TableJsonOperationCallback callback) {
        JsonObject jsonCreateIssue = new JsonObject();
        // Guest reports are tied to the device instead of a user account
        if (!HelperLogin.isLoggedIn()) {
            jsonCreateIssue.addProperty("uniqueDeviceIdentifier", PreferenceHelper.getString("PREFERENCE_UNIQUE_DEVICE_UUID"));
            jsonCreateIssue.addProperty("appType", "android");
        }
        jsonCreateIssue.addProperty("title", title);
        jsonCreateIssue.addProperty("categoryID", categoryID);
        jsonCreateIssue.addProperty("latitude", latitude);
        jsonCreateIssue.addProperty("longitude", longitude);
        jsonCreateIssue.addProperty("address", address);
        // A null or empty image name is sent as "", so the field is always a string in the body.
        final String name = TextUtils.isEmpty(imageName) ? "" : imageName;
        jsonCreateIssue.addProperty("imageName", name);
        jsonCreateIssue.addProperty("description", description);
        jsonCreateIssue.addProperty("pincode", pinCode);
        jsonCreateIssue.addProperty("city", city);
        jsonCreateIssue.addProperty("state", state);
        jsonCreateIssue.addProperty("country", country);
        // municipalityID is sent as a string, while categoryID is sent as a number.
        jsonCreateIssue.addProperty("municipalityID", municipalityID);

        mTableIssues.insert(jsonCreateIssue, callback);
    }

    /**
     * Inserts an image row for the issue; the user ID travels as a query parameter, not in the
     * JSON body.
     */
    public void updateIssueImage(String userID, int issueID, String url, String imageType, TableJsonOperationCallback callback) {
        JsonObject updateIssueImage = new JsonObject();
        updateIssueImage.addProperty("issueID", issueID);
        updateIssueImage.addProperty("url", url);
        updateIssueImage.addProperty("imageType", imageType);
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("userID", userID));
        mTableImage.insert(updateIssueImage, parameters, callback);
    }

    /**
     * Filtering is done by the server from the issueID parameter; the result comes back as a query
     * result set.
     */
    public void getIssueImages(String issueID, TableJsonQueryCallback callback) {
        mTableImage.parameter("issueID", issueID).execute(callback);
    }

    public void getCountryNames(String countryLangCode, TableJsonQueryCallback callback) {
        mTableCountry.parameter("language", countryLangCode).execute(callback);
    }

    /**
     * The user ID comes from preferences, not from the caller, so it reflects whichever user
     * saveUserData last stored; paging works as skip(skipRows) then at most MAX_ISSUE_PER_CALL
     * rows.
     */
    public void issueList(int issueType, int skipRows, String searchText, String homeLat, String homeLong, TableJsonQueryCallback callback) {
        mTableIssues.parameter("issueType", "" + issueType)
                .parameter("userID", PreferenceHelper.getInteger("PREFERECE_USER_ID") + "")
                .parameter("searchText", searchText)
                .parameter("latitude", homeLat)
                .parameter("longitude", homeLong).skip(skipRows).top(MAX_ISSUE_PER_CALL)
                .execute(callback);
    }

    /**
     * Unlike issueList, the caller supplies userID; the doubles are turned into text by
     * concatenation, so 52.37 becomes "52.37".
     */
    public void issueListByFilter(int issueType, String userID, double latitude, double longitude,
                                  String sortColumn, String sortOrder, int skipRows, String searchText,
                                  TableJsonQueryCallback callback) {
        final List<Pair<String, String>> pairs = new ArrayList<>();
        mTableIssues.parameter("issueType", "" + issueType)
                .parameter("userID", userID)
                .parameter("latitude", latitude + "")
                .parameter("longitude", longitude + "")
                .parameter("sortOn", sortColumn)
                .parameter("sortOrder", sortOrder)
                .parameter("searchText", searchText)
                .skip(skipRows).top(MAX_ISSUE_PER_CALL).
                execute(callback);
    }

    /**
     * Reads one issue by id, yet the reply still arrives through the query callback as a result
     * set.
     */
    public void readIssue(String id, TableJsonQueryCallback callback) {
        mTableIssues.parameter("id", id).execute(callback);
    }

    /**
     * Sends action, location, category and user as query parameters on the issue table; the keys
     * "categoryId" and "userId" are spelled differently from the "userID" key used elsewhere, so
     * keep them exactly as written.
     */
    public void readDuplicateIssues(String userId, String action, String latitude, String longitude, int categoryId, TableJsonQueryCallback callback) {
        mTableIssues.parameter("action", action).parameter("latitude", latitude).parameter("longitude", longitude).parameter("categoryId", String.valueOf(categoryId)).parameter("userId", userId).execute(callback);
    }

    /**
     * Fixes issueType to "2" and takes the user ID from preferences, so callers pass only the
     * search text.
     */
    public void searchIssue(String searchText, TableJsonQueryCallback callback) {
        mTableIssues.parameter(Constant.userID, String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID"))).parameter("issueType", String.valueOf(2)).parameter("searchText", searchText).execute(callback);
    }

    /**
     * Pages through the device's guest issues with a fixed takeRows of 5, unlike the 10-row pages
     * of the table queries; skipRows 5 asks for the second page.
     */
    public void getAnonymousIssues(String uniqueDeviceIdentifier, int skipRows, ApiJsonOperationCallback apiJsonOperationCallback) {
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<>("uniqueDeviceIdentifier", uniqueDeviceIdentifier));
        parameters.add(new Pair<>("skipRows", String.valueOf(skipRows)));
        parameters.add(new Pair<>("takeRows", "5"));
        try {
            mClient.invokeApi("guest/getAnonymousOwnIssues", "get", parameters, apiJsonOperationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored device identifier together with issueIds as one string, whose format is
     * chosen by the caller.
     */
    public void linkAnonymIssues(String issueIds, ApiJsonOperationCallback apiJsonOperationCallback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("uniqueDeviceIdentifier", PreferenceHelper.getString("PREFERENCE_UNIQUE_DEVICE_UUID"));
        jsonObject.addProperty("ownIssueIDs", issueIds);
        try {
            mClient.invokeApi("guest/linkOwnIssues", jsonObject, apiJsonOperationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every comment sent through here is marked "citizenComment" and public.
     */
    public void addComment(int issueId, String userId, String commentText, String imagePath, TableJsonOperationCallback callback) {
        JsonObject jsonComment = new JsonObject();
        jsonComment.addProperty("issueID", issueId);
        jsonComment.addProperty("userID", userId);
        jsonComment.addProperty("commentText", commentText);
        jsonComment.addProperty("imageName", imagePath);
        jsonComment.addProperty("commentType", "citizenComment");
        jsonComment.addProperty("isPublic", true);
        mTableComment.insert(jsonComment, callback);
    }

    /**
     * The supporting user is taken from the stored preference ID, not passed in.
     */
    public void supportIssue(int issueId, TableJsonOperationCallback callback) {
        JsonObject jsonSupportIssue = new JsonObject();
        int userId = PreferenceHelper.getInteger("PREFERECE_USER_ID");
        jsonSupportIssue.addProperty("userID", userId);
        jsonSupportIssue.addProperty("issueID", issueId);
        mTableSupport.insert(jsonSupportIssue, callback);
    }

    /**
     * Overload that filters the category table by municipality ID; the other overload looks
     * categories up by location through a custom API.
     */
    public void getCategory(String municipalityID, TableJsonQueryCallback callback) {
        mTableCategory.parameter("municipalityID", municipalityID).execute(callback);
    }

    /**
     * GET to the custom API with location, city and country code as query parameters; exceptions
     * thrown by invokeApi are printed rather than propagated.
     */
    public void getCategory(String lat, String longi, String city, String countryCode, ApiJsonOperationCallback apiJsonOperationCallback) {
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("latitude", lat));
        parameters.add(new Pair<String, String>("longitude", longi));
        parameters.add(new Pair<String, String>("city", city));
        parameters.add(new Pair<String, String>("country", countryCode));
        try {
            mClient.invokeApi("municipality/getCategoriesByMunicipalityLatLong", "get", parameters, apiJsonOperationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET for municipality details using the same four query parameters as
     * getMunicipalityByLatLong.
     */
    public void getMunicipalityDetails(String latitude, String longitude, String city, String country, ApiJsonOperationCallback apiJsonOperationCallback) {
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("latitude", latitude));
        parameters.add(new Pair<String, String>("longitude", longitude));
        parameters.add(new Pair<String, String>("city", city));
        parameters.add(new Pair<String, String>("country", country));
        try {
            mClient.invokeApi("municipality/getMunicipality", "get", parameters, apiJsonOperationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses "post" but sends the values as query parameters, with no JSON body; there is no
     * try/catch, so exceptions thrown by invokeApi reach the caller.
     */
    public void forgotPasswordSendEmail(String userEmail, int userType, String deviceLanguage, ApiJsonOperationCallback apiJsonOperationCallback) {
        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("email", userEmail));
        parameters.add(new Pair<String, String>("userType", String.valueOf(userType)));
        parameters.add(new Pair<String, String>("language", deviceLanguage));
        mClient.invokeApi("emailpasswordlink", "post", parameters, apiJsonOperationCallback);
    }

    public void getComments(int issueId, TableJsonQueryCallback callback) {
        mTableComment.parameter("issueID", String.valueOf(issueId)).execute(callback);
    }

    /**
     * Settings are read from the setting table but written through the custom API in
     * updateSettings.
     */
    public void readSettings(int userId, TableJsonQueryCallback callback) {
        mTableSetting.parameter(Constant.userID, String.valueOf(userId)).execute(callback);
    }

    /**
     * Sends the user ID and the four notification flags as one JSON body to the setusersetting
     * API.
     */
    public void updateSettings(int userId, boolean changeStatusOfOwnIssue, boolean commentOwnIssue, boolean supportOwnIssue, boolean newIssueInNeighbourhood, ApiJsonOperationCallback callback) {
        JsonObject jsonUserSetting = new JsonObject();
        jsonUserSetting.addProperty(Constant.userID, userId);
        jsonUserSetting.addProperty(Constant.changeStatusOfOwnIssue, changeStatusOfOwnIssue);
        jsonUserSetting.addProperty(Constant.commentOwnIssue, commentOwnIssue);
        jsonUserSetting.addProperty(Constant.supportOwnIssue, supportOwnIssue);
        jsonUserSetting.addProperty(Constant.newIssueInNeighbourhood, newIssueInNeighbourhood);

        mClient.invokeApi(Constant.API_setUserSettings, jsonUserSetting, callback);
    }

    /**
     * Returns true only when the stored user ID is above 0; as a side effect it restores the
     * client's current user from preferences, so later requests carry the saved token.
     */
    public boolean isUserAuthenticated() {
        final String provider = PreferenceHelper.getString("PREFERECE_PROVIDER");
        final int userId = PreferenceHelper.getInteger("PREFERECE_USER_ID");
        final String token = PreferenceHelper.getString(TOKEN);
        boolean isAuthenticated = false;

        if (userId > 0) {
            setUserData(userId, provider, token);
            isAuthenticated = true;
        }

        return isAuthenticated;
    }

    /**
     * Builds the client user id as provider + ":" + userId, e.g. ("Custom", 7) gives "Custom:7";
     * provider must not be null because equals is called on it, and only "Custom" clears mProvider
     * and sets the custom flag.
     */
    public MobileServiceUser setUserData(int userId, String provider, String token) {
        MobileServiceUser user = new MobileServiceUser(provider + ":" + userId);
        user.setAuthenticationToken(token);
        mClient.setCurrentUser(user);
        if (provider.equals("Custom"))
        {
            mProvider = null;
            mIsCustomAuthProvider = true;
        }
        return user;
    }

    /**
     * Expects "userID" in the form "provider:number", e.g. "Custom:42" splits into provider
     * "Custom" and ID 42; a value with no colon throws ArrayIndexOutOfBoundsException, and a
     * non-numeric ID throws NumberFormatException.
     */
    public void setUserAndSaveData(JsonObject jsonUser) {
        final String userId = jsonUser.getAsJsonPrimitive("userID").getAsString();
        final String token = jsonUser.getAsJsonPrimitive(TOKEN).getAsString();
        final MobileServiceUser mobileServiceUser = setUserData(Integer.parseInt(userId.split(":")[1]), userId.split(":")[0], token);
        saveUserData(mobileServiceUser);
    }

    /**
     * Splits the client's user id back into provider and numeric ID and stores them with the token
     * under the keys that isUserAuthenticated and the request builders read; those keys must keep
     * their exact spelling.
     */
    private void saveUserData(MobileServiceUser mobileServiceUser) {
        mClient.setCurrentUser(mobileServiceUser);
        final String userId = mClient.getCurrentUser().getUserId();
        PreferenceHelper.putString("PREFERECE_PROVIDER", userId.split(":")[0]);
        PreferenceHelper.putInteger("PREFERECE_USER_ID", Integer.valueOf(userId.split(":")[1]));
        PreferenceHelper.putString(TOKEN, mClient.getCurrentUser().getAuthenticationToken());
    }

    /**
     * Passes each request to the next handler unchanged; it adds no headers and no retries.
     */
    private class MyServiceFilter implements ServiceFilter {

        @Override
        public ListenableFuture<ServiceFilterResponse> handleRequest(
                ServiceFilterRequest request, NextServiceFilterCallback nextServiceFilterCallback) {
            return nextServiceFilterCallback.onNext(request);
        }
    }

    /**
     * Registration inserts a user row; the registration ID is read from the "gsmRegistrationID"
     * preference and may be whatever was stored there, or nothing.
     */
    public void registerUser(String accountID, String userName, String password, String userEmail, String loginType, TableJsonOperationCallback callback) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", userName);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("email", userEmail);
        jsonObject.addProperty("loginType", loginType);
        jsonObject.addProperty("accountID", accountID);
        jsonObject.addProperty("gsmRegistrationID", PreferenceHelper.getString("gsmRegistrationID"));

        mTableUser.insert(jsonObject, callback);
    }

    /**
     * Email login reuses an insert on the user table and marks it with the query parameter
     * login=true, which is what tells it apart from registerUser's plain insert; the result is not
     * saved here.
     */
    public void login(String emailID, String password, TableJsonOperationCallback callback) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", emailID);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("loginType", "email");

        final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("login", "true"));

        mTableUser.insert(jsonObject, parameters, callback);
    }

    /**
     * Creates the CookieSyncManager instance before CookieManager is used on older Android
     * versions, then clears cookies, the "UserData" preference file and the client's user, in that
     * order.
     */
    public void logout(boolean isIssueCreated) {
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        SharedPreferences settings = mContext.getSharedPreferences("UserData", 0);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.clear();
        preferencesEditor.commit();
        mClient.logout();
        if (isIssueCreated) {
            // FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity;
            // CLEAR_TOP removes activities above an existing instance of that screen.
            Intent intent = new Intent(mContext, ScreenSlideActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    }

    /**
     * Server table names and JSON or parameter keys shared with the callers that build or read
     * these requests.
     */
    public static class Constant {
        public static final String SERVER_TABLE_USER = "user";
        public static final String SERVER_TABLE_USER_ADDRESS = "address";
        public static final String SERVER_TABLE_ISSUE = "issue";
        public static final String SERVER_TABLE_SUPPORT = "support";
        public static final String SERVER_TABLE_CATEGORY = "category";
        public static final String SERVER_TABLE_COMMENT = "comment";
        public static final String SERVER_TABLE_SETTING = "setting";
        public static final String SERVER_TABLE_IMAGE = "image";
        public static final String SERVER_TABLE_COUNTRY = "country";

        public static final String API_setNeighbourhood = "setNeighbourhood";
        public static final String API_setUserSettings = "setusersetting";
        // API params constants
        public static final String PINCODE = "pincode";
        public static final String userID = "userID";
        public static final String changeStatusOfOwnIssue = "changeStatusOfOwnIssue";
        public static final String commentOwnIssue = "commentOwnIssue";
        public static final String supportOwnIssue = "supportOwnIssue";
        public static final String newIssueInNeighbourhood = "newIssueInNeighbourhood";
    }
}
