/*
 * Tests the library screen against images stored through RequestAddToLibrary, the request the
 * editor uses, and reads the resulting rows back through the database manager's DAO. Grid position
 * follows row order: the first image added is row 0 and cell 0, which lets tests match cells to
 * stored file paths. Loading is asynchronous, so each test waits on the grid or the dialogs before
 * acting. The cases cover picking an image, deleting in select mode, and a load that fails because
 * the table is gone.
 */
package com.miratia.peam.ui.editphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.miratia.peam.R;
import com.miratia.peam.TestSupport;
import com.miratia.peam.framework.PreferenceHelper;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.request.RequestAddToLibrary;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.commonui.a.LoadingDialog;
import com.miratia.peam.ui.editphoto.activity.LibraryListActivity;
import com.miratia.peam.ui.main.actiity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryListActivityTest extends TestSupport {

    /** Adds a 40x40 image of one colour to the library, as the editor's "add to library" does. */
    private static void addToLibrary(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Done is the request's callback; waitFor polls until it reports completion.
        Done done = new Done();
        RequestAddToLibrary request = new RequestAddToLibrary(RuntimeEnvironment.getApplication(), done);
        // The bitmap is handed to the request, which stores it as a file with a LibraryItem row
        // pointing to it.
        request.setSrcBitmap(bitmap);
        request.execute();
        waitFor(() -> done.done);
    }

    private static List<LibraryItem> rows() throws Exception {
        // Every stored row, read straight from the table, so checks see what the screen persisted.
        return DababaseManager.getInstance(RuntimeEnvironment.getApplication()).getDao(LibraryItem.class).queryForAll();
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.activity_library_list_gv);
    }

    private static int shownColor(GridView grid, int position) {
        // The thumbnail drawable is drawn into a 20 by 20 bitmap and its centre read, so the check
        // sees the colour actually shown whatever drawable type the adapter set.
        ImageView image = grid.getChildAt(position).findViewById(R.id.item_library_iv_thumbnail);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        image.getDrawable().setBounds(0, 0, 20, 20);
        image.getDrawable().draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    @Test
    public void libraryImagesShowAndATapReturnsThePickedPath() throws Exception {
        addToLibrary(Color.RED);
        addToLibrary(Color.BLUE);
        final LibraryListActivity library = Robolectric.setupActivity(LibraryListActivity.class);
        final GridView grid = grid(library);
        // Thumbnails load after the cells appear, so both drawables must be set before colours are
        // read.
        waitFor(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.item_library_iv_thumbnail)).getDrawable() != null
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.item_library_iv_thumbnail)).getDrawable() != null);
        assertEquals(Color.RED, shownColor(grid, 0));
        assertEquals(Color.BLUE, shownColor(grid, 1));

        // A plain tap picks the blue image and closes the screen with it.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        String path = shadowOf(library).getResultIntent().getStringExtra("EXTRA_RESULT_IMAGE_PATH");
        // The returned path is that of the second row, the blue image.
        assertEquals(rows().get(1).getImageFilePath(), path);
        // (20, 20) is the centre of the stored 40 by 40 image.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(path).getPixel(20, 20));
    }

    @Test
    public void selectModeDeletesTheCheckedImagesFilesAndRows() throws Exception {
        addToLibrary(Color.RED);
        addToLibrary(Color.GREEN);
        addToLibrary(Color.BLUE);
        List<LibraryItem> before = rows();
        final LibraryListActivity library = Robolectric.setupActivity(LibraryListActivity.class);
        final GridView grid = grid(library);
        // The loading dialog must be gone before the grid is used.
        waitFor(() -> grid.getChildCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        android.view.View title = library.findViewById(R.id.activity_library_titleview);

        // The title's right button turns on select mode: the delete area appears but stays
        // disabled until a cell is checked.
        title.findViewById(R.id.view_title_btn_right).performClick();
        assertTrue(library.findViewById(R.id.activity_library_area_delete).isShown());
        assertFalse(library.findViewById(R.id.activity_library_btn_del).isEnabled());
        // In select mode taps check cells, red and blue here, instead of returning a pick.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        assertFalse(library.isFinishing());
        assertTrue(library.findViewById(R.id.activity_library_btn_del).isEnabled());
        // Idling lets the grid redraw so the checkboxes show their state.
        ShadowLooper.idleMainLooper();
        CheckBox box = grid.getChildAt(2).findViewById(R.id.item_library_checkbox);
        assertTrue(box.isShown() && box.isChecked());
        library.findViewById(R.id.activity_library_btn_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getChildCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());

        // Deleting ends select mode.
        assertFalse(library.findViewById(R.id.activity_library_area_delete).isShown());
        List<LibraryItem> after = rows();
        assertEquals(1, after.size());
        // Only green, the middle image, keeps its row and file; the checked ones lose both.
        assertEquals(before.get(1).getImageFilePath(), after.get(0).getImageFilePath());
        assertFalse(new File(before.get(0).getImageFilePath()).exists());
        assertTrue(new File(before.get(1).getImageFilePath()).exists());
        assertFalse(new File(before.get(2).getImageFilePath()).exists());

        // Select mode again, then the left title button and delete remove the last image as well.
        title.findViewById(R.id.view_title_btn_right).performClick();
        title.findViewById(R.id.view_title_btn_left).performClick();
        library.findViewById(R.id.activity_library_btn_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> library.findViewById(R.id.activity_library_list_view_empty).isShown());
        assertTrue(rows().isEmpty());
        assertFalse(new File(before.get(1).getImageFilePath()).exists());
        // With nothing left, select mode cannot be turned on.
        assertFalse(title.findViewById(R.id.view_title_btn_right).isEnabled());
    }

    @Test
    public void aFailedLoadClosesTheLoadingAndShowsTheError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.getInstance(app).putInt("PREF_KEY_CREATABLE_IMAGE_COUNT_BY_720", 8);
        Robolectric.setupActivity(MainActivity.class);
        // Dropping the table makes the library's load query fail.
        DababaseManager.getInstance(app).getDao(LibraryItem.class).executeRaw("DROP TABLE LibraryItem");
        LibraryListActivity library = Robolectric.setupActivity(LibraryListActivity.class);
        // The failure shows as an alert, which becomes the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The first dialog shown is the loading one; it is closed by then rather than left over
        // the error.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(loading.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The error leaves the screen open.
        assertFalse(library.isFinishing());
    }
}
