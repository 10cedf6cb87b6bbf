package com.miratia.peam.framework.command.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Image saved to the in-app library, stored in the "LibraryItem" table. imageFilePath points at
 * the PNG file under "dir_library".
 */
@DatabaseTable(tableName = "LibraryItem")
public class LibraryItem extends AbstractTable {
    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String imageFilePath;

    public LibraryItem() {
        super();
    }

    public String getImageFilePath() {
        return this.imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }
}
