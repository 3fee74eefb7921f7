package com.talvotra.fixi.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talvotra.fixi.db.DAO;

import java.util.ArrayList;

/**
 * Generic DAO over one table of the shared database. Keys are passed as strings and bound as
 * parameters.
 */
public abstract class BaseDAO<T> implements DAO<T> {

    protected Context mContext;
    protected SQLiteDatabase mDatabase;

    public BaseDAO(Context context, SQLiteDatabase sqLiteDatabase) {
        mContext = context;
        mDatabase = sqLiteDatabase;
    }

    public abstract String getTableName();

    @Override
    public T findByPrimaryKey(String key) {
        return findFirstByField(getPrimaryColumnName(), key);
    }

    /**
     * First row whose column equals the value, or null.
     */
    public T findFirstByField(String column, String value) {
        Cursor cursor = mDatabase.query(getTableName(), null, column + " = ?", new String[]{value}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void create(T object) {
        mDatabase.insert(getTableName(), null, values(object));
    }

    @Override
    public void update(T object) {
        ContentValues values = values(object);
        update(values.getAsString(getPrimaryColumnName()), values);
    }

    /**
     * Updates only the columns present in the values of the row with the given key.
     */
    public int update(String primaryKeyValue, ContentValues contentValues) {
        return mDatabase.update(getTableName(), contentValues, getPrimaryColumnName() + " = ?", new String[]{primaryKeyValue});
    }

    @Override
    public void createOrUpdate(T object) {
        ContentValues values = values(object);
        String key = values.getAsString(getPrimaryColumnName());
        if (key != null && exists(key)) {
            update(key, values);
        } else {
            mDatabase.insert(getTableName(), null, values);
        }
    }

    @Override
    public void delete(String key) {
        deleteByField(getPrimaryColumnName(), key);
    }

    public int deleteByField(String column, String value) {
        return mDatabase.delete(getTableName(), column + " = ?", new String[]{value});
    }

    public int deleteAll() {
        return mDatabase.delete(getTableName(), null, null);
    }

    @Override
    public boolean exists(String key) {
        return exists(getPrimaryColumnName(), key);
    }

    public boolean exists(String column, String value) {
        return DatabaseUtils.queryNumEntries(mDatabase, getTableName(), column + " = ?", new String[]{value}) > 0;
    }

    /**
     * Runs the full query and maps every row; never null.
     */
    public ArrayList<T> rawQuery(String sql) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = mDatabase.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Number of rows matching the where clause, or of all rows when it is null.
     */
    public int getCount(String whereClause) {
        return (int) DatabaseUtils.queryNumEntries(mDatabase, getTableName(), whereClause);
    }
}
