/*
 * Adds an image to the library by writing the bitmap given to setSrcBitmap as a PNG file and
 * inserting a LibraryItem row that holds the file's path. setSrcBitmap must be called before the
 * request runs; if no bitmap is set, no file or row is written. No response object is returned.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.sql.SQLException;

public class RequestAddToLibrary extends AbstractDatabaseRequest {
	private Bitmap srcBitmap;

	public RequestAddToLibrary(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_ADD_TO_LIBRARY, listener);
	}

	public void setSrcBitmap(Bitmap srcBitmap) {
		this.srcBitmap = srcBitmap;
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		if (srcBitmap != null) {
			// The file name is lib_ followed by the current millisecond clock value, and the
			// returned path is what the row stores.
			String filePath = BitmapFileUtils.saveBitmap(Bitmap.CompressFormat.PNG, srcBitmap,
					"dir_library", "lib_" + System.currentTimeMillis());

			Dao<LibraryItem, Integer> libraryDao = dbMgr
					.getDao(LibraryItem.class);
			LibraryItem item = new LibraryItem();
			item.setImageFilePath(filePath);
			libraryDao.create(item);
		}

		return null;
	}

}
