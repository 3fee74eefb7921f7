/*
 * Stores issue categories, ModelIssueType objects with an id and a title, in a SQLite table;
 * fromCursor turns a row into an object and values turns an object into column values.
 */
package com.talvotra.fixi.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvotra.fixi.models.ModelIssueType;

public class DaoCategory extends BaseDAO<ModelIssueType> {

    // Table Name
    public static final String TABLE_NAME = "TABLE_CATEGORY";

    // Column names
    public static final String COLUMN_CATEGORY_ID = "CATEGORY_ID";
    public static final String COLUMN_TITLE = "TITLE";

    // Create table command
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS TABLE_CATEGORY(" + COLUMN_CATEGORY_ID + " INTEGER PRIMARY KEY," + COLUMN_TITLE + " TEXT)";

    public DaoCategory(Context context, SQLiteDatabase sqLiteDatabase) {
        super(context, sqLiteDatabase);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumnName() {
        return COLUMN_CATEGORY_ID;
    }

    @Override
    public ModelIssueType fromCursor(Cursor c) {
        ModelIssueType category = new ModelIssueType();
        category.setCategoryId(c.getInt(c.getColumnIndex(COLUMN_CATEGORY_ID)));
        category.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
        return category;
    }

    @Override
    public ContentValues values(ModelIssueType modelIssueType) {
        ContentValues values = new ContentValues();
        // The id is put as a string; SQLite's INTEGER affinity stores "5" as the integer 5.
        values.put(COLUMN_CATEGORY_ID, String.valueOf(modelIssueType.getCategoryId()));
        values.put(COLUMN_TITLE, modelIssueType.getTitle());
        return values;
    }
}
