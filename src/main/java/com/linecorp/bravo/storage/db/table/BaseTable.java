/*
 * Describes SQLite tables in code and turns those descriptions into SQL and Android database
 * calls. A subclass supplies a table name and a create statement, usually by delegating to a Table
 * assembled from Column and Index builders. populate then drops the table, recreates it with its
 * indexes, and runs the insert hook. Table also hands out insert, update, delete and query
 * builders bound to one SQLiteDatabase; each collects values or clauses through chained calls
 * before a single execute. Column converts typed Java values to and from their stored form, with
 * dates kept as millisecond text and string maps as tab-joined text.
 */
package com.linecorp.bravo.storage.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.linecorp.bravo.core.exception.SQLiteCheckedException;
import com.linecorp.bravo.storage.db.common.DBLogTag;
import com.linecorp.bravo.storage.db.common.DBOpenHelper;
import com.linecorp.bravo.storage.db.common.PopulatableTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Subclasses supply the name, create SQL and upgrade handling; populate builds on those to meet
 * the PopulatableTable contract.
 */
public abstract class BaseTable implements PopulatableTable {

    private static final LogObject LOG = new LogObject(DBLogTag.TAG);

    public abstract String getTableName();

    protected abstract String getCreateTableSql();

    public abstract void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void populate(SQLiteDatabase db) throws SQLiteCheckedException {
        // The drop comes before the create so populate can run on a database that already holds
        // the table; default rows go in last because they need the fresh table.
        dropAndCreateTable(db);

        // 初期データの作成
        insertDefaultData(db);
    }

    /**
     * Returning null means no indexes, and dropAndCreateTable checks for it;
     * Table.getCreateIndexSql returns an empty array instead, and either form is accepted.
     */
    public String[] getCreateIndexSql() {
        return null;
    }

    protected void dropAndCreateTable(SQLiteDatabase db) {
        // Dropping first discards every existing row, so populate is a full reset rather than a
        // migration of old data.
        db.execSQL("drop table if exists " + getTableName());

        // テーブルを作成する
        db.execSQL(getCreateTableSql());

        // Indexes are created only after the table because CREATE INDEX needs the table to exist.
        String[] createIndexSqlArray = getCreateIndexSql();
        if (createIndexSqlArray != null) {
            for (String createIndexSql : createIndexSqlArray) {
                db.execSQL(createIndexSql);
            }
        }
    }

    /**
     * 初期データの作成のために必要なテーブルの作成が終わり、データの挿入準備ができたときに呼ばれる.
     */
    protected void insertDefaultData(SQLiteDatabase db) throws SQLiteCheckedException {

    }

    /**
     * Holds a table name with ordered column and index lists and generates the SQL for them. The
     * same instance is the factory for the per-statement builders, which read only its name.
     */
    public static final class Table {
        private final String tableName;
        private final List<Column> columnList;
        private final List<Index> indexList;

        public static final Builder builder(String tableName) {
            return new Builder(tableName);
        }

        /**
         * The builder's lists are stored directly, not copied, so columns or indexes added to the
         * Builder after build still show up in this Table.
         */
        Table(Builder builder) {
            this.tableName = builder.tableName;
            this.columnList = builder.columnList;
            this.indexList = builder.indexList;
        }

        public final String getTableName() {
            return tableName;
        }

        /**
         * Returns the list itself, so changes made through it alter the SQL this table generates.
         */
        public final List<Column> getColumnList() {
            return columnList;
        }

        public final List<Index> getIndexList() {
            return indexList;
        }

        /**
         * The position is the order in which columns were added to the Builder; for
         * StickerBasicTable, index 0 is _id.
         */
        public final String getColumnName(int index) {
            return columnList.get(index).getColumnName();
        }

        /**
         * Emits each column as its name plus its storage type. It adds PRIMARY KEY, with
         * AUTOINCREMENT only alongside it, or else UNIQUE; a column marked both primary key and
         * unique gets only PRIMARY KEY. For StickerBasicTable this yields create table
         * sticker_basic_table (_id INTEGER PRIMARY KEY,tabId INTEGER,stickerId TEXT
         * UNIQUE,thumbURI TEXT UNIQUE).
         */
        public final String getCreateTableSql() {
            StringBuilder sql = new StringBuilder();
            sql.append("create table " + tableName + " (");
            for (Column column : columnList) {
                sql.append(column.columnName).append(" ").append(column.type.getType());

                if (column.primaryKey) {
                    sql.append(" PRIMARY KEY");
                    if (column.autoincrement) {
                        sql.append(" AUTOINCREMENT");
                    }
                } else {
                    if (column.unique) {
                        sql.append(" UNIQUE");
                    }
                }
                sql.append(",");
            }
            // 最後の","を消去
            sql.delete(sql.length() - 1, sql.length());
            sql.append(")");
            return sql.toString();
        }

        /**
         * Builds one statement per Index in insertion order. With no indexes the array is empty
         * rather than null, so dropAndCreateTable loops zero times.
         */
        public final String[] getCreateIndexSql() {
            String[] sqlArray = new String[indexList.size()];
            for (int i = 0; i < indexList.size(); i++) {
                sqlArray[i] = indexList.get(i).getCreateIndexSql(tableName);
            }
            return sqlArray;
        }

        /**
         * Each call returns a fresh builder, so clauses and values set for one statement never
         * carry into the next.
         */
        public final QueryBuilder queryBuilder(final SQLiteDatabase db) {
            return new QueryBuilder(this, db);
        }

        public final InsertBuilder insertBuilder(final SQLiteDatabase db) {
            return new InsertBuilder(this, db);
        }

        public final UpdateBuilder updateBuilder(SQLiteDatabase db) {
            return new UpdateBuilder(this, db);
        }

        public final DeleteBuilder deleteBuilder(SQLiteDatabase db) {
            return new DeleteBuilder(this, db);
        }

        /**
         * Collects columns and indexes in call order; that order fixes the column positions in the
         * CREATE statement and in getColumnName.
         */
        public static final class Builder {
            final String tableName;
            final List<Column> columnList = new ArrayList<Column>();
            final List<Index> indexList = new ArrayList<Index>();

            Builder(String tableName) {
                this.tableName = tableName;
            }

            public final Builder addColumn(Column column) {
                this.columnList.add(column);
                return this;
            }

            public final Builder addIndex(Index index) {
                this.indexList.add(index);
                return this;
            }

            public final Table build() {
                return new Table(this);
            }
        }

        public static final class InsertBuilder {
            private final Table table;

            private final ContentValues contentValues;
            /**
             * Passed to DBOpenHelper.insert unchanged; it stays null unless nullColumnHack is
             * called.
             */
            private String nullColumnHack;

            private final SQLiteDatabase db;

            InsertBuilder(Table table, SQLiteDatabase db) {
                contentValues = new ContentValues();

                this.db = db;
                this.table = table;
            }

            public final InsertBuilder nullColumnHack(String nullColumnHack) {
                this.nullColumnHack = nullColumnHack;
                return this;
            }

            /**
             * ContentValueにデータを追加する.
             */
            public final InsertBuilder addValue(Column column, Object value) {
                // Converts by the column's declared Type, not by the value's runtime class, so the
                // value must already be the matching Java type. A mismatched TEXT, LONG, INTEGER,
                // BLOB or DATE value throws ClassCastException, and BOOLEAN also needs a non-null
                // Boolean because it is unboxed.
                switch (column.type) {
                    case TEXT:
                        contentValues.put(column.getColumnName(), (String) value);
                        break;
                    case BOOLEAN:
                        // Stores true as 1 and false as 0, which matches getBoolean, since that
                        // reads only an exact 1 as true.
                        contentValues.put(column.getColumnName(), (Boolean) value ? 1 : 0);
                        break;
                    case LONG:
                        contentValues.put(column.getColumnName(), (Long) value);
                        break;
                    case INTEGER:
                        contentValues.put(column.getColumnName(), (Integer) value);
                        break;
                    case REAL:
                        // Keeps a Float as a Float and casts anything else to Double; a failed
                        // cast is logged, and the column is then left out of the row.
                        if (value instanceof Float) {
                            contentValues.put(column.getColumnName(), (Float) value);
                        } else {
                            try {
                                contentValues.put(column.getColumnName(), (Double) value);
                            } catch (Exception e) {
                                Log.e(getClass().toString(), "failed cast to double.(" + value + ")", e);
                            }
                        }
                        break;
                    case BLOB:
                        contentValues.put(column.getColumnName(), (byte[]) value);
                        break;
                    case DATE:
                        // Stored as epoch milliseconds in text, so a Date at 1500 ms becomes
                        // "1500"; a null Date stores null.
                        contentValues.put(column.getColumnName(), convertDateToString((Date) value));
                        break;
                    case MAP:
                        // A value that is not a Map puts nothing, so the column is absent from the
                        // row.
                        if (value instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> map = (Map<String, String>) value;
                            StringBuilder strValue = new StringBuilder();
                            try {
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    String k = entry.getKey();
                                    if (k != null) {
                                        // Tabs are stripped from keys and values because a tab
                                        // separates every key and value in the stored text; a tab
                                        // left inside would shift the pairs when getMap splits it.
                                        k = k.replace("\t", "");
                                    }
                                    String v = entry.getValue();
                                    if (v != null) {
                                        v = v.replace("\t", "");
                                    }
                                    // For {a=1, b=2} this builds a\t1\tb\t2\t, and the trailing
                                    // tab is then removed to give a\t1\tb\t2; the pair order
                                    // follows the map's iteration order.
                                    strValue.append(k).append("\t").append(v).append("\t");
                                }
                                // The length check keeps an empty map from deleting at a negative
                                // index; an empty map is stored as an empty string.
                                if (strValue.length() > 0) {
                                    strValue.delete(strValue.length() - 1, strValue.length());
                                }
                                contentValues.put(column.getColumnName(), strValue.toString());
                            } catch (Exception ex) {
                                LOG.warn(ex.getMessage(), ex);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return this;
            }

            /**
             * Only the message of a SQLiteException is kept; the original exception is not
             * attached to the checked one. The row id comes from whatever DBOpenHelper.insert
             * returns.
             */
            public final long execute() throws SQLiteCheckedException {
                try {
                    return DBOpenHelper.insert(db, table.getTableName(), nullColumnHack, contentValues);
                } catch (SQLiteException e) {
                    throw new SQLiteCheckedException(e.getMessage());
                }
            }
        }
        /**
         * Uses the same value conversion as InsertBuilder. Each whereClause overload replaces both
         * the clause and the args set by any earlier call.
         */
        public static final class UpdateBuilder {
            private final Table table;

            private final ContentValues contentValues;
            private String whereClause;
            private String[] whereArgs;

            private final SQLiteDatabase db;

            UpdateBuilder(Table table, SQLiteDatabase db) {
                contentValues = new ContentValues();

                this.db = db;
                this.table = table;
            }

            /**
             * ContentValueにデータを追加する.
             */
            public final UpdateBuilder addValue(Column column, Object value) {
                // Same type-driven conversion as InsertBuilder.addValue; keep both in step so that
                // inserted and updated rows share one stored format.
                switch (column.type) {
                    case TEXT:
                        contentValues.put(column.getColumnName(), (String) value);
                        break;
                    case BOOLEAN:
                        contentValues.put(column.getColumnName(), (Boolean) value ? 1 : 0);
                        break;
                    case LONG:
                        contentValues.put(column.getColumnName(), (Long) value);
                        break;
                    case INTEGER:
                        contentValues.put(column.getColumnName(), (Integer) value);
                        break;
                    case REAL:
                        if (value instanceof Float) {
                            contentValues.put(column.getColumnName(), (Float) value);
                        } else {
                            try {
                                contentValues.put(column.getColumnName(), (Double) value);
                            } catch (Exception e) {
                                Log.e(getClass().toString(), "failed cast to double.(" + value + ")", e);
                            }
                        }
                        break;
                    case BLOB:
                        contentValues.put(column.getColumnName(), (byte[]) value);
                        break;
                    case DATE:
                        contentValues.put(column.getColumnName(), convertDateToString((Date) value));
                        break;
                    case MAP:
                        if (value instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> map = (Map<String, String>) value;
                            StringBuilder strValue = new StringBuilder();
                            try {
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    String k = entry.getKey();
                                    if (k != null) {
                                        k = k.replace("\t", "");
                                    }
                                    String v = entry.getValue();
                                    if (v != null) {
                                        v = v.replace("\t", "");
                                    }
                                    strValue.append(k).append("\t").append(v).append("\t");
                                }
                                if (strValue.length() > 0) {
                                    strValue.delete(strValue.length() - 1, strValue.length());
                                }
                                contentValues.put(column.getColumnName(), strValue.toString());
                            } catch (Exception ex) {
                                LOG.warn(ex.getMessage(), ex);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return this;
            }

            /**
             * Wraps one argument into a one-element array for a clause with a single placeholder,
             * such as ID.getSelectionSqlFragment() with "5".
             */
            public final UpdateBuilder whereClause(String whereClause, String whereArg) {
                this.whereClause = whereClause;
                this.whereArgs = new String[] {
                    whereArg
                };
                return this;
            }

            public final UpdateBuilder whereClause(String whereClause, String[] whereArgs) {
                this.whereClause = whereClause;
                this.whereArgs = whereArgs;
                return this;
            }

            /**
             * Joins the fragments with AND, so {"tabId=?", "stickerId=?"} becomes tabId=? AND
             * stickerId=?. The args must line up with the placeholders in that order, and the
             * array needs at least one element because index 0 is read directly.
             */
            public final UpdateBuilder whereClause(String[] whereColumns, String[] whereArgs) {
                StringBuilder sb = new StringBuilder(whereColumns[0]);
                for (int i = 1; i < whereColumns.length; i++) {
                    sb.append(" AND " + whereColumns[i]);
                }

                this.whereClause = sb.toString();
                this.whereArgs = whereArgs;

                return this;
            }

            /**
             * If whereClause was never called, both the clause and the args are still null and are
             * passed that way.
             */
            public final int execute() throws SQLiteCheckedException {
                try {
                    return DBOpenHelper.update(db, table.getTableName(), contentValues, whereClause, whereArgs);
                } catch (SQLiteException e) {
                    throw new SQLiteCheckedException(e.getMessage());
                }
            }
        }

        /**
         * Holds only a where clause and its args; the overloads behave like those of
         * UpdateBuilder, each one replacing the earlier clause and args.
         */
        public static final class DeleteBuilder {
            private final Table table;

            private String whereClause;
            private String[] whereArgs;

            private final SQLiteDatabase db;

            DeleteBuilder(Table table, SQLiteDatabase db) {
                this.db = db;
                this.table = table;
            }

            public final DeleteBuilder whereClause(String whereClause, String whereArg) {
                this.whereClause = whereClause;
                this.whereArgs = new String[] {
                    whereArg
                };
                return this;
            }

            public final DeleteBuilder whereClause(String whereColumn, String[] whereArgs) {
                this.whereClause = whereColumn;
                this.whereArgs = whereArgs;
                return this;
            }

            public final DeleteBuilder whereClause(String[] whereColumns, String[] whereArgs) {
                StringBuilder sb = new StringBuilder(whereColumns[0]);
                for (int i = 1; i < whereColumns.length; i++) {
                    sb.append(" AND " + whereColumns[i]);
                }

                this.whereClause = sb.toString();
                this.whereArgs = whereArgs;
                return this;
            }

            /**
             * Unlike insert, update and query, this declares no checked exception and does no
             * SQLiteException conversion.
             */
            public final int execute() {
                return DBOpenHelper.delete(db, table.getTableName(), whereClause, whereArgs);
            }
        }

        /**
         * Collects the projection and clauses; nothing runs until execute, and the caller owns the
         * returned Cursor.
         */
        public static final class QueryBuilder {

            private final Table table;

            /**
             * Columns are projected in the order they were added.
             */
            private final List<Column> columnList = new ArrayList<Column>();

            private String selection;
            private String[] selectionArgs;

            private String groupBy;
            private String having;
            private String orderBy;

            private Integer limit;
            private Integer offset;

            private final SQLiteDatabase db;

            QueryBuilder(Table table, SQLiteDatabase db) {
                this.table = table;
                this.db = db;
            }

            public final QueryBuilder addColumn(Column column) {
                columnList.add(column);
                return this;
            }

            /**
             * The second parameter is a single argument, placed into a one-element array.
             */
            public final QueryBuilder selection(String selection, String selectionArgs) {
                this.selection = selection;
                this.selectionArgs = new String[] {
                    selectionArgs
                };
                return this;
            }

            public final QueryBuilder selection(String selection, String[] selectionArgs) {
                this.selection = selection;
                this.selectionArgs = selectionArgs;
                return this;
            }

            /**
             * Joins the clauses with AND like UpdateBuilder.whereClause; the array needs at least
             * one element, and the args follow placeholder order.
             */
            public final QueryBuilder selection(String[] selectionClauses, String[] selectionArgs) {
                StringBuilder sb = new StringBuilder(selectionClauses[0]);
                for (int i = 1; i < selectionClauses.length; i++) {
                    sb.append(" AND " + selectionClauses[i]);
                }

                selection = sb.toString();
                this.selectionArgs = selectionArgs;
                return this;
            }

            public final QueryBuilder groupBy(String groupByColumns) {
                this.groupBy = groupByColumns;
                return this;
            }

            public final QueryBuilder having(String having) {
                this.having = having;
                return this;
            }

            public final QueryBuilder orderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            /**
             * Boxed so that null can mean no limit; an offset is applied only when a limit is also
             * set.
             */
            public final QueryBuilder limit(Integer limit) {
                this.limit = limit;
                return this;
            }

            public final QueryBuilder offset(Integer offset) {
                this.offset = offset;
                return this;
            }

            public final Cursor execute() throws SQLiteCheckedException {
                String[] columns = new String[columnList.size()];
                for (int i = 0; i < columnList.size(); i++) {
                    columns[i] = columnList.get(i).getColumnName();
                }

                // Uses SQLite's "offset,limit" form: limit 20 with offset 40 becomes "40,20",
                // which skips 40 rows and returns up to 20. An offset alone is dropped because
                // limitOffset stays null.
                String limitOffset = null;
                if (limit != null) {

                    StringBuilder sb = new StringBuilder();

                    if (offset != null) {
                        sb.append(offset).append(",").append(limit);
                    } else {
                        sb.append(limit);
                    }
                    limitOffset = sb.toString();
                }

                try {
                    return db.query(table.getTableName(), columns, selection, selectionArgs, groupBy, having,
                            orderBy, limitOffset);
                } catch (SQLiteException e) {
                    throw new SQLiteCheckedException(e.getMessage());
                }
            }
        }
    }

    /**
     * Describes one column's name, storage type and constraints. It reads that column from a
     * Cursor by name, so reads work whatever the projection order.
     */
    public static final class Column {
        public static final Builder builder(String columnName, Type type) {
            return new Builder(columnName, type);
        }

        final String columnName;
        final Type type;
        final boolean primaryKey;
        final boolean autoincrement;
        final boolean unique;

        /**
         * These fragments and order values are built on the first request and reused afterwards.
         */
        private String selectionSqlFragment;
        private String orderDescSqlFragment;

        private OrderValue ascOrderValue;
        private OrderValue descOrderValue;

        Column(Builder builder) {
            this.columnName = builder.columnName;
            this.type = builder.type;
            this.autoincrement = builder.autoincrement;
            this.primaryKey = builder.primaryKey;
            this.unique = builder.unique;
        }

        public final String getColumnName() {
            return columnName;
        }

        public final Type getType() {
            return type;
        }

        public final boolean isAutoincrement() {
            return autoincrement;
        }

        public final boolean isPrimaryKey() {
            return primaryKey;
        }

        public final String getSelectionSqlFragment() {
            if (selectionSqlFragment == null) {
                // Produces a bound-parameter fragment such as stickerId=?, which fits the
                // selection and whereClause overloads that take arrays of fragments.
                selectionSqlFragment = columnName + "=?";
            }
            return selectionSqlFragment;
        }

        public final String getOrderDescSqlFragment() {
            if (orderDescSqlFragment == null) {
                orderDescSqlFragment = columnName + " desc";
            }
            return orderDescSqlFragment;
        }

        public final boolean getBoolean(Cursor cursor) {
            int idx = cursor.getColumnIndex(columnName);
            // Only an exact 1 counts as true, matching the 1 or 0 that the builders write.
            return cursor.getInt(idx) == 1 ? true : false;
        }

        public final Integer getInteger(Cursor cursor) {
            int idx = cursor.getColumnIndex(columnName);
            // isNull is checked first so that a NULL cell is reported as null rather than as a
            // number.
            return cursor.isNull(idx) ? null : cursor.getInt(idx);
        }

        public final int getInt(Cursor cursor) {
            return getInt(cursor, -1);
        }

        /**
         * Any exception while locating or reading the column is swallowed and defaultValue is
         * returned; the one-argument form uses -1.
         */
        public final int getInt(Cursor cursor, int defaultValue) {
            int result = defaultValue;
            try {
                int idx = cursor.getColumnIndex(columnName);
                result = cursor.getInt(idx);
            } catch (Exception ignore) {
            }
            return result;
        }

        public final long getLong(Cursor cursor) {
            return getLong(cursor, -1);
        }

        /**
         * Same fallback as getInt: any exception returns defaultValue, and the one-argument form
         * uses -1.
         */
        public final long getLong(Cursor cursor, long defaultValue) {
            long result = defaultValue;
            try {
                int idx = cursor.getColumnIndex(columnName);
                result = cursor.getLong(idx);
            } catch (Exception ignore) {
            }
            return result;
        }

        public final byte[] getBlob(Cursor cursor) {
            int idx = cursor.getColumnIndex(columnName);
            return cursor.getBlob(idx);
        }

        public final boolean isNull(Cursor cursor) {
            int idx = cursor.getColumnIndex(columnName);
            return cursor.isNull(idx);
        }

        public final String getString(Cursor cursor) {
            int idx = cursor.getColumnIndex(columnName);
            return cursor.getString(idx);
        }

        public final Map<String, String> getMap(Cursor cursor) {
            // Reverses the builders' MAP encoding by splitting on tabs and taking the items in
            // pairs, so a\t1\tb\t2 gives {a=1, b=2}. An odd item count throws inside the loop;
            // that is caught and logged, and the pairs read so far are returned. An empty stored
            // string splits into one empty item, so an empty map comes back.
            String strMap = getString(cursor);
            if (strMap == null) {
                return null;
            }

            Map<String, String> result = new HashMap<String, String>();
            String[] strResult = strMap.split("\t");
            try {
                if (strResult != null) {
                    for (int i = 0; i < strResult.length; i += 2) {
                        String key = strResult[i];
                        String value = strResult[i + 1];
                        result.put(key, value);
                    }
                }
            } catch (Exception e) {
                LOG.warn("failed parse map.", e);
            }

            return result;
        }

        public final Date getDate(Cursor cursor) {
            // Null or non-numeric text gives null, via convertStringToDate.
            return convertStringToDate(cursor.getString(cursor.getColumnIndex(columnName)));
        }

        public final String getOrderSqlFragment() {
            return columnName;
        }

        public final OrderValue getAscOrderValue() {
            if (ascOrderValue == null) {
                // false here means ascending.
                ascOrderValue = new OrderValue(this, false);
            }

            return ascOrderValue;
        }

        public final OrderValue getDescOrderValue() {
            if (this.descOrderValue == null) {
                this.descOrderValue = new OrderValue(this, true);
            }

            return this.descOrderValue;
        }

        /**
         * Maps each logical type to the SQLite storage type used in CREATE TABLE. LONG and BOOLEAN
         * share INTEGER, and DATE and MAP share TEXT, so the logical type only picks the
         * conversion in addValue and which getter callers use.
         */
        public enum Type {
            INTEGER("INTEGER"), LONG("INTEGER"), REAL("REAL"), TEXT("TEXT"), DATE("TEXT"), BOOLEAN("INTEGER"), BLOB(
                    "BLOB"), MAP("TEXT"), ;

            private String type;

            Type(String type) {
                this.type = type;
            }

            public final String getType() {
                return type;
            }

            /**
             * Returns the storage type, so concatenating a LONG gives "INTEGER" rather than the
             * constant's name.
             */
            public String toString() {
                return type;
            }
        }

        /**
         * All flags start false. autoincrement appears in the SQL only together with primaryKey,
         * and unique is ignored for a primary key column.
         */
        public static final class Builder {
            final String columnName;
            final Type type;
            boolean primaryKey;
            boolean autoincrement;
            boolean unique;

            Builder(String columnName, Type type) {
                this.columnName = columnName;
                this.type = type;
            }

            public final Builder primaryKey() {
                primaryKey = true;
                return this;
            }

            public final Builder autoincrement() {
                autoincrement = true;
                return this;
            }

            public final Builder unique() {
                unique = true;
                return this;
            }

            public final Column build() {
                return new Column(this);
            }
        }
    }

    /**
     * A named index over one or more columns, each ascending or descending; uniqueIndexBuilder
     * makes it a UNIQUE index.
     */
    public static final class Index {

        public static final Builder builder(String indexName) {
            return new Builder(false, indexName);
        }

        public static final Builder uniqueIndexBuilder(String indexName) {
            return new Builder(true, indexName);
        }

        private final boolean unique;
        private final String indexName;
        private final List<ColumnInfo> columnList;

        /**
         * Stores the builder's list directly, as Table does, so columns added to the builder later
         * are included.
         */
        public Index(Builder builder) {
            this.unique = builder.unique;
            this.indexName = builder.indexName;
            this.columnList = builder.columnList;
        }

        public String getName() {
            return indexName;
        }

        public static final class Builder {
            final boolean unique;
            final String indexName;
            final List<ColumnInfo> columnList = new ArrayList<ColumnInfo>();

            Builder(boolean unique, String indexName) {
                this.unique = unique;
                this.indexName = indexName;
            }

            public final Builder addAscColumn(Column column) {
                columnList.add(new ColumnInfo(column, false));
                return this;
            }

            public final Builder addDescColumn(Column column) {
                columnList.add(new ColumnInfo(column, true));
                return this;
            }

            public final Index build() {
                return new Index(this);
            }
        }

        /**
         * When desc is false nothing is appended, so the column falls back to SQLite's default
         * ascending order.
         */
        private static final class ColumnInfo {
            Column column;
            boolean desc;

            ColumnInfo(Column column, boolean desc) {
                this.column = column;
                this.desc = desc;
            }
        }

        /**
         * uniqueIndexBuilder("idx_tab").addAscColumn(TAB_INDEX).addDescColumn(ID) yields CREATE
         * UNIQUE INDEX idx_tab ON sticker_basic_table(tabId,_id DESC); the delete after the loop
         * removes the trailing comma after the last column.
         */
        final String getCreateIndexSql(String tableName) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE ");

            if (unique) {
                sql.append("UNIQUE ");
            }

            sql.append("INDEX ").append(indexName).append(" ON ").append(tableName).append("(");

            for (ColumnInfo columnInfo : columnList) {
                sql.append(columnInfo.column.getColumnName());
                if (columnInfo.desc) {
                    sql.append(" DESC");
                }
                sql.append(",");
            }
            sql.delete(sql.length() - 1, sql.length());
            sql.append(")");

            return sql.toString();
        }
    }

    /**
     * Inverse of convertDateToString: parses epoch-millisecond text, so "1500" gives the Date at
     * 1500 ms. Null input, or text that Long.parseLong rejects, returns null.
     */
    public static final Date convertStringToDate(String date) {
        try {
            if (date != null) {
                return new Date(Long.parseLong(date));
            }
        } catch (Exception e) {
            // 変換失敗時はnullを返す
        }

        return null;
    }

    public static final String convertDateToString(Date date) {
        // Null passes through as null, so a null Date stores null in the column instead of
        // failing.
        return date != null ? String.valueOf(date.getTime()) : null;
    }

    /**
     * Pairs a column with a sort direction; Column caches one ascending and one descending
     * instance, so callers get the same object every time.
     */
    public static final class OrderValue {
        private final Column column;
        private final boolean desc;

        OrderValue(Column column, boolean desc) {
            this.column = column;
            this.desc = desc;
        }

        public final Column getColumn() {
            return column;
        }

        public final boolean isDesc() {
            return desc;
        }
    }
}
