package com.miratia.peam.framework.command.database.table;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Common base of the ORMLite tables. Holds the auto-increment "id" column, which stays 0 until
 * the row is created. Serializable so the id survives a saved instance state.
 */
public abstract class AbstractTable implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    public AbstractTable() {
        super();
    }

    public int getId() {
        return id;
    }
}
