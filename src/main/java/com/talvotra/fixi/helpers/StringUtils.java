package com.talvotra.fixi.helpers;

public class StringUtils {

    /**
     * Strips the quotes of a JSON string's text, e.g. "\"abc\"" gives abc. Null stays null.
     */
    public static String removeQuotesFromString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\"", "");
    }
}
