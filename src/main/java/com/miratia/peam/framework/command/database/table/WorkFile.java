/*
 * Holds one drawing as an ORMLite row: its name, creation time, thumbnail and background paths,
 * background color, canvas size, and the drawing items stored together as one serialized column.
 * Changes to the background queue the replaced image files for deletion instead of deleting them
 * at once. saveState then commits the edit: it saves each item's state, moves a background that
 * still sits in dir_temp into dir_work, and deletes the queued files.
 */
package com.miratia.peam.framework.command.database.table;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.utils.BitmapFileUtils;
import com.miratia.peam.framework.utils.LogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "WorkFile")
public class WorkFile extends AbstractTable implements Serializable {
    private static final long serialVersionUID = 1554497904963496062L;

    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField(canBeNull = false)
    private long time;
    @DatabaseField
    private String thumbnailPath;
    @DatabaseField
    private String backgroundImagePath;
    @DatabaseField
    private int backgroundColor;
    @DatabaseField
    private int canvasWidth;
    @DatabaseField
    private int canvasHeight;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<AbstractDrawingItem> drawingItemList;
    /**
     * Has no DatabaseField annotation, so ORMLite never writes it to the table; it changes only
     * through setIsEditedFile.
     */
    private boolean mIsEditedFile;
    /**
     * Paths queued by addFileToDeleteList. The list is created on first use, so it stays null
     * until a path is accepted, and only saveState empties it.
     */
    private ArrayList<String> toDeleteFileList;

    public WorkFile() {
        super();
    }

    /**
     * Stamps the current wall-clock time in milliseconds and starts with an empty thumbnail path
     * and an empty item list. The background fields keep their Java defaults: a null image path
     * and color 0.
     */
    public WorkFile(String name, int width, int height) {
        super();
        this.name = name;
        this.time = System.currentTimeMillis();
        this.thumbnailPath = "";
        this.drawingItemList = new ArrayList<>();
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    /**
     * Ignores null and any path without "dir_work", so files in dir_temp or elsewhere are never
     * queued. A path queued twice is kept twice; in saveState the second entry is skipped because
     * the file no longer exists.
     */
    public void addFileToDeleteList(String filePath) {
        if (filePath != null && filePath.contains("dir_work")) {
            if (this.toDeleteFileList == null) {
                this.toDeleteFileList = new ArrayList<>();
            }
            this.toDeleteFileList.add(filePath);
        }
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public String getBackgroundImagePath() {
        return this.backgroundImagePath;
    }

    public int getCanvasHeight() {
        return this.canvasHeight;
    }

    public int getCanvasWidth() {
        return this.canvasWidth;
    }

    public ArrayList<AbstractDrawingItem> getDrawingItemList() {
        return this.drawingItemList;
    }

    public String getName() {
        return this.name;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public long getTime() {
        return this.time;
    }

    public boolean isEditedFile() {
        return mIsEditedFile;
    }

    /**
     * Item states are saved first, then the background is moved, then the queued files are
     * deleted.
     */
    public void saveState() {
        if (this.drawingItemList != null) {
            for (AbstractDrawingItem item : this.drawingItemList) {
                item.saveState();
            }
        }
        // A background that still lies in dir_temp is renamed into dir_work as background_ plus
        // the current milliseconds, so clearing the temp directory does not take it away. If
        // renameTo fails, the path keeps pointing at the temp file.
        if (this.backgroundImagePath != null && this.backgroundImagePath.contains("dir_temp")) {
            File src = new File(this.backgroundImagePath);
            File dest = BitmapFileUtils.getCacheFile("dir_work", "background_" + System.currentTimeMillis());
            if (src.renameTo(dest)) {
                this.backgroundImagePath = dest.getAbsolutePath();
                LogUtils.logDebug("WorkFile", "saveState :" + src.getAbsolutePath() + " rename to " + dest.getAbsolutePath());
            }
        }
        // Each queued file that still exists is deleted, and the queue is then cleared so a later
        // saveState does not try them again.
        if (this.toDeleteFileList != null) {
            for (String path : toDeleteFileList) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                    LogUtils.logDebug("WorkFile", "saveState : delete - " + path);
                }
            }
            this.toDeleteFileList.clear();
        }
    }

    /**
     * Switching to a plain color queues the previous image file for deletion, which happens only
     * if its path contains dir_work, and then drops the image path.
     */
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        if (!TextUtils.isEmpty(this.backgroundImagePath)) {
            addFileToDeleteList(this.backgroundImagePath);
        }
        this.backgroundImagePath = null;
    }

    /**
     * Sets backgroundColor to 1 and queues any previous image before storing the new path. The new
     * path is stored as given; a dir_temp path stays there until saveState moves it.
     */
    public void setBackgroundImagePath(String imagePath) {
        this.backgroundColor = 1;
        if (!TextUtils.isEmpty(this.backgroundImagePath)) {
            addFileToDeleteList(this.backgroundImagePath);
        }
        this.backgroundImagePath = imagePath;
    }

    public void setIsEditedFile(boolean isEdited) {
        this.mIsEditedFile = isEdited;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnailPath(String thumbPath) {
        this.thumbnailPath = thumbPath;
    }
}
