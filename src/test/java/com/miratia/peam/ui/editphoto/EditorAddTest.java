/*
 * Robolectric tests for the editor's Add drop-down, in which entries 0 to 3 open the gallery, the
 * camera, the text popup and the library. addThroughLoader walks a picture along its whole route:
 * from the editor to ImageLoaderActvity, then to the host's picker or camera, then to the cropper,
 * and back to the editor. Each step's result is read from the shadow activity and handed on by
 * hand, because Robolectric does not return results by itself. The tests check item sizes, where
 * items are centred in rendered pixels, the text options, what a cancelled or undecodable pick
 * does, and that the out-of-area guide is shown only while its stored preference is false.
 */
package com.miratia.peam.ui.editphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.camera.ImageLoaderActvity;
import com.miratia.peam.framework.command.database.request.RequestAddToLibrary;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.DrawingItemText;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.ui.editphoto.activity.EditPhotoMainActivity;
import com.miratia.peam.ui.editphoto.activity.LibraryListActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.OutputStream;

import static com.miratia.peam.ui.editphoto.EditorTestSupport.drawingView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorAddTest extends TestSupport {

    /** Answers the picker or camera the loader started, as the host would. */
    private interface Source {
        /**
         * Gets the intent the loader started and returns the result data the host would send back.
         * The camera branch returns null, because it writes the picture to the output URI instead.
         */
        Intent answer(IntentForResult started) throws Exception;
    }

    /**
     * Add menu entry → ImageLoaderActvity → host's picker or camera → cropper → editor. With
     * recreate, the loader is recreated while the host is in front, as when its process is reclaimed.
     */
    private static void addThroughLoader(EditPhotoMainActivity editor, int menu, int requestCode, boolean recreate, Source source) throws Exception {
        // Opens the Add drop-down and clicks the entry at index menu. The editor must then start
        // the loader for a result with the given request code.
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_add, menu);
        IntentForResult toLoader = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, toLoader.requestCode);
        // setup() runs create, start and resume, and the loader is expected to launch the picker
        // or camera during these. That is why the started intent is already queued on the next
        // line.
        ActivityController<ImageLoaderActvity> controller = Robolectric.buildActivity(ImageLoaderActvity.class, toLoader.intent).setup();
        IntentForResult toHost = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The host is answered before any recreation, so a camera file exists before the new
        // loader instance sees the result.
        Intent answer = source.answer(toHost);
        // recreate() replaces the loader instance. The result then reaches an object that did not
        // start the request, so the loader must keep whatever it needs to handle the result across
        // recreation.
        ImageLoaderActvity loader = recreate ? controller.recreate().get() : controller.get();
        // callOnActivityResult delivers by request code and does not match an intent this instance
        // started, so it also works on the recreated loader.
        shadowOf(loader).callOnActivityResult(toHost.requestCode, Activity.RESULT_OK, answer);
        IntentForResult toCropper = shadowOf(loader).getNextStartedActivityForResult();
        // The cropper is expected to set its result while it is being set up. Its code and data
        // are then passed back to the loader as the crop's answer.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper.intent).setup().get();
        shadowOf(loader).receiveResult(toCropper.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The loader must finish itself once the crop returns, before its own result is forwarded
        // to the editor.
        assertTrue(loader.isFinishing());
        shadowOf(editor).receiveResult(toLoader.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
    }

    @Test
    public void photoFromGalleryIsCroppedToCanvasSizeAndShowsOutOfAreaGuideOnce() throws Exception {
        final EditPhotoMainActivity editor = EditorTestSupport.openEditor(600, 400);
        // False means the guide has not been seen yet, so adding this photo has to show it.
        PreferenceHelper.getInstance(editor).putBoolean("PREF_KEY_SHOW_OUT_OF_AREA_GUIDE", false);
        // The picture is 1200x300, four times wider than tall, and wider than the 600x400 canvas.
        final File picked = EditorTestSupport.writePng(new File(editor.getCacheDir(), "picked.png"), 1200, 300, Color.RED);
        Source gallery = started -> {
            assertEquals(Intent.ACTION_PICK, started.intent.getAction());
            assertEquals(0, started.requestCode);
            return new Intent().setData(Uri.fromFile(picked));
        };
        // Entry 0 is the gallery, and the editor starts the loader with request code 100.
        addThroughLoader(editor, 0, 100, false, gallery);

        AbstractDrawingItem photo = drawingView(editor).getFocusedDrawingItem();
        // The picture is fitted to the canvas width: 600/1200 = 0.5, so 1200x300 becomes 600x150.
        assertEquals(600, photo.getWidth(), 0);
        assertEquals(150, photo.getHeight(), 0);
        Bitmap canvas = drawingView(editor).renderToBitmap();
        // Centred vertically, the 150-high photo covers y 125 to 275. So (300, 200) is red and
        // (300, 100) is outside the photo.
        assertEquals(Color.RED, canvas.getPixel(300, 200));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(300, 100));

        AlertDialog guide = (AlertDialog) EditorTestSupport.latestDialog();
        assertTrue(guide.isShowing());
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle();
        // Confirming the guide stores the flag as true, and this is what keeps it from showing
        // again.
        assertTrue(PreferenceHelper.getInstance(editor).getBoolean("PREF_KEY_SHOW_OUT_OF_AREA_GUIDE"));
        addThroughLoader(editor, 0, 100, false, gallery);
        assertEquals(2, drawingView(editor).getDrawingItemList().size());
        // The latest dialog is still the first guide, so the second add showed no new guide.
        assertSame(guide, EditorTestSupport.latestDialog());
    }

    @Test
    public void photoFromCameraIsCroppedOntoCanvasEvenIfLoaderWasRecreated() throws Exception {
        final EditPhotoMainActivity editor = EditorTestSupport.openEditor(500, 500);
        // Entry 1 is the camera with request code 101, and the loader is recreated while the
        // camera is in front.
        addThroughLoader(editor, 1, 101, true, started -> {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
            assertEquals(2, started.requestCode);
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
                // The camera answer is the file written to the EXTRA_OUTPUT URI, so the lambda
                // returns a null intent.
                EditorTestSupport.writePng(out, 300, 200, Color.BLUE);
            }
            return null;
        });

        AbstractDrawingItem photo = drawingView(editor).getFocusedDrawingItem();
        // A 300x200 photo fits inside the 500x500 canvas and keeps its size rather than being
        // scaled up.
        assertEquals(300, photo.getWidth(), 0);
        Bitmap canvas = drawingView(editor).renderToBitmap();
        assertEquals(Color.BLUE, canvas.getPixel(250, 250));
        // Centred, the photo spans x 100 to 400 and y 150 to 350. (105, 155) lies just inside it
        // and (95, 250) just left of it.
        assertEquals(Color.BLUE, canvas.getPixel(105, 155));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(95, 250));
    }

    @Test
    public void textWithColourStyleOutlineAndAlignment() throws Exception {
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(800, 600);
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_add, 2);
        AlertDialog popup = (AlertDialog) EditorTestSupport.latestDialog();
        // Confirm stays disabled while the text field is empty.
        assertFalse(popup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) popup.findViewById(R.id.popup_edit_text_item_et_name)).setText("Hello");
        assertTrue(popup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Clicking a colour button opens the palette as a newer dialog. The assertions below
        // expect position 15 as the text colour and position 60 as the stroke colour.
        pickColour(popup, R.id.popup_edit_text_item_btn_text_color, 15);
        // Bold and italic are toggled separately, and together they must give
        // Typeface.BOLD_ITALIC.
        popup.findViewById(R.id.popup_edit_text_item_tv_bold).performClick();
        popup.findViewById(R.id.popup_edit_text_item_tv_italic).performClick();
        popup.findViewById(R.id.popup_edit_text_item_tv_stroke).performClick();
        pickColour(popup, R.id.popup_edit_text_item_btn_stroke_color, 60);
        ((SeekBar) popup.findViewById(R.id.popup_edit_text_item_sb_stroke_width)).setProgress(100);
        // Right alignment is read back as text align 2.
        popup.findViewById(R.id.popup_edit_text_item_rb_align_right).performClick();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle();

        EditDrawingView view = drawingView(editor);
        DrawingItemText text = (DrawingItemText) view.getFocusedDrawingItem();
        assertEquals("Hello", text.getText());
        assertEquals(0xFFFF0000, text.getTextColor());
        assertEquals(Typeface.BOLD_ITALIC, text.getTextStyle());
        assertTrue(text.isStrokeMode());
        assertEquals(0xFF00FF00, text.getStrokeColor());
        assertEquals(AbstractDrawingItem.TEXT_MAX_STROKE_WIDTH, text.getStrokeWidth(), 0.01f);
        assertEquals(2, text.getTextAlign());
        // Only exact colour matches are counted, so blended edge pixels count for neither colour.
        // More than 100 of each shows that both the fill and the outline were drawn.
        int red = 0, green = 0;
        Bitmap canvas = view.renderToBitmap();
        for (int y = 0; y < canvas.getHeight(); y++) {
            for (int x = 0; x < canvas.getWidth(); x++) {
                int pixel = canvas.getPixel(x, y);
                red += pixel == 0xFFFF0000 ? 1 : 0;
                green += pixel == 0xFF00FF00 ? 1 : 0;
            }
        }
        assertTrue(red + " red", red > 100);
        assertTrue(green + " green", green > 100);
    }

    private static void pickColour(AlertDialog popup, int button, int position) {
        popup.findViewById(button).performClick();
        // The palette is a separate dialog opened on top of the popup, so latestDialog() returns
        // it rather than popup.
        GridView colours = EditorTestSupport.latestDialog().findViewById(R.id.popup_choice_text_color_gridview);
        // The click passes no view, and uses the position as the item id too.
        colours.performItemClick(null, position, position);
    }

    @Test
    public void imageFromLibrary() throws Exception {
        final EditPhotoMainActivity editor = EditorTestSupport.openEditor(400, 400);
        Bitmap green = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        RequestAddToLibrary add = new RequestAddToLibrary(editor, null);
        add.setSrcBitmap(green);
        // The 100x80 green bitmap is stored in the library synchronously, before the library
        // screen opens.
        add.executeSync();

        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_add, 3);
        IntentForResult toLibrary = shadowOf(editor).getNextStartedActivityForResult();
        // Entry 3 opens LibraryListActivity directly, with request code 102, and skips the loader.
        assertEquals(102, toLibrary.requestCode);
        final LibraryListActivity library = Robolectric.buildActivity(LibraryListActivity.class, toLibrary.intent).setup().get();
        final GridView grid = library.findViewById(R.id.activity_library_list_gv);
        // The grid fills in asynchronously, so the test waits until the single stored image
        // appears.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        // Picking an item finishes the library screen, and its result is then passed to the
        // editor.
        assertTrue(library.isFinishing());
        shadowOf(editor).receiveResult(toLibrary.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());

        assertEquals(1, drawingView(editor).getDrawingItemList().size());
        Bitmap canvas = drawingView(editor).renderToBitmap();
        assertEquals(Color.GREEN, canvas.getPixel(200, 200));
        // Centred on the 400x400 canvas, the 100x80 image spans x 150 to 250 and y 160 to 240.
        // (155, 165) lies inside it and (145, 200) outside.
        assertEquals(Color.GREEN, canvas.getPixel(155, 165));
        assertEquals(Color.TRANSPARENT, canvas.getPixel(145, 200));
    }

    @Test
    public void cancelledPickerOrUnreadablePictureAddsNothing() throws Exception {
        final EditPhotoMainActivity editor = EditorTestSupport.openEditor(400, 400);
        EditorTestSupport.chooseMenu(editor, R.id.activity_edit_photo_btn_add, 0);
        IntentForResult toLoader = shadowOf(editor).getNextStartedActivityForResult();
        ImageLoaderActvity loader = Robolectric.buildActivity(ImageLoaderActvity.class, toLoader.intent).setup().get();
        // The host's picker is cancelled with no data. The loader must then finish with
        // RESULT_CANCELED, and the editor gets that result.
        shadowOf(loader).receiveResult(shadowOf(loader).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(loader.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loader).getResultCode());
        shadowOf(editor).receiveResult(toLoader.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());

        final File notAPicture = new File(editor.getCacheDir(), "note.png");
        // The file has a .png name but holds plain text, so decoding it as an image fails after
        // the crop step.
        java.nio.file.Files.write(notAPicture.toPath(), "text".getBytes());
        addThroughLoader(editor, 0, 100, false, started -> new Intent().setData(Uri.fromFile(notAPicture)));
        assertTrue(drawingView(editor).getDrawingItemList().isEmpty());
        // The failed add leaves the work unmarked as edited, as well as leaving it with no items.
        assertFalse(drawingView(editor).getWorkFile().isEditedFile());
    }

    /** A photo larger than the canvas both ways is fitted by the tighter of the two sides. */
    @Test
    public void largePhotoIsFittedInsideTheCanvas() throws Exception {
        // The photo is 1200x800 on a 1000x500 canvas. The scales are 1000/1200 ≈ 0.83 and 500/800
        // = 0.625, so the smaller one wins and gives 750x500, centred from x (1000 - 750) / 2 =
        // 125.
        EditPhotoMainActivity editor = EditorTestSupport.openEditor(1000, 500);
        File wide = EditorTestSupport.writePng(new File(editor.getCacheDir(), "wide.png"), 1200, 800, Color.BLUE);
        AbstractDrawingItem photo = drawingView(editor).addPhotoItem(wide.getPath(), 0, 1f, 0, 0, 0f, Float.MIN_VALUE, Float.MIN_VALUE, false);
        assertEquals(new RectF(125, 0, 875, 500), photo.getTransformedRectangleArea());
    }
}
