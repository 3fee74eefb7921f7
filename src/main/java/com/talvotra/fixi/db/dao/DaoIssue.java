/*
 * Converts issues between ModelFixiIssue objects and rows of an eighteen-column SQLite table, with
 * issue_id reported to the base class as the key column. fromCursor builds a model from the
 * cursor's current row, and values builds the ContentValues for one model. Both look columns up by
 * name, so the column order in CREATE_TABLE does not matter. Flags are kept as integers, and
 * support and comment counts travel as strings.
 */
package com.talvotra.fixi.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvotra.fixi.helpers.BooleanHelper;
import com.talvotra.fixi.helpers.BooleanUtils;
import com.talvotra.fixi.models.ModelFixiIssue;

/**
 * Gives access to the table that stores issues.
 */
public class DaoIssue extends BaseDAO<ModelFixiIssue> {

    /**
     * This and the column names are not final: CREATE_TABLE is built from them when the class
     * loads, so a later reassignment would point getTableName at a table that was never created.
     */
    public static String TABLE_NAME = "TableIssue";

    public static String COLUMN_ISSUE_ID = "issue_id";
    public static String COLUMN_TITLE = "issue_title";
    public static String COLUMN_LAT = "issue_lat";
    public static String COLUMN_LON = "issue_lon";
    public static String COLUMN_IMAGE_NAME = "issue_image_name";
    public static String COLUMN_ADDRESS = "issue_address";
    public static String COLUMN_SUPPORT_COUNT = "issue_support_count";
    public static String COLUMN_COMMENT_COUNT = "issue_comment_count";
    public static String COLUMN_STATUS = "issue_status";
    public static String COLUMN_REPORTED_DATE = "issue_reportedDate";
    public static String COLUMN_IS_SUPPORTED = "issue_is_supported";
    public static String COLUMN_CATEGORY = "issue_category";
    public static String COLUMN_DESCRIPTION = "issue_description";
    public static String COLUMN_IS_OWN = "is_own";
    public static String COLUMN_IS_NEIGHBOOR = "is_neighboor";
    public static String COLUMN_IS_ALL = "is_all";
    public static String COLUMN_DENIED_REASON = "denied_reason"; //reason of denial if the issue is denied.
    public static String COLUMN_IS_ANONYM = "is_anonym"; //is anonym for publishing.

    /**
     * issue_id is a plain INTEGER with no key constraint, so the table does not enforce one row
     * per issue.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COLUMN_ISSUE_ID + " INTEGER," +
                    COLUMN_TITLE + " TEXT," +
                    COLUMN_LAT + " REAL," +
                    COLUMN_LON + " REAL," +
                    COLUMN_IMAGE_NAME + " TEXT," +
                    COLUMN_ADDRESS + " TEXT," +
                    COLUMN_SUPPORT_COUNT + " TEXT," +
                    COLUMN_COMMENT_COUNT + " TEXT," +
                    COLUMN_STATUS + " INTEGER," +
                    COLUMN_REPORTED_DATE + " TEXT," +
                    COLUMN_IS_SUPPORTED + " INTEGER," +
                    COLUMN_CATEGORY + " TEXT," +
                    COLUMN_DESCRIPTION + " TEXT," +
                    COLUMN_IS_OWN + " INTEGER," +
                    COLUMN_IS_ALL + " INTEGER," +
                    COLUMN_IS_NEIGHBOOR + " INTEGER," +
                    COLUMN_IS_ANONYM + " INTEGER," +
                    COLUMN_DENIED_REASON + " TEXT )";

    public DaoIssue(Context context, SQLiteDatabase sqLiteDatabase) {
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
    public ModelFixiIssue fromCursor(Cursor cursor) {
        ModelFixiIssue modelIssue = new ModelFixiIssue();
        // Requires the cursor to be on a row that has every column, since getColumnIndex gives -1
        // for a missing one. The id is read as text and parsed, so a NULL issue_id makes parseInt
        // throw.
        modelIssue.setIssueId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ISSUE_ID))));
        modelIssue.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        modelIssue.setLat(cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)));
        modelIssue.setLon(cursor.getDouble(cursor.getColumnIndex(COLUMN_LON)));
        modelIssue.setImageName(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_NAME)));
        modelIssue.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)));
        // Counts sit in TEXT columns and are kept as strings, so "12" stays "12" with no parsing.
        modelIssue.setTotalSupports(cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_COUNT)));
        modelIssue.setCommentsCount(cursor.getString(cursor.getColumnIndex(COLUMN_COMMENT_COUNT)));
        modelIssue.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
        modelIssue.setReportedDate(cursor.getString(cursor.getColumnIndex(COLUMN_REPORTED_DATE)));
        // Each flag is read back with the intToBool of the same helper whose boolToInt wrote it in
        // values: BooleanHelper for is_supported, BooleanUtils for the other four.
        modelIssue.setSupported(BooleanHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_SUPPORTED))));
        modelIssue.setCategory(cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY)));
        modelIssue.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        modelIssue.setOwn(BooleanUtils.intToBool(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_OWN))));
        modelIssue.setNeighboor(BooleanUtils.intToBool(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_NEIGHBOOR))));
        modelIssue.setAll(BooleanUtils.intToBool(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_ALL))));
        modelIssue.setAnonym(BooleanUtils.intToBool(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_ANONYM))));
        // getString returns null when the row holds no denial reason.
        modelIssue.setDenyReason(cursor.getString(cursor.getColumnIndex(COLUMN_DENIED_REASON)));

        return modelIssue;
    }

    @Override
    public ContentValues values(ModelFixiIssue modelFixiIssue) {
        ContentValues values = new ContentValues();
        // Puts all eighteen columns, issue_id included, so the map always describes a whole row
        // rather than only changed fields.
        values.put(COLUMN_ISSUE_ID, modelFixiIssue.getIssueId());
        values.put(COLUMN_TITLE, modelFixiIssue.getTitle());
        // Coordinates go into REAL columns and come back through getDouble in fromCursor.
        values.put(COLUMN_LAT, modelFixiIssue.getLat());
        values.put(COLUMN_LON, modelFixiIssue.getLon());
        values.put(COLUMN_IMAGE_NAME, modelFixiIssue.getImageName());
        values.put(COLUMN_ADDRESS, modelFixiIssue.getAddress());
        values.put(COLUMN_SUPPORT_COUNT, modelFixiIssue.getTotalSupports());
        values.put(COLUMN_COMMENT_COUNT, modelFixiIssue.getCommentsCount());
        values.put(COLUMN_STATUS, modelFixiIssue.getStatus());
        // The reported date is stored as whatever string the model holds; no date parsing happens
        // in either direction.
        values.put(COLUMN_REPORTED_DATE, modelFixiIssue.getReportedDate());
        values.put(COLUMN_IS_SUPPORTED, BooleanHelper.boolToInt(modelFixiIssue.isSupported()));
        values.put(COLUMN_CATEGORY, modelFixiIssue.getCategory());
        values.put(COLUMN_DESCRIPTION, modelFixiIssue.getDescription());
        values.put(COLUMN_IS_OWN, BooleanUtils.boolToInt(modelFixiIssue.isOwn()));
        values.put(COLUMN_IS_NEIGHBOOR, BooleanUtils.boolToInt(modelFixiIssue.isNeighboor()));
        values.put(COLUMN_IS_ALL, BooleanUtils.boolToInt(modelFixiIssue.isAll()));
        values.put(COLUMN_IS_ANONYM, BooleanUtils.boolToInt(modelFixiIssue.isAnonym()));
        // A null denial reason is written as SQL NULL.
        values.put(COLUMN_DENIED_REASON, modelFixiIssue.getDenyReason());

        return values;
    }
}
