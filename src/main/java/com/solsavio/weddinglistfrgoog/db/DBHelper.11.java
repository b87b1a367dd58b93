package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.weddinglistfrgoog.R;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DBHelper {

	/**
	 * Holds the context needed to read raw resources while the schema is created or upgraded.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		private Context context;

		// Reads a list from a raw resource and inserts it under the given list name
		public void prepopulateDb(SQLiteDatabase db, int resourceId, String defaultListName) {
			InputStream inputStream = null;
			BufferedReader reader = null;
			try {
				// Uses the context held by this helper to open the raw resource.
				inputStream = context.getResources().openRawResource(resourceId);
				reader = new BufferedReader(new InputStreamReader(inputStream), 1016688 );
				insertListFromReader(reader, defaultListName, db);
			} catch (Exception ex) {
				// Any failure, including one during the inserts, is only logged, so the calling
				// upgrade continues and its transaction is not rolled back by this method.
				Log.e("uc_fileio", "Error while reading the input file", ex);
			} finally {
				// Closing the reader also closes the wrapped stream. The separate stream close
				// covers the case where the reader was never built.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
						// do nothing
					}
				}

				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
						// do nothing
					}
				}
			}
		}

		/**
		 * Applies the database changes for version 5: adds the delta and last
		 * modified columns to wlfr_my_lists, wlfr_category and wlfr_list, creates
		 * the wlfr_user_list table and fills it from the visible lists, creates the
		 * indexes, prepopulates the settings and adds the help list.
		 * 
		 * @param db
		 *            : Database
		 */
		public void performVersion5Changes(SQLiteDatabase db) throws SQLException {
			Cursor tablesCursor = null;
			try {
				// Captured once so that every LMD column default and every copied user list row
				// carry the same upgrade time.
				long currentTime = GeneralUtility.getCurrentTime();
				// *************Changes for wlfr_my_lists table starts Here***********************
				// Alter table insert columns for wlfr_my_lists table
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL(
						"ALTER TABLE wlfr_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT 1;");

				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				// SQLite gives existing rows the column default, so every pre-existing row gets
				// the upgrade time as its last modified value.
				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL(
						"ALTER TABLE wlfr_my_lists ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_PERMIT INTEGER DEFAULT 1;");
				// *************Changes for wlfr_my_lists table ends Here***********************

				// *************Changes for wlfr_category table starts Here***********************
				db.execSQL("ALTER TABLE wlfr_category ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_category ADD ML_ID_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_category ADD C_MAX_DELTA INTEGER DEFAULT 1;");

				db.execSQL("ALTER TABLE wlfr_category ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_category ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_category ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_category ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_category ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL(
						"ALTER TABLE wlfr_category ADD C_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_category ADD C_ORDER_LMD INTEGER DEFAULT " + currentTime + ";");
				// *************Changes for wlfr_category table ends Here***********************

				// *************Changes for wlfr_list table starts Here***********************
				db.execSQL(
						"ALTER TABLE wlfr_list ADD I_MAX_DELTA INTEGER DEFAULT 1;");

				db.execSQL("ALTER TABLE wlfr_list ADD C_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD C_ID_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD ML_ID_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD I_NOTES_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_NOTES_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL(
						"ALTER TABLE wlfr_list ADD I_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_ORDER_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD STATE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD STATE_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD I_QTY_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_QTY_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_MSR_A_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_MSR_U_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL("ALTER TABLE wlfr_list ADD I_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");

				// *************Changes for wlfr_list table ends Here***********************

				// Create Table wlfr_user_list
				db.execSQL("CREATE TABLE wlfr_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, "
						+ "ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, "
						+ "UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, "
						+ "UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, "
						+ "UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");

				// Insert records into table.
				String userEmailId = "TEMP";
				// Every copied row gets the same email id and app id.
				int appId = 55;

				// Get records from wlfr_my_lists
				tablesCursor = db.query(false, "wlfr_my_lists", null,
						"O_STATUS = 1 and ML_PERMIT = 1", null,
						null, null, "ML_ORDER ASC ", null);
				// With no matching lists, nothing is inserted and wlfr_user_list stays empty; the
				// indexes below are still created.
				if (tablesCursor != null && tablesCursor.getCount() > 0) {
					boolean hasTableData = tablesCursor.moveToFirst();
					String myListsLinkId = null;
					int mlOrder;
					ContentValues my_lists_sync_cv = null;
					while (hasTableData) {

						myListsLinkId = tablesCursor
								.getString(tablesCursor.getColumnIndex("ML_ID"));
						mlOrder = tablesCursor.getInt(tablesCursor.getColumnIndex("ML_ORDER"));
						my_lists_sync_cv = new ContentValues();
						my_lists_sync_cv.put("UL_EMAIL_ID", userEmailId);
						my_lists_sync_cv.put("ML_ID", myListsLinkId);
						my_lists_sync_cv.put("UL_MAX_DELTA", 1);
						my_lists_sync_cv.put("UL_ORDER", mlOrder);
						my_lists_sync_cv.put("UL_ORDER_DELTA", 1);
						my_lists_sync_cv.put("UL_ORDER_LMD", currentTime);
						my_lists_sync_cv.put("UL_O_STATUS", 1);
						my_lists_sync_cv.put("UL_O_STATUS_DELTA", 1);
						my_lists_sync_cv.put("UL_O_STATUS_LMD", currentTime);
						my_lists_sync_cv.put("UL_STATUS", 1);
						my_lists_sync_cv.put("UL_STATUS_DELTA", 1);
						my_lists_sync_cv.put("UL_STATUS_LMD", currentTime);
						my_lists_sync_cv.put("UL_APP_ID", appId);
						my_lists_sync_cv.put("UL_APP_ID_DELTA", 1);
						my_lists_sync_cv.put("UL_APP_ID_LMD", currentTime);
						// Insert the row
						db.insert("wlfr_user_list", null, my_lists_sync_cv);
						hasTableData = tablesCursor.moveToNext();
					}
				}

				// *************Index for wlfr_my_lists table starts Here***********************
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON wlfr_my_lists (ML_MAX_DELTA ASC);");

				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON wlfr_my_lists (O_STATUS ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON wlfr_my_lists (ML_PERMIT ASC);");
				// *************Index for wlfr_my_lists table ends Here***********************

				// *************Index for wlfr_list table starts Here***********************
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON wlfr_list (I_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON wlfr_list (I_STATUS ASC);");
				// *************Index for wlfr_list table ends Here***********************

				// *************Index for wlfr_category table starts Here***********************
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON wlfr_category (C_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON wlfr_category (O_STATUS ASC);");
				// *************Index for wlfr_category table ends Here***********************

				// *************Index for wlfr_user_list table starts Here***********************
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON wlfr_user_list (UL_EMAIL_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON wlfr_user_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON wlfr_user_list (UL_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON wlfr_user_list (UL_ORDER ASC);");
				// *************Index for wlfr_user_list table ends Here***********************

				// *************Inserting into Settings for wlfr_settings table starts Here***********************
				prepopulateSettingsTableWithUserNamePassword(db);
				prepopulateSettingsTableWithTimeCheckValues(db);
				prepopulateSettingsTableWithCloudServerUrls(db);
				// *************Inserting into Settings table ends Here********************************************

				// Added new list titled "Help For Updated Version" into App
				prepopulateDb(db, R.raw.help, "Help For Updated Version");

			} catch (SQLException e) {
				// Rethrown so that the caller's transaction is not marked successful and is rolled
				// back; the finally block still closes the cursor.
				throw e;
			} finally {
				if (tablesCursor != null) {
					if (!tablesCursor.isClosed()) {
						tablesCursor.close();
					}
				}
			}
		}

		/**
		 * Applies the database changes for version 4: moves the modified titles of
		 * wlfr_list and wlfr_category into the original title column and blanks the
		 * modified title, adds title indexes, adds ML_ORDER to wlfr_my_lists ordered
		 * by title, and adds the notes, quantity and measurement columns to wlfr_list.
		 * 
		 * @param db
		 *            : Database
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException {
			Cursor tableCursor = null;

			try {
				// *************Move Modified Title into Original Title Like Hack Starts Here**********************

				tableCursor = db.query(false, "wlfr_list", null,
						"M_TITLE IS NOT NULL", null, null, null, null, null);
				if (tableCursor != null && tableCursor.getCount() > 0) {
					boolean hasTableData = tableCursor.moveToFirst();

					String tableData = null;
					long listItemId;

					ContentValues dataCV = null;
					while (hasTableData) {
						// Checking for each list item
						tableData = tableCursor.getString(tableCursor.getColumnIndex("M_TITLE"));
						listItemId = tableCursor.getLong(tableCursor.getColumnIndex("_id"));
						dataCV = new ContentValues();
						dataCV.put("O_TITLE", tableData);
						// Set to an empty string rather than NULL, so these rows still match
						// "M_TITLE IS NOT NULL".
						dataCV.put("M_TITLE", "");

						// Passing table name, row values and value of primary key
						db.update("wlfr_list", dataCV, "_id = " + listItemId,
								null);
						hasTableData = tableCursor.moveToNext();
					}
					// Closed here because tableCursor is reassigned below, and the finally block
					// only sees the last cursor.
					tableCursor.close();
				}

				tableCursor = db.query(false, "wlfr_category", null,
						"M_TITLE IS NOT NULL", null, null, null, null, null);
				if (tableCursor != null && tableCursor.getCount() > 0) {
					boolean hasTableData = tableCursor.moveToFirst();

					String tableData = null;
					long catId;
					ContentValues dataCV = null;
					while (hasTableData) {
						// Checking for each category
						tableData = tableCursor.getString(tableCursor.getColumnIndex("M_TITLE"));
						catId = tableCursor.getLong(tableCursor.getColumnIndex("_id"));

						dataCV = new ContentValues();
						dataCV.put("O_TITLE", tableData);
						dataCV.put("M_TITLE", "");

						// Passing table name, row values and value of primary key
						db.update("wlfr_category", dataCV, "_id = " + catId,
								null);
						hasTableData = tableCursor.moveToNext();
					}
					tableCursor.close();
				}

				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON wlfr_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON wlfr_category (O_TITLE ASC);");
				// *************Move Modified Title into Original Title Like Hack Ends Here**********************

				// *************Adding ML_ORDER to wlfr_my_lists table starts Here***********************
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_ORDER INTEGER;");
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON wlfr_my_lists (ML_ORDER ASC);");

				// Modify order to be set for each my list based on title ascending order
				tableCursor = db.query(false, "wlfr_my_lists", null, null, null, null, null,
						"O_TITLE ASC ", null);
				if (tableCursor != null && tableCursor.getCount() > 0) {
					// Moving before the first row lets the moveToNext loop visit the first row as
					// well.
					tableCursor.moveToPosition(-1); // Move to position before first row.
					Map<Long, Integer> idToOrderMap = new HashMap<Long, Integer>();
					// Orders start at 1 and follow ascending title, e.g. titles "A", "B" and "C"
					// get 1, 2 and 3. HashMap iteration order does not matter below because each
					// id carries its own order.
					int sort_order = 1;
					long myListId;
					while (tableCursor.moveToNext()) {
						myListId = tableCursor.getLong(tableCursor.getColumnIndex("_id"));
						// Storing my lists sort order
						idToOrderMap.put(myListId, sort_order);
						sort_order++;
					}
					// Closed before the updates so that the cursor is not held open while the
					// table changes.
					tableCursor.close();

					Set<Long> myListIds = idToOrderMap.keySet();
					long myListTableRowId;
					ContentValues mlCV = null;
					// The ids come from the _id column as longs, so concatenating them into the
					// where clause yields a numeric comparison.
					for (Long myListId1 : myListIds) {
						myListTableRowId = myListId1;
						mlCV = new ContentValues();

						// Field - value to be inserted against field
						mlCV.put("ML_ORDER", idToOrderMap.get(myListTableRowId));

						// Passing table name, row values and value of primary key
						db.update("wlfr_my_lists", mlCV, "_id = " + myListTableRowId, null);
					}
				}

				prepopulateSettingsTableWithSortTypes(db);
				// *************Adding ML_ORDER to wlfr_my_lists table ends Here***********************

				// *************Adding New Columns to wlfr_list table starts Here***********************
				db.execSQL("ALTER TABLE wlfr_list ADD I_NOTES TEXT;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_QTY REAL DEFAULT -1999999.0;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_MSR_A REAL DEFAULT -1999999.0;");
				db.execSQL("ALTER TABLE wlfr_list ADD I_MSR_U TEXT;");
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON wlfr_list (I_NOTES ASC);");

				prepopulateSettingsTableWithDefaultMeasurementUnit(db);
				prepopulateSettingsTableWithCheckedBehavior(db);
				prepopulateSettingsTableWithBetaFlag(db);
				// *************Adding New Columns to wlfr_list table ends Here***********************

			} catch (SQLException e) {
				throw e;
			} finally {
				if (tableCursor != null) {
					if (!tableCursor.isClosed()) {
						tableCursor.close();
					}
				}
			}
		}

		/**
		 * Upgrades a version 2, 3 or 4 database straight to version 5 by running the older version
		 * steps in turn. SQLException is logged and rethrown after the rollback.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Cursor tableCursor = null;
			// Only upgrades that end at version 5 from versions 2, 3 or 4 are handled; any other
			// pair of versions leaves the schema as it is. Each path runs its steps in one
			// transaction, in version order: the version 5 step reads and orders by ML_ORDER,
			// which the version 4 step adds, so the steps cannot be reordered or skipped.
			if (oldVersion == 2 && newVersion == 5) {
				db.beginTransaction();
				try {
					// 1. Create table wlfr_copmov
					db.execSQL("CREATE TABLE wlfr_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, "
							+ "CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");

					// 2. Create table wlfr_settings
					db.execSQL("CREATE TABLE wlfr_settings (_id INTEGER PRIMARY KEY autoincrement, "
							+ "SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");

					// 3. Create table wlfr_my_lists
					db.execSQL("CREATE TABLE wlfr_my_lists (_id INTEGER PRIMARY KEY autoincrement, "
							+ "O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL);");

					// 4. Add ML_ID column to wlfr_category
					db.execSQL("ALTER TABLE wlfr_category ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

					// 5. Add ML_ID column to wlfr_list
					db.execSQL("ALTER TABLE wlfr_list ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

					// 6. Create index for a key
					db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON wlfr_settings (SE_KEY ASC);");

					// 7. Create index for a title
					db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON wlfr_my_lists (O_TITLE ASC);");

					// 8. Create index for id
					db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON wlfr_my_lists (ML_ID ASC);");

					// 9. Create index for wlfr_list(ML_ID)
					db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON wlfr_list (ML_ID ASC);");

					// 10. Create index for wlfr_category(ML_ID)
					db.execSQL(
							"CREATE INDEX CAT_MY_LISTS_LINK_IX ON wlfr_category (ML_ID ASC);");

					prepopulateSettingsTableWithExportLocation(db);
					prepopulateSettingsTableWithLastBackupTime(db);

					// 11. Delete record where c_id = 0
					// 11.1 Find title from the category with c_id = 0
					tableCursor = db.query(false, "wlfr_category", null,
							"C_ID = 0.0", null, null,
							null, null, null);

					// Used as the list title when no category has C_ID = 0.
					String title = "Wedding List";

					if (tableCursor != null && tableCursor.getCount() > 0) {
						// Only the first matching row supplies the title, but every row with C_ID
						// = 0 is deleted.
						tableCursor.moveToFirst();
						title = tableCursor
								.getString(tableCursor.getColumnIndex("O_TITLE"));

						db.delete("wlfr_category", "C_ID = 0.0", null);
					}

					// 11.2 Title to be inserted into my lists
					// 11.3 ML_ID
					String ML_ID = (System.currentTimeMillis() + "."
							+ (int) (Math.random() * 100.0));

					// 11.4 Insert it into my lists table
					ContentValues my_lists_table_cv = new ContentValues();

					// Field - value to be inserted against field
					my_lists_table_cv.put("ML_ID", ML_ID);
					my_lists_table_cv.put("O_TITLE", title);

					// Passing table name, row values
					db.insert("wlfr_my_lists", null, my_lists_table_cv);

					// 12. Link the list items to newly acquired ML_ID
					ContentValues listItemCV = new ContentValues();

					// Field - value to be inserted against field
					listItemCV.put("ML_ID", ML_ID);

					// Passing table name and row values
					db.update("wlfr_list", listItemCV, null, null);

					// 13. Link the categories against the newly acquired ML_ID
					ContentValues catCV = new ContentValues();

					// Field - value to be inserted against field
					catCV.put("ML_ID", ML_ID);

					// Passing table name and row values
					db.update("wlfr_category", catCV, null, null);

					// 14. Remove list items with STATE = 2
					db.delete("wlfr_list", "STATE = 2", null);

					// 15. Remove categories with STATE = 1
					db.delete("wlfr_category", "STATE = 1", null);

					// Version 4 changes
					performVersion4Changes(db);

					// Version 5 changes
					performVersion5Changes(db);
					// Reached only if every step finished without an exception; otherwise
					// endTransaction in the finally block rolls all of it back.
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("uc_onupdate",
							"Error while updating DB from version =" + oldVersion + " to version ="
									+ newVersion,
							e);
					throw e;
				} finally {
					if (tableCursor != null) {
						if (!tableCursor.isClosed()) {
							tableCursor.close();
						}
					}
					// Kept in finally after the cursor is closed, so the transaction is always
					// ended, whether the upgrade succeeded or failed.
					db.endTransaction();
				}
			} else if (oldVersion == 3 && newVersion == 5) {
				db.beginTransaction();
				try {
					// Version 4 changes
					performVersion4Changes(db);

					// Version 5 changes
					performVersion5Changes(db);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("uc_onupdate",
							"Error while updating DB from version =" + oldVersion + " to version ="
									+ newVersion,
							e);
					throw e;
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 4 && newVersion == 5) {
				db.beginTransaction();
				try {
					// Version 5 changes
					performVersion5Changes(db);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("uc_onupdate",
							"Error while updating DB from version =" + oldVersion + " to version ="
									+ newVersion,
							e);
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		}
	}
}
