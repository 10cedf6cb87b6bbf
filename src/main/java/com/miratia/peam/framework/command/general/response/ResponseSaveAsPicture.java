/*
 * Holds the absolute path of the PNG written by RequestSaveItemAsPicture, read back through
 * getSavedRoute.
 */
package com.miratia.peam.framework.command.general.response;

import com.miratia.peam.framework.command.AbstractResponse;

public class ResponseSaveAsPicture extends AbstractResponse {

    private String savedRoute;

    public String getSavedRoute() {
        return savedRoute;
    }

    public void setSavedRoute(String savedRoute) {
        this.savedRoute = savedRoute;
    }
}
