/*
 * Saves the work file held by the edit view. A new file, meaning its id is zero or less, is first
 * checked for a name that is already stored. The view is then rendered, a half-size PNG thumbnail
 * is written and its path is stored, and finally the row is inserted or updated. A name clash or
 * an out-of-memory error while building the thumbnail ends the request with an error code and
 * writes no row. setEditDrawingView must be called before the request runs.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.miratia.peam.R;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.view.EditDrawingView;
import com.miratia.peam.framework.utils.AppUtils;
import com.miratia.peam.framework.utils.BitmapFileUtils;

import java.sql.SQLException;
import java.util.List;

public class RequestSaveWorkFile extends AbstractDatabaseRequest {
	private EditDrawingView editDrawingView;
	
	public RequestSaveWorkFile(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_SAVE_WORK_FILE, listener);
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		WorkFile workFile = editDrawingView.getWorkFile();
		Dao<WorkFile, Integer> workFileDao = dbMgr.getDao(WorkFile.class);
		String thumbnail = null;
		
		String name = workFile.getName();
		// Only new files are checked, so an existing file can be resaved under its own name; for
		// example, id 0 with name A is refused when a row named A already exists.
		if (workFile.getId() <= 0) {//check duplicate
			QueryBuilder<WorkFile, Integer> queryBuilder = workFileDao.queryBuilder();
			Where<WorkFile, Integer> where = queryBuilder.where();
			where.eq("name", name);
			List<WorkFile> wfList = workFileDao.query(queryBuilder.prepare());
			if (wfList != null && !wfList.isEmpty()) {
				// C_DUPLICATE tells the listener the name is a duplicate; no file or row is written.
				mResultCode = RequestDefinition.ErrorCode.C_DUPLICATE;
				mResultMessage = mContext.getString(R.string.duplicate_work_file_name);
				return null;
			}
		}
		
		// If rendering returns null, the thumbnail path is left unchanged and the row is still
		// saved.
		Bitmap bm = editDrawingView.renderToBitmap();
		if (bm != null) {
			try {
				// Each side is halved, so a 1000x800 render gives a 500x400 thumbnail, a quarter
				// of the pixels.
				Bitmap thumbnailBm = Bitmap.createScaledBitmap(bm, bm.getWidth()/2, bm.getHeight()/2, true);
				
				//save the thumbnail file
				thumbnail = BitmapFileUtils.saveBitmap(Bitmap.CompressFormat.PNG, thumbnailBm, "thumbnail_", name);
				
				// Frees the scaled copy's pixels as soon as the file is written.
				thumbnailBm.recycle();
				workFile.setThumbnailPath(thumbnail);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				
				AppUtils.sendOutOfMemoryBroadcast(R.string.out_of_memory_edit_photo);
				// The error code is set without a result message.
				mResultCode = RequestDefinition.ErrorCode.C_ERROR;
				
				return null;
			}
		}
		
		// Pending file moves and deletions are committed only once the row is about to be written,
		// so a refused or failed save leaves the stored row's files in place.
		workFile.saveState();
		// Inserts when no row exists for the id and updates the row otherwise.
		workFileDao.createOrUpdate(workFile);
		// Cleared only after the write returns; an SQLException from createOrUpdate leaves the
		// flag as it was.
		workFile.setIsEditedFile(false);//reset
		
		return null;
	}

	public void setEditDrawingView(EditDrawingView view) {
		this.editDrawingView = view;
	}
}
