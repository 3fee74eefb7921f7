/*
 * Holds one app release, with its date and list of changes, and builds the release's display label
 * from its name and code.
 */
package com.talvotra.fixi.models;

import java.util.Date;
import java.util.List;

/**
 * Release notes of one app version.
 */
public class NewsItem {

    private long id;
    private String versionName;
    private String versionCode;
    private Date date;
    private List<String> changes;

    /**
     * Stores the given Date and List references without copying them, so later changes the caller
     * makes show up through this item.
     */
    public NewsItem(long id, String versionName, String versionCode, Date date, List<String> changes) {
        this.id = id;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.date = date;
        this.changes = changes;
    }

    /**
     * Formats a release as "name (code)", e.g. "1.2 (34)".
     */
    public static String formatVersionAndBuild(String versionName, String versionCode) {
        // Concatenation turns a null part into the text "null", so a missing code gives "1.2
        // (null)".
        return versionName + " (" + versionCode + ")";
    }

    public long getId() {
        return id;
    }

    public String getVersionAndBuild() {
        return formatVersionAndBuild(versionName, versionCode);
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the stored list itself as a raw List, so callers get it unchecked and can change it.
     */
    public List getChanges() {
        return changes;
    }
}
