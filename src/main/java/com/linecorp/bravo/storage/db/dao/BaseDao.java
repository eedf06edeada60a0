/*
 * Provides the shared base for table DAOs. A subclass names its table through getTableInfo, and
 * the helpers build queries that select every column of that table, turn order values into an
 * ORDER BY string, and read one value from the first row of a query. All database access goes
 * through the injected DBContainer: getWritableDB lazily loads it before handing out its database,
 * and close releases that same container.
 */
package com.linecorp.bravo.storage.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.common.DBLogTag;
import com.linecorp.bravo.storage.db.table.BaseTable;
import com.linecorp.bravo.storage.db.table.BaseTable.Column;
import com.linecorp.bravo.storage.db.table.BaseTable.OrderValue;
import com.linecorp.bravo.storage.db.table.BaseTable.Table;
import com.linecorp.bravo.storage.db.table.BaseTable.Table.QueryBuilder;

import java.io.Closeable;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class BaseDao implements Closeable {
	protected static final LogObject LOG = new LogObject(DBLogTag.TAG);
	protected final DBContainer dbContainer;

	protected BaseDao(final DBContainer dbContainer) {
		this.dbContainer = dbContainer;
	}

	@Override
	public void close() {
		// Closing a DAO closes the container it was given, so other DAOs built on the same
		// container see it closed too.
		dbContainer.close();
	}

	protected abstract BaseTable.Table getTableInfo();

	/**
	 * Builds a query on the subclass's table that selects every column of its column list, in list
	 * order; callers then chain selection and ordering onto the result.
	 */
	protected Table.QueryBuilder createQueryBuilderWithAllColumns(final SQLiteDatabase db) {
		Table table = getTableInfo();
		QueryBuilder queryBuilder = table.queryBuilder(db);
		for (Column col : table.getColumnList()) {
			queryBuilder.addColumn(col);
		}
		return queryBuilder;
	}

	/**
	 * Same as the overload above, but for a table the caller names, so a DAO can query a table
	 * other than its own.
	 */
	protected QueryBuilder createQueryBuilderWithAllColumns(final SQLiteDatabase db, final Table table) {
		QueryBuilder queryBuilder = table.queryBuilder(db);
		for (Column col : table.getColumnList()) {
			queryBuilder.addColumn(col);
		}
		return queryBuilder;
	}

	protected SQLiteDatabase getReadableDB() {
		return null;
	}

	protected SQLiteDatabase getWritableDB() {
		// The lazy load is triggered before the fetch, so callers never have to open the database
		// themselves.
		dbContainer.doLazyLoad();
		return dbContainer.getDB();
	}

	/**
	 * Joins the order values as column names with an optional " desc", separated by commas. For
	 * example, a descending a followed by an ascending b gives "a desc,b". Null or empty input
	 * returns null.
	 */
	protected static String createOrderClause(final OrderValue[] orderValues) {
		String ret = null;
		if (orderValues != null && orderValues.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (OrderValue anOrder : orderValues) {
				sb.append(anOrder.getColumn().getColumnName());
				if (anOrder.isDesc()) {
					sb.append(" desc");
				}
				sb.append(",");
			}
			// Removes the trailing comma that the loop leaves after the last entry.
			sb.delete(sb.length() - 1, sb.length());
			ret = sb.toString();
		}

		return ret;
	}

	protected int getOneRowInIntType(final QueryBuilder builder, final Column col) throws SQLiteCheckedException {
		Cursor cursor = builder.execute();
		try {
			if (cursor.moveToFirst()) {
				return col.getInt(cursor);
			} else {
				// A result of -1 means no row was found, so a stored -1 cannot be told apart from
				// an empty result.
				return -1;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected long getOneRowInLongType(final QueryBuilder builder, final Column col) throws SQLiteCheckedException {
		Cursor cursor = builder.execute();
		try {
			if (cursor.moveToFirst()) {
				return col.getLong(cursor);
			} else {
				return -1;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected String getOneRowInStringType(final QueryBuilder builder, final Column col)
	        throws SQLiteCheckedException {
		// Stays null when the query returns no rows.
		String ret = null;
		Cursor cursor = builder.execute();
		try {
			if (cursor.moveToFirst()) {
				ret = col.getString(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	protected void closeCursorSafely(final Cursor c) {
		if (c != null) {
			c.close();
		}
	}
}
