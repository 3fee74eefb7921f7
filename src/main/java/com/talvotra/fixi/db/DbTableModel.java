/*
 * Immutable description of one table: its name, its key column and the SQL that creates it. The
 * database helper reads it when creating or dropping tables.
 */
package com.talvotra.fixi.db;

/**
 * A table given by its name, key column and create statement.
 */
public class DbTableModel implements DbModel {

    private final String tableName;
    /**
     * Key column name, stored as given and not checked against the create statement.
     */
    private final String primaryKey;
    private final String createStatement;

    public DbTableModel(String tableName, String primaryKey, String createStatement) {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.createStatement = createStatement;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String getCreateStatement() {
        return createStatement;
    }
}
