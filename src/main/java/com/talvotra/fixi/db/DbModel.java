/*
 * Describes one table: its name, key column and creation SQL.
 */
package com.talvotra.fixi.db;

public interface DbModel {
	public String getTableName();
	public String getPrimaryKey();
	public String getCreateStatement();
}
