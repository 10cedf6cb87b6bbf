/*
 * Loads one work file and prepares it for the view that will show it. After reading the row, it
 * derives a scale ratio from the view size and the stored canvas size and passes it to static
 * initialisers of the drawing items and the edit tool, so the ratio applies class-wide rather than
 * only to this work file. Each drawing item then restores its state. setId and setCanvasSize must
 * be called before the request runs, because the lookup and the ratio read those fields. A cancel
 * between items returns no response.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.response.ResponseGetWorkFileDetail;
import com.miratia.peam.framework.command.database.table.WorkFile;
import com.miratia.peam.framework.command.listener.IRequestListener;
import com.miratia.peam.framework.editphoto.brush.BaseEditTool;
import com.miratia.peam.framework.editphoto.drawingitem.AbstractDrawingItem;
import com.miratia.peam.framework.editphoto.drawingitem.PenToolElement;

import java.sql.SQLException;
import java.util.ArrayList;

public class RequestGetWorkFileDetail extends AbstractDatabaseRequest {
	private int id;
	private int viewWidth;
	private int viewHeight;
	
	public RequestGetWorkFileDetail(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_GET_WORK_FILE_DETAIL, listener);
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		Dao<WorkFile, Integer> workFileDao = dbMgr.getDao(WorkFile.class);
		WorkFile workFile = workFileDao.queryForId(id);
		workFileDao.refresh(workFile);
		
		//calculate a dimension ratio relative to the view for the drawing elements
		//these dimension will be used when restore state
		calculateDimension(workFile);
		
		//get all the elements of this workFile
		ArrayList<AbstractDrawingItem> drawingItemList = workFile.getDrawingItemList();
		if (drawingItemList != null) {
			//restore each element
			for (AbstractDrawingItem item : drawingItemList) {
				if (mCanceled) {
					return null;
				} else {
					// Items are restored one by one in list order, only after the ratio is set;
					// cancel is checked before each item.
					item.restoreState(this);
				}
			}
		}
		
		ResponseGetWorkFileDetail response = new ResponseGetWorkFileDetail();
		response.setWorkFile(workFile);
		return response;
	}

	private void calculateDimension(WorkFile workFile) {
		int canvasWidth = workFile.getCanvasWidth();
		int canvasHeight = workFile.getCanvasHeight();
		
		// Example: a 1080x1920 view and a 2160x2880 canvas give a width ratio of 0.5 and a height
		// ratio of about 0.667, and the smaller value, 0.5, is used so the whole canvas fits the
		// view in both directions.
		float widthRatio = (float) viewWidth / canvasWidth;
		float heightRatio = (float) viewHeight / canvasHeight;
		float ratio = Math.min(widthRatio, heightRatio);
		
		//init dimension fields of each drawing item
		AbstractDrawingItem.initDimenConstants(ratio);
		PenToolElement.initDimenConstants(ratio);
		
		//set zoom scale for BaseEditTool
		BaseEditTool.setZoomScale(ratio);
	}
	
	public void setCanvasSize(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public void setId(int id) {
		this.id = id;
	}
}
