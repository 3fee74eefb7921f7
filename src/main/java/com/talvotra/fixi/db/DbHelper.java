package com.talvotra.fixi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the app's database at the configured path, creating the tables of every configured model.
 * One instance is shared until delete().
 */
public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper sInstance;

    private final IDbConfiguration mConfiguration;
    private final File mDatabaseFile;
    private SQLiteDatabase mDatabase;

    private DbHelper(Context context, IDbConfiguration configuration, File databaseFile) {
        super(context, databaseFile.getAbsolutePath(), null, configuration.getDatabaseVersion());
        mConfiguration = configuration;
        mDatabaseFile = databaseFile;
    }

    /**
     * Returns the shared helper, opening (and creating) the database on first use.
     */
    public static synchronized DbHelper getInstance(Context context, IDbConfiguration configuration) {
        if (sInstance == null) {
            File folder = new File(configuration.getDatabasePath());
            folder.mkdirs();
            DbHelper helper = new DbHelper(context.getApplicationContext(), configuration,
                    new File(folder, configuration.getDatabaseName()));
            helper.mDatabase = helper.getWritableDatabase();
            sInstance = helper;
        }
        return sInstance;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbModel model : mConfiguration.getModels()) {
            db.execSQL(model.getCreateStatement());
        }
    }

    /**
     * The tables only cache server data, so an upgrade drops and recreates them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbModel model : mConfiguration.getModels()) {
            db.execSQL("DROP TABLE IF EXISTS " + model.getTableName());
        }
        onCreate(db);
    }

    /**
     * Closes and deletes the database file; the next getInstance creates an empty one.
     */
    public void delete() {
        synchronized (DbHelper.class) {
            close();
            SQLiteDatabase.deleteDatabase(mDatabaseFile);
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
