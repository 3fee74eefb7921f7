/*
 * Stores images attached to issues, each row holding its own image id, the owning issue's id, a
 * file name and a type, and converts those rows to ModelIssueImage objects and back.
 */
package com.talvotra.fixi.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvotra.fixi.models.ModelIssueImage;

public class DaoIssueImage extends BaseDAO<ModelIssueImage> {

    // Table Name
    public static final String TABLE_NAME = "TABLE_IMAGES";

    // Column names
    public static final String COLUMN_IMAGE_ID = "IMAGE_ID";
    public static final String COLUMN_ISSUE_ID= "ISSUE_ID";
    public static final String COLUMN_IMAGE_NAME= "IMAGE_NAME";
    public static final String COLUMN_IMAGE_TYPE= "IMAGE_TYPE";

    // Create table command
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    COLUMN_IMAGE_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_ISSUE_ID + " INTEGER," +
                    COLUMN_IMAGE_NAME + " TEXT," +
                    COLUMN_IMAGE_TYPE + " TEXT )";

    public DaoIssueImage(Context context, SQLiteDatabase sqLiteDatabase) {
        super(context, sqLiteDatabase);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryColumnName() {
        return COLUMN_IMAGE_ID;
    }

    @Override
    public ModelIssueImage fromCursor(Cursor c) {
        ModelIssueImage modelIssueImage = new ModelIssueImage();
        // Both ids are read as text and parsed, so "7" becomes 7; a NULL in either column makes
        // parseInt throw.
        modelIssueImage.setImageId(Integer.parseInt(c.getString(c.getColumnIndex(COLUMN_IMAGE_ID))));
        modelIssueImage.setIssueId(Integer.parseInt(c.getString(c.getColumnIndex(COLUMN_ISSUE_ID))));
        modelIssueImage.setImageName(c.getString(c.getColumnIndex(COLUMN_IMAGE_NAME)));
        modelIssueImage.setImageType(c.getString(c.getColumnIndex(COLUMN_IMAGE_TYPE)));
        return modelIssueImage;
    }

    @Override
    public ContentValues values(ModelIssueImage modelIssueImage) {
        ContentValues values = new ContentValues();
        // Puts the model's image id into the key column, so inserts reuse that id, and a second
        // image with the same id would clash with the primary key.
        values.put(COLUMN_IMAGE_ID, modelIssueImage.getImageId());
        values.put(COLUMN_ISSUE_ID, modelIssueImage.getIssueId());
        values.put(COLUMN_IMAGE_NAME, modelIssueImage.getImageName());
        values.put(COLUMN_IMAGE_TYPE, modelIssueImage.getImageType());
        return values;
    }
}
