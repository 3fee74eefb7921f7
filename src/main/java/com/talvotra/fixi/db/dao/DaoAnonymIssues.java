/*
 * Maps a one-column table of issue ids to ModelAnonymIssue objects and back, and gives the base
 * DAO class its table name and key column.
 */
package com.talvotra.fixi.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvotra.fixi.models.ModelAnonymIssue;

public class DaoAnonymIssues extends BaseDAO<ModelAnonymIssue> {

    public static String TABLE_NAME = "TableAnonymIssue";

    public static String COLUMN_ISSUE_ID = "issue_id";

    /**
     * The issue_id column has no PRIMARY KEY or UNIQUE constraint, so the table itself does not
     * stop the same id being stored twice.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    COLUMN_ISSUE_ID + " INTEGER )";

    public DaoAnonymIssues(Context context, SQLiteDatabase sqLiteDatabase) {
        super(context, sqLiteDatabase);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumnName() {
        return COLUMN_ISSUE_ID;
    }

    @Override
    public ModelAnonymIssue fromCursor(Cursor cursor) {
        ModelAnonymIssue modelAnonymIssue = new ModelAnonymIssue();
        // Reads the id as text and parses it, so 42 comes back as "42" and then 42; a NULL id
        // makes parseInt throw.
        modelAnonymIssue.setIssueId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ISSUE_ID))));
        return modelAnonymIssue;
    }

    @Override
    public ContentValues values(ModelAnonymIssue modelAnonymIssue) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ISSUE_ID, modelAnonymIssue.getIssueId());
        return values;
    }
}
