package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;

public class DBHelper {

	private SQLiteDatabase db;

	public String getCloudServerLoginUrl() {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'slu'", null, null, null, null, null);
			// Exactly one row with this key is required; a missing key or a duplicate key both
			// give null. Any exception is logged and also gives null.
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}

	public String getCloudServerCreateAccountUrl() {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'scu'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
	
	public String getCloudServerForgotPasswordUrl() {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'sfu'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
	
	public String getCloudServerChangePasswordUrl() {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'scp'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
	
	public String getCloudServerSyncUrl() {		
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'ssu'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
	
	public String getCloudServerTimeCheckUrl() {		
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'tsu'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for time check url ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
    	
	private int getMaxListItemOrder(String categoryLinkId) {
		Cursor c = null;
		try {
			// Only the highest I_ORDER row is read (descending order, limit 1). Rows of every
			// I_STATUS count, so the next order is above any item ever stored in the category.
			c = db.query(false, "wlfr_list", null, "C_ID = ?", new String[] { String.valueOf(categoryLinkId) }, null, null, "I_ORDER DESC ", "1");
			if (c == null || c.getCount() < 1) {
				// An empty category gives 0, so its first item gets order 1.
				return 0;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getInt(c.getColumnIndex("I_ORDER"));
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return 0;
	}	
	
	public String addNewCategory(String myListsLinkId, String categoryTitle) {
		String categoryLinkId = null;
		//Start Transaction
		db.beginTransaction();
		try {
			// Every write in one operation is stamped with the same delta, one above the list's
			// current latest. The new latest is stored after the writes and inside the same
			// transaction, so a failure rolls back both the rows and the counter together.
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(myListsLinkId, categoryTitle, newCurrentLatestClientDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to add new category ", e);
		} finally {
			//Finish transaction
			db.endTransaction();
		}
		return categoryLinkId;
	}
	
	public void addNewItem(String itemTitle, String categoryLinkId, String myListsLinkId) {
			//Start transaction
			db.beginTransaction();
			try {
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				// Notes and measurement unit are stored as null, and quantity and measurement
				// amount get the same fixed float.
				addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, null, -1.999999E06F, -1.999999E06F, null, newCurrentLatestClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
			} finally {
				//Finish transaction
				db.endTransaction();
			}
	}

	public void addNewUserList(String emailId, String myListsLinkId) {
			//Start Transaction
			db.beginTransaction();
			try {
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				// A row for this email and list is reused if one exists, so a pair never gets a
				// second row.
				UserList existingUserList = getUserList(emailId, myListsLinkId);
				if (existingUserList != null) {
					//If the user list already exists, resurrect it instead of adding a new one
					resurrectUserListWithExceptionWithoutTransaction(emailId, myListsLinkId, newCurrentLatestClientDelta);
				} else {
					addNewUserListWithExceptionWithoutTransaction(emailId, myListsLinkId, newCurrentLatestClientDelta);
				}
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("uc_ulist_query", "Unable to add new user list with emailid =" + emailId + " and mylistslinkId =" + myListsLinkId, e);
			} finally {
				//Finish transaction
				db.endTransaction();
			}
	}

	public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
		//Start transaction
		db.beginTransaction();
		Long newItemId = null;
		try {
			ItemList afterThisItem = getItem(afterThisItemId);
			// Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
			// back; nothing has been written yet.
			if (afterThisItem == null) {
				return null;
			}
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, newCurrentLatestClientDelta);
			ItemList newItem = getItem(newItemId);
			int afterThisItemOrder = afterThisItem.getOrder();
			int newItemOrder = newItem.getOrder();
			ItemList nextItemList = getNextItemList(afterThisItemOrder, categoryLinkId);
			int nextItemListOrder = nextItemList.getOrder();
			// The new row is appended at the end of the category. Each move-up returns the item's
			// new order, and the loop stops once the item holds the slot of the item that followed
			// the anchor, which puts it directly after the anchor. For example, with the anchor at
			// 3, the next item at 4 and the new item at 8, it climbs until its order is 4. The ">
			// 0" test stops the loop if the order reaches the top.
			while (newItemOrder != nextItemListOrder && newItemOrder > 0) {
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), newCurrentLatestClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			//End transaction
			db.endTransaction();
		}
		return newItemId;
	}

	public Long addNewItemBeforeThis(Long beforeThisItemId, String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
		//Start transaction
		db.beginTransaction();
		Long newItemId = null;
		try {
			ItemList beforeThisItem = getItem(beforeThisItemId);
			if (beforeThisItem == null) {
				return null;
			}
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, newCurrentLatestClientDelta);
			ItemList newItem = getItem(newItemId);
			int beforeThisItemOrder = beforeThisItem.getOrder();
			int newItemOrder = newItem.getOrder();
			// Here the new item climbs until it takes the anchor's own order, so the anchor ends
			// up just below it.
			while (newItemOrder != beforeThisItemOrder && newItemOrder > 0) {
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), newCurrentLatestClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			//End transaction
			db.endTransaction();
		}
		return newItemId;
	}

	public long addNewItem(String itemTitle, String categoryLinkId, String myListsLinkId, String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		// Stays -1 if an exception comes before the insert or the insert itself fails.
		long newItemId = -1;
		//Start transaction
		db.beginTransaction();
		try {
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, newCurrentLatestClientDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
		} finally {
			//Finish transaction
			db.endTransaction();
		}
		return newItemId;
	}

	//Starts no transaction of its own; the caller is expected to hold one
	public String addNewCategoryWithExceptionWithoutTransaction(String myListsLinkId, String categoryTitle,
			long newCurrentLatestClientDelta) {
		// The new category goes after the highest existing one in the list: an existing max of 4
		// gives order 5.
		int maxCategorOrder = getMaxCategoryOrder(myListsLinkId) + 1;
		// One timestamp is taken and shared by every _LMD column, so all fields of the new row
		// carry the same time as well as the same delta.
		long dbTime = GeneralUtility.getCurrentTime();
		ContentValues cVR = new ContentValues();
		cVR.put("C_MAX_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_TITLE", categoryTitle);
		cVR.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_TITLE_LMD", dbTime);
		cVR.put("O_STATUS", 1);
		cVR.put("O_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_STATUS_LMD", dbTime);
		cVR.put("C_ORDER", maxCategorOrder);
		cVR.put("C_ORDER_DELTA", newCurrentLatestClientDelta);
		cVR.put("C_ORDER_LMD", dbTime);
		// C_ID is a fresh UUID and is the value returned to the caller as the category link id.
		String categoryLinkId = GeneralUtility.getUUID();
		cVR.put("C_ID", categoryLinkId);
		cVR.put("ML_ID", myListsLinkId);
		cVR.put("ML_ID_DELTA", newCurrentLatestClientDelta);
		cVR.put("ML_ID_LMD", dbTime);
		cVR.put("CREATED_BY", "_guest");
		db.insert("wlfr_category", null, cVR);
		return categoryLinkId;
	}
	
	//Starts no transaction of its own; the caller is expected to hold one
	public void addNewUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId,
			long newCurrentLatestClientDelta) {
		long dbTime = GeneralUtility.getCurrentTime();
		ContentValues cVR = new ContentValues();
		cVR.put("UL_EMAIL_ID", emailId);
		cVR.put("ML_ID", myListsLinkId);
		cVR.put("UL_MAX_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_APP_ID", 55);
		cVR.put("UL_APP_ID_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_APP_ID_LMD", dbTime);
		cVR.put("UL_ORDER", 1);
		cVR.put("UL_ORDER_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_ORDER_LMD", dbTime);
		cVR.put("UL_O_STATUS", 2);
		cVR.put("UL_O_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_O_STATUS_LMD", dbTime);
		cVR.put("UL_STATUS", 1);
		cVR.put("UL_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_STATUS_LMD", dbTime);
		db.insert("wlfr_user_list", null, cVR);
	}
	
	/**
	 * Only the status and its delta and time change. App id, order and UL_O_STATUS keep the values
	 * the row already had.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId, long newCurrentLatestClientDelta) {
		long dbTime = GeneralUtility.getCurrentTime();
		ContentValues cVR = new ContentValues();
		cVR.put("UL_MAX_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_STATUS", 1);
		cVR.put("UL_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_STATUS_LMD", dbTime);
		db.update("wlfr_user_list", cVR, "ML_ID = ?"
				+ " and " + "UL_EMAIL_ID = ?"
						, new String[] { String.valueOf(myListsLinkId), String.valueOf(emailId) });
	}
	
	//Starts no transaction of its own; the caller is expected to hold one
	public long addNewItemWithExceptionWithoutTransaction(String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit,
			long newCurrentLatestClientDelta) {
		// The item is always inserted at the end of its category. The before/after methods reorder
		// it afterwards.
		int maxListItemOrder = getMaxListItemOrder(categoryLinkId) + 1;
		long dbTime = GeneralUtility.getCurrentTime();
		ContentValues cVR = new ContentValues();
		cVR.put("I_MAX_DELTA", newCurrentLatestClientDelta);
		cVR.put("C_ID", categoryLinkId);
		cVR.put("C_ID_DELTA", newCurrentLatestClientDelta);
		cVR.put("C_ID_LMD", dbTime);
		cVR.put("ML_ID", myListsLinkId);
		cVR.put("ML_ID_DELTA", newCurrentLatestClientDelta);
		cVR.put("ML_ID_LMD", dbTime);
		cVR.put("I_ID", GeneralUtility.getUUID());
		cVR.put("CREATED_BY", "_guest");
		cVR.put("O_TITLE", itemTitle);
		cVR.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_TITLE_LMD", dbTime);
		cVR.put("STATE", 0);
		cVR.put("STATE_DELTA", newCurrentLatestClientDelta);
		cVR.put("STATE_LMD", dbTime);
		cVR.put("I_ORDER", maxListItemOrder);
		cVR.put("I_ORDER_DELTA", newCurrentLatestClientDelta);
		cVR.put("I_ORDER_LMD", dbTime);
		cVR.put("I_NOTES", notes);
		cVR.put("I_NOTES_DELTA", newCurrentLatestClientDelta);
		cVR.put("I_NOTES_LMD", dbTime);
		cVR.put("I_QTY", quantity);
		cVR.put("I_QTY_DELTA", newCurrentLatestClientDelta);
		cVR.put("I_QTY_LMD", dbTime);
		cVR.put("I_MSR_A", measurementAmount);
		cVR.put("I_MSR_A_DELTA", newCurrentLatestClientDelta);
		cVR.put("I_MSR_A_LMD", dbTime);
		cVR.put("I_MSR_U", measurementUnit);
		cVR.put("I_MSR_U_DELTA", newCurrentLatestClientDelta);
		cVR.put("I_MSR_U_LMD", dbTime);
		cVR.put("I_STATUS", 1);
		cVR.put("I_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("I_STATUS_LMD", dbTime);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, instead of
		// throwing.
		long itemId = db.insert("wlfr_list", null, cVR);
		return itemId;
	}
	
	public String getListName(String myListsLinkId) {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			// Unlike the lookup by name, this one does not filter on status, so it also finds
			// lists that are not active.
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("O_TITLE"));
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list LINK ID =" + myListsLinkId, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
	
	public String getMyListsLinkId(String listName) {
		Cursor c = null;
		try {
			// Only lists with O_STATUS 1 and ML_PERMIT 1 match. Two such lists with the same title
			// give null, just as no match does.
			c = db.query(false, "wlfr_my_lists", null,
					"O_TITLE = ?" + " and "
					+ "O_STATUS = 1" + " and "
					+ "ML_PERMIT = 1", new String[] { String.valueOf(listName) }, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("ML_ID"));
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}

	//Private methods

	private static int getConsolidatedSyncStatus(int previousSyncStatus, int currentSyncStatus) {
		int returnValue = currentSyncStatus;
		if (previousSyncStatus == currentSyncStatus) {
			return returnValue;
		}
		if (currentSyncStatus == 58) {//58 has the highest priority
			return returnValue;
		}
		if (previousSyncStatus == 52) {//52 has the second-highest priority
			// Previous 52 is kept over anything except a current 58, which returned above.
			returnValue = previousSyncStatus;
		} else if (previousSyncStatus == 51 && currentSyncStatus != 52) {
			//51 is kept unless the current status is 52
			returnValue = previousSyncStatus;
		}
		return returnValue;
	}

}
