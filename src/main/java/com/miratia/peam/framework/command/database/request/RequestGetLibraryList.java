/*
 * Reads every LibraryItem row and returns the list in a ResponseGetLibraryList. No filter or sort
 * order is applied, and an empty table gives an empty list.
 */
package com.miratia.peam.framework.command.database.request;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.miratia.peam.framework.command.AbstractDatabaseRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;
import com.miratia.peam.framework.command.database.DababaseManager;
import com.miratia.peam.framework.command.database.response.ResponseGetLibraryList;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.command.listener.IRequestListener;

import java.sql.SQLException;
import java.util.ArrayList;

public class RequestGetLibraryList extends AbstractDatabaseRequest {

	public RequestGetLibraryList(Context context, IRequestListener listener) {
		super(context, RequestDefinition.REQUEST_ID.REQ_GET_LIBRARY_LIST, listener);
	}

	@Override
	protected AbstractResponse handleCommand(DababaseManager dbMgr)
			throws SQLException {
		Dao<LibraryItem, Integer> libraryDao = dbMgr.getDao(LibraryItem.class);
		
		// queryForAll is declared as returning a List, so the cast to ArrayList throws
		// ClassCastException if the DAO returns any other List type.
		ArrayList<LibraryItem> list = (ArrayList<LibraryItem>)libraryDao.queryForAll();
		ResponseGetLibraryList response = new ResponseGetLibraryList();
		response.setLibraryItemList(list);
		return response;
	}

}
