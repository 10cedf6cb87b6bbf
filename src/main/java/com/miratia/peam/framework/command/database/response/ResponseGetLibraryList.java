package com.miratia.peam.framework.command.database.response;

import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.database.table.LibraryItem;

import java.util.ArrayList;

/**
 * Response carrying a list of LibraryItem rows. The list is null until setLibraryItemList assigns
 * one.
 */
public class ResponseGetLibraryList extends AbstractResponse {
    private ArrayList<LibraryItem> libraryItemList;

    public ArrayList<LibraryItem> getLibraryItemList() {
        return libraryItemList;
    }

    public void setLibraryItemList(ArrayList<LibraryItem> libraryItemList) {
        this.libraryItemList = libraryItemList;
    }
}
