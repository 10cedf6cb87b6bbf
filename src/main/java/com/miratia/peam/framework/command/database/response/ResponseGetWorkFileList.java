/*
 * Carries a list of WorkFile rows back as a command response. The setter keeps the given list
 * object itself, so later changes to that list show through the getter.
 */
package com.miratia.peam.framework.command.database.response;

import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.database.table.WorkFile;

import java.util.ArrayList;

public class ResponseGetWorkFileList extends AbstractResponse {
    private ArrayList<WorkFile> workFileList;

    public ArrayList<WorkFile> getWorkFileList() {
        return workFileList;
    }

    public void setWorkFileList(ArrayList<WorkFile> workFileList) {
        this.workFileList = workFileList;
    }
}
