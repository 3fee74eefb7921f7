/*
 * Holds database settings: name, file path, schema version, and the list of table models, each
 * readable and replaceable.
 */
package com.talvotra.fixi.db;

import java.util.List;

public interface IDbConfiguration {
	public String getDatabaseName();
	public String getDatabasePath();
	public int getDatabaseVersion();
	public void setDatabaseName(String databaseName);
	public void setDatabasePath(String databasePath);
	public void setDatabaseVersion(int databaseVersion);
	public List<DbModel> getModels();
	public void setModels(List<DbModel> models);
}
