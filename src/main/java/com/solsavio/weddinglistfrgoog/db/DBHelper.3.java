package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.IPasteable;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.model.PasteableCategory;
import com.solsavio.weddinglistfrgoog.model.PasteableItem;
import com.solsavio.weddinglistfrgoog.model.PasteableList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Handles database reads, writes and ordering for lists, categories and items.
public class DBHelper {

	private Context ctx;
	private SQLiteDatabase db;

	public void deleteAllCheckedItems(String updateSourceId,
			String updateCategorySourceId) {

		db.beginTransaction();
		try {
			int updated = -1;

			// A category id wins over a list id when both are given.
			if (updateCategorySourceId != null) {
				Category cat = getCategory(updateCategorySourceId);
				// Each list keeps its own change counter, and changed rows are stamped with its
				// next value. For example, a stored 41 gives 42 for I_STATUS_DELTA and
				// I_MAX_DELTA.
				long delta = getCurrentLatestClientDelta(cat.getMyListsLinkId()) + 1;
				long time = GeneralUtility.getCurrentTime();
				ContentValues args = new ContentValues();
				// Checked items are not removed here. Their I_STATUS moves from 1 to 2, and
				// unchecked rows or rows already at 2 are left alone.
				args.put("I_STATUS", 2);
				args.put("I_STATUS_DELTA", delta);
				args.put("I_STATUS_LMD", time);
				args.put("I_MAX_DELTA", delta);

				updated = db.update("wlfr_list", args,
						"C_ID = ? AND STATE = 1 AND I_STATUS = 1",
						new String[] { String.valueOf(updateCategorySourceId) });

				// The counter is stored only when some row changed, so a call that touches nothing
				// leaves the list's counter where it was.
				if (updated > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(
							cat.getMyListsLinkId(), delta);
				}
			} else if (updateSourceId != null) {
				long delta = getCurrentLatestClientDelta(updateSourceId) + 1;
				long time = GeneralUtility.getCurrentTime();
				ContentValues args = new ContentValues();
				args.put("I_STATUS", 2);
				args.put("I_STATUS_DELTA", delta);
				args.put("I_STATUS_LMD", time);
				args.put("I_MAX_DELTA", delta);

				updated = db.update("wlfr_list", args,
						"ML_ID = ? AND STATE = 1 AND I_STATUS = 1",
						new String[] { String.valueOf(updateSourceId) });

				if (updated > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(
							updateSourceId, delta);
				}
			} else if (updateSourceId == null && updateCategorySourceId == null) {
				// no list or category given: delete the checked items of every list
				List<MyList> allLists = getAllLists();
				// Each list gets its own delta, read and stored per list inside the one
				// transaction.
				for (MyList myList : allLists) {

					long delta = getCurrentLatestClientDelta(myList
							.getMyListsLinkId()) + 1;
					long time = GeneralUtility.getCurrentTime();
					ContentValues args = new ContentValues();
					args.put("I_STATUS", 2);
					args.put("I_STATUS_DELTA", delta);
					args.put("I_STATUS_LMD", time);
					args.put("I_MAX_DELTA", delta);

					updated = db.update("wlfr_list", args,
							"ML_ID = ? AND STATE = 1 AND I_STATUS = 1",
							new String[] { String.valueOf(myList.getMyListsLinkId()) });

					if (updated > 0) {
						updateCurrentLatestClientDeltaWithoutTransaction(
								myList.getMyListsLinkId(), delta);
					}
				}
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			// An exception skips setTransactionSuccessful, so endTransaction rolls back every list
			// already updated, and the caller gets no signal.
			Log.e("uc_item_update",
					"Exception while trying to delete all checked items ", e);
		} finally {
			db.endTransaction();
		}
	}

	/*
	 * update all order of items
	 */

	public boolean updateOrderForAllItems(
			Map<Integer, Integer> updatedItemOrderMap) {
		db.beginTransaction();

		try {
			Set<Integer> itemIdSet = updatedItemOrderMap.keySet();
			Iterator<Integer> it = itemIdSet.iterator();
			Long delta = null;
			String myListsLinkId = null;
			int unUpdated = 0;
			while (it.hasNext()) {

				int itemId = it.next();
				int mapValue = updatedItemOrderMap.get(itemId);
				// The delta is taken once, from the list of the first item in the map, and applied
				// to every item. All items in the map are expected to share that list.
				if (delta == null) {
					ItemList item = getItem(itemId + 0l);
					myListsLinkId = item.getMyListsLinkId();
					delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				// The per-item counts are summed, and the list counter is stored only when that
				// sum is above zero.
				unUpdated += editItemOrderWithoutTransaction((long) itemId, mapValue,
						delta);
			}

			// An empty map leaves delta null, so nothing is written and true is still returned.
			if (delta != null && myListsLinkId != null && unUpdated > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
						delta);
			}

			db.setTransactionSuccessful();
			return true;

		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while updating order", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	public boolean updateOrderForAllCategories(
			Map<Integer, Integer> updatedCategoryOrderMap) {
		db.beginTransaction();
		try {
			Set<Integer> categoryIdSet = updatedCategoryOrderMap.keySet();
			Iterator<Integer> it = categoryIdSet.iterator();
			Long delta = null;
			String myListsLinkId = null;
			int unUpdated = 0;
			while (it.hasNext()) {
				int catId = it.next();
				int mapValue = updatedCategoryOrderMap.get(catId);
				// As with items, one delta from the first category's list is used for every
				// category in the map.
				if (delta == null) {
					Category category = getCategory(catId + 0l);
					myListsLinkId = category.getMyListsLinkId();
					delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				unUpdated += editCategoryOrderWithoutTransaction((long) catId,
						mapValue, delta);
			}

			if (delta != null && myListsLinkId != null && unUpdated > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
						delta);
			}

			db.setTransactionSuccessful();
			return true;

		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while updating order",
					e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	public boolean updateOrderForAllMyLists(
			Map<Integer, Integer> updatedMyListsOrderMap) {
		db.beginTransaction();

		try {
			Set<Integer> myListIdSet = updatedMyListsOrderMap.keySet();
			Iterator<Integer> it = myListIdSet.iterator();
			while (it.hasNext()) {
				int myListId = it.next();
				int mapValue = updatedMyListsOrderMap.get(myListId);
				MyList myList = getMyList(myListId + 0l);
				String myListLinkId = myList.getMyListsLinkId();
				// Here each entry is its own list with its own counter, so the delta is read and
				// stored per list rather than once.
				Long delta = getCurrentLatestClientDelta(myListLinkId) + 1;
				int unUpdated = editMyListsOrderWithoutTransaction(
						myListLinkId, mapValue, delta);
				if (unUpdated > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(
							myListLinkId, delta);
				}
			}

			db.setTransactionSuccessful();
			return true;

		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Exception while updating order", e);
			return false;

		} finally {
			db.endTransaction();
		}

	}

	public void updateAllActiveItems(String categoryId, int state) {
		db.beginTransaction();
		try {
			Category cat = getCategory(categoryId);
			String myListsLinkId = cat.getMyListsLinkId();
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long time = GeneralUtility.getCurrentTime();
			ContentValues args = new ContentValues();
			args.put("STATE", state);
			args.put("STATE_DELTA", delta);
			args.put("STATE_LMD", time);
			args.put("I_MAX_DELTA", delta);

			// STATE != state keeps rows already in the target state from getting a new delta, so
			// updated counts only real changes. Rows with I_STATUS other than 1 are skipped.
			int updated = db.update("wlfr_list", args,
					"C_ID = ? and STATE != " + state + " and I_STATUS = 1",
					new String[] { String.valueOf(categoryId) });

			if (updated > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
						delta);
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to update items with category link id ="
							+ categoryId, e);
		} finally {
			db.endTransaction();
		}
	}

	public void updateAllActiveItemsInList(String updateSourceId, int state) {
		db.beginTransaction();
		try {
			long delta = getCurrentLatestClientDelta(updateSourceId) + 1;
			long time = GeneralUtility.getCurrentTime();
			ContentValues args = new ContentValues();
			args.put("STATE", state);
			args.put("STATE_DELTA", delta);
			args.put("STATE_LMD", time);
			args.put("I_MAX_DELTA", delta);

			int updated = db.update("wlfr_list", args,
					"ML_ID = ? and STATE != " + state + " and I_STATUS = 1",
					new String[] { String.valueOf(updateSourceId) });

			if (updated > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(
						updateSourceId, delta);
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to update all items with state ="
							+ state, e);
		} finally {
			db.endTransaction();
		}

	}

	public void checkAllItems(String categoryId) {
		// 1 marks items checked and 0 unchecked, matching the STATE values used in the count
		// queries.
		updateAllActiveItems(categoryId, 1);
	}

	public void checkAllItemsInList(String myListLinkId) {
		updateAllActiveItemsInList(myListLinkId, 1);
	}

	public void unCheckAllItemsInList(String myListLinkId) {
		updateAllActiveItemsInList(myListLinkId, 0);
	}

	public void unCheckAllItems(String categoryId) {
		updateAllActiveItems(categoryId, 0);
	}

	public int getNumberOfItems(String inCategoryId) {
		Cursor cursor = null;
		try {

			// The count is the cursor's row count. A null cursor or an exception gives 0, and the
			// finally block closes the cursor even after the return.
			cursor = db.query(false, "wlfr_list", null,
					"C_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(inCategoryId) }, null,
					null, null, null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();

		} catch (Exception e) {
			Log.e("uc_item_query",
					"Unable to query for number of items for categoryid "
							+ inCategoryId, e);

		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;

	}

	public int getNumberOfItemsInList(String inListLinkId) {
		Cursor cursor = null;
		try {

			cursor = db.query(false, "wlfr_list", null,
					"ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(inListLinkId) }, null, null, null,
					null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();

		} catch (Exception e) {
			Log.e("uc_item_query",
					"Unable to query for number of items for list link id "
							+ inListLinkId, e);

		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;

	}

	public int getNumberOfUnCheckedItems(String inCategoryId) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "wlfr_list", null,
					"C_ID = ? and STATE = 0 and I_STATUS = 1",
					new String[] { String.valueOf(inCategoryId) }, null, null, null,
					null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for categoryid "
					+ inCategoryId, e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;
	}

	public int getNumberOfUnCheckedItemsInMyList(String myListLinkId) {
		Cursor cursor = null;
		try {

			cursor = db.query(false, "wlfr_list", null,
					"ML_ID = ? and STATE = 0 and I_STATUS = 1",
					new String[] { String.valueOf(myListLinkId) }, null, null, null,
					null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();

		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for my list link id "
					+ myListLinkId, e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;
	}

	public IPasteable getPasteable() {
		Cursor cursor = null;
		IPasteable p = null;
		try {
			cursor = db.query(false, "wlfr_copmov",
					null, null, null, null, null, null, null);
			if (cursor == null) {
				return null;
			}
			// Exactly one row must be waiting, and none or more than one yields null.
			if (cursor.getCount() < 1 || cursor.getCount() > 1) {
				return null;
			}
			cursor.moveToFirst();

			int objectType = cursor.getInt(cursor.getColumnIndex("CM_TY"));
			long id = cursor.getLong(cursor.getColumnIndex("CM_TY_ID"));
			String name = cursor.getString(cursor
					.getColumnIndex("CM_TY_NAME"));
			int copyOrMove = cursor.getInt(cursor
					.getColumnIndex("CM_CP_MV"));
			// Type 1 is a list, 2 a category and 3 an item, and any other type yields null.
			switch (objectType) {
			case 1:
				p = new PasteableList();
				break;

			case 2:
				p = new PasteableCategory();

				break;
			case 3:
				p = new PasteableItem();
				break;

			default:
				return null;
			}
			p.setCopyOrMove(copyOrMove);
			p.setId(id);
			p.setName(name);
			p.setContext(ctx);

		} catch (Exception e) {
			Log.e("uc_cop_mov", "Unable to query for copy move items", e);
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return p;

	}

	public int getTotalNumberOfLists() {
		Cursor cursor = null;
		try {

			// Only lists with O_STATUS 1 and ML_PERMIT 1 are counted, the same filter the sorted
			// list query uses.
			cursor = db.query(false, "wlfr_my_lists", null,
					"O_STATUS = 1 and ML_PERMIT = 1",
					null, null, null,
					null, null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();

		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Unable to query for total number of lists", e);

		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;
	}

	public int getTotalNumberOfItemsInList(String myListsLinkId) {
		Cursor cursor = null;
		try {

			cursor = db.query(false, "wlfr_list", null,
					"ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) }, null, null,
							null, null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();

		} catch (Exception e) {
			Log.e("uc_item_query",
					"Unable to query for total number of items", e);

		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;
	}

	public int getTotalNumberOfUnCheckedItemsInList(String myListsLinkId) {
		Cursor cursor = null;
		try {

			cursor = db.query(false, "wlfr_list", null,
					"STATE = 0 and ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) }, null, null,
							null, null);

			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();

		} catch (Exception e) {
			Log.e("uc_item_query",
					"Unable to query for total number of unchecked items ", e);

		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return 0;
	}

	/*
	 * Sorted for SHOWING
	 */

	public Cursor getAllCategoriesCursorInSortedOrder(String myListsLinkId) {
		Cursor cursor = null;
		try {
			// Sort type 0 is title ascending and 1 is descending, both ignoring case. Any other
			// value uses the stored C_ORDER.
			int sortType = getCategorySortType();

			switch (sortType) {
			case 0:
				cursor = db
						.query(false,
								"wlfr_category",
								null,
								"ML_ID = ? and O_STATUS = 1",
								new String[] { String.valueOf(myListsLinkId) },
										null, null,
										"O_TITLE COLLATE NOCASE ASC ", null);
				break;

			case 1:
				cursor = db
						.query(false,
								"wlfr_category",
								null,
								"ML_ID = ? and O_STATUS = 1",
								new String[] { String.valueOf(myListsLinkId) },
										null, null, "O_TITLE COLLATE NOCASE DESC ", null);
				break;

			default:
				cursor = db
						.query(false,
								"wlfr_category",
								null,
								"ML_ID = ? and O_STATUS = 1",
								new String[] { String.valueOf(myListsLinkId) },
										null, null, "C_ORDER ASC ", null);
				break;

			}

		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for all active categories ", e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		// The caller owns the returned cursor and must close it, and null means the query failed.
		return cursor;
	}

	/*
	 * Sorted for SHOWING
	 */

	public Cursor getAllListsCursorInSortedOrder() {
		Cursor cursor = null;
		try {
			// Same sort types as for categories, with ML_ORDER as the stored order.
			int sortType = getMyListsSortType();

			switch (sortType) {
			case 0:
				cursor = db
						.query(false,
								"wlfr_my_lists",
								null,
								"O_STATUS = 1 and ML_PERMIT = 1",
										null,
										null,
										null,
										"O_TITLE COLLATE NOCASE ASC ", null);
				break;

			case 1:
				cursor = db
						.query(false,
								"wlfr_my_lists",
								null,
								"O_STATUS = 1 and ML_PERMIT = 1",
										null, null, null, "O_TITLE COLLATE NOCASE DESC ", null);
				break;

			default:
				cursor = db
						.query(false,
								"wlfr_my_lists",
								null,
								"O_STATUS = 1 and ML_PERMIT = 1",
										null, null, null, "ML_ORDER ASC ",
										null);
				break;

			}

		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for all active my lists ", e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	public Cursor getAllListsCursorForSync() {
		Cursor cursor = null;
		try {

			// No filter is applied, so rows of every status and permit come back, unlike the
			// sorted list query.
			cursor = db.query(false, "wlfr_my_lists", null,
					null, null, null, null, null, null);

			return cursor;
		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Unable to query for all lists ", e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	public Cursor getAllCategoriesCursorForSync(long sinceDelta, String syncFromSource) {
		Cursor cursor = null;
		try {

			// Only rows with C_MAX_DELTA strictly above sinceDelta come back. Passing the last
			// synced value, e.g. 41, returns rows stamped 42 or later. The caller closes the
			// cursor.
			cursor = db.query(false, "wlfr_category", null,
					"ML_ID = ? and C_MAX_DELTA > " + sinceDelta,
					new String[] { String.valueOf(syncFromSource) }, null, null, null, null);

			return cursor;
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all categories ",
					e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	public Cursor getAllItemsCursorForSync(long sinceDelta, String syncFromSource) {
		Cursor cursor = null;
		try {

			// Every item write in this class raises I_MAX_DELTA to the new delta, so those writes
			// show up here once sinceDelta is below it.
			cursor = db.query(false, "wlfr_list", null,
					"ML_ID = ? and I_MAX_DELTA > " + sinceDelta,
							new String[] { String.valueOf(syncFromSource) }, null, null, null, null);

			return cursor;
		} catch (Exception e) {
			Log.e("uc_item_query",
					"Unable to query for all items ", e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}
	
	public Cursor getAllUserListsCursorForSync(long sinceDelta, String syncFromSource) {
		Cursor cursor = null;
		try {

			cursor = db.query(false, "wlfr_user_list", null,
					"ML_ID = ? and UL_MAX_DELTA > " + sinceDelta,
							new String[] { String.valueOf(syncFromSource) }, null, null, null, null);

			return cursor;
		} catch (Exception e) {
			Log.e("uc_ulist_query",
					"Unable to query for all User Lists ", e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}
	
	public Cursor getAllUndeletedUserListsCursorForSync(String syncFromSource) {
		Cursor cursor = null;
		try {

			// Deltas are ignored here, and every user list with UL_STATUS 1 in the given list is
			// returned.
			cursor = db.query(false, "wlfr_user_list", null,
					"ML_ID = ? and UL_STATUS = 1",
							new String[] { String.valueOf(syncFromSource) }, null, null, null, null);

			return cursor;
		} catch (Exception e) {
			Log.e("uc_ulist_query",
					"Unable to query for all User Lists ", e);

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

}
