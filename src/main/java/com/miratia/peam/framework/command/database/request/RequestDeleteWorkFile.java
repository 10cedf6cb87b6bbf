/*
 * Deletes saved work files by id together with the files they refer to: the thumbnail, the
 * background image and, for each photo drawing item, its image file and the files in its removal
 * history list. For each id the row is loaded, any of these files that exist are removed, and then
 * the row is deleted. Canceling, or an id with no row, ends the whole loop at that point, so
 * earlier ids stay deleted and later ones are kept. setIds must be called before the request runs.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

public class RequestDeleteWorkFile extends AbstractDatabaseRequest {
	private long []ids;
	
	public RequestDeleteWorkFile(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_DELETE_WORK_FILE, listener);
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		Dao<WorkFile, Integer> workFileDao = dbMgr.getDao(WorkFile.class);
		WorkFile item;
		
		for (long id : ids) {
			if (mCanceled) {
				return null;
			}
			
			// The long id is narrowed to the Integer table key.
			item = workFileDao.queryForId((int)id);
			if (item == null) {
				return null;
			}
			
			//delete file
			String thumbnailPath = item.getThumbnailPath();
			if (!TextUtils.isEmpty(thumbnailPath)) {
				File file = new File(thumbnailPath);
				if (file.exists()) {
					file.delete();
				}
			}
			
			//delete background file
			String backgroundImagePath = item.getBackgroundImagePath();
			if (!TextUtils.isEmpty(backgroundImagePath)) {
				File file = new File(backgroundImagePath);
				if (file.exists()) {
					file.delete();
				}
			}
			
			//delete element files
			ArrayList<AbstractDrawingItem> drawingList = item.getDrawingItemList();
			if (drawingList != null) {
				File file = null;
				ArrayList<String> filePathList;
				for (AbstractDrawingItem drawingItem : drawingList) {
					// Only photo-type items are handled; getData is used as the photo's file path,
					// and other item types are skipped.
					if (drawingItem.getType() == AbstractDrawingItem.DRAWING_ITEM_TYPE_PHOTO) {
						file = new File(drawingItem.getData());
						if (file.exists()) {
							file.delete();
						}
						
						//delete history files
						filePathList = drawingItem.getRemoveHistoryFileList();
						if (filePathList != null) {
							for (String path : filePathList) {
								file = new File(path);
								if (file.exists()) {
									file.delete();
								}
							}
						}
					}
				}
			}

			//delete in database
			workFileDao.delete(item);
		}
		
		return null;
	}

	public void setIds(long []ids) {
		this.ids = ids;
	}
}
