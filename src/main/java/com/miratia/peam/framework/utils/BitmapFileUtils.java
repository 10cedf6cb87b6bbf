/*
 * Decodes resources at a reduced size and writes bitmaps to files. Downsampled decoding reads only
 * the image bounds first, picks a sample size from them, then decodes the pixels. The file helpers
 * build paths either under a fixed folder on FileUtils' storage root or under a named folder in
 * its files root. saveBitmap writes a compressed bitmap to a path in the files root.
 */
package com.miratia.peam.framework.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.miratia.peam.PeamApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFileUtils {
    /**
     * Computed once, when the class is loaded, from FileUtils.getStorageRoot.
     */
    public static final String IMAGE_DIR=FileUtils.getStorageRoot()+File.separator+"FunnyP";

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the sample size
     * until the decoded pixel count is at most twice the requested one. For a 1000x100 image and a
     * 100x100 request, the ratios are 1 and 10, so it starts at 1. Against a limit of 20000,
     * 100000 pixels steps it to 2 (25000) and then to 3 (about 11111), giving 3.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqH || width > reqW) {
            final int heightRatio = Math.round((float) height / reqH);
            final int widthRatio = Math.round((float) width / reqW);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            float decodedBitmapSize = width * height;
            float reqBitmapSize = reqW * reqH * 2;
            while (decodedBitmapSize / (inSampleSize * inSampleSize) > reqBitmapSize) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqW, int reqH)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight, which
        // the sample size calculation needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqW, reqH);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }
    public static File createPngFile(String title)  {
        try {
            File dir = new File(IMAGE_DIR);
            if (!dir.exists()) {
                // mkdir creates only the last folder, so the parent must already exist.
                dir.mkdir();
            }
            String filePath = dir.getAbsolutePath() + File.separator + title + ".png";
            File file = new File(filePath);
            // If the file already exists it is kept and returned as it is; null comes back only on
            // an IOException.
            file.createNewFile();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds the path only: the folder is created if missing, but the file is not. A null name
     * becomes the current time in milliseconds.
     */
    public static File getCacheFile(String dirName,String fileName){
        if (fileName==null){
           fileName=String.valueOf(System.currentTimeMillis());
        }
        String dirPath = FileUtils.getFilesRoot(PeamApplication.getAppContext())+File.separator+dirName;
        File dir = new File(dirPath);
        if (!dir.exists()){
            dir.mkdir();
        }
        String filePath = dirPath+File.separator+fileName;
        return new File(filePath);
    }
    public static String saveBitmap(Bitmap.CompressFormat compressFormat,Bitmap bitmap,String inDir,String name){
            if (bitmap==null){
                return null;
            }
            if (TextUtils.isEmpty(inDir)){
                return null;
            };
            File file=getCacheFile(inDir,name);
            if (file.exists()){
                file.delete();
            }
            FileOutputStream fOut=null;
            try {
                fOut = new FileOutputStream(file);
                // The quality value of 100 is ignored by lossless formats such as PNG.
                bitmap.compress(compressFormat, 100, fOut);
            }catch (FileNotFoundException fex){
                fex.printStackTrace();
                return null;
            }finally {
                if (fOut!=null){
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

             return file.getAbsolutePath();
    }
}
