/*
 * Provides the SQLite storage behind the carbon signature content provider, leaving the data
 * operations to subclasses. A static UriMatcher maps the table URI and its /count URI to codes,
 * and onCreate sets up a DatabaseHelper that builds the table and its indexes on first open. When
 * an older database is opened, onUpgrade first rewrites friend handsets to E164 form if the old
 * version is below 3. It then rebuilds the table if the old version is below 4.
 */
package com.valdetec.devicecarbon.signatures;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdetec.devicecarbon.settings.CarbonSettingsKeyValueStore;
import com.valdetec.devicecarbon.signatures.CarbonSignature.CarbonSignatureColumns;
import com.valdetec.util.InternationalNumberUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.ScopedKeyValueStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central content provider used to manage carbon signatures. 
 * 
 */
public abstract class CarbonSignatureContentProviderBase extends ContentProvider {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CarbonSignatureContentProviderBase.class);
	
	static final UriMatcher URI_MATCHER;
	
	static final int CARBON_SIGNATURES = 1;
	static final int COUNT_BY = 2;
	
	public static final String DB_NAME = "devicecarbon_2.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored older version on the next
	 * open.
	 */
	public static final int DB_VERSION = 4;
	
	DatabaseHelper dbHelper;
	
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(CarbonSignatureColumns.AUTHORITY, CarbonSignatureColumns.TABLE, CARBON_SIGNATURES);
        URI_MATCHER.addURI(CarbonSignatureColumns.AUTHORITY, CarbonSignatureColumns.TABLE + "/count", COUNT_BY);
    }

	
	@Override
	public boolean onCreate() {
		// The SQLiteOpenHelper constructor does not open the database, so creation or upgrade
		// happens on the first getReadableDatabase or getWritableDatabase call, and this returns
		// true.
		dbHelper = new DatabaseHelper(getContext());
		return dbHelper != null;
	}
	
	static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Kept so onUpgrade can read the region code from the settings store.
		 */
		Context context;
		
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failed create is logged and rethrown, so DB_VERSION is not recorded.
			try {
				LOGGER.debug("Creating CarbonSignature tables");
				createTables(db);
				createIndexes(db);
			} catch (SQLiteException ex) {
				LOGGER.error("Error creating database", ex);
				throw ex;
			}
		}

		// If older version is less than 3, then set all the previously-saved numbers to E164 format
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// The steps run in order, so an upgrade from 2 to 4 converts the numbers and then
			// rebuilds the table, while an upgrade from 3 to 4 only rebuilds it.
			if (oldVersion < 3 && newVersion >= 3){
				KeyValueStore<String, String> carbonKeyValueMap = new ScopedKeyValueStore<String, String>(new CarbonSettingsKeyValueStore(context));
				// Passed along with every number to getE164Number.
				String regionCode = carbonKeyValueMap.get("regionCode");
				Cursor cursor;
				int batchSize = 100; int batchIdx = 0;
				long id; String friendHandset; String e164Number;
				ContentValues cv;
			
				// Pages through the rows with LIMIT offset, 100, ordered by _id. With 250 rows,
				// offsets 0, 100 and 200 return 100, 100 and 50 rows, and offset 300 returns none
				// and ends the loop. Updating friend_handset leaves _id and the row count
				// unchanged, so pages do not shift.
				while (true) {
				    // get rows 'batchIdx' to 'batchIdx + batchSize' (order defined by primary ID)
					cursor = db.query(CarbonSignatureColumns.TABLE, new String[] { CarbonSignatureColumns._ID, CarbonSignatureColumns.FRIEND_HANDSET }, null, null, null, null, CarbonSignatureColumns._ID
					        + " ASC", batchIdx + ", " + batchSize);
				    if (cursor.getCount() == 0) {
				    	cursor.close();
			            break;
			        }
				       
				    while (cursor.moveToNext()) {
				    	id = cursor.getLong(0);
				      	friendHandset = cursor.getString(1);
				      	
				      	try {
				      		e164Number = InternationalNumberUtil.getE164Number(friendHandset, regionCode);
				      	} catch (Exception e) {
				      		//this is a shortcode? lets not update it then
				      		LOGGER.debug("Could not update friendHandset, might be a shortcode: "+friendHandset);
				      		// A number that cannot be converted keeps its stored value.
				      		continue;
				      	}
				      	
				      	//build value set and update
				      	cv = new ContentValues();
				      	cv.put(CarbonSignatureColumns.FRIEND_HANDSET, e164Number);
				      	
				   		// Updates exactly the row just read, by its primary key.
				   		db.update(CarbonSignatureColumns.TABLE, cv, CarbonSignatureColumns._ID+" = ?", new String[]{""+id});
				     }
				     cursor.close();
				     batchIdx+= batchSize;
				}
			}
			
			// rebuild the table, keeping its rows
			if (oldVersion < 4 && newVersion >= 4) {
				// An error here is logged and not rethrown, so onUpgrade still returns normally.
				try {
					recreateTable(db);
				} catch (Exception e) {
					LOGGER.error("Exception updating db:", e);
				}
			}
		}
		
		/**
		 * Moves the table aside under a new name, creates it again with the current schema, copies
		 * every row with SELECT *, then drops the old copy. SELECT * relies on the old table
		 * having the same columns in the same order. INSERT OR IGNORE skips rows that break the
		 * new table's constraints, such as a repeated type and msg_id pair.
		 */
		private void recreateTable(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + CarbonSignatureColumns.TABLE + " RENAME TO " + CarbonSignatureColumns.TABLE + "_temp;");
			createTables(db);
			db.execSQL("INSERT OR IGNORE INTO " + CarbonSignatureColumns.TABLE + " SELECT * FROM " + CarbonSignatureColumns.TABLE + "_temp;");
			db.execSQL("DROP TABLE " + CarbonSignatureColumns.TABLE + "_temp;");
		}
		
		/**
		 * IF NOT EXISTS makes this a no-op when the table already exists.
		 */
		private void createTables(SQLiteDatabase db) {
			StringBuilder query = new StringBuilder();
			query.append("CREATE TABLE IF NOT EXISTS ").append(CarbonSignatureColumns.TABLE).append(" (");
			query.append(CarbonSignatureColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			query.append(CarbonSignatureColumns.HANDSET_KEY).append(" VARCHAR(255), ");
			query.append(CarbonSignatureColumns.TYPE).append(" VARCHAR(255), ");
			query.append(CarbonSignatureColumns.BODY).append(" VARCHAR(500), ");
			query.append(CarbonSignatureColumns.DATE).append(" LONG NOT NULL, ");
			query.append(CarbonSignatureColumns.READ).append(" INT NOT NULL, ");
			query.append(CarbonSignatureColumns.FRIEND_HANDSET).append(" VARCHAR(500), ");
			query.append(CarbonSignatureColumns.DIRECTION).append(" INT NOT NULL, ");
			query.append(CarbonSignatureColumns.MESSAGE_ID).append(" LONG NOT NULL, ");
			query.append(CarbonSignatureColumns.THREAD_ID).append(" LONG NOT NULL, ");
			// Allows one row per type and message id: sms 5 and mms 5 may both exist, but a second
			// sms 5 may not.
			query.append("UNIQUE (").append(CarbonSignatureColumns.TYPE).append(", ").append(CarbonSignatureColumns.MESSAGE_ID).append(")");
			query.append(");");
			
			db.execSQL(query.toString());
		}
		
		private void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + CarbonSignatureColumns.TABLE);
			db.execSQL("DROP INDEX IF EXISTS NDX_CARBON_SIGNATURES_HS_KEY");
			db.execSQL("DROP INDEX IF EXISTS NDX_CARBON_SIGNATURES_MSG_ID");
			db.execSQL("DROP INDEX IF EXISTS NDX_CARBON_SIGNATURES_READ");
			db.execSQL("DROP INDEX IF EXISTS NDX_CARBON_SIGNATURES_FRIEND_HANDSET");
		}
		
		/**
		 * Adds four single-column indexes, on handset_key, read, friend_handset and msg_id; IF NOT
		 * EXISTS lets repeated calls pass without error.
		 */
		private void createIndexes(SQLiteDatabase db) {
			StringBuilder query = new StringBuilder();
			query.append("CREATE INDEX IF NOT EXISTS NDX_CARBON_SIGNATURES_HS_KEY ON ");
			query.append(CarbonSignatureColumns.TABLE).append("(").append(CarbonSignatureColumns.HANDSET_KEY).append(");");
			db.execSQL(query.toString());
			
			// Clears the previous statement so the builder holds only the next one.
			query.setLength(0);
			query.append("CREATE INDEX IF NOT EXISTS NDX_CARBON_SIGNATURES_READ ON ");
			query.append(CarbonSignatureColumns.TABLE).append("(").append(CarbonSignatureColumns.READ).append(");");
			db.execSQL(query.toString());
			
			query.setLength(0);
			query.append("CREATE INDEX IF NOT EXISTS NDX_CARBON_SIGNATURES_FRIEND_HANDSET ON ");
			query.append(CarbonSignatureColumns.TABLE).append("(").append(CarbonSignatureColumns.FRIEND_HANDSET).append(");");
			db.execSQL(query.toString());
			
			StringBuilder msgIdIndexQuery = new StringBuilder();
			msgIdIndexQuery.append("CREATE INDEX IF NOT EXISTS NDX_CARBON_SIGNATURES_MSG_ID ON ");
			msgIdIndexQuery.append(CarbonSignatureColumns.TABLE).append("(").append(CarbonSignatureColumns.MESSAGE_ID).append(");");
			db.execSQL(msgIdIndexQuery.toString());
		}
	}
}
