package com.miratia.peam.framework.command.general.response;

import com.miratia.peam.framework.command.AbstractResponse;

public class ResponseSaveBitmapToFile extends AbstractResponse {

    /**
     * Absolute path of the PNG file written to the temp directory.
     */
    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
