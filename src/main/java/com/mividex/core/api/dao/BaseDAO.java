/*
 * Base class that holds a SQLiteOpenHelper and a base URL for subclasses. It wraps insert, query,
 * raw query, update and delete on the writable database, and it builds a JSON-style request body
 * from a map. Each wrapper except bulkInsert first checks the helper for null and then either does
 * nothing or returns null, so a DAO built without a database can still use the URL and
 * getRequestContent. bulkInsert replaces a table's whole contents in one transaction.
 */
package com.mividex.core.api.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mividex.core.api.model.BaseEntity;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BaseDAO {
	public String baseUrl;
	
	public static final String COMPARE_STRING = " =? ";
	public final SQLiteOpenHelper mOpenHelper;

	/**
	 * A non-empty URL gets a trailing slash, so "api/v1" becomes "api/v1/" and "api/v1/" stays as
	 * it is; null or empty is stored unchanged.
	 */
	public BaseDAO(SQLiteOpenHelper mOpenHelper, String baseUrl) {
		this.mOpenHelper = mOpenHelper;
		if (!TextUtils.isEmpty(baseUrl)) {
			if (!baseUrl.endsWith("/")) {
				this.baseUrl=baseUrl +"/";
			} else {
				this.baseUrl = baseUrl;
			}
		} else {
			this.baseUrl = baseUrl;
		}
	}


	protected void insert(final String tableName, final ContentValues initialValues) {
		if ( mOpenHelper != null ) {
			// insertOrThrow throws an SQLException when the row can't be inserted, instead of
			// returning -1.
			mOpenHelper.getWritableDatabase().insertOrThrow(tableName, null, initialValues);
		}
	}

	protected Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String sortOrder) {
		if ( mOpenHelper != null ) {
			return mOpenHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, null, sortOrder);
		}

		return null;
	}

	protected Cursor rawQuery( String sql, String[] selectionArgs){
		if ( mOpenHelper == null ) {
			return null;
		}
		else
			return mOpenHelper.getWritableDatabase().rawQuery(sql, selectionArgs);
	}

	protected void update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
		if ( mOpenHelper != null ) {
			mOpenHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
		}
	}

	protected void delete(String tableName, String selection, String[] selectionArgs ) {
		if ( mOpenHelper != null ) {
			mOpenHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
		}
	}

	protected void bulkInsert(String tableName,List<? extends BaseEntity> entities) {
		mOpenHelper.getWritableDatabase().beginTransaction();
		// Clears every row before inserting, so a null or empty list leaves the table empty.
		mOpenHelper.getWritableDatabase().delete(tableName, null, null);
		if ( entities != null ) {
			for ( BaseEntity entity : entities )
				mOpenHelper.getWritableDatabase().insert(tableName, null, entity.getDbContentValues());
		}
		mOpenHelper.getWritableDatabase().setTransactionSuccessful();
		mOpenHelper.getWritableDatabase().endTransaction();
	}

	/**
	 * A null map and an empty map both give "". Null values are skipped, so a map holding only
	 * nulls gives {}. Example: name = a"b, qty = 2 and opt = an empty map give
	 * {"name":"a\"b","qty":2,"opt":{}}, in the map's key order.
	 */
	public String getRequestContent( final Map<String, Object> params ) throws UnsupportedEncodingException {
		if ( params == null ) {
			return "";
		}

		final StringBuilder postBody = new StringBuilder();
		String keyValueBuilder;

		boolean isFirst = true;
		if ( !params.isEmpty() ) {
			postBody.append("{");
			for ( final String key : params.keySet() ) {
				final Object oValue = params.get(key);
				if ( oValue == null ) {
					continue;
				}

				keyValueBuilder = "\"" + escapeJson(String.valueOf(key)) + "\":";
				if ( oValue instanceof String ) {
					keyValueBuilder += ("\"" + escapeJson((String) oValue) + "\"");
				} else if ( oValue instanceof Map<?,?> ) {
					// Nested maps must have String keys, because the loop's String variable makes
					// any other key type fail with a ClassCastException.
					final String nested = getRequestContent( (Map<String, Object>) oValue);
					keyValueBuilder += nested.isEmpty() ? "{}" : nested;
				} else {
					keyValueBuilder += oValue;
				}

				// isFirst only flips once a value has been written, so skipped null values never
				// leave a leading comma.
				if ( isFirst ) {
					postBody.append(keyValueBuilder);
				} else {
					postBody.append(",").append(keyValueBuilder);

				}
				isFirst = false;
			}
			postBody.append("}");
		}

		return postBody.toString();
	}

	private static String escapeJson(final String value) {
		// Backslashes are doubled first. With a"b this gives a\"b, whereas escaping quotes first
		// would double the backslash that was just added.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * @return baseUrl
	 */
	public String getBaseUrl() {
		return baseUrl;
	}
	/**
	 * @param baseUrl Sets the baseUrl value
	 */
	public void setBaseUrl(String baseUrl) {
		// Unlike the constructor, stores the value as given, with no trailing slash added.
		this.baseUrl = baseUrl;
	}
}
