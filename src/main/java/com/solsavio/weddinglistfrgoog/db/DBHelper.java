package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.FileRow;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

// Singleton DB Helper class
public class DBHelper {
    /**
     * One shared instance per process. cleanup() sets it back to null so the next getDBHelper
     * opens a fresh database.
     */
    private static DBHelper dbHelper;
    private SQLiteDatabase db;
    private final DBHelper.DBOpenHelper dbOpenHelper;
    private Context ctx;

    // Singleton constructor
    private DBHelper(Context context) {
        dbOpenHelper = new DBHelper.DBOpenHelper(context, "j_wlfr_checklist", null, 5);
        establishDb();
        this.ctx = context;
    }

    public static DBHelper getDBHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new DBHelper(context);
        return dbHelper;
    }

    public static void cleanup() {
        if (dbHelper != null) {
            // The table must be cleared before close(), because close() sets db to null.
            dbHelper.clearCopyMoveTable();
            dbHelper.close();
            dbHelper = null;
        }
    }

    public void clearCopyMoveTable() {
        try {
            clearCopyMoveTableWithException();
        } catch (Exception e) {
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * The exception propagates, so a caller inside a transaction rolls back with it.
     */
    public void clearCopyMoveTableWithException() {
        db.delete("wlfr_copmov", null, null);
    }

    private void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public void establishDb() {
        // Opens the database only once. It is called again after close() has cleared db.
        if (db == null)
            db = dbOpenHelper.getWritableDatabase();
    }

    /*
    BEGIN transaction
    Move or Copy MY LIST with all its categories and all items under them and
    paste the same into another list.
    END transaction
     */
    public boolean pasteListIntoList(Long myListFromId, Long myListToId, int cop_mov) {
        MyList fromMyList=null, toMyList=null;

        // Reads and writes run in one transaction, so a failed paste leaves both lists unchanged.
        db.beginTransaction();
        try {
            fromMyList = getMyList(myListFromId);
            if (fromMyList == null)
                return false;

            toMyList = getMyList(myListToId);
            if (toMyList == null)
                return false;

            String fromListLinkId = fromMyList.getMyListsLinkId();
            String toListLinkId = toMyList.getMyListsLinkId();

            // Every row written by this paste is stamped with one delta, one past the target
            // list's latest. For example, latest 41 gives 42 for all new categories and items, and
            // 42 becomes the list's latest at the end.
            long toListDelta = getCurrentLatestClientDelta(toListLinkId) + 1;
            List<FileRow> fileRowList = getAllCategoriesAndItems(fromListLinkId);
            // Rows arrive category first, then its items. An item row with no category goes under
            // the category created most recently. Before any category row this is null.
            String toCurrentCatLinkId = null;
            for (FileRow fRow : fileRowList) {
                String cat = fRow.getCategory();
                if (cat != null) {
                    toCurrentCatLinkId = addNewCategoryWithExceptionWithoutTransaction(
                            toListLinkId, cat, toListDelta);
                }
                String item = fRow.getItem();
                // Rows whose item fails isValid add nothing, so a category with no items is still
                // recreated as an empty category.
                if (GeneralUtility.isValid(item)) {
                    addNewItemWithExceptionWithoutTransaction(item, toCurrentCatLinkId, toListLinkId,
                            fRow.getNotes(), fRow.getQuantity(), fRow.getMeasurementAmount(),
                            fRow.getMeasurementUnit(), toListDelta);
                }
            }
            // Only 2 means move; any other value copies and leaves the source untouched.
            if (cop_mov == 2) {
                // MOVE
                long fromListDelta = getCurrentLatestClientDelta(fromListLinkId) + 1;
                // Source rows are soft-deleted only after all inserts succeed. An exception in an
                // insert therefore aborts before anything is removed.
                deleteListWithoutTransaction(fromListLinkId, fromListDelta);
                // If it is a move, then mark the current list with new delta
                updateCurrentLatestClientDeltaWithoutTransaction(fromListLinkId, fromListDelta);
            }
            // The copy/move table is cleared inside the transaction, so it is restored if a later
            // step fails.
            clearCopyMoveTableWithException();
            // Mark Paste Or Move List with a new maximum delta
            updateCurrentLatestClientDeltaWithoutTransaction(toListLinkId, toListDelta);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
            // back every insert and delete made so far. The early returns above behave the same
            // way.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /*
    BEGIN transaction
        Move or copy category with all items in it to another category in some list
    END transaction
     */
    public boolean pasteCategoryIntoCategory(Long fromListId, Long categoryId, int cop_mov) {
        Category fromCategory=null, toCategory=null;

        db.beginTransaction();
        try {
            // get from category
            fromCategory = getCategory(fromListId);
            if (fromCategory == null)
                return false;

            // get to category
            toCategory = getCategory(categoryId);
            if (toCategory == null)
                return false;

            String fromCategoryLinkId = fromCategory.getListLinkId();
            String fromMyListLinkId = fromCategory.getMyListsLinkId();
            String toCategoryLinkId = toCategory.getListLinkId();
            String toMyListLinkId = toCategory.getMyListsLinkId();

            long toListDelta = getCurrentLatestClientDelta(toMyListLinkId) + 1;
            List<ItemList> itemList = getAllItems(fromCategoryLinkId);
            // Null only when no cursor could be read, which counts as a failed paste.
            if (itemList == null)
                return false;

            for (ItemList item : itemList) {
                String itemName = item.getTitle();
                // Items with no title are not copied. On a move they are still deleted with the
                // source category.
                if (itemName != null) {
                    addNewItemWithExceptionWithoutTransaction(itemName, toCategoryLinkId, toMyListLinkId,
                            item.getNotes(), item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), toListDelta);
                }
            }
            // Mark Paste Or Move Category with a new maximum delta
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListLinkId, toListDelta);

            if (cop_mov == 2) {
                // Read after the target list's delta is stored. When source and target are the
                // same list, a target delta of 42 makes this 43.
                long fromListDelta = getCurrentLatestClientDelta(fromMyListLinkId) + 1;
                deleteCategoryWithoutTransaction(fromCategoryLinkId, fromListDelta);
                // If it is a move, then mark the current list with new delta
                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListLinkId, fromListDelta);
            }
            clearCopyMoveTableWithException();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /*
    BEGIN transaction
        Move or copy item from a category to another category
    END transaction
     */
    public boolean pasteItemIntoCategory(Long itemId, Long categoryId, int cop_mov) {
        ItemList fromItem=null;
        Category toCategory=null;

        db.beginTransaction();
        try {
            // get from item
            fromItem = getItem(itemId);
            if (fromItem == null)
                return false;

            // get to category
            toCategory = getCategory(categoryId);
            if (toCategory == null)
                return false;

            String toCategoryLinkId = toCategory.getListLinkId();
            String toMyListLinkId = toCategory.getMyListsLinkId();

            long toListDelta = getCurrentLatestClientDelta(toMyListLinkId) + 1;

            String itemName = fromItem.getTitle();
            if (itemName != null) {
                addNewItemWithExceptionWithoutTransaction(itemName, toCategoryLinkId, toMyListLinkId,
                        fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(),
                        fromItem.getMeasurementUnit(), toListDelta);
            }
            // Mark Paste Or Move Category with a new maximum delta
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListLinkId, toListDelta);

            if (cop_mov == 2) {
                long fromListDelta = getCurrentLatestClientDelta(fromItem.getMyListsLinkId()) + 1;
                // The source item is soft-deleted after the copy and only while it is still
                // active.
                deleteItemWithoutTransaction(fromItem.getId(), fromListDelta);
                // If it is a move, then mark the current list with new delta
                updateCurrentLatestClientDeltaWithoutTransaction(fromItem.getMyListsLinkId(), fromListDelta);
            }
            clearCopyMoveTableWithException();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /*
    BEGIN transaction
        Move or copy category with all items in it to another list
    END transaction
     */
    public boolean pasteCategoryIntoList(Long fromListId, Long categoryId, int cop_mov) {
        Category fromCategory=null;
        MyList toMyList=null;

            db.beginTransaction();
            try {
                // get to list
                toMyList = getMyList(categoryId);
                if (toMyList == null)
                    return false;

                String toListLinkId = toMyList.getMyListsLinkId();
                // get from category
                fromCategory = getCategory(fromListId);
                if (fromCategory == null)
                    return false;

                String fromCategoryDesc = fromCategory.getTitle();
                String fromCategoryLinkId = fromCategory.getListLinkId();
                long toListDelta = getCurrentLatestClientDelta(toListLinkId) + 1;
                // The new category is created before the items are read and receives items through
                // its returned link id. A source with no items still yields a new empty category.
                String newLinkId = addNewCategoryWithExceptionWithoutTransaction(
                        toListLinkId,
                        fromCategoryDesc,
                        toListDelta
                );
                List<ItemList> fromItemList = getAllItems(fromCategoryLinkId);
                // Returning false here also rolls back the category just added.
                if (fromItemList == null)
                    return false;
                for (ItemList item : fromItemList) {
                    String itemName = item.getTitle();
                    if (itemName != null) {
                        addNewItemWithExceptionWithoutTransaction(itemName, newLinkId, toListLinkId,
                                item.getNotes(), item.getQuantity(), item.getMeasurementAmount(),
                                item.getMeasurementUnit(), toListDelta);
                    }
                }
                // Mark Paste Or Move Category with a new maximum delta
                updateCurrentLatestClientDeltaWithoutTransaction(toListLinkId, toListDelta);

                if (cop_mov == 2) {
                    long fromListDelta = getCurrentLatestClientDelta(fromCategory.getMyListsLinkId()) + 1;
                    deleteCategoryWithoutTransaction(fromCategoryLinkId, fromListDelta);
                    // If it is a move, then mark the current list with new delta
                    updateCurrentLatestClientDeltaWithoutTransaction(fromCategory.getMyListsLinkId(), fromListDelta);
                }
                clearCopyMoveTableWithException();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        }
// END Of copy move. Methods related to paste Operations

    /*
    BEGIN transaction
        Delete category including all items under it
    END transaction
     */
    public void deleteCategory(Long itemListId, String catLinkId) {
        db.beginTransaction();
        try {
            // If no category matches, the exception that follows is caught and logged and nothing
            // is written. itemListId is used only in the log message.
            Category myCurrentCat = getCategory(catLinkId);
            long delta = getCurrentLatestClientDelta(myCurrentCat.getMyListsLinkId()) + 1;
            deleteCategoryWithoutTransaction(catLinkId, delta);

            // Mark the current list with new delta
            updateCurrentLatestClientDeltaWithoutTransaction(myCurrentCat.getMyListsLinkId(), delta);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = " + itemListId, e);
        } finally {
            db.endTransaction();
        }
    }

    public List<ItemList> getAllItems(String catId) {
        List<ItemList> itemLists = null;
        Cursor cursor = getAllItemsCursorInSortedOrder(catId, 3);
        if (cursor == null) {
            // Null means no cursor could be obtained, while an empty list means the category has
            // no items. Callers treat null as failure.
            return null;
        }
        try {
            itemLists = new ArrayList<ItemList>();
            if (cursor.getCount() > 0) {

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    ItemList itemListsRow = DBHelper.extractListItemFromCursor(cursor);
                    itemLists.add(itemListsRow);
                }
            }
        } catch (Exception e) {
            // Items read before the failure are still returned
            Log.e("uc_item_query", "Exception while trying to query items for category link id = " + catId, e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return itemLists;
    }

    /**
     * An unknown name changes nothing, but the empty transaction still commits.
     */
    public void deleteListWithListName(String listName) {
        db.beginTransaction();
        try {
            // Get the list link id corresponding to this list, that needs to be deleted
            // Need List link id, to be able to mark the category and items for deletion
            // in the sync tables
            String id = getMyListsLinkId(listName);
            if (id != null) {
                long delta = getCurrentLatestClientDelta(id) + 1;
                int rowsUpdated = deleteListWithoutTransaction(id, delta);
                // The list delta moves only when a row changed, so deleting an already deleted
                // list uses no new delta.
                if (rowsUpdated > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(id, delta);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list name = " + listName, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only active rows (status 1) change, so a second call returns 0 and leaves the first delete's
     * delta in place.
     */
    public int deleteItemWithoutTransaction(Long itemId, long delta) {
        int rowsUpdated = 0;
        long updateTime = GeneralUtility.getCurrentTime();

        // Status 2 marks a row as deleted, status 1 as active
        ContentValues values = new ContentValues();
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", delta);
        values.put("I_STATUS_LMD", updateTime);
        values.put("I_MAX_DELTA", delta);

        // A null itemId becomes "_id = null", which matches no row.
        rowsUpdated = db.update("wlfr_list", values, "_id = " + itemId + " and I_STATUS = 1", null);
        return rowsUpdated;
    }

    /**
     * Unlike the other deletes, this one hard-deletes rows with no status or delta. It targets
     * lists whose share for the current user has UL_STATUS 2 (as set by
     * deleteUserShareWithoutTransaction). It returns the total rows removed across all lists.
     */
    public int purgeNotSharedLists() {
        int rowsUpdated = 0;
        int totalRowsAffected = 0;
        String emailId = getUsername();
        List<String> listsNotShared = new ArrayList<String>();
        Cursor cursor = null;
        db.beginTransaction();
        try {
            // String.valueOf turns a null username into the text "null", which is then matched
            // literally.
            cursor = db.query(false, "wlfr_user_list", null, "UL_EMAIL_ID = ? and UL_STATUS = 2",
                    new String[] { String.valueOf(emailId) }, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Collect the list link ids of all lists whose share was removed
                int i = 0;
                // Ids are collected first and purged after the loop, because the purge deletes
                // from wlfr_user_list, the table this cursor reads.
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    i = cursor.getColumnIndex("ML_ID");
                    listsNotShared.add(cursor.getString(i));
                }
            }
            // For records that are marked as deleted, purge all of them
            // Also, delete entries from the 4 tables
            // 1. wlfr_list
            // 2. wlfr_category
            // 3. wlfr_my_lists
            // 4. wlfr_user_list
            for (String listLinkId : listsNotShared) {
                rowsUpdated = purgeMyListsWithoutTransaction(listLinkId);
                totalRowsAffected += rowsUpdated;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
        } finally {
            db.endTransaction();
            // The cursor is closed after the transaction ends, on both success and failure.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return totalRowsAffected;
    }

    /**
     * This removes every row for the list from all four tables, whatever its status. The caller
     * must own the transaction. The result is the sum over the four tables.
     */
    public int purgeMyListsWithoutTransaction(String listId) {
        int totalRowsAffected = 0;
        int rowsAffected = 0;
        String[] whereArgs = new String[] { String.valueOf(listId) };

        rowsAffected = db.delete("wlfr_list", "ML_ID = ?", whereArgs);
        totalRowsAffected += rowsAffected;
        rowsAffected = db.delete("wlfr_category", "ML_ID = ?", whereArgs);
        totalRowsAffected += rowsAffected;
        rowsAffected = db.delete("wlfr_my_lists", "ML_ID = ?", whereArgs);
        totalRowsAffected += rowsAffected;
        rowsAffected = db.delete("wlfr_user_list", "ML_ID = ?", whereArgs);
        totalRowsAffected += rowsAffected;
        return totalRowsAffected;
    }

    /**
     * There is no status filter, so repeating the call overwrites the delta and time on an already
     * removed share.
     */
    public int deleteUserShareWithoutTransaction(String emailId, String listId, long delta) {
        int rowsUpdated = 0;
        long updateTime = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        values.put("UL_STATUS", 2);
        values.put("UL_STATUS_DELTA", delta);
        values.put("UL_STATUS_LMD", updateTime);
        values.put("UL_MAX_DELTA", delta);

        rowsUpdated = db.update("wlfr_user_list", values, "UL_EMAIL_ID = ? and ML_ID = ?",
                new String[] { String.valueOf(emailId), String.valueOf(listId) });
        return rowsUpdated;
    }

    /**
     * Only the permit flag changes. No delta or timestamp is written, so this change carries no
     * sync stamp.
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String listId) {
        int rowsUpdated = 0;
        ContentValues values = new ContentValues();
        values.put("ML_PERMIT", 2);

        rowsUpdated = db.update("wlfr_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(listId) });
        return rowsUpdated;
    }

    /**
     * Items and the category share one delta and one timestamp. Only active rows are touched, and
     * the result counts both tables together.
     */
    public int deleteCategoryWithoutTransaction(String catId, long delta) {
        int rowsUpdated = 0;
        long updateTime = GeneralUtility.getCurrentTime();
        ContentValues values;
        String[] whereArgs = new String[] { String.valueOf(catId) };

        values = new ContentValues();
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", delta);
        values.put("I_STATUS_LMD", updateTime);
        values.put("I_MAX_DELTA", delta);

        rowsUpdated += db.update("wlfr_list", values, "C_ID = ? and I_STATUS = 1", whereArgs);

        ContentValues values1 = new ContentValues();
        values1.put("O_STATUS", 2);
        values1.put("O_STATUS_DELTA", delta);
        values1.put("O_STATUS_LMD", updateTime);
        values1.put("C_MAX_DELTA", delta);

        rowsUpdated += db.update("wlfr_category", values1, "C_ID = ? and O_STATUS = 1", whereArgs);

        return rowsUpdated;
    }

    /**
     * The list's items, categories and list row are marked deleted with one delta. A result of 0
     * means nothing was active under this link id.
     */
    public int deleteListWithoutTransaction(String id, long delta) {
        int rowsUpdated = 0;
        long updateTime = GeneralUtility.getCurrentTime();
        ContentValues values;
        String[] whereArgs = new String[] { String.valueOf(id) };

        values = new ContentValues();
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", delta);
        values.put("I_STATUS_LMD", updateTime);
        values.put("I_MAX_DELTA", delta);

        rowsUpdated += db.update("wlfr_list", values, "ML_ID = ? and I_STATUS = 1", whereArgs);

        ContentValues values1 = new ContentValues();
        values1.put("O_STATUS", 2);
        values1.put("O_STATUS_DELTA", delta);
        values1.put("O_STATUS_LMD", updateTime);
        values1.put("C_MAX_DELTA", delta);

        rowsUpdated += db.update("wlfr_category", values1, "ML_ID = ? and O_STATUS = 1", whereArgs);

        ContentValues values2 = new ContentValues();
        values2.put("O_STATUS", 2);
        values2.put("O_STATUS_DELTA", delta);
        values2.put("O_STATUS_LMD", updateTime);
        values2.put("ML_MAX_DELTA", delta);

        rowsUpdated += db.update("wlfr_my_lists", values2, "ML_ID = ? and O_STATUS = 1", whereArgs);

        return rowsUpdated;
    }

    public void deleteList(long myListsIdFromView) {
        // Delete list by setting O_STATUS to server status deleted
        // Increment corresponding delta values for categories/items and list
        // Set last modified date to current
        // Set OverallMaxClientDelta to current delta
        db.beginTransaction();
        String id = null;
        try {
            MyList myCurrentList = getMyList(myListsIdFromView);
            // A missing list leaves id null, so nothing is deleted, yet the transaction still
            // commits.
            if (myCurrentList != null)
                id = myCurrentList.getMyListsLinkId();

            // Need List link id, to be able to mark the category and items for deletion
            // in the sync tables
            if (id != null) {
                long delta = getCurrentLatestClientDelta(id) + 1;
                int rowsUpdated = deleteListWithoutTransaction(id, delta);
                if (rowsUpdated > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(id, delta);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list  = " + myListsIdFromView, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Swaps sort order with the previous list. For example, order 3 with a previous list at 2 ends
     * with this list at 2 and the other at 3, and the method returns 2. It returns -1 on any
     * failure, with nothing committed.
     */
    public int moveUpMyList(Long myListId) {
        db.beginTransaction();
        try {
            MyList myCurrentList = getMyList(myListId);
            int currentOrder = myCurrentList.getOrder();
            // Order 1 is already first. Returning inside the try still ends the transaction
            // without committing.
            if (currentOrder <= 1)
                return -1;

            MyList prevList = getPreviousMyList(currentOrder);
            if (prevList == null)
                return -1;

            // Increment delta and change the order of myCurrentList
            long deltaListId = getCurrentLatestClientDelta(myCurrentList.getMyListsLinkId()) + 1;
            // Each list gets its own delta, read from its own link id.
            int rows = editMyListsOrderWithoutTransaction(myCurrentList.getMyListsLinkId(), prevList.getOrder(), deltaListId);
            if (rows > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myCurrentList.getMyListsLinkId(), deltaListId);
            }

            // Increment delta and change the order of prevMyList
            deltaListId = getCurrentLatestClientDelta(prevList.getMyListsLinkId()) + 1;
            rows = editMyListsOrderWithoutTransaction(prevList.getMyListsLinkId(), currentOrder, deltaListId);
            if (rows > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(prevList.getMyListsLinkId(), deltaListId);
            }

            db.setTransactionSuccessful();

            // prevList still holds the order read before the swap, which is this list's new order.
            return prevList.getOrder(); // Return the new order
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);
            return -1;
        } finally {
            db.endTransaction();
        }
    }
}
