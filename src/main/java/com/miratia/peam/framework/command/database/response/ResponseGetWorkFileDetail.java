/*
 * Carries a single WorkFile back as a command response; the field stays null until setWorkFile is
 * called, and the getter returns whatever was stored.
 */
package com.miratia.peam.framework.command.database.response;

import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.database.table.WorkFile;

public class ResponseGetWorkFileDetail extends AbstractResponse {
    private WorkFile workFile;

    public WorkFile getWorkFile() {
        return workFile;
    }

    public void setWorkFile(WorkFile workFile) {
        this.workFile = workFile;
    }
}
