package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {
	
	private SQLiteDatabase db;
	
	/**
	 * IMPORTANT: the caller should close this cursor
	 */
	public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int overrideCheckedBehavior) {
		// Returns null if the query throws. Otherwise the caller owns the cursor and must close
		// it. Only rows with I_STATUS = 1 are ever returned.
		Cursor c = null;
		try {
			// String.valueOf binds a null categoryLinkId as the literal text "null" rather than
			// passing a null argument.
			String[] selectionArgs = new String[] { String.valueOf(categoryLinkId) };
			int itemSortType = getItemSortType();
			int checkedBehavior = overrideCheckedBehavior;
			if (checkedBehavior == -1)
			// -1 means no override was given; use the stored checked behavior
				checkedBehavior = getCheckedBehavior();
			// An unknown sort type falls to I_ORDER, and an unknown checked behavior falls to the
			// unfiltered order, so every path assigns c. Title comparisons are case-insensitive.
			switch (itemSortType) {
			case 0: // order by title
				switch (checkedBehavior) {
					case 0: // unchecked items only
						c = db.query(false, "wlfr_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs,
								null, null, "O_TITLE COLLATE NOCASE ASC ", null);
						break;
					case 1: // ordered by state ascending
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
						break;
					case 2: // ordered by state descending
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
						break;
					default: // all items, state ignored
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "O_TITLE COLLATE NOCASE ASC ", null);
						break;
				}
				
	      		break;
			case 1: // order by title, reverse
				switch (checkedBehavior) {
					case 0: // unchecked items only
						c = db.query(false, "wlfr_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs,
								null, null, "O_TITLE COLLATE NOCASE DESC ", null);
						break;
					case 1: // ordered by state ascending
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "STATE ASC, O_TITLE COLLATE NOCASE DESC ", null);
						break;
					case 2: // ordered by state descending
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "STATE DESC, O_TITLE COLLATE NOCASE DESC ", null);
						break;
					default: // all items, state ignored
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "O_TITLE COLLATE NOCASE DESC ", null);
						break;
				}
				
				break;
			default: // order by item order
				switch (checkedBehavior) {
					case 0: // unchecked items only
						c = db.query(false, "wlfr_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs,
								null, null, "I_ORDER ASC ", null);
						break;
					case 1: // ordered by state ascending
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "STATE ASC, I_ORDER ASC ", null);
						break;
					case 2: // ordered by state descending
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "STATE DESC, I_ORDER ASC ", null);
						break;
					default: // all items, state ignored
						c = db.query(false, "wlfr_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs,
								null, null, "I_ORDER ASC ", null);
						break;
				}
				break;
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for all active items", e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		
		
		return c;
	}
	
	/**
	 * Returns the row only when exactly one matches. Zero rows, several rows or any exception give
	 * null. The finally block closes the cursor even on the early returns.
	 */
	public MyList getMyList(Long id) {
		
		Cursor c = null;
		MyList m = null;
		try {
			// The id is written into the text rather than bound, so a null id becomes "_id =
			// null". SQL never treats that as true, so the result is null.
			c = db.query(false, "wlfr_my_lists", null, "_id = " + id, 
					null, null, null, null, null);
			// A fresh cursor sits before its first row, so moveToFirst must run before extracting.
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			// populate and return object
			m = extractMyListFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for mylist id " + id, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return m;
		
	}
	
	/**
	 * Same exactly-one-row rule as getMyList(Long), keyed by ML_ID instead of _id.
	 */
	public MyList getMyList(String myListsLinkId) {
		
		Cursor c = null;
		MyList m = null;
		try {
			c = db.query(false, "wlfr_my_lists", null, "ML_ID = ?", 
					new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			// populate and return object
			m = extractMyListFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for mylist link id " + myListsLinkId, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return m;
		
	}
	
	/**
	 * Same exactly-one-row rule, keyed by C_ID. Duplicates yield null rather than either row.
	 */
	public Category getCategory(String categoryListLinkId) {
		
		Cursor c = null;
		Category c2 = null;
		try {
			c = db.query(false, "wlfr_category", null, "C_ID = ?", 
					new String[] { String.valueOf(categoryListLinkId) }, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			// populate and return object
			c2 = extractCategoryFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categoryListLinkId " + categoryListLinkId, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return c2;
		
	}
	
	/**
	 * Same exactly-one-row rule, keyed by _id.
	 */
	public Category getCategory(Long id) {
		
		Cursor c = null;
		Category c2 = null;
		try {
			c = db.query(false, "wlfr_category", null, "_id = " + id, 
					null, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			// populate and return object
			c2 = extractCategoryFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categoryid " + id, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return c2;
		
	}
	
	/**
	 * Both the email and the link id must match. A duplicate pair yields null rather than either
	 * row.
	 */
	public UserList getUserList(String emailId, String myListsLinkId) {
		
		Cursor c = null;
		UserList u = null;
		try {
			c = db.query(false, "wlfr_user_list", null, "UL_EMAIL_ID = ? and ML_ID = ?", 
					new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			
			// populate and return object
			u = extractUserListFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for userlist for email id =" + emailId, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return u;
		
	}
	
	/**
	 * Never returns null. No rows or an exception give an empty list. A failure partway through
	 * returns the lists read before it.
	 */
	public List<MyList> getAllLists() {
		
		Cursor c = null;
		List<MyList> myLists = new ArrayList<MyList>();
		try {
			c = getAllListsCursorInSortedOrder();
			if (c == null ) return myLists;
			else if (c.getCount() < 1) return myLists;
			else if (c.getCount() > 0) {
				boolean result = c.moveToFirst();
				while (result) {
					// populate and add object
					MyList m = extractMyListFromCursor(c);
					myLists.add(m);
					result = c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for all lists ", e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return myLists;
	}
	
	/**
	 * Same empty-or-partial result rule as getAllLists.
	 */
	public List<MyList> getAllListsForSync() {
		
		Cursor c = null;
		List<MyList> myLists = new ArrayList<MyList>();
		try {
			c = getAllListsCursorForSync();
			if (c == null ) return myLists;
			else if (c.getCount() < 1) return myLists;
			else if (c.getCount() > 0) {
				boolean result = c.moveToFirst();
				while (result) {
					// populate and add object
					MyList m = extractMyListFromCursor(c);
					myLists.add(m);
					result = c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for all lists ", e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return myLists;
	}
	
	/**
	 * Same empty-or-partial result rule as getAllLists.
	 */
	public List<Category> getAllCategoriesForSync(long sinceDelta, String myListsLinkId) {
		
		Cursor c = null;
		List<Category> allCategories = new ArrayList<Category>();
		try {
			c = getAllCategoriesCursorForSync(sinceDelta, myListsLinkId);
			if (c == null ) return allCategories;
			else if (c.getCount() < 1) return allCategories;
			else if (c.getCount() > 0) {
				boolean result = c.moveToFirst();
				while (result) {
					// populate and add object
					Category tmp = extractCategoryFromCursor(c);
					allCategories.add(tmp);
					result = c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all categories ", e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return allCategories;
	}
	
	/**
	 * Same empty-or-partial result rule as getAllLists.
	 */
	public List<ItemList> getAllItemsForSync(long sinceDelta, String myListsLinkId) {
		
		Cursor c = null;
		List<ItemList> allItems = new ArrayList<ItemList>();
		try {
			c = getAllItemsCursorForSync(sinceDelta, myListsLinkId);
			if (c == null ) return allItems;
			else if (c.getCount() < 1) return allItems;
			else if (c.getCount() > 0) {
				boolean result = c.moveToFirst();
				while (result) {
					// populate and add object
					ItemList i = extractListItemFromCursor(c);
					allItems.add(i);
					result = c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for all items ", e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return allItems;
	}
	
	/**
	 * A list counts as shared only when it has more than one undeleted user-list row. One row, no
	 * rows or a failed query all give false.
	 */
	public boolean isListShared(String myListsLinkId) {
		List<UserList> allSharedUserLists = getAllUnDeletedUserListsForSync(myListsLinkId);
		if (allSharedUserLists != null && allSharedUserLists.size() > 1) {
			return true; // it is a shared list
		}
		return false;
	}	
	
	/**
	 * Same empty-or-partial result rule as getAllLists.
	 */
	public List<UserList> getAllUnDeletedUserListsForSync(String myListsLinkId) {
		
		Cursor c = null;
		List<UserList> allUserLists = new ArrayList<UserList>();
		try {
			c = getAllUndeletedUserListsCursorForSync(myListsLinkId);
			if (c == null ) return allUserLists;
			else if (c.getCount() < 1) return allUserLists;
			else if (c.getCount() > 0) {
				boolean result = c.moveToFirst();
				while (result) {
					// populate and add object
					UserList u = extractUserListFromCursor(c);
					allUserLists.add(u);
					result = c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return allUserLists;
	}
	
	/**
	 * Same empty-or-partial result rule as getAllLists.
	 */
	public List<UserList> getAllUserListsForSync(long sinceDelta, String myListsLinkId) {
		
		Cursor c = null;
		List<UserList> allUserLists = new ArrayList<UserList>();
		try {
			c = getAllUserListsCursorForSync(sinceDelta, myListsLinkId);
			if (c == null ) return allUserLists;
			else if (c.getCount() < 1) return allUserLists;
			else if (c.getCount() > 0) {
				boolean result = c.moveToFirst();
				while (result) {
					// populate and add object
					UserList u = extractUserListFromCursor(c);
					allUserLists.add(u);
					result = c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return allUserLists;
	}
	
	/**
	 * Reads only the current row. The cursor must already be positioned on a row that carries
	 * every column named here.
	 */
	private static MyList extractMyListFromCursor(Cursor c) {
		MyList m = new MyList();
		m.setId(c.getLong(c.getColumnIndex("_id")));
		m.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
		m.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
		m.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));
		m.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
		m.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
		m.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
		m.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
		m.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
		m.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
		m.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
		m.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
		m.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
		m.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
		return m;
	}

	/**
	 * Same positioning and column rule as extractMyListFromCursor.
	 */
	public static UserList extractUserListFromCursor(Cursor c) {
		UserList u = new UserList();
		u.setId(c.getLong(c.getColumnIndex("_id")));
		u.setEmailId(c.getString(c.getColumnIndex("UL_EMAIL_ID")));
		u.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
		
		u.setMaxDelta(c.getLong(c.getColumnIndex("UL_MAX_DELTA")));
		u.setOrder(c.getInt(c.getColumnIndex("UL_ORDER")));
		u.setOrderDelta(c.getLong(c.getColumnIndex("UL_ORDER_DELTA")));
		u.setOrderLmd(c.getLong(c.getColumnIndex("UL_ORDER_LMD")));
		u.setOwnerStatus(c.getInt(c.getColumnIndex("UL_O_STATUS")));
		u.setOwnerStatusDelta(c.getLong(c.getColumnIndex("UL_O_STATUS_DELTA")));
		u.setOwnerStatusLmd(c.getLong(c.getColumnIndex("UL_O_STATUS_LMD")));
		u.setStatus(c.getInt(c.getColumnIndex("UL_STATUS")));
		u.setStatusDelta(c.getLong(c.getColumnIndex("UL_STATUS_DELTA")));
		u.setStatusLmd(c.getLong(c.getColumnIndex("UL_STATUS_LMD")));
		u.setAppId(c.getInt(c.getColumnIndex("UL_APP_ID")));
		u.setAppIdDelta(c.getLong(c.getColumnIndex("UL_APP_ID_DELTA")));
		u.setAppIdLmd(c.getLong(c.getColumnIndex("UL_APP_ID_LMD")));
		return u;
	}
	
	/**
	 * Same exactly-one-row rule as getMyList(Long), applied to wlfr_list.
	 */
	public ItemList getItem(Long id) {

		Cursor c = null;
		ItemList i = null;
		try {
			c = db.query(false, "wlfr_list", null, 
					"_id = " + id, 
					null, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			
			i = extractListItemFromCursor(c);
			
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for itemid " + id, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return i;
		
	}
	
	/**
	 * Same exactly-one-row rule, keyed by the I_ID value.
	 */
	public ItemList getItem(String itemGuid) {

		Cursor c = null;
		ItemList i = null;
		try {
			c = db.query(false, "wlfr_list", null, 
					"I_ID = ?",
					new String[] { String.valueOf(itemGuid) }, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			
			i = extractListItemFromCursor(c);
			
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for itemid " + itemGuid, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return i;
		
	}
	
	/**
	 * Opens no transaction of its own, so the caller must hold one for both updates to commit or
	 * roll back together. Returns the sum of rows changed in both tables, e.g. 1 + 1 = 2 when both
	 * rows exist.
	 */
	private int editMyListsOrderWithoutTransaction(String myListsLinkId, int order, long newClientDelta) {
		int numOfRowsAffected = 0;
		
		// update MyLists table
		ContentValues args = new ContentValues();
		args.put("ML_ORDER", order);
		int tmp = db.update("wlfr_my_lists", args, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
		numOfRowsAffected = numOfRowsAffected + tmp;
		
		// update UserList table
		String userListEmailId = getUsername();
		long lmdTimeInMillis = GeneralUtility.getCurrentTime();
		ContentValues args2 = new ContentValues();
		args2.put("UL_MAX_DELTA", newClientDelta);
		args2.put("UL_ORDER", order);
		args2.put("UL_ORDER_DELTA", newClientDelta);
		args2.put("UL_ORDER_LMD", lmdTimeInMillis);
		// whereClause
		String whereClause = "ML_ID = ? and UL_EMAIL_ID = ?";
		
		tmp = db.update("wlfr_user_list", args2, whereClause,
				new String[] { String.valueOf(myListsLinkId), String.valueOf(userListEmailId) });
		
		numOfRowsAffected = numOfRowsAffected + tmp;
		return numOfRowsAffected;
	}
	
	/**
	 * Takes the list's latest client delta plus one, e.g. 41 becomes 42, and stamps it on the
	 * title delta and on C_MAX_DELTA.
	 */
	public void editCategory(Long catId, String title) {
		db.beginTransaction();
		try {
			// If no category has this id, cat is null and the next line throws. The catch logs it,
			// setTransactionSuccessful is skipped and the transaction rolls back. Errors never
			// reach the caller.
			Category cat = getCategory(catId);
			String myListsLinkId = cat.getMyListsLinkId();
			long newClientDelta = getCurrentLatestClientDelta(myListsLinkId)+1;
			long lmdTimeInMillis = GeneralUtility.getCurrentTime();
			ContentValues args = new ContentValues();
			args.put("O_TITLE", title);
			args.put("O_TITLE_DELTA", newClientDelta);
			args.put("O_TITLE_LMD", lmdTimeInMillis);
			args.put("C_MAX_DELTA", newClientDelta);
			int numOfRowsAffected = db.update("wlfr_category", args, "_id = " + catId, null);
			// The list's latest delta advances only when a row actually changed, so a no-op update
			// does not use up a delta number. This step runs inside the same transaction, so the
			// row and the list delta commit together.
			if (numOfRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newClientDelta);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to update category with id =" + catId, e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * The caller must hold the transaction and advance the list's latest client delta itself. This
	 * method only writes the category row and returns the number of rows changed.
	 */
	private int editCategoryOrderWithoutTransaction(Long catId, int order, long newClientDelta) {
		
		long lmdTimeInMillis = GeneralUtility.getCurrentTime();
		ContentValues args = new ContentValues();
		args.put("C_ORDER", order);
		args.put("C_ORDER_DELTA", newClientDelta);
		args.put("C_ORDER_LMD", lmdTimeInMillis);
		args.put("C_MAX_DELTA", newClientDelta);
		return db.update("wlfr_category", args, "_id = " + catId, null);
		
		
	}
	
	/**
	 * Updates all editable fields of an item and advances the list's client delta.
	 */
	public void editItem(Long itemId, String title, String notes, float quantity, float measurementAmount, String measurementUnit) {
		// Follows the same delta, rollback and error rules as editCategory. All five fields get
		// the same delta and time even when their values are unchanged.
		db.beginTransaction();
		try {
			ItemList item = getItem(itemId);
			String myListsLinkId = item.getMyListsLinkId();
			long newClientDelta = getCurrentLatestClientDelta(myListsLinkId)+1;
			long lmdTimeInMillis = GeneralUtility.getCurrentTime();
			ContentValues args = new ContentValues();
			args.put("O_TITLE", title);
			args.put("O_TITLE_DELTA", newClientDelta);
			args.put("O_TITLE_LMD", lmdTimeInMillis);
			args.put("I_NOTES", notes);
			args.put("I_NOTES_DELTA", newClientDelta);
			args.put("I_NOTES_LMD", lmdTimeInMillis);
			args.put("I_QTY", quantity);
			args.put("I_QTY_DELTA", newClientDelta);
			args.put("I_QTY_LMD", lmdTimeInMillis);
			args.put("I_MSR_A", measurementAmount);
			args.put("I_MSR_A_DELTA", newClientDelta);
			args.put("I_MSR_A_LMD", lmdTimeInMillis);
			args.put("I_MSR_U", measurementUnit);
			args.put("I_MSR_U_DELTA", newClientDelta);
			args.put("I_MSR_U_LMD", lmdTimeInMillis);
			args.put("I_MAX_DELTA", newClientDelta);
			int numOfRowsAffected = db.update("wlfr_list", args, "_id = " + itemId, null);
			if (numOfRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newClientDelta);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to update item with id =" + itemId, e);
		} finally {
			db.endTransaction();
		}
	}

}
