/*
 * Keeps one shared ORMLite helper for the peam_info.db SQLite database and hands out DAOs from it.
 * getInstance builds the manager on first call, and the constructor takes the helper from
 * OpenHelperManager. release hands the helper back and clears the static instance, so the next
 * getInstance acquires a fresh helper. The nested helper creates the LibraryItem and WorkFile
 * tables when the database file is first made, and does nothing on upgrade.
 */
package com.miratia.peam.framework.command.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.miratia.peam.framework.command.database.table.LibraryItem;
import com.miratia.peam.framework.command.database.table.WorkFile;

import java.sql.SQLException;

public class DababaseManager {

	private static final String DATABASE_NAME = "peam_info.db";
	
	/**
	 * Schema version given to SQLiteOpenHelper; raising it makes SQLite call onUpgrade, which
	 * leaves the tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private LocalDBHelper mDbHelper;
	
	private static DababaseManager sDbMgr;
	
	private DababaseManager(Context context) {
		mDbHelper = OpenHelperManager.getHelper(context, LocalDBHelper.class);
	}
	
	public static DababaseManager getInstance(Context context) {
		if (sDbMgr == null) {
			sDbMgr = new DababaseManager(context);
		}
		
		return sDbMgr;
	}
	
	public <D extends Dao<T,?>, T> D getDao( 
			Class<T> clazz) throws SQLException {
		// The DAO type D is inferred from the caller's assignment, so callers can write
		// Dao<LibraryItem, Integer> directly without a cast.
		return mDbHelper.getDao(clazz);
	}
	
	public void release() {
		// OpenHelperManager counts getHelper and releaseHelper calls, and clearing sDbMgr makes
		// the next getInstance call getHelper again rather than keep a helper that may have been
		// closed.
		OpenHelperManager.releaseHelper();
		sDbMgr = null;
	}
	
	public static class LocalDBHelper extends OrmLiteSqliteOpenHelper{

		public LocalDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * 
		 * @Description : 创建数据库表
		 */
		@Override
		public void onCreate(SQLiteDatabase db,
				ConnectionSource connectionSource) {
			try {
				TableUtils.createTable(connectionSource, LibraryItem.class);
				TableUtils.createTable(connectionSource, WorkFile.class);
			} catch (SQLException e) {
				// Rethrown so that the creation is rolled back and tried again on the next open.
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		/**
		 * 
		 * @Description : 数据库升级
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db,
				ConnectionSource connectionSource, int oldVersion,
				int newVersion) {
		}
		
	}
}
