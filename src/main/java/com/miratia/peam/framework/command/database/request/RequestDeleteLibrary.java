/*
 * Deletes library items by id. For each id set through setIds, it loads the row, removes the
 * item's image file if one exists, and then deletes the row. The loop ends early when the request
 * is canceled or an id has no row, so earlier ids stay deleted and later ones are kept. setIds
 * must be called before the request runs; no response object is returned.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.command.listener.IRequestListener;

import java.io.File;
import java.sql.SQLException;

public class RequestDeleteLibrary extends AbstractDatabaseRequest {
	private long []ids;
	
	public RequestDeleteLibrary(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_DELETE_LIBRARY, listener);
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		Dao<LibraryItem, Integer> libraryDao = dbMgr.getDao(LibraryItem.class);
		LibraryItem item;
		
		for (long id : ids) {
			if (mCanceled) {
				return null;
			}
			
			// The ids arrive as long values but the table key is Integer, so each id is narrowed
			// with a cast.
			item = libraryDao.queryForId((int)id);
			if (item == null) {
				return null;
			}
			
			//delete file
			String imageFilePath = item.getImageFilePath();
			// A null or empty path skips only the file step; the row is still deleted below.
			if (!TextUtils.isEmpty(imageFilePath)) {
				File file = new File(imageFilePath);
				if (file.exists()) {
					file.delete();
				}
			}

			//delete in database
			libraryDao.delete(item);
		}
		
		return null;
	}

	public void setIds(long []ids) {
		this.ids = ids;
	}
}
