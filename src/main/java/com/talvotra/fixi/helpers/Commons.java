/*
 * Groups app-wide string constants in nested classes: server and blob URLs built from one base
 * URL, the notification hub settings, intent actions and broadcast action names for issue lists.
 */
package com.talvotra.fixi.helpers;

/**
 * Constants shared across the app: server URLs, intent actions and broadcast actions.
 */
public class Commons {

    /**
     * All the fields are built when this class is first loaded, so the system property must be set
     * before any of them is read.
     */
    public static class UrlClass {
        /**
         * Server URL, taken from the system property "fixi.server.url"; always ends with "/".
         */
        public static final String BASE_URL = System.getProperty("fixi.server.url", "http://localhost:8080/");
        public static final String BASE_APPLICATION_KEY = "YOUR_APPLICATION_KEY";

        public static final String USER_IMAGE_URL = BASE_URL + "blobs/user/";
        public static final String ISSUE_IMAGE_URL = BASE_URL + "blobs/issue/";
        public static final String SOLVED_ISSUE_IMAGE_URL = BASE_URL + "blobs/solved/";
        public static final String COMMENT_IMAGE_URL = BASE_URL + "blobs/comment/";

        /**
         * Azure Notification Hub used for push registration.
         */
        public static final String NOTIFICATION_HUB_NAME = "YOUR_NOTIFICATION_HUB_NAME";
        public static final String NOTIFICATION_HUB_CONNECTION_STRING = "YOUR_NOTIFICATION_HUB_CONNECTION_STRING";
    }

    /**
     * The actions start with the app's package name, which keeps them apart from other apps'
     * actions.
     */
    public static class IntentFilters {
        public static final String ACTION_CREATE_ISSUE = "com.talvotra.fixi.action.CREATE_ISSUE";
        public static final String ACTION_FROM_NOTIFICATION = "com.talvotra.fixi.action.FROM_NOTIFICATION";
    }

    /**
     * Senders and receivers must use these same constants for broadcasts to match.
     */
    public static class ReceiverConstants {
        public static final String ACTION_ALL_ISSUES_LOADED = "com.talvotra.fixi.action.ALL_ISSUES_LOADED";
        public static final String ACTION_NEIGHBOOR_ISSUES_LOADED = "com.talvotra.fixi.action.NEIGHBOOR_ISSUES_LOADED";
        public static final String ACTION_OWN_ISSUES_LOADED = "com.talvotra.fixi.action.OWN_ISSUES_LOADED";
    }
}
