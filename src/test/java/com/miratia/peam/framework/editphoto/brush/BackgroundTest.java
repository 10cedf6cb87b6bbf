package com.miratia.peam.framework.editphoto.brush;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.miratia.peam.R;
import com.miratia.peam.framework.camera.ImageLoaderActvity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The background button's popup: a colour, transparent, a gallery or camera picture. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends ToolFixture {
    private static final int GREEN = 0xFF00FF00;

    private void pickBackground(int position) {
        click(R.id.view_bottom_menu_btn_select_bg);
        pickFromPopup(R.id.popup_color_picker_gridview, position);
    }

    /** The canvas as exported, at a point away from every item, after a screen frame. */
    private int canvasPixel() {
        frame();
        return view.renderToBitmap().getPixel(5, 5);
    }

    /** The screen shows the colour, or the checker pattern where the canvas is transparent. */
    @Test
    public void colourAndTransparentBackgrounds() throws Exception {
        float[] corner = toView(5, 5);
        pickBackground(18);
        assertEquals(0xFFFF0000, frame().getPixel((int) corner[0], (int) corner[1]));
        pickBackground(2);
        assertEquals(0, Color.alpha(canvasPixel()));
        assertEquals(255, Color.alpha(frame().getPixel((int) corner[0], (int) corner[1])));
    }

    /**
     * A 1000x600 gallery picture (green between black side bands) and a 600x1000 camera picture
     * become backgrounds at the canvas size through the cropper, which keeps the centred square.
     */
    @Test
    public void galleryAndCameraPicturesBecomeTheBackgroundAtCanvasSize() throws Exception {
        pickBackground(0);
        File gallery = new File(activity.getFilesDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(gallery)) {
            photo(1000, 600, Color.BLACK, 200, 0, 800, 600, GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult load = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, load.requestCode);
        ImageLoaderActvity loader = Robolectric.buildActivity(ImageLoaderActvity.class, load.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(loader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(loader).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        crop(load, loader);
        assertEquals(GREEN, canvasPixel());

        pickBackground(1);
        load = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(104, load.requestCode);
        loader = Robolectric.buildActivity(ImageLoaderActvity.class, load.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(loader).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo(600, 1000, Color.BLACK, 0, 200, 600, 800, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(loader).receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop(load, loader);
        assertEquals(Color.BLUE, canvasPixel());

        // Taken off the screen and put back, the view draws the picture again.
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
        float[] corner = toView(5, 5);
        assertEquals(Color.BLUE, frame().getPixel((int) corner[0], (int) corner[1]));
    }

    /** Runs the cropper the loader started and hands the loader's result back to the editor. */
    private void crop(ShadowActivity.IntentForResult load, ImageLoaderActvity loader) {
        ShadowActivity.IntentForResult crop = shadowOf(loader).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(loader).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(activity).receiveResult(load.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(view.getWorkFile().getBackgroundImagePath(), options);
        assertEquals(CANVAS, options.outWidth);
        assertEquals(CANVAS, options.outHeight);
    }
}
