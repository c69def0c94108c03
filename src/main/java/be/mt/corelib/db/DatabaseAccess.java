/*
 * Wraps an ORMLite Dao for one entity class, giving create, update, delete and query calls that
 * catch SQLException, print it, and return 0 or null instead of throwing. Every instance shares
 * one static DatabaseHelper, obtained from OpenHelperManager on the first construction, so
 * instances for different classes use the same database file. The nested helper creates tables for
 * the classes the BaseApplication lists, and it upgrades older schema versions up to this version
 * with raw SQL.
 */
package be.mt.corelib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DebugLog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseAccess<T> {
	private static final String DATABASE_NAME = "mondialstore.db";
	/**
	 * onUpgrade receives the old value, and each of its version blocks runs for every older
	 * version, so upgrading from 1 applies the steps for 2, 3 and 4 in order.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Stays null if getDao threw in the constructor.
	 */
	private Dao<T, Integer> mDao;

	/**
	 * Static and set only once, so the Context of the first constructor call decides which Context
	 * the helper is obtained with.
	 */
	private static DatabaseHelper mHelper;

	@SuppressWarnings("unchecked")
	public DatabaseAccess(Context context, Class<T> classType) {
		try {
			DatabaseHelper helper = getDatabaseHelperInstance(context);
			// Unchecked cast: the key type is treated as Integer whatever the entity's id type is.
			mDao = (Dao<T, Integer>) helper.getDao(classType);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static DatabaseHelper getDatabaseHelperInstance(Context context) {
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		}
		return mHelper;
	}

	public int create(T model) {
		// 0 stands for both an SQL failure and no affected rows, so callers cannot tell the two
		// apart.
		int result = 0;

		try {
			result = mDao.create(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public int update(T model) {
		int result = 0;
		try {
			result = mDao.update(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public int delete(T model) {
		int result = 0;

		try {
			result = mDao.delete(model);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public T getById(int id) {
		T model = null;

		try {
			QueryBuilder<T, Integer> queryBuilder = mDao.queryBuilder();
			// The column name "id" is fixed here; queryForFirst returns null when no row matches.
			queryBuilder.where().eq("id", id);

			PreparedQuery<T> pq = queryBuilder.prepare();
			model = mDao.queryForFirst(pq);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return model;
	}

	public T getByKeyAndValue(String key, String value) {
		T model = null;

		try {
			QueryBuilder<T, Integer> queryBuilder = mDao.queryBuilder();
			// key names a column and only the first matching row is returned; with no ORDER BY,
			// which row that is is not fixed.
			queryBuilder.where().eq(key, value);

			PreparedQuery<T> pq = queryBuilder.prepare();
			model = mDao.queryForFirst(pq);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return model;
	}

	public List<T> getAll() {
		// Null on SQLException; an empty table gives an empty list from queryForAll.
		List<T> models = null;

		try {
			models = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return models;
	}

	public List<T> getAllOrderBy(String key, boolean asc) {
		List<T> models = null;
		try {
			QueryBuilder<T, Integer> queryBuilder = mDao.queryBuilder();
			// key must be a column name; asc set to true sorts ascending.
			queryBuilder.orderBy(key, asc);

			PreparedQuery<T> pq = queryBuilder.prepare();
			models = mDao.query(pq);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return models;
	}

	public int deleteAll() {
		int result = 0;

		try {
			DeleteBuilder<T, Integer> deleteBuilder = mDao.deleteBuilder();

			// A DeleteBuilder with no where clause matches every row, so the whole table is
			// emptied and the deleted count returned.
			result = mDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static class DatabaseHelper extends OrmLiteSqliteOpenHelper {
		Context mContext;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			createDatabases(database, connectionSource, mContext);
		}

		private void createDatabases(SQLiteDatabase database,
				ConnectionSource connectionSource, Context context) {
			try {
				// The entity list comes from the application class, so the Context given to the
				// helper must itself be a BaseApplication; otherwise table creation stops with a
				// RuntimeException.
				if (!(context instanceof be.mt.corelib.application.BaseApplication)) {
					throw new RuntimeException(
							"The Application must be a custom class of type BaseApplication, defined in AndroidManifest.xml");
				}
				BaseApplication application = (BaseApplication) context;
				Class<?> databaseClasses[] = application.getDatabaseClasses();

				for (Class<?> databaseClass : databaseClasses) {
					TableUtils.createTable(connectionSource, databaseClass);
				}
			} catch (SQLException e) {
				DebugLog.e(DatabaseHelper.class.getName() + " - Can't create database", e);
				// Unlike the CRUD methods, schema-creation errors are rethrown rather than
				// swallowed.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
				int oldVersion, int newVersion) {
			// The checks are separate ifs, not else-ifs: from version 1 all three blocks run in
			// order, while from version 3 only the last one runs.
			if (oldVersion < 2) {
				// sql statements for a version lower than 2
				String sql = "ALTER TABLE 'ospreyserver' ADD COLUMN 'timeoutStartTime'"
						+ " BIGINT DEFAULT " + 0;
				database.execSQL(sql);
			}
			if (oldVersion < 3) {
				// sql statements for a version lower than 3
				String sql = "ALTER TABLE 'callsummary' ADD COLUMN 'mCommment' VARCHAR";
				database.execSQL(sql);
				sql = "ALTER TABLE 'callsummary' ADD COLUMN 'mRatingReason' VARCHAR";
				database.execSQL(sql);
				sql = "ALTER TABLE 'callsummary' ADD COLUMN 'mServerId' INT";
				database.execSQL(sql);
			}
			if (oldVersion < 4) {
				// This table is created with raw SQL rather than TableUtils, so its columns have
				// to match the entity's mapping by hand.
				String sql = "CREATE TABLE 'supportwizardsummary' ('extraFailedInfo' VARCHAR , 'failedTestName' VARCHAR , 'wifiEssid' VARCHAR , 'localIp' VARCHAR , 'remoteIp' VARCHAR , 'wifiBssid' VARCHAR , 'timestamp' BIGINT , 'settingsWifiDirect' SMALLINT , 'settingsHoEnabled' SMALLINT , 'usedPort' INTEGER , 'settingsAutoStart' SMALLINT , 'id' INTEGER PRIMARY KEY AUTOINCREMENT , 'wifiSignalStrength' INTEGER )";
				database.execSQL(sql);
			}
		}
	}
}
