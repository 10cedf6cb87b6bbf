/*
 * Holds one mutable static int, kalmanFilterLevel, which starts at 0.
 */
package com.miratia.peam.framework.editphoto;

public class EditPhotoConstants {
    public static int kalmanFilterLevel;
}
