/*
 * Holds one process-wide database configuration. The table models are built once, when the
 * singleton is first created, while path, name and version are overwritten on every getInstance
 * call. DbHelper reads these values to open the database file and to run each model's create
 * statement in list order: issues, anonymous issues, categories, issue images.
 */
package com.talvotra.fixi.db;

import android.content.Context;

import com.talvotra.fixi.db.dao.DaoAnonymIssues;
import com.talvotra.fixi.db.dao.DaoCategory;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.db.dao.DaoIssueImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database settings and its four tables.
 */
public class DbConfiguration implements IDbConfiguration {

    /**
     * The single shared instance, created lazily under the class lock in getInstance.
     */
    private static DbConfiguration sInstance;

    private String databaseName;
    private String databasePath;
    private int databaseVersion;
    private List<DbModel> models;

    /**
     * Being private, this is reached only through getInstance, so the four table models are set up
     * exactly once per process.
     */
    private DbConfiguration() {
        models = new ArrayList<DbModel>();
        models.add(new DbTableModel(DaoIssue.TABLE_NAME, DaoIssue.COLUMN_ISSUE_ID, DaoIssue.CREATE_TABLE));
        models.add(new DbTableModel(DaoAnonymIssues.TABLE_NAME, DaoAnonymIssues.COLUMN_ISSUE_ID, DaoAnonymIssues.CREATE_TABLE));
        models.add(new DbTableModel(DaoCategory.TABLE_NAME, DaoCategory.COLUMN_CATEGORY_ID, DaoCategory.CREATE_TABLE));
        models.add(new DbTableModel(DaoIssueImage.TABLE_NAME, DaoIssueImage.COLUMN_IMAGE_ID, DaoIssueImage.CREATE_TABLE));
    }

    /**
     * Returns the shared configuration with the given location, name and version.
     */
    public static synchronized DbConfiguration getInstance(Context context, String databasePath, String databaseName, int version) {
        // Only the first call creates the object; later calls reuse it along with its model list.
        if (sInstance == null) {
            sInstance = new DbConfiguration();
        }
        // These setters run on every call, so the last caller's values apply to every holder of
        // the instance. For example, calling with version 2 and then version 3 leaves both
        // references reporting 3. A DbHelper that is already open read the version when it was
        // built and is not affected.
        sInstance.setDatabasePath(databasePath);
        sInstance.setDatabaseName(databaseName);
        sInstance.setDatabaseVersion(version);
        return sInstance;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getDatabasePath() {
        return databasePath;
    }

    @Override
    public int getDatabaseVersion() {
        return databaseVersion;
    }

    @Override
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    @Override
    public void setDatabaseVersion(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    /**
     * Returns the live list, so any change made through it alters what DbHelper creates or drops.
     */
    @Override
    public List<DbModel> getModels() {
        return models;
    }

    /**
     * Replacing the list after the tables exist affects only later onCreate or onUpgrade runs.
     */
    @Override
    public void setModels(List<DbModel> models) {
        this.models = models;
    }
}
