/*
 * Lists saved work files with the newest first. It reads only the id, name, time, thumbnail path
 * and canvas size columns, so the other fields are not loaded. Before the query it clears Glide's
 * disk cache, so thumbnails are decoded again from their files rather than served from an earlier
 * cached copy.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.response.ResponseGetWorkFileList;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.listener.IRequestListener;

import java.sql.SQLException;
import java.util.ArrayList;

public class RequestGetWorkFileList extends AbstractDatabaseRequest {
	
	public RequestGetWorkFileList(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_GET_WORK_FILE_LIST, listener);
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		Glide.get(mContext.getApplicationContext()).clearDiskCache();
		
		Dao<WorkFile, Integer> workFileDao = dbMgr.getDao(WorkFile.class);
		QueryBuilder<WorkFile, Integer> queryBuilder = workFileDao.queryBuilder();
		// Fields outside this column list keep their default values in the returned objects.
		queryBuilder.distinct().selectColumns("id", "name", "time", "thumbnailPath", "canvasWidth", "canvasHeight");
		// false means descending order, so the row with the largest time comes first.
		queryBuilder.orderBy("time", false);
		
		ArrayList<WorkFile> list = (ArrayList<WorkFile>)workFileDao.query(queryBuilder.prepare());
		ResponseGetWorkFileList response = new ResponseGetWorkFileList();
		response.setWorkFileList(list);
		return response;
	}

}
