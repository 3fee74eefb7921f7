package com.talvotra.fixi.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 
 * Interface for Data Access Objects. A DAO connects to the database, and provides methods for fetching and updating
 * data.
 * 
 */
public interface DAO<T> {

	/**
	 * Column that identifies a row; keys below are passed as strings whatever the column's SQL
	 * type.
	 */
	String getPrimaryColumnName();

	/**
	 * Find an object by its primary key.
	 * 
	 * @param key
	 *            the primary key
	 * @return the object, or null if it not represented in the database
	 */
    T findByPrimaryKey(String key);

	/**
	 * Create an object in the database.
	 * 
	 * @param object
	 *            the object
	 */
	public void create(T object);

	/**
	 * Update the database with the changes made to an object. The object must have an id.
	 * 
	 * @param object
	 *            the object
	 */
	public void update(T object);
	
	/**
	 * Update the database if an object exists, otherwise insert it.
	 * @param object
	 */
	public void createOrUpdate(T object);

	/**
	 * delete an object from the database.
	 * 
	 */
	public void delete(String key);
	
	public boolean exists(String key);
	
	/**
	 * Builds one object from the cursor's current row, so the cursor must already be positioned on
	 * a row.
	 */
	public T fromCursor(Cursor cursor);
	
	public ContentValues values(T object);

    /**
     * Primary key
     */
    public static final String ID = "_id";
}
