/*
 * Activity that obtains an image from the camera (load type 0) or the gallery picker (load type
 * 1), passes it to d along with an output file, and returns that file's path to the caller. Crop
 * width, height and the aspect flag come from intent extras. filePath is the shared state:
 * launchCamera points it at a fresh cache file, cropImage repoints it at another, it survives
 * recreation through the saved state, and it is returned under EXTRA_RESULT_IMAGE_PATH when
 * request code 203 succeeds. Request codes are 2 for camera, 0 for gallery and 203 for the crop
 * result.
 */
package com.miratia.peam.framework.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.theartofdev.edmodo.cropper.d;
import com.miratia.peam.R;
import com.miratia.peam.framework.BaseActivity;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.framework.utils.LogUtils;

import java.io.File;

public class ImageLoaderActvity extends BaseActivity {
    /**
     * Path of the latest temp file; each launchCamera or cropImage call overwrites it.
     */
    private String filePath;

    private int loadImageType;
    private int cropWidth;
    private int cropHeight;
    private boolean fixAspectRatio;

    private void cropImage(Uri sourceUri, int reqWidth, int reqHeight) {
        LogUtils.logDebug("ImageLoaderActvity", "handleCropImage : " + reqWidth + " x " + reqHeight);

        // Each crop gets its own new cache file, so the path returned differs from the camera
        // capture path.
        File file = BitmapFileUtils.getCacheFile("dir_temp", null);
        filePath = file.getAbsolutePath();

        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.miratia.peam", file) : Uri.fromFile(file);

        d.a_2 cropProperties = d.a(sourceUri);
        cropProperties.a(uri)
                .a(Bitmap.CompressFormat.PNG)
                .a(100)
                .b(reqWidth, reqHeight);
        // Width and height are passed a second time only when the caller asked for a fixed aspect
        // ratio.
        if (fixAspectRatio) {
            cropProperties.a(reqWidth, reqHeight);
        }

        cropProperties.a(this);
    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes the full image into this file through EXTRA_OUTPUT, so the result for
        // code 2 is read from filePath, not from the returned intent.
        File file = BitmapFileUtils.getCacheFile("dir_temp", null);
        filePath = file.getAbsolutePath();

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.miratia.peam", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any non-OK result, such as a user cancel, skips to finish without setResult, so the
            // caller receives RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                if (requestCode == 2) {
                    // filePath may have been restored from saved state if the activity was
                    // recreated while the camera was open.
                    Uri cropSourceUri = Uri.fromFile(new File(filePath));
                    cropImage(cropSourceUri, cropWidth, cropHeight);
                    return;
                } else if (requestCode == 0) {
                    Uri cropSourceUri = data.getData();

                    if (cropSourceUri == null) {
                        return;
                    }
                    cropImage(cropSourceUri, cropWidth, cropHeight);
                    return;
                } else if (requestCode == 203) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_RESULT_IMAGE_PATH", filePath);
                    setResult(RESULT_OK, intent);
                } else {
                    return;
                }
            }
            finish();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_load_image);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // With no extra, the load type defaults to 0, so the camera is used, and the crop sizes
        // default to 0.
        loadImageType = intent.getIntExtra("EXTRA_LOAD_IMAGE_TYPE", 0);
        cropWidth = intent.getIntExtra("EXTRA_CROP_WIDTH", 0);
        cropHeight = intent.getIntExtra("EXTRA_CROP_HEIGHT", 0);
        fixAspectRatio = intent.getBooleanExtra("EXTRA_FIX_ASPECT_RATIO", false);

        // The image source is launched only on first creation; on recreation the pending result is
        // still expected, so only filePath is restored.
        if (savedInstanceState == null) {
            switch (loadImageType) {
                case 0: {
                    launchCamera();
                    break;
                }
                case 1: {
                    Intent pictureActionIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pictureActionIntent.setType("image/*");
                    startActivityForResult(pictureActionIntent, 0);
                    break;
                }
                default:
                    finish();
                    break;
            }
        } else {
            filePath = savedInstanceState.getString("mFilepath");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // filePath must survive recreation, or the camera or crop result could not be located
        // afterwards.
        outState.putString("mFilepath", filePath);
    }
}
