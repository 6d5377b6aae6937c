/*
 * Wraps an SQLiteOpenHelper for a local database named MyOrderDB at schema version 18. The nested
 * helper builds the tables from the DAOHelper statements on a fresh install. On upgrade it runs
 * each version step whose condition matches the old version, so older installs reach the same
 * table set. DBAdapter adds open and close plus a flag.
 */
package com.mividex.core.api.dao.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mividex.core.api.dao.helper.DAOHelper;

public class DBAdapter {
	private DatabaseHelper databaseHelper;
	/**
	 * Reflects only calls to open and close on this adapter; it is never read back from the
	 * database.
	 */
	private boolean opened = false;

	public DBAdapter(Context aContext) {
		databaseHelper = new DatabaseHelper(aContext);
	}

	/**
	 * The returned database is not kept here, since SQLiteOpenHelper caches it. The call forces
	 * creation or upgrade first.
	 */
	public DBAdapter open() throws SQLException {
		databaseHelper.getWritableDatabase();
		opened = true;
		return this;
	}

	public void close() {
		databaseHelper.close();
		opened = false;
	}

	public boolean isOpen() {
		return opened;
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Raising this version makes SQLiteOpenHelper call onUpgrade with the stored old
			// version, so a schema change needs a new number and a matching step there.
			super(context, "MyOrderDB", null, 18);
			// opening the database right away triggers onCreate/onUpgrade
			this.getReadableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// category table required
			db.execSQL(DAOHelper.TABLE_CATEGORY_CREATE);

			// media table required
			db.execSQL(DAOHelper.TABLE_MEDIA_CREATE);

			// order item table required
			db.execSQL(DAOHelper.TABLE_ORDER_ITEM_CREATE);

			// user table required
			db.execSQL(DAOHelper.TABLE_USER_CREATE);
			
			// merchant type table required
			db.execSQL(DAOHelper.TABLE_MERCHANT_TYPE);
			
			//favourites table
			db.execSQL(DAOHelper.TABLE_FAVOURITE);
			
			//tickets table
			db.execSQL(DAOHelper.TABLE_TICKETS);

			//loyalty cards
			db.execSQL(DAOHelper.TABLE_LOYALTY_CARD);

            //historical orders (parking, delivery)
            db.execSQL(DAOHelper.TABLE_HISTORICAL_CREATE);
		}

		/**
		 * Steps are separate ifs, not else-ifs, so they add up: from version 12 all four run, from
		 * 15 only the last two, from 17 only the last.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			
			
			// Each statement has its own try, so a failure is logged and later steps still run.
			// One such failure is adding a column a freshly created table already has.
			if(oldVersion<13){
				// Dropping user discards any stored user rows before the table is recreated.
				db.execSQL("DROP TABLE IF EXISTS user");
				try{ db.execSQL(DAOHelper.TABLE_USER_CREATE);}catch(Exception e){Log.e("SQL",e.getMessage());}
				try{ db.execSQL(DAOHelper.TABLE_TICKETS);}catch(Exception e){Log.e("SQL",e.getMessage());}
				try{ db.execSQL("ALTER TABLE favourite ADD COLUMN favourite_merchant_type TEXT ");}catch(Exception e){Log.e("SQL",e.getMessage());}
				try{ db.execSQL("ALTER TABLE favourite ADD COLUMN favourite_merchnat_id TEXT");}catch(Exception e){Log.e("SQL",e.getMessage());}
				try{ db.execSQL("ALTER TABLE tickets ADD COLUMN ticketInfo TEXT ");}catch(Exception e){Log.e("SQL",e.getMessage());}
			}
			if(oldVersion<=14){
				try{ db.execSQL("ALTER TABLE tickets ADD COLUMN performanceName TEXT ");}catch(Exception e){Log.e("SQL",e.getMessage());}
			}
			if(oldVersion<17){
				try{ db.execSQL(DAOHelper.TABLE_LOYALTY_CARD);}catch(Exception e){Log.e("SQL",e.getMessage());}
				try{ db.execSQL("ALTER TABLE loyaltycard ADD COLUMN order_id TEXT");}catch(Exception e){Log.e("SQL",e.getMessage());}
			}
			if(oldVersion<18){
                try{ db.execSQL(DAOHelper.TABLE_HISTORICAL_CREATE);}catch(Exception e){Log.e("SQL",e.getMessage());}
            }
		}
	}
}
