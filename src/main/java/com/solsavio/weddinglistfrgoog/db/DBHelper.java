/*
 * Keeps the local SQLite store of a checklist app: lists in wlfr_my_lists, categories in
 * wlfr_category, items in wlfr_list, per-user share rows in wlfr_user_list, key/value settings in
 * wlfr_settings and a one-entry copy/move clipboard in wlfr_copmov. Nearly every edit reads the
 * list's ML_CURR_LATEST_CLIENT_DELTA, adds one, stamps that delta and the current time onto each
 * changed field's _DELTA and _LMD columns, and writes the new delta back, all inside one
 * transaction. getSyncableContent later sends the fields whose delta is above the list's synced
 * mark, and updateServerSyncUpdates merges server rows field by field, keeping the later
 * last-modified time. Deletes mark a status column 2 instead of removing rows, so the deletion can
 * be synced. A lazily built singleton holds one writable handle; the nested DBOpenHelper creates
 * and upgrades the schema and imports CSV lists.
 */
package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.R;
import com.solsavio.weddinglistfrgoog.constants.Constants;
import com.solsavio.weddinglistfrgoog.dto.CategoryDto;
import com.solsavio.weddinglistfrgoog.dto.ItemDto;
import com.solsavio.weddinglistfrgoog.dto.ListDto;
import com.solsavio.weddinglistfrgoog.dto.SyncDto;
import com.solsavio.weddinglistfrgoog.dto.UserListDto;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.FileRow;
import com.solsavio.weddinglistfrgoog.model.IPasteable;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.model.PasteableCategory;
import com.solsavio.weddinglistfrgoog.model.PasteableItem;
import com.solsavio.weddinglistfrgoog.model.PasteableList;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.CsvReader;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Singleton DB Helper class
// Handles database reads, writes and ordering for lists, categories and items.
public class DBHelper {
    /**
     * The one shared instance, built on first getDBHelper and reset to null by cleanup so the next
     * getDBHelper opens the database again.
     */
    private static DBHelper dbHelper;
    /**
     * The single writable handle that every method uses directly; it is null after close(), so
     * callers must go through getDBHelper again after cleanup before making any other call.
     */
    private SQLiteDatabase db;
    /**
     * Owns the schema: the first getWritableDatabase on it runs onCreate for a new file or
     * onUpgrade when the stored version is lower than 5.
     */
    private final DBOpenHelper dbOpenHelper;
    /**
     * Context handed to each pasteable built by getPasteable; it is set after the database is
     * opened.
     */
    private Context ctx;

    // Singleton constructor
    private DBHelper(Context context) {
        // The file name and version 5 are what SQLiteOpenHelper compares against the stored
        // version; raising the number would call onUpgrade, which only handles upgrades from 2, 3
        // or 4 to 5.
        dbOpenHelper = new DBOpenHelper(context, "j_wlfr_checklist", null, 5);
        // Opening happens before ctx is assigned; onCreate and onUpgrade use the open helper's own
        // context field, so they do not depend on ctx.
        establishDb();
        this.ctx = context;
    }

    /**
     * Not synchronized: the first caller's context is kept and any context given later is ignored
     * while the instance lives.
     */
    public static DBHelper getDBHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new DBHelper(context);
        return dbHelper;
    }

    /**
     * Empties the clipboard first so a pending copy or move does not outlive the session, then
     * closes the handle and drops the instance.
     */
    public static void cleanup() {
        if (dbHelper != null) {
            // Goes through the logging wrapper, so a failure to clear still lets the database
            // close.
            dbHelper.clearCopyMoveTable();
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Same as clearCopyMoveTableWithException but logs and swallows any exception, for callers
     * that hold no transaction to roll back.
     */
    public void clearCopyMoveTable() {
        try {
            clearCopyMoveTableWithException();
        } catch (Exception e) {
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * Deletes every row; copyOrMoveList, copyOrMoveCategory and copyOrMoveItem call this before
     * inserting, which keeps the table at one pending entry at most.
     */
    public void clearCopyMoveTableWithException() {
        db.delete("wlfr_copmov", null, null);
    }

    /**
     * Closing nulls the field so establishDb can reopen and so cleanup cannot close the same
     * handle twice.
     */
    private void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Idempotent: opens only when no handle is held, and getWritableDatabase may create or upgrade
     * the file on first use.
     */
    public void establishDb() {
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
        // Copies every active category and item of one list onto the end of another, optionally
        // soft-deleting the source; returns false when either list is missing or anything throws.
        MyList fromMyList=null, toMyList=null;

        // An early return inside try reaches endTransaction without setTransactionSuccessful, so
        // anything written so far is rolled back.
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

            // One delta serves the whole paste on the target list: if the target's counter is 7,
            // every pasted category and item is stamped 8 and 8 is written back at the end, so a
            // single sync picks up the whole paste.
            long toListDelta = getCurrentLatestClientDelta(toListLinkId) + 1;
            // The rows come back flat in display order, a category row (category set, item null)
            // followed by its item rows; the items are re-added as new unchecked rows, so checked
            // state is not carried over.
            List<FileRow> fileRowList = getAllCategoriesAndItems(fromListLinkId);
            String toCurrentCatLinkId = null;
            // toCurrentCatLinkId carries the most recently created target category across
            // iterations, so the item rows that follow a category row land in that new category.
            for (FileRow fRow : fileRowList) {
                String cat = fRow.getCategory();
                // A non-null category marks the start of a new group; the new category is placed
                // after the target list's highest existing order.
                if (cat != null) {
                    toCurrentCatLinkId = addNewCategoryWithExceptionWithoutTransaction(
                            toListLinkId, cat, toListDelta);
                }
                String item = fRow.getItem();
                // Item rows are skipped when their title fails GeneralUtility.isValid, which also
                // skips the category rows, since those leave the item null.
                if (GeneralUtility.isValid(item)) {
                    addNewItemWithExceptionWithoutTransaction(item, toCurrentCatLinkId, toListLinkId,
                            fRow.getNotes(), fRow.getQuantity(), fRow.getMeasurementAmount(),
                            fRow.getMeasurementUnit(), toListDelta);
                }
            }
            // cop_mov 2 is a move, as stored in CM_CP_MV by the copyOrMove methods; any other
            // value leaves the source untouched, which is a copy.
            if (cop_mov == 2) {
                // MOVE
                long fromListDelta = getCurrentLatestClientDelta(fromListLinkId) + 1;
                // The source list gets its own next delta so its deletion syncs separately from
                // the target's additions.
                deleteListWithoutTransaction(fromListLinkId, fromListDelta);
                // If it is a move, then mark the current list with new delta
                updateCurrentLatestClientDeltaWithoutTransaction(fromListLinkId, fromListDelta);
            }
            // Emptying the clipboard in the same transaction means a committed paste cannot be
            // pasted a second time, while a rolled-back paste keeps its clipboard entry.
            clearCopyMoveTableWithException();
            // Mark Paste Or Move List with a new maximum delta
            updateCurrentLatestClientDeltaWithoutTransaction(toListLinkId, toListDelta);

            // Marked successful only after every insert, the optional delete and both counter
            // writes, so the whole paste commits or none of it does.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception lands here; returning false lets endTransaction in finally roll back
            // all inserted rows and deletions.
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        } finally {
            // Always runs, including after the early return false paths above, which therefore
            // commit nothing.
            db.endTransaction();
        }
        return true;
    }

    /*
    BEGIN transaction
        Move or copy category with all items in it to another category in some list
    END transaction
     */
    public boolean pasteCategoryIntoCategory(Long fromCategoryId, Long categoryId, int cop_mov) {
        // Appends the items of one category to the end of another category, which may belong to a
        // different list, and optionally soft-deletes the source category with its items.
        Category fromCategory=null, toCategory=null;

        // Every read and write below shares this transaction, so a failure on any item leaves the
        // target category unchanged.
        db.beginTransaction();
        try {
            // get from category
            fromCategory = getCategory(fromCategoryId);
            if (fromCategory == null)
                return false;

            // get to category
            toCategory = getCategory(categoryId);
            if (toCategory == null)
                return false;

            // getListLinkId on a Category holds its C_ID guid (see extractCategoryFromCursor);
            // getMyListsLinkId holds the owning list's ML_ID.
            String fromCategoryLinkId = fromCategory.getListLinkId();
            String fromMyListLinkId = fromCategory.getMyListsLinkId();
            String toCategoryLinkId = toCategory.getListLinkId();
            String toMyListLinkId = toCategory.getMyListsLinkId();

            // The delta is taken from the target's list, because the new item rows belong to that
            // list and its counter is what sync compares against.
            long toListDelta = getCurrentLatestClientDelta(toMyListLinkId) + 1;
            // getAllItems uses checked-behaviour override 3, which falls to the default branches,
            // so checked and unchecked active items are both copied, ordered by the item sort
            // setting; null means the query failed, and the paste is abandoned.
            List<ItemList> itemList = getAllItems(fromCategoryLinkId);
            if (itemList == null)
                return false;

            // Each item is added at the end of the target category (highest I_ORDER plus one), so
            // the source's display order is kept as the new order.
            for (ItemList item : itemList) {
                String itemName = item.getTitle();
                if (itemName != null) {
                    addNewItemWithExceptionWithoutTransaction(itemName, toCategoryLinkId, toMyListLinkId,
                            item.getNotes(), item.getQuantity(), item.getMeasurementAmount(),
                            item.getMeasurementUnit(), toListDelta);
                }
            }
            // Mark Paste Or Move Category with a new maximum delta
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListLinkId, toListDelta);

            // On a move the source list gets its own next delta, read after the target's counter
            // was written; if both categories share a list this yields toListDelta plus one,
            // keeping the counter increasing.
            if (cop_mov == 2) {
                long fromListDelta = getCurrentLatestClientDelta(fromMyListLinkId) + 1;
                deleteCategoryWithoutTransaction(fromCategoryLinkId, fromListDelta);
                // If it is a move, then mark the current list with new delta
                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListLinkId, fromListDelta);
            }
            // The clipboard is emptied only after the paste succeeded, in the same transaction.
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
        // Copies one item into a target category, optionally soft-deleting the original; returns
        // false when the item or category is missing or anything throws.
        ItemList fromItem=null;
        Category toCategory=null;

        // One transaction covers the insert, the optional delete and both counter updates.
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

            // The target category's C_ID and list ML_ID become the new item's parent links.
            String toCategoryLinkId = toCategory.getListLinkId();
            String toMyListLinkId = toCategory.getMyListsLinkId();

            // Next delta of the target list; the new item's fields are all stamped with it.
            long toListDelta = getCurrentLatestClientDelta(toMyListLinkId) + 1;

            // An item row with a null title is not copied, but the counter and clipboard are still
            // updated.
            String itemName = fromItem.getTitle();
            if (itemName != null) {
                addNewItemWithExceptionWithoutTransaction(itemName, toCategoryLinkId, toMyListLinkId,
                        fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(),
                        fromItem.getMeasurementUnit(), toListDelta);
            }
            // Mark Paste Or Move Category with a new maximum delta
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListLinkId, toListDelta);

            // Move: only the original row, matched by _id, is marked deleted; its own list's
            // counter advances separately.
            if (cop_mov == 2) {
                long fromListDelta = getCurrentLatestClientDelta(fromItem.getMyListsLinkId()) + 1;
                // deleteItemWithoutTransaction matches I_STATUS = 1, so an item already deleted is
                // left alone and reports 0 rows.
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
    public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId, int cop_mov) {
        // Re-creates a category with the same title at the end of another list, copies its active
        // items into it, and optionally soft-deletes the source.
        Category fromCategory=null;
        MyList toMyList=null;

            // The body is indented one level deeper than its siblings, but the control flow is the
            // same: one transaction, committed only at the end.
            db.beginTransaction();
            try {
                // get to list
                toMyList = getMyList(toListId);
                // The target list is looked up first, so a missing list returns before anything is
                // written.
                if (toMyList == null)
                    return false;

                String toListLinkId = toMyList.getMyListsLinkId();
                // get from category
                fromCategory = getCategory(fromCategoryId);
                if (fromCategory == null)
                    return false;

                // The copy keeps the source title exactly; no " Copy" suffix is added here, unlike
                // duplicateCategory.
                String fromCategoryDesc = fromCategory.getTitle();
                String fromCategoryLinkId = fromCategory.getListLinkId();
                // One delta for the target list, shared by the new category and every copied item.
                long toListDelta = getCurrentLatestClientDelta(toListLinkId) + 1;
                // The returned guid is the parent C_ID for each copied item below.
                String newLinkId = addNewCategoryWithExceptionWithoutTransaction(
                        toListLinkId,
                        fromCategoryDesc,
                        toListDelta
                );
                // The source items are read after the new category exists; a null result abandons
                // the paste, and the rollback removes the new category too.
                List<ItemList> fromItemList = getAllItems(fromCategoryLinkId);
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

                // Move: the whole source category and its active items are marked deleted with the
                // source list's next delta.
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
        // Marks a category and its active items deleted and advances the owning list's counter in
        // one transaction; itemListId is used only in the log message.
        db.beginTransaction();
        try {
            // Looks the category up by its C_ID guid; if it is missing, the next line throws, the
            // catch logs it, and nothing is written.
            Category myCurrentCat = getCategory(catLinkId);
            // The delta comes from the list the category belongs to, since that list's counter is
            // what sync checks.
            long delta = getCurrentLatestClientDelta(myCurrentCat.getMyListsLinkId()) + 1;
            deleteCategoryWithoutTransaction(catLinkId, delta);

            // Mark the current list with new delta
            updateCurrentLatestClientDeltaWithoutTransaction(myCurrentCat.getMyListsLinkId(), delta);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are only logged; the caller cannot tell a rolled-back delete from a
            // successful one.
            Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = " + itemListId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the active items of a category as objects: null only when the cursor could not be
     * built, an empty list when the category has no active items, and a partial list if reading
     * stops on an exception.
     */
    public List<ItemList> getAllItems(String catId) {
        List<ItemList> itemLists = null;
        // Override 3 reaches the default checked-behaviour branch, so items of both states are
        // returned regardless of the stored checked-behaviour setting.
        Cursor cursor = getAllItemsCursorInSortedOrder(catId, 3);
        // getAllItemsCursorInSortedOrder returns null after logging its own failure.
        if (cursor == null) {
            return null;
        }
        try {
            itemLists = new ArrayList<ItemList>();
            // The count check avoids moveToFirst on an empty cursor; the for-loop then walks rows
            // until isAfterLast.
            if (cursor.getCount() > 0) {

                // The cursor must be positioned on a row before extractListItemFromCursor reads
                // its columns.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    ItemList itemListsRow = extractListItemFromCursor(cursor);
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
     * Soft-deletes the list whose title exactly matches listName, with its categories and items;
     * nothing happens if no single active, permitted list has that title.
     */
    public void deleteListWithListName(String listName) {
        db.beginTransaction();
        try {
            // Get the list link id corresponding to this list, that needs to be deleted
            // Need List link id, to be able to mark the category and items for deletion
            // in the sync tables
            String id = getMyListsLinkId(listName);
            // getMyListsLinkId returns null for zero or several matches, so duplicate titles are
            // left untouched.
            if (id != null) {
                // The list's own next delta stamps the list row, its categories and its items
                // alike.
                long delta = getCurrentLatestClientDelta(id) + 1;
                int rowsUpdated = deleteListWithoutTransaction(id, delta);
                // The counter is advanced only when at least one row was actually marked deleted,
                // so a list already deleted does not create an empty sync change.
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
     * Soft-deletes one item by _id without its own transaction; the caller supplies the delta and
     * is responsible for writing that delta back to the list counter.
     */
    public int deleteItemWithoutTransaction(Long itemId, long delta) {
        int rowsUpdated = 0;
        long updateTime = GeneralUtility.getCurrentTime();

        // Status 2 marks a row as deleted, status 1 as active
        ContentValues values = new ContentValues();
        // I_STATUS 1 is active and 2 deleted; the delete and the max delta share one value so sync
        // sees the item as changed.
        values.put("I_STATUS", 2);
        values.put("I_STATUS_DELTA", delta);
        values.put("I_STATUS_LMD", updateTime);
        values.put("I_MAX_DELTA", delta);

        // Matching I_STATUS = 1 makes a repeated delete a no-op returning 0, which callers use to
        // skip the counter update.
        rowsUpdated = db.update("wlfr_list", values, "_id = " + itemId + " and I_STATUS = 1", null);
        return rowsUpdated;
    }

    /**
     * Hard-deletes every list for which the current user's share row is marked deleted (UL_STATUS
     * 2) and returns the total number of rows removed across all four tables.
     */
    public int purgeNotSharedLists() {
        int rowsUpdated = 0;
        int totalRowsAffected = 0;
        // The current username from settings decides whose share rows are checked; String.valueOf
        // turns a null username into the text "null".
        String emailId = getUsername();
        List<String> listsNotShared = new ArrayList<String>();
        Cursor cursor = null;
        db.beginTransaction();
        try {
            // All matching share rows are read first, and the purges run afterwards in the same
            // transaction.
            cursor = db.query(false, "wlfr_user_list", null, "UL_EMAIL_ID = ? and UL_STATUS = 2",
                    new String[] { String.valueOf(emailId) }, null, null, null, null);
            // A null or empty cursor leaves listsNotShared empty, and the transaction commits
            // without changes.
            if (cursor != null && cursor.getCount() > 0) {
                // Collect the list link ids of all lists whose share was removed
                int i = 0;
                // moveToFirst and moveToNext return false once past the last row, which ends the
                // loop.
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
                // The purge removes rows rather than marking them, so nothing about these lists
                // stays behind for sync to report.
                rowsUpdated = purgeMyListsWithoutTransaction(listLinkId);
                totalRowsAffected += rowsUpdated;
            }
            // Committed once after all purges, so a failure midway rolls back every list purged so
            // far.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
        } finally {
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return totalRowsAffected;
    }

    /**
     * Physically deletes a list's items, categories, list row and share rows; the caller holds the
     * transaction. The result is the sum of rows removed, for example 3 items + 1 category + 1
     * list + 2 shares = 7.
     */
    public int purgeMyListsWithoutTransaction(String listId) {
        int totalRowsAffected = 0;
        int rowsAffected = 0;
        // The same single argument binds the ML_ID in all four deletes.
        String[] whereArgs = new String[] { String.valueOf(listId) };

        // Items go first and the share rows last; the tables have no foreign keys, so the order
        // does not affect what is removed.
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
     * Marks one person's share of one list as deleted (UL_STATUS 2) and stamps the change with the
     * given delta; the caller holds the transaction and writes the counter.
     */
    public int deleteUserShareWithoutTransaction(String emailId, String listId, long delta) {
        int rowsUpdated = 0;
        long updateTime = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        values.put("UL_STATUS", 2);
        values.put("UL_STATUS_DELTA", delta);
        values.put("UL_STATUS_LMD", updateTime);
        values.put("UL_MAX_DELTA", delta);

        // The match is on email and list together, so only that single share row changes; the
        // return is 0 when no such share exists.
        rowsUpdated = db.update("wlfr_user_list", values, "UL_EMAIL_ID = ? and ML_ID = ?",
                new String[] { String.valueOf(emailId), String.valueOf(listId) });
        return rowsUpdated;
    }

    /**
     * Sets ML_PERMIT to 2, which drops the list from every query that requires ML_PERMIT = 1; no
     * delta is stamped, so this change itself is not sent by sync.
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String listId) {
        int rowsUpdated = 0;
        ContentValues values = new ContentValues();
        // Permit 1 is visible and 2 is hidden, matching how updateServerSyncUpdates maps share
        // status onto ML_PERMIT.
        values.put("ML_PERMIT", 2);

        // Matches by ML_ID, so every wlfr_my_lists row carrying that link id is hidden.
        rowsUpdated = db.update("wlfr_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(listId) });
        return rowsUpdated;
    }

    /**
     * Soft-deletes the active items of one category, then the category itself, all with the given
     * delta; returns the combined row count, for example 4 items + 1 category = 5.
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

        // Items are matched through their C_ID parent link and only while active, so items deleted
        // earlier keep their older deletion delta.
        rowsUpdated += db.update("wlfr_list", values, "C_ID = ? and I_STATUS = 1", whereArgs);

        ContentValues values1 = new ContentValues();
        values1.put("O_STATUS", 2);
        values1.put("O_STATUS_DELTA", delta);
        values1.put("O_STATUS_LMD", updateTime);
        values1.put("C_MAX_DELTA", delta);

        // Categories use O_STATUS for their status and C_MAX_DELTA as the row's highest delta.
        rowsUpdated += db.update("wlfr_category", values1, "C_ID = ? and O_STATUS = 1", whereArgs);

        // A return of 0 means nothing was active, which callers use to avoid advancing the
        // counter.
        return rowsUpdated;
    }

    /**
     * Soft-deletes a whole list: active items, active categories and the list row, all stamped
     * with one delta; share rows are left as they are.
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

        // Item rows are matched by their ML_ID, so items are marked even if their category was
        // already deleted.
        rowsUpdated += db.update("wlfr_list", values, "ML_ID = ? and I_STATUS = 1", whereArgs);

        ContentValues values1 = new ContentValues();
        values1.put("O_STATUS", 2);
        values1.put("O_STATUS_DELTA", delta);
        values1.put("O_STATUS_LMD", updateTime);
        values1.put("C_MAX_DELTA", delta);

        // Category rows of the list are matched by ML_ID, independent of the items above.
        rowsUpdated += db.update("wlfr_category", values1, "ML_ID = ? and O_STATUS = 1", whereArgs);

        ContentValues values2 = new ContentValues();
        values2.put("O_STATUS", 2);
        values2.put("O_STATUS_DELTA", delta);
        values2.put("O_STATUS_LMD", updateTime);
        values2.put("ML_MAX_DELTA", delta);

        // The list row is marked last; its ML_MAX_DELTA lets getSyncableContent see that its
        // status changed.
        rowsUpdated += db.update("wlfr_my_lists", values2, "ML_ID = ? and O_STATUS = 1", whereArgs);

        return rowsUpdated;
    }

    /**
     * Soft-deletes the list identified by its row _id together with its categories and items; a
     * missing row does nothing and still commits.
     */
    public void deleteList(long myListsIdFromView) {
        // Delete list by setting O_STATUS to server status deleted
        // Increment corresponding delta values for categories/items and list
        // Set last modified date to current
        // Set OverallMaxClientDelta to current delta
        db.beginTransaction();
        // Declared outside try so a missing list simply leaves it null and skips the delete.
        String id = null;
        try {
            // Lookup by _id; getMyList returns null unless exactly one row matches.
            MyList myCurrentList = getMyList(myListsIdFromView);
            if (myCurrentList != null)
                id = myCurrentList.getMyListsLinkId();

            // Need List link id, to be able to mark the category and items for deletion
            // in the sync tables
            if (id != null) {
                long delta = getCurrentLatestClientDelta(id) + 1;
                // The list's own counter supplies the delta, so the three tables share one value
                // for this deletion.
                int rowsUpdated = deleteListWithoutTransaction(id, delta);
                // The counter moves only when rows changed, so deleting an already deleted list
                // leaves the counter alone.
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
     * Swaps a visible list with the nearest visible list above it (smaller ML_ORDER) and returns
     * the list's new order, or -1 if it is already first, nothing is above, or an error occurs.
     */
    public int moveUpMyList(Long myListId) {
        db.beginTransaction();
        try {
            // A missing list makes the next line throw, which the catch turns into -1.
            MyList myCurrentList = getMyList(myListId);
            int currentOrder = myCurrentList.getOrder();
            // Order 1 is the top, so nothing can move above it.
            if (currentOrder <= 1)
                return -1;

            // Looks across every active, permitted list, not only those of one owner.
            MyList prevList = getPreviousMyList(currentOrder);
            if (prevList == null)
                return -1;

            // Increment delta and change the order of myCurrentList
            long deltaListId = getCurrentLatestClientDelta(myCurrentList.getMyListsLinkId()) + 1;
            // Orders need not be consecutive: with current order 5 and the previous list at 3,
            // this list takes 3 and the other takes 5, and 3 is returned.
            int rows = editMyListsOrderWithoutTransaction(myCurrentList.getMyListsLinkId(), prevList.getOrder(), deltaListId);
            if (rows > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myCurrentList.getMyListsLinkId(), deltaListId);
            }

            // Increment delta and change the order of prevMyList
            deltaListId = getCurrentLatestClientDelta(prevList.getMyListsLinkId()) + 1;
            // The two lists have separate counters, so each gets its own next delta, and the
            // counter update is skipped for a list whose rows did not change.
            rows = editMyListsOrderWithoutTransaction(prevList.getMyListsLinkId(), currentOrder, deltaListId);
            if (rows > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(prevList.getMyListsLinkId(), deltaListId);
            }

            db.setTransactionSuccessful();

            // Returning from inside try still runs finally, and since the transaction was marked
            // successful it commits.
            return prevList.getOrder(); // Return the new order
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Swaps a category with the nearest active category above it in the same list and returns its
     * new order, or -1 at the top, with nothing above, or on error.
     */
    public int moveUpCategory(Long id) {
        int updatedOrder = -1;
        db.beginTransaction();
        try {
            // Looks the category up by row _id; a missing one throws on the next line and yields
            // -1.
            Category cat = getCategory(id);
            int currentOrder = cat.getOrder();
            if (currentOrder <= 1) return updatedOrder;
            // The search is limited to the same list's active categories, taking the largest order
            // below the current one.
            Category previousCat = getPreviousCategory(cat.getMyListsLinkId(), currentOrder);
            if (previousCat == null) return updatedOrder;

            // Both categories share the list, so one delta stamps both order changes.
            long delta = getCurrentLatestClientDelta(cat.getMyListsLinkId()) + 1;
            int rowsAffected = editCategoryOrderWithoutTransaction(cat.getId(), previousCat.getOrder(), delta);
            // rowsAffected adds both updates, so the counter moves if either row changed.
            rowsAffected += editCategoryOrderWithoutTransaction(previousCat.getId(), currentOrder, delta);
            if (rowsAffected > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(cat.getMyListsLinkId(), delta);
            db.setTransactionSuccessful();
            // Set only after the commit is marked, so -1 is returned when anything failed.
            updatedOrder = previousCat.getOrder();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + id, e);
        } finally {
            db.endTransaction();
        }
        return updatedOrder;
    }

    /**
     * Swaps a category with the nearest active category below it in the same list; returns
     * nothing, and does nothing when the category is already last.
     */
    public void moveDownCategory(Long id) {
        db.beginTransaction();
        try {
            Category cat = getCategory(id);
            int currentOrder = cat.getOrder();
            // No lower bound check is needed: a null next category means it is already last.
            Category nextCat = getNextCategory(cat.getMyListsLinkId(), currentOrder);
            if (nextCat == null) return;

            long delta = getCurrentLatestClientDelta(cat.getMyListsLinkId()) + 1;
            // The category takes the next one's order and the next one takes the old order, both
            // stamped with one delta.
            int rowsAffected = editCategoryOrderWithoutTransaction(cat.getId(), nextCat.getOrder(), delta);
            rowsAffected += editCategoryOrderWithoutTransaction(nextCat.getId(), currentOrder, delta);
            if (rowsAffected > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(cat.getMyListsLinkId(), delta);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds the visible list with the largest ML_ORDER below currentOrder, or null.
     */
    private MyList getPreviousMyList(int currentOrder) {
        Cursor cursor = null;
        MyList previousMyList = null;
        try {
            // The order is written as a quoted literal, but ML_ORDER has INTEGER affinity, so
            // SQLite compares it numerically: '10' sorts after '9' as a number, not as text.
            String query = "ML_ORDER < '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1";
            // Ordered descending with limit 1, so the single row is the nearest list above.
            cursor = db.query(false, "wlfr_my_lists", null, query, null, null, null, "ML_ORDER DESC ", "1");
            // With limit 1 the count is 0 or 1, so this returns null when nothing lies above.
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return null;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            // Read errors inside the try leave previousMyList null after logging.
            previousMyList = extractMyListFromCursor(cursor);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + currentOrder, e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return previousMyList;
    }

    /**
     * Finds, within one list, the active category with the largest C_ORDER below currentOrder, or
     * null.
     */
    private Category getPreviousCategory(String myListsLinkId, int currentOrder) {
        Cursor cat = null;
        Category previousCat = null;
        try {
            // The list link id is bound as an argument while the order is concatenated; the
            // numeric comparison works as in getPreviousMyList.
            String query = "C_ORDER < '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1";
            cat = db.query(false, "wlfr_category", null, query, new String[]{myListsLinkId}, null, null, "C_ORDER DESC ", "1");
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            previousCat = extractCategoryFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for previous category with current order as =" + currentOrder, e);
        } finally {
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return previousCat;
    }

    /**
     * Maps one wlfr_category row onto a Category; the cursor must already sit on a row and carry
     * every column, which the callers get by passing a null projection.
     */
    private static Category extractCategoryFromCursor(Cursor cat) {
        Category category = new Category();
        category.setId(cat.getLong(cat.getColumnIndex("_id")));
        // C_ID is stored as ListLinkId, which is why callers use getListLinkId as the category
        // guid.
        category.setListLinkId(cat.getString(cat.getColumnIndex("C_ID")));
        category.setMyListsLinkId(cat.getString(cat.getColumnIndex("ML_ID")));
        category.setMyListsLinkIdDelta(cat.getLong(cat.getColumnIndex("ML_ID_DELTA")));
        category.setMyListsLinkIdLmd(cat.getLong(cat.getColumnIndex("ML_ID_LMD")));

        category.setMaxDelta(cat.getLong(cat.getColumnIndex("C_MAX_DELTA")));

        category.setTitle(cat.getString(cat.getColumnIndex("O_TITLE")));
        category.setTitleDelta(cat.getLong(cat.getColumnIndex("O_TITLE_DELTA")));
        category.setTitleLmd(cat.getLong(cat.getColumnIndex("O_TITLE_LMD")));

        category.setStatus(cat.getInt(cat.getColumnIndex("O_STATUS")));
        category.setStatusDelta(cat.getLong(cat.getColumnIndex("O_STATUS_DELTA")));
        category.setStatusLmd(cat.getLong(cat.getColumnIndex("O_STATUS_LMD")));

        category.setOrder(cat.getInt(cat.getColumnIndex("C_ORDER")));
        category.setOrderDelta(cat.getLong(cat.getColumnIndex("C_ORDER_DELTA")));
        category.setOrderLmd(cat.getLong(cat.getColumnIndex("C_ORDER_LMD")));
        return category;
    }

    /**
     * Finds the visible list with the smallest ML_ORDER above currentOrder, or null; used by
     * duplicateList.
     */
    private MyList getNextMyList(int currentOrder) {
        Cursor cursor = null;
        MyList nextMyList = null;
        try {
            // Ordered ascending with limit 1, so the single row is the nearest list below; the
            // numeric comparison works as in getPreviousMyList.
            String query = "ML_ORDER > '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1";
            cursor = db.query(false, "wlfr_my_lists", null, query, null, null, null, "ML_ORDER ASC ", "1");
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return null;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            nextMyList = extractMyListFromCursor(cursor);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + currentOrder, e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return nextMyList;
    }

    /**
     * Finds, within one list, the active category with the smallest C_ORDER above currentOrder, or
     * null.
     */
    private Category getNextCategory(String myListsLinkId, int currentOrder) {
        Cursor cat = null;
        Category nextCat = null;
        try {
            // The list link id keeps categories of other lists out of the swap.
            String query = "C_ORDER > '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1";
            cat = db.query(false, "wlfr_category", null, query, new String[]{myListsLinkId}, null, null, "C_ORDER ASC ", "1");
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            nextCat = extractCategoryFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for next category with current order as =" + currentOrder, e);
        } finally {
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return nextCat;
    }

    // 1 for the temporary user, 2 otherwise
    public int getCloudSyncStatus() {
        // getUsername reads the 'u' setting, which is seeded as TEMP when the database is created
        // or upgraded.
        String username = getUsername();
        // The comparison ignores case, so "temp" also counts as the temporary user.
        if (username.equalsIgnoreCase("TEMP"))
            return 1;
        else
            return 2;
    }

    /**
     * The three sort keys each hold an int: 0 orders by title ascending, 1 by title descending,
     * and any other value, including the seeded 2, by the stored order column.
     */
    public int getMyListsSortType() {
        return getSortType("myl_s");
    }

    public int getCategorySortType() {
        return getSortType("c_s");
    }

    public int getItemSortType() {
        return getSortType("i_s");
    }

    /**
     * Returns the stored default measurement unit index, or -1 if the setting is missing,
     * duplicated or unreadable.
     */
    public int getDefaultMeasurementUnitIndex() {
        Cursor cursor = null;
        try {
            String query = "SE_KEY = 'l_mu'";
            cursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            // More than one row with the key is treated like no row, so duplicates yield -1.
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return -1;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            // SE_VALUE is a TEXT column; getInt converts the stored digits to an int.
            return cursor.getInt(cursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return -1;
    }

    /**
     * Generic single-setting reader returning the int value for the key, or -1 when the key is
     * missing, duplicated or unreadable.
     */
    public int getSortType(String sortTypeKey) {
        Cursor sortCursor = null;
        try {
            // The key is bound as an argument, unlike the other settings getters, which embed a
            // fixed key in the where text.
            String query = "SE_KEY = ?";
            sortCursor = db.query(false, "wlfr_settings", null, query, new String[]{sortTypeKey}, null, null, null, null);
            // A -1 result reaches the default branch of the sorted-cursor switches, which orders
            // by the stored order column.
            if (sortCursor == null || sortCursor.getCount() > 1 || sortCursor.getCount() < 1) return -1;
            if (sortCursor.getCount() > 0)
                sortCursor.moveToFirst();
            // SE_VALUE is TEXT; getInt converts it.
            return sortCursor.getInt(sortCursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (sortCursor != null && !sortCursor.isClosed())
                sortCursor.close();
        }
        return -1;
    }

    /**
     * Returns the stored checked behaviour used by getAllItemsCursorInSortedOrder: 0 unchecked
     * items only, 1 state ascending, 2 state descending, anything else both states without state
     * ordering; -1 when unreadable.
     */
    public int getCheckedBehavior() {
        Cursor cursor = null;
        try {
            String query = "SE_KEY = 'i_cb'";
            cursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return -1;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for checked behavior type ", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return -1;
    }

    /**
     * Returns the export folder setting, or null if it is missing or duplicated.
     */
    public String getCurrentExportPath() {
        Cursor cursor = null;
        try {
            String query = "SE_KEY = 'ex_p'";
            cursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return null;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for export path ", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * The value is stored as a millisecond number and returned as its text; null if missing or
     * duplicated.
     */
    public String getLastBackupTime() {
        Cursor cursor = null;
        try {
            String query = "SE_KEY = 'l_b'";
            cursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return null;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for last backup ", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * Swaps one item with the nearest active item above it in the same category, stamping both
     * with the caller's delta; returns the new order, or -1 at the top or with nothing above. No
     * transaction or counter write of its own.
     */
    public int moveUpItemListWithoutTransaction(Long id, long delta) {
        int updatedOrder = -1;
        ItemList itemList = getItem(id);
        int currentOrder = itemList.getOrder();
        // Order 1 or less means the item is already at the top, so -1 comes back.
        if (currentOrder > 1) {
            // The search stays within the item's category and skips deleted items.
            ItemList previousItemList = getPreviousItemList(currentOrder, itemList.getCategoryLinkId());
            if (previousItemList != null) {
                // The two update counts are not returned; the caller writes the counter.
                editItemOrderWithoutTransaction(itemList.getId(), previousItemList.getOrder(), delta);
                editItemOrderWithoutTransaction(previousItemList.getId(), currentOrder, delta);
                // The -1 return stops the bubbling loops in addNewItemAfterThis,
                // addNewItemBeforeThis and duplicateItem, whose conditions require a positive
                // order.
                updatedOrder = previousItemList.getOrder();
            }
        }
        return updatedOrder;
    }

    /**
     * Swaps one item with the nearest active item below it in its category inside its own
     * transaction; does nothing if it is already last.
     */
    public void moveDownItemList(Long id) {
        db.beginTransaction();
        try {
            ItemList itemList = getItem(id);
            int currentOrder = itemList.getOrder();
            // A missing item throws on the line above, which is logged and rolled back.
            ItemList nextItemList = getNextItemList(currentOrder, itemList.getCategoryLinkId());
            if (nextItemList == null)
                return;
            // One delta stamps both items, since they share a list.
            long delta = getCurrentLatestClientDelta(itemList.getMyListsLinkId()) + 1;
            int rowsAffected = editItemOrderWithoutTransaction(itemList.getId(), nextItemList.getOrder(), delta);
            rowsAffected += editItemOrderWithoutTransaction(nextItemList.getId(), currentOrder, delta);
            if (rowsAffected > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(itemList.getMyListsLinkId(), delta);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to update order of item with id = " + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds the active item with the largest I_ORDER below currentOrder in one category, or null.
     */
    private ItemList getPreviousItemList(int currentOrder, String itemCategoryLinkId) {
        Cursor cursor = null;
        ItemList previousItemList = null;
        try {
            // The quoted order is compared numerically because I_ORDER has INTEGER affinity.
            String query = "I_ORDER < '" + currentOrder + "' and C_ID = ? and I_STATUS = 1";
            cursor = db.query(false, "wlfr_list", null, query, new String[]{itemCategoryLinkId}, null, null, "I_ORDER DESC ", "1");
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return null;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            previousItemList = extractListItemFromCursor(cursor);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for previous item list with current order as =" + currentOrder, e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return previousItemList;
    }

    /**
     * Finds the active item with the smallest I_ORDER above currentOrder in one category, or null.
     */
    private ItemList getNextItemList(int currentOrder, String itemCategoryLinkId) {
        Cursor cursor = null;
        ItemList nextItemList = null;
        try {
            String query = "I_ORDER > '" + currentOrder + "' and C_ID = ? and I_STATUS = 1";
            cursor = db.query(false, "wlfr_list", null, query, new String[]{itemCategoryLinkId}, null, null, "I_ORDER ASC ", "1");
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) return null;
            if (cursor.getCount() > 0)
                cursor.moveToFirst();
            nextItemList = extractListItemFromCursor(cursor);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for next item list with current order as =" + currentOrder, e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return nextItemList;
    }

    /**
     * Maps one wlfr_list row onto an ItemList; the cursor must be positioned on a row and include
     * every column, since a missing column index is -1.
     */
    public static ItemList extractListItemFromCursor(Cursor cursor) {
        ItemList itemList = new ItemList();
        itemList.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // I_ID is the item's guid used by sync, while _id is the local row key.
        itemList.setItemId(cursor.getString(cursor.getColumnIndex("I_ID")));

        itemList.setMaxDelta(cursor.getLong(cursor.getColumnIndex("I_MAX_DELTA")));

        // C_ID is the parent category's guid; its delta and LMD let a move between categories be
        // synced as a field change.
        itemList.setCategoryLinkId(cursor.getString(cursor.getColumnIndex("C_ID")));
        itemList.setCategoryLinkIdDelta(cursor.getLong(cursor.getColumnIndex("C_ID_DELTA")));
        itemList.setCategoryLinkIdLmd(cursor.getLong(cursor.getColumnIndex("C_ID_LMD")));

        itemList.setMyListsLinkId(cursor.getString(cursor.getColumnIndex("ML_ID")));
        itemList.setMyListsLinkIdDelta(cursor.getLong(cursor.getColumnIndex("ML_ID_DELTA")));
        itemList.setMyListsLinkIdLmd(cursor.getLong(cursor.getColumnIndex("ML_ID_LMD")));

        itemList.setTitle(cursor.getString(cursor.getColumnIndex("O_TITLE")));
        itemList.setTitleDelta(cursor.getLong(cursor.getColumnIndex("O_TITLE_DELTA")));
        itemList.setTitleLmd(cursor.getLong(cursor.getColumnIndex("O_TITLE_LMD")));

        itemList.setState(cursor.getInt(cursor.getColumnIndex("STATE")));
        itemList.setStateDelta(cursor.getLong(cursor.getColumnIndex("STATE_DELTA")));
        itemList.setStateLmd(cursor.getLong(cursor.getColumnIndex("STATE_LMD")));

        itemList.setOrder(cursor.getInt(cursor.getColumnIndex("I_ORDER")));
        itemList.setOrderDelta(cursor.getLong(cursor.getColumnIndex("I_ORDER_DELTA")));
        itemList.setOrderLmd(cursor.getLong(cursor.getColumnIndex("I_ORDER_LMD")));

        itemList.setNotes(cursor.getString(cursor.getColumnIndex("I_NOTES")));
        itemList.setNotesDelta(cursor.getLong(cursor.getColumnIndex("I_NOTES_DELTA")));
        itemList.setNotesLmd(cursor.getLong(cursor.getColumnIndex("I_NOTES_LMD")));

        // Quantity and measurement amount are REAL columns whose schema default marks "no value"
        // for rows created without one.
        itemList.setQuantity(cursor.getFloat(cursor.getColumnIndex("I_QTY")));
        itemList.setQuantityDelta(cursor.getLong(cursor.getColumnIndex("I_QTY_DELTA")));
        itemList.setQuantityLmd(cursor.getLong(cursor.getColumnIndex("I_QTY_LMD")));

        itemList.setMeasurementAmount(cursor.getFloat(cursor.getColumnIndex("I_MSR_A")));
        itemList.setMeasurementAmountDelta(cursor.getLong(cursor.getColumnIndex("I_MSR_A_DELTA")));
        itemList.setMeasurementAmountLmd(cursor.getLong(cursor.getColumnIndex("I_MSR_A_LMD")));

        itemList.setMeasurementUnit(cursor.getString(cursor.getColumnIndex("I_MSR_U")));
        itemList.setMeasurementUnitDelta(cursor.getLong(cursor.getColumnIndex("I_MSR_U_DELTA")));
        itemList.setMeasurementUnitLmd(cursor.getLong(cursor.getColumnIndex("I_MSR_U_LMD")));

        itemList.setStatus(cursor.getInt(cursor.getColumnIndex("I_STATUS")));
        itemList.setStatusDelta(cursor.getLong(cursor.getColumnIndex("I_STATUS_DELTA")));
        itemList.setStatusLmd(cursor.getLong(cursor.getColumnIndex("I_STATUS_LMD")));
        return itemList;
    }

    /**
     * Marks one item deleted and advances its list's counter in one transaction; a missing item is
     * logged and rolled back.
     */
    public void deleteItem(Long id) {
        db.beginTransaction();
        try {
            // The item is read first to learn its list, whose counter supplies the delta.
            ItemList item = getItem(id);
            long delta = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1;
            // A 0 result means the item was already deleted, so the counter is left unchanged.
            int rowsAffected = deleteItemWithoutTransaction(id, delta);
            if (rowsAffected > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(item.getMyListsLinkId(), delta);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete an item with id =" + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the share of list myListsLinkId for email ulId as deleted; the list itself stays
     * visible on this device.
     */
    public void deleteUserShare(String ulId, String myListsLinkId) {
        db.beginTransaction();
        try {
            // A null list link id skips the work but still commits an empty transaction.
            if (myListsLinkId != null) {
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                int rowsAffected = deleteUserShareWithoutTransaction(ulId, myListsLinkId, delta);
                if (rowsAffected > 0)
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Exception while trying to delete user share =" + ulId + " and myListsLinkId =" + myListsLinkId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Like deleteUserShare, but also hides the list locally through ML_PERMIT 2, for the case
     * where the current user leaves a list.
     */
    public void deleteMyUserShare(String ulId, String myListsLinkId) {
        db.beginTransaction();
        try {
            if (myListsLinkId != null) {
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                int rowsAffected = deleteUserShareWithoutTransaction(ulId, myListsLinkId, delta);
                // The permit changes only when a share row really changed, so an unknown email
                // leaves the list visible.
                if (rowsAffected > 0) {
                    // The permit update carries no delta; the synced part of the change is the
                    // share row's status.
                    deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Exception while trying to delete user share =" + ulId + " and myListsLinkId =" + myListsLinkId, e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Soft-deletes checked items (STATE 1): those of one category if a category guid is given,
	 * otherwise those of one list, and if both are null those of every visible list.
	 */
	public void deleteAllCheckedItems(String updateSourceId,
			String updateCategorySourceId) {

		db.beginTransaction();
		try {
			int updated = -1;

			// The category argument wins when both are given.
			if (updateCategorySourceId != null) {
				// The category row supplies its list, whose counter gives the delta.
				Category cat = getCategory(updateCategorySourceId);
				long delta = getCurrentLatestClientDelta(cat.getMyListsLinkId()) + 1;
				long time = GeneralUtility.getCurrentTime();
				ContentValues args = new ContentValues();
				args.put("I_STATUS", 2);
				args.put("I_STATUS_DELTA", delta);
				args.put("I_STATUS_LMD", time);
				args.put("I_MAX_DELTA", delta);

				// Only checked and still active items are marked, so unchecked items and earlier
				// deletions keep their data.
				updated = db.update("wlfr_list", args,
						"C_ID = ? AND STATE = 1 AND I_STATUS = 1",
						new String[] { String.valueOf(updateCategorySourceId) });

				if (updated > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(
							cat.getMyListsLinkId(), delta);
				}
			} else if (updateSourceId != null) {
				// Here updateSourceId is itself the list link id, used both for the counter and
				// the item match.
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
				// getAllLists returns the visible lists, so hidden or deleted lists keep their
				// checked items.
				for (MyList myList : allLists) {

					// Each list has its own counter, so each gets its own delta, advanced only
					// when that list had checked items.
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
		// Applies a map from item row _id to new I_ORDER in one transaction; returns false and
		// rolls everything back on any failure.
		db.beginTransaction();

		try {
			Set<Integer> itemIdSet = updatedItemOrderMap.keySet();
			Iterator<Integer> it = itemIdSet.iterator();
			// The delta is read once, from the list of the first item taken from the map, and used
			// for every item; the map is expected to hold items of one list.
			Long delta = null;
			String myListsLinkId = null;
			// Despite its name this adds up the rows actually updated; the counter is advanced
			// only when it is above 0.
			int unUpdated = 0;
			while (it.hasNext()) {

				int itemId = it.next();
				int mapValue = updatedItemOrderMap.get(itemId);
				// A first id that matches no item makes getItem return null, the next line throws,
				// and the whole batch is rolled back.
				if (delta == null) {
					ItemList item = getItem((long) itemId);
					myListsLinkId = item.getMyListsLinkId();
					delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				// Each item gets its order, order delta, order LMD and max delta set, so every
				// listed item is sent at the next sync.
				unUpdated += editItemOrderWithoutTransaction((long) itemId, mapValue,
						delta);
			}

			// An empty map leaves delta null, skips the counter update and still returns true.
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
		// Same flow as updateOrderForAllItems, for category row _ids mapped to new C_ORDER values.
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
				// The delta comes from the first category's list and stamps every category in the
				// map.
				if (delta == null) {
					Category category = getCategory((long) catId);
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
		// Applies a map from list row _id to new ML_ORDER, giving each list its own delta, since
		// lists have separate counters.
		db.beginTransaction();

		try {
			Set<Integer> myListIdSet = updatedMyListsOrderMap.keySet();
			Iterator<Integer> it = myListIdSet.iterator();
			while (it.hasNext()) {
				int myListId = it.next();
				int mapValue = updatedMyListsOrderMap.get(myListId);
				// A missing list makes the next line throw, which rolls back every order already
				// written in this batch.
				MyList myList = getMyList((long) myListId);
				String myListLinkId = myList.getMyListsLinkId();
				// Each list's order change also updates the current user's share row through
				// editMyListsOrderWithoutTransaction, where the synced order lives.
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

	/**
	 * Sets STATE on every active item of a category whose state differs from the given one, in one
	 * transaction.
	 */
	public void updateAllActiveItems(String categoryId, int state) {
		db.beginTransaction();
		try {
			// Here categoryId is the category's C_ID guid, not its row _id.
			Category cat = getCategory(categoryId);
			String myListsLinkId = cat.getMyListsLinkId();
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long time = GeneralUtility.getCurrentTime();
			ContentValues args = new ContentValues();
			args.put("STATE", state);
			args.put("STATE_DELTA", delta);
			args.put("STATE_LMD", time);
			args.put("I_MAX_DELTA", delta);

			// Excluding rows already in the target state keeps them from getting a new delta, so
			// only real changes are synced.
			int updated = db.update("wlfr_list", args,
					"C_ID = ? and STATE != " + state + " and I_STATUS = 1",
					new String[] { String.valueOf(categoryId) });

			// No matching rows leaves the list counter untouched.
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

	/**
	 * Same as updateAllActiveItems but across every active item of one list, matched by ML_ID.
	 */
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

			// Rows already in the target state are excluded, as in updateAllActiveItems.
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

	/**
	 * STATE 1 is checked and 0 unchecked, as used by the count queries and by sharing, which
	 * prints [x] for 1.
	 */
	public void checkAllItems(String categoryId) {
		updateAllActiveItems(categoryId, 1);
	}

	/**
	 * These two pass a list link id; checkAllItems and unCheckAllItems pass a category guid.
	 */
	public void checkAllItemsInList(String myListLinkId) {
		updateAllActiveItemsInList(myListLinkId, 1);
	}

	public void unCheckAllItemsInList(String myListLinkId) {
		updateAllActiveItemsInList(myListLinkId, 0);
	}

	public void unCheckAllItems(String categoryId) {
		updateAllActiveItems(categoryId, 0);
	}

	/**
	 * Counts the active items of one category by loading matching rows and taking the cursor
	 * count; 0 on any failure.
	 */
	public int getNumberOfItems(String inCategoryId) {
		Cursor cursor = null;
		try {

			// The full rows are fetched even though only the count is used.
			cursor = db.query(false, "wlfr_list", null,
					"C_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(inCategoryId) }, null,
					null, null, null);

			if (cursor == null) {
				return 0;
			}
			// The count is read before finally closes the cursor, so it is valid here.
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

	/**
	 * Counts the active items of a whole list; 0 on failure.
	 */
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

	/**
	 * Counts the active, unchecked (STATE 0) items of a category; 0 on failure.
	 */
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

	/**
	 * Counts the active, unchecked items of a list; 0 on failure.
	 */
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

	/**
	 * Reads the pending copy/move entry and wraps it in the matching pasteable type; returns null
	 * when there is no entry, more than one, an unknown type, or a read error.
	 */
	public IPasteable getPasteable() {
		Cursor cursor = null;
		IPasteable p = null;
		try {
			// The table is read without a filter, since it is expected to hold one row at most.
			cursor = db.query(false, "wlfr_copmov",
					null, null, null, null, null, null, null);
			if (cursor == null) {
				return null;
			}
			// Zero rows means nothing was copied or cut; several rows are treated the same way
			// instead of picking one.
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
			// CM_TY values follow the copyOrMove methods: 1 list, 2 category, 3 item.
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
			// The copy-or-move flag, the source row _id and the display name are copied into the
			// pasteable, with the context stored at construction.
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

	/**
	 * Counts the active, permitted lists, the same set the list screen shows; 0 on failure.
	 */
	public int getTotalNumberOfLists() {
		Cursor cursor = null;
		try {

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

	/**
	 * Counts active items in a list; it runs the same query as getNumberOfItemsInList.
	 */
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

	/**
	 * Counts active, unchecked items in a list; it runs the same query as
	 * getNumberOfUnCheckedItemsInMyList.
	 */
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
		// Returns a cursor over the active categories of a list in the user's category sort order;
		// the caller must close it, and null is returned on failure.
		Cursor cursor = null;
		try {
			// A missing sort setting returns -1, which the switch sends to the default, ordering
			// by C_ORDER.
			int sortType = getCategorySortType();

			// COLLATE NOCASE makes the title sorts case-insensitive, so "apples" and "Bananas"
			// sort alphabetically.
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

			// Any value other than 0 or 1, including the seeded 2, keeps the order the user
			// arranged.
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
		return cursor;
	}

	/*
	 * Sorted for SHOWING
	 */

	public Cursor getAllListsCursorInSortedOrder() {
		// Returns a cursor over active, permitted lists in the user's list sort order; the caller
		// must close it, and null is returned on failure.
		Cursor cursor = null;
		try {
			// Unknown or missing sort types fall through to ML_ORDER, as for categories.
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

	/**
	 * Returns every wlfr_my_lists row, including deleted and hidden ones, because sync reports
	 * their status changes too; the caller closes it.
	 */
	public Cursor getAllListsCursorForSync() {
		Cursor cursor = null;
		try {

			// No filter and no sort, so the rows come in SQLite's default order.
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

	/**
	 * Returns the categories of one list whose C_MAX_DELTA is above sinceDelta, deleted ones
	 * included, so that deletions are sent; the caller closes it.
	 */
	public Cursor getAllCategoriesCursorForSync(long sinceDelta, String syncFromSource) {
		Cursor cursor = null;
		try {

			// The delta is concatenated and compared numerically; a category changed at delta 11
			// matches sinceDelta 10 but not 11.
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

	/**
	 * Returns the items of one list whose I_MAX_DELTA is above sinceDelta, including deleted
	 * items; the caller closes it.
	 */
	public Cursor getAllItemsCursorForSync(long sinceDelta, String syncFromSource) {
		Cursor cursor = null;
		try {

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
	
	/**
	 * Returns the share rows of one list whose UL_MAX_DELTA is above sinceDelta; the caller closes
	 * it.
	 */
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
	
	/**
	 * Returns the share rows of one list that are not deleted (UL_STATUS 1); isListShared counts
	 * them.
	 */
	public Cursor getAllUndeletedUserListsCursorForSync(String syncFromSource) {
		Cursor cursor = null;
		try {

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

	/**
	 * IMPORTANT: the caller should close this cursor
	 */
	public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int overrideCheckedBehavior) {
		// Nine query variants combine the item sort setting with the checked behaviour; all are
		// limited to active items of one category.
		Cursor c = null;
		try {
			String[] selectionArgs = new String[] { String.valueOf(categoryLinkId) };
			int itemSortType = getItemSortType();
			// Callers pass -1 to use the stored setting, or a fixed value such as 3 to reach the
			// default branch and get both states.
			int checkedBehavior = overrideCheckedBehavior;
			if (checkedBehavior == -1)
			// -1 means no override was given; use the stored checked behavior
				checkedBehavior = getCheckedBehavior();
			// Example: sort type 2 with checked behaviour 1 uses the default outer branch and
			// inner case 1, giving unchecked items first, each group in I_ORDER.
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
	 * Looks a list up by row _id, returning null unless exactly one row matches; the row may be
	 * deleted or hidden, since no status filter applies.
	 */
	public MyList getMyList(Long id) {
		
		Cursor c = null;
		MyList m = null;
		try {
			// The id is concatenated into the where text; a null id becomes "_id = null", which
			// matches no row, so null is returned.
			c = db.query(false, "wlfr_my_lists", null, "_id = " + id, 
					null, null, null, null, null);
			// A count of 0 or more than 1 returns null before any column is read.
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
	 * Looks a list up by its ML_ID guid, including deleted or hidden rows; null unless exactly one
	 * row matches.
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
	 * Looks a category up by its C_ID guid, deleted rows included; null unless exactly one row
	 * matches.
	 */
	public Category getCategory(String categoryListLinkId) {
		
		Cursor c = null;
		Category category = null;
		try {
			c = db.query(false, "wlfr_category", null, "C_ID = ?", 
					new String[] { String.valueOf(categoryListLinkId) }, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			// populate and return object
			category = extractCategoryFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categoryListLinkId " + categoryListLinkId, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return category;
		
	}
	
	/**
	 * Looks a category up by row _id; null unless exactly one row matches.
	 */
	public Category getCategory(Long id) {
		
		Cursor c = null;
		Category category = null;
		try {
			c = db.query(false, "wlfr_category", null, "_id = " + id, 
					null, null, null, null, null);
			if (c == null ) return null;
			else if (c.getCount() > 1) return null;
			else if (c.getCount() < 1) return null;
			else if (c.getCount() > 0) c.moveToFirst();
			// populate and return object
			category = extractCategoryFromCursor(c); 
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categoryid " + id, e);
		} finally {
			if (c != null && !c.isClosed())	c.close();
		}
		return category;
		
	}
	
	/**
	 * Finds the share row for one email on one list, whatever its status; null unless exactly one
	 * row matches.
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
	 * Returns the visible lists as objects in the current sort order; an empty list on no rows or
	 * failure, never null.
	 */
	public List<MyList> getAllLists() {
		
		Cursor c = null;
		List<MyList> myLists = new ArrayList<MyList>();
		try {
			// Reuses the display cursor, so deleted and hidden lists are excluded and the user's
			// sort setting applies.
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
	 * Returns every list row as objects, deleted and hidden ones included, for getSyncableContent;
	 * empty on failure.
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
	 * Returns the categories of one list changed after sinceDelta, as objects; empty on failure.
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
	 * Returns the items of one list changed after sinceDelta, as objects; empty on failure.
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
	 * A list counts as shared only with more than one undeleted share row, because
	 * addNewListWithoutTransaction gives its creator one row already; for example two rows mean
	 * the creator plus one other person.
	 */
	public boolean isListShared(String myListsLinkId) {
		List<UserList> allSharedUserLists = getAllUnDeletedUserListsForSync(myListsLinkId);
		// The helper never returns null, so the null check is only defensive.
		if (allSharedUserLists != null && allSharedUserLists.size() > 1) {
			return true; // it is a shared list
		}
		return false;
	}	
	
	/**
	 * Returns the undeleted share rows of one list as objects; empty on failure.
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
	 * Returns the share rows of one list changed after sinceDelta; empty on failure.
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
	 * Maps a wlfr_my_lists row onto a MyList, including the four sync counters that
	 * getSyncableContent compares.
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
		// The current latest delta is the list's edit counter; the sent, synced and server values
		// record how far sync has progressed.
		m.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
		m.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
		m.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
		m.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
		return m;
	}

	/**
	 * Maps a wlfr_user_list row onto a UserList; the cursor must be positioned on a row with every
	 * column.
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
		// Owner status 1 marks the list's owner, as amIListOwner checks.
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
	 * Looks an item up by row _id, deleted ones included; null unless exactly one row matches.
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
	 * Looks an item up by its I_ID guid, which is how sync matches server items; null unless
	 * exactly one row matches.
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
	 * Writes a list's display order to wlfr_my_lists and to the current user's share row,
	 * returning the combined row count (2 when both exist, 1 if the user has no share row).
	 */
	private int editMyListsOrderWithoutTransaction(String myListsLinkId, int order, long newClientDelta) {
		int numOfRowsAffected = 0;
		
		// update MyLists table
		ContentValues args = new ContentValues();
		// ML_ORDER itself has no delta column; the order that sync sends is the one stored in the
		// share row below.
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
		
		// Only the current user's share row is updated, so other people's orders for the same list
		// stay as they were.
		tmp = db.update("wlfr_user_list", args2, whereClause,
				new String[] { String.valueOf(myListsLinkId), String.valueOf(userListEmailId) });
		
		// A result above 0 tells moveUpMyList and updateOrderForAllMyLists to advance the list
		// counter.
		numOfRowsAffected = numOfRowsAffected + tmp;
		return numOfRowsAffected;
	}
	
	/**
	 * Renames a category by row _id and advances its list's counter; a missing category is logged
	 * and rolled back.
	 */
	public void editCategory(Long catId, String title) {
		db.beginTransaction();
		try {
			Category cat = getCategory(catId);
			String myListsLinkId = cat.getMyListsLinkId();
			// The list counter, not the category, holds the running delta, so every edit to a
			// list's contents takes the next number.
			long newClientDelta = getCurrentLatestClientDelta(myListsLinkId)+1;
			long lmdTimeInMillis = GeneralUtility.getCurrentTime();
			ContentValues args = new ContentValues();
			args.put("O_TITLE", title);
			args.put("O_TITLE_DELTA", newClientDelta);
			args.put("O_TITLE_LMD", lmdTimeInMillis);
			args.put("C_MAX_DELTA", newClientDelta);
			// The counter advances only if the row was updated.
			int numOfRowsAffected = db.update("wlfr_category", args, "_id = " + catId, null);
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
	 * Sets a category's C_ORDER with the given delta and the current time; no transaction or
	 * counter write of its own.
	 */
	private int editCategoryOrderWithoutTransaction(Long catId, int order, long newClientDelta) {
		
		long lmdTimeInMillis = GeneralUtility.getCurrentTime();
		ContentValues args = new ContentValues();
		args.put("C_ORDER", order);
		args.put("C_ORDER_DELTA", newClientDelta);
		args.put("C_ORDER_LMD", lmdTimeInMillis);
		args.put("C_MAX_DELTA", newClientDelta);
		// Returns the rows updated, 1 or 0, which the callers add up to decide whether to advance
		// the counter.
		return db.update("wlfr_category", args, "_id = " + catId, null);
		
		
	}
	
	/**
	 * Updates all editable fields of an item and advances the list's client delta.
	 */
	public void editItem(Long itemId, String title, String notes, float quantity, float measurementAmount, String measurementUnit) {
		// Every editable field is stamped with the new delta, changed or not, so the whole item is
		// sent at the next sync.
		db.beginTransaction();
		try {
			ItemList item = getItem(itemId);
			String myListsLinkId = item.getMyListsLinkId();
			// A missing item makes getItem return null and the next line throw, which is logged
			// and rolled back.
			long newClientDelta = getCurrentLatestClientDelta(myListsLinkId)+1;
			long lmdTimeInMillis = GeneralUtility.getCurrentTime();
			// The five fields all share one delta and one timestamp.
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
			// Matched by row _id; the counter advances only when the row exists.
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

    /**
     * Sets an item's I_ORDER and order delta with the caller's delta; returns rows updated, and
     * the caller owns the transaction and counter.
     */
    private int editItemOrderWithoutTransaction(Long itemId, int itemOrder, long currentDelta) {
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues contentValues = new ContentValues();
        contentValues.put("I_ORDER", itemOrder);
        contentValues.put("I_ORDER_DELTA", currentDelta);
        contentValues.put("I_ORDER_LMD", currentTime);
        contentValues.put("I_MAX_DELTA", currentDelta);
        return db.update("wlfr_list", contentValues,
                "_id = " + itemId , null);
    }

    /**
     * Returns the highest C_ORDER in a list, deleted categories included, or 0 when the list has
     * none; new categories take this plus one, so with orders 1, 2, 3 where 3 is deleted the next
     * one gets 4.
     */
    private int getMaxCategoryOrder(String myListsId) {
        Cursor cursor = null;
        try {
            // Sorted descending with limit 1, so the single row holds the maximum.
            cursor = db.query(false, "wlfr_category",
                    null,
                    "ML_ID = ?",
                    new String[] { String.valueOf(myListsId) }, null, null,
                    "C_ORDER DESC ", "1");
            if (cursor == null || cursor.getCount() < 1) {
                return 0; // No categories in this list
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            int cursorColumnIndex = cursor.getColumnIndex("C_ORDER");
            return cursor.getInt(cursorColumnIndex);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Reads a list's running edit counter, or 0 when the list is missing or the read fails, so
     * callers' "+ 1" starts at 1 in those cases.
     */
    private long getCurrentLatestClientDelta(String myListsId) {
        Cursor cursor = null;
        try {
            cursor = db.query(false, "wlfr_my_lists",
                    null,
                    "ML_ID = ?",
                    new String[] { String.valueOf(myListsId) }, null, null, null, null);
            // A missing list gives 0 without an error.
            if (cursor == null || cursor.getCount() < 1) {
                return 0; // No such list
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            int cursorColumnIndex = cursor.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA");
            // The counter is written back by updateCurrentLatestClientDeltaWithoutTransaction
            // after each change.
            return cursor.getLong(cursorColumnIndex);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for current latest client delta ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Delegates to the open helper's reader of the 'u' setting, which returns null if the setting
     * is missing or duplicated.
     */
    public String getUsername() {
        return dbOpenHelper.getUsername(db);
    }

    /**
     * Returns the stored cloud password setting ('p'), or null if missing or duplicated.
     */
    public String getCloudPassword() {
        Cursor cursor = null;
        try {
            cursor = db.query(false, "wlfr_settings",
                    null,
                    "SE_KEY = 'p'",
                    null, null, null, null, null);
            if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) {
                return null; // No such setting or duplicate settings exist
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            int cursorColumnIndex = cursor.getColumnIndex("SE_VALUE");
            return cursor.getString(cursorColumnIndex);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for cloud password ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    // Sync methods /////////////////////////////////////////////////////////////////////////////
    public String getSyncableContent() {
        // Builds the upload payload: one entry per list row, including deleted and hidden lists,
        // each carrying the server delta it last saw and whatever changed locally since the last
        // confirmed sync.
        SyncDto send = new SyncDto();
        List<ListDto> myLists = new ArrayList<ListDto>();
        send.setMyLists(myLists);

        // Deleted and hidden lists are read too, so their status changes reach the server.
        List<MyList> allLists = getAllListsForSync();
        for (MyList myList : allLists) {
            ListDto listDto = new ListDto();
            myLists.add(listDto);
            listDto.setListGuid(myList.getMyListsLinkId());
            // The server delta tells the server which of its own changes the client already has.
            listDto.setClientsServerDeltaBeforeSync(myList.getServerDeltaAlreadySyncedWithClient() + "");
            boolean isRowUpdatesAvailable = false;
            // Nothing is gathered unless the counter passed the synced mark; with synced 10 and
            // current 13, everything stamped 11 to 13 qualifies.
            if (myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
                long clientDeltaSyncedWithServer = myList.getClientDeltaSyncedWithServer();
                // The list's own fields are sent only when their own delta is above the synced
                // mark, for example a rename stamped 12 against a mark of 10.
                if (myList.getMaxDelta() > clientDeltaSyncedWithServer) {
                    if (myList.getTitleDelta() > clientDeltaSyncedWithServer) {
                        isRowUpdatesAvailable = true;
                        listDto.setTitle(myList.getTitle());
                        listDto.setTitleLmd(myList.getTitleLmd() + "");
                    }
                    if (myList.getStatusDelta() > clientDeltaSyncedWithServer) {
                        isRowUpdatesAvailable = true;
                        listDto.setStatus(myList.getStatus() + "");
                        listDto.setStatusLmd(myList.getStatusLmd() + "");
                    }
                }
                // Category, item and share rows are filtered by their max delta and then field by
                // field inside the helpers.
                List<CategoryDto> categoryDtos = getSyncableCategoryUpdates(clientDeltaSyncedWithServer, myList.getMyListsLinkId());
                if (categoryDtos != null && categoryDtos.size() > 0) {
                    isRowUpdatesAvailable = true;
                    listDto.setCategories(categoryDtos);
                }
                List<ItemDto> itemDtos = getSyncableItemUpdates(clientDeltaSyncedWithServer, myList.getMyListsLinkId());
                if (itemDtos != null && itemDtos.size() > 0) {
                    isRowUpdatesAvailable = true;
                    listDto.setItems(itemDtos);
                }
                List<UserListDto> userListDtos = getSyncableUserListUpdates(clientDeltaSyncedWithServer, myList.getMyListsLinkId());
                if (userListDtos != null && userListDtos.size() > 0) {
                    isRowUpdatesAvailable = true;
                    listDto.setUserLists(userListDtos);
                }
            }
            // When changes are sent, the current counter is recorded as sent; the synced mark
            // moves only when the server's reply is applied.
            if (isRowUpdatesAvailable) {
                listDto.setClientsClientDeltaSentToServer(myList.getCurrentLatestClientDelta() + "");
                updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
            } else {
                // With nothing to send, the synced mark jumps straight to the current counter, so
                // the next sync starts from there.
                updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
            }
        }

        // The counter writes above are not inside a transaction; each update commits on its own.
        return send.toJson();
    }

    /**
     * Turns the changed categories of one list into DTOs, each carrying its guid plus only the
     * fields whose delta is newer than the synced mark.
     */
    private List<CategoryDto> getSyncableCategoryUpdates(long clientDeltaSyncedWithServer, String myListsLinkId) {
        List<CategoryDto> consolidatedList = new ArrayList<CategoryDto>();
        List<Category> categories = getAllCategoriesForSync(clientDeltaSyncedWithServer, myListsLinkId);
        for (Category category : categories) {
            CategoryDto categoryDto = new CategoryDto();
            // The guid is always set so the server can match the category even when only one field
            // changed.
            categoryDto.setCategoryGuid(category.getListLinkId());

            // A change of parent list is sent as its LMD alone; the list guid comes from the
            // enclosing list entry.
            if (category.getMyListsLinkIdDelta() > clientDeltaSyncedWithServer) {
                categoryDto.setListGuidLmd(category.getMyListsLinkIdLmd() + "");
            }
            if (category.getTitleDelta() > clientDeltaSyncedWithServer) {
                categoryDto.setTitle(category.getTitle());
                categoryDto.setTitleLmd(category.getTitleLmd() + "");
            }
            if (category.getOrderDelta() > clientDeltaSyncedWithServer) {
                categoryDto.setSortOrder(category.getOrder() + "");
                categoryDto.setSortOrderLmd(category.getOrderLmd() + "");
            }
            if (category.getStatusDelta() > clientDeltaSyncedWithServer) {
                categoryDto.setStatus(category.getStatus() + "");
                categoryDto.setStatusLmd(category.getStatusLmd() + "");
            }

            consolidatedList.add(categoryDto);
        }
        return consolidatedList;
    }

    /**
     * Turns the changed items of one list into DTOs, with the guid always present and other fields
     * only when newer than the synced mark.
     */
    private List<ItemDto> getSyncableItemUpdates(long clientDeltaSyncedWithServer, String myListsLinkId) {
        List<ItemDto> consolidatedList = new ArrayList<ItemDto>();
        List<ItemList> allItems = getAllItemsForSync(clientDeltaSyncedWithServer, myListsLinkId);
        for (ItemList itemList : allItems) {
            ItemDto itemDto = new ItemDto();
            itemDto.setItemGuid(itemList.getItemId());

            // A category change sends the new category guid and its LMD, so a move between
            // categories can be replayed.
            if (itemList.getCategoryLinkIdDelta() > clientDeltaSyncedWithServer) {
                itemDto.setCategoryGuid(itemList.getCategoryLinkId());
                itemDto.setCategoryGuidLmd(itemList.getCategoryLinkIdLmd() + "");
            }
            if (itemList.getMyListsLinkIdDelta() > clientDeltaSyncedWithServer) {
                itemDto.setListGuidLmd(itemList.getMyListsLinkIdLmd() + "");
            }
            if (itemList.getTitleDelta() > clientDeltaSyncedWithServer) {
                itemDto.setTitle(itemList.getTitle());
                itemDto.setTitleLmd(itemList.getTitleLmd() + "");
            }
            if (itemList.getOrderDelta() > clientDeltaSyncedWithServer) {
                itemDto.setSortOrder(itemList.getOrder() + "");
                itemDto.setSortOrderLmd(itemList.getOrderLmd() + "");
            }
            if (itemList.getNotesDelta() > clientDeltaSyncedWithServer) {
                itemDto.setNotes(itemList.getNotes());
                itemDto.setNotesLmd(itemList.getNotesLmd() + "");
            }
            if (itemList.getStateDelta() > clientDeltaSyncedWithServer) {
                itemDto.setState(itemList.getState() + "");
                itemDto.setStateLmd(itemList.getStateLmd() + "");
            }
            if (itemList.getQuantityDelta() > clientDeltaSyncedWithServer) {
                itemDto.setQuantity(itemList.getQuantity() + "");
                itemDto.setQuantityLmd(itemList.getQuantityLmd() + "");
            }
            if (itemList.getMeasurementAmountDelta() > clientDeltaSyncedWithServer) {
                itemDto.setMeasurementAmount(itemList.getMeasurementAmount() + "");
                itemDto.setMeasurementAmountLmd(itemList.getMeasurementAmountLmd() + "");
            }
            if (itemList.getMeasurementUnitDelta() > clientDeltaSyncedWithServer) {
                itemDto.setMeasurementUnit(itemList.getMeasurementUnit());
                itemDto.setMeasurementUnitLmd(itemList.getMeasurementUnitLmd() + "");
            }
            if (itemList.getStatusDelta() > clientDeltaSyncedWithServer) {
                itemDto.setStatus(itemList.getStatus() + "");
                itemDto.setStatusLmd(itemList.getStatusLmd() + "");
            }

            consolidatedList.add(itemDto);
        }
        return consolidatedList;
    }

    /**
     * Turns the changed share rows of one list into DTOs keyed by email, with each field only when
     * newer than the synced mark.
     */
    private List<UserListDto> getSyncableUserListUpdates(long clientDeltaSyncedWithServer, String myListsLinkId) {
        List<UserListDto> consolidatedList = new ArrayList<UserListDto>();
        List<UserList> allUserLists = getAllUserListsForSync(clientDeltaSyncedWithServer, myListsLinkId);
        for (UserList userList : allUserLists) {
            UserListDto userListDto = new UserListDto();
            // The email together with the list identifies the share row on both sides.
            userListDto.setEmailId(userList.getEmailId());

            if (userList.getOrderDelta() > clientDeltaSyncedWithServer) {
                userListDto.setSortOrder(userList.getOrder() + "");
                userListDto.setSortOrderLmd(userList.getOrderLmd() + "");
            }
            if (userList.getOwnerStatusDelta() > clientDeltaSyncedWithServer) {
                userListDto.setOwnerStatus(userList.getOwnerStatus() + "");
                userListDto.setOwnerStatusLmd(userList.getOwnerStatusLmd() + "");
            }
            if (userList.getStatusDelta() > clientDeltaSyncedWithServer) {
                userListDto.setStatus(userList.getStatus() + "");
                userListDto.setStatusLmd(userList.getStatusLmd() + "");
            }
            if (userList.getAppIdDelta() > clientDeltaSyncedWithServer) {
                userListDto.setAppId(userList.getAppId() + "");
                userListDto.setAppIdLmd(userList.getAppIdLmd() + "");
            }

            consolidatedList.add(userListDto);
        }
        return consolidatedList;
    }

    /**
     * Parses the server reply, applies each list's changes in its own transaction and returns a
     * combined status; a top-level status other than 55 is returned without applying anything.
     */
    public int applyCloudSyncChanges(String jsonData) {
        SyncDto syncDto = new SyncDto();
        syncDto.fromJson(jsonData);
        // A missing or non-numeric status makes parseInt throw out of this method, since there is
        // no catch here.
        int overallSyncStatus = Integer.parseInt(syncDto.getSyncStatus());
        // 55 is the only top-level status for which any list data is applied.
        if (overallSyncStatus == 55) {
            List<ListDto> myListDtos = syncDto.getMyLists();
            if (myListDtos != null) {
                for (ListDto myListDto : myListDtos) {
                    // Each list status other than 55 is folded in by getConsolidatedSyncStatus,
                    // but the list's data is still applied.
                    int currSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
                    if (currSyncStatus != 55) {
                        overallSyncStatus = getConsolidatedSyncStatus(overallSyncStatus, currSyncStatus);
                    }
                    try {
                        // A failure rolls back only this list's transaction; the lists before it
                        // stay applied, and the loop moves on.
                        updateServerSyncUpdates(myListDto);
                    } catch (Exception e) {
                        // A list whose server updates could not be applied is reported as status 57
                        overallSyncStatus = getConsolidatedSyncStatus(overallSyncStatus, 57);
                    }
                }
            }
        }
        return overallSyncStatus;
    }

    // applies the change set of an entire list from the server to the local list, category, item and user list tables
    private void updateServerSyncUpdates(ListDto serverListDto) throws Exception {
        // Merges one list's server changes: the list row first, then its categories, items and
        // share rows, all in one transaction that is rolled back and rethrown on failure.
        if(serverListDto != null) {
            // One transaction per list means one bad list cannot undo the lists already merged.
            db.beginTransaction();
            try {
                // step 1 : get myListsLinkId, and add or update an wlfr_my_lists entry
                String myListsLinkId = serverListDto.getListGuid();

                long clientDeltaSyncedWithServer;
                // The list is found by guid whatever its status, so a deleted local list can be
                // revived by a newer server status.
                MyList dbMyList = getMyList(myListsLinkId);

                // make sure to initialize certain counters in wlfr_my_lists
                if(dbMyList != null) {  // update existing (parent in the relation) entry correctly
                    // Server values are stamped with this synced mark as their delta, so
                    // getSyncableContent, which sends only deltas above the mark, does not send
                    // them straight back.
                    clientDeltaSyncedWithServer = dbMyList.getClientDeltaSyncedWithServer();

                    ContentValues myListOldValues = new ContentValues();
                    // The server's reported synced mark replaces the local one and is stored only
                    // if it differs.
                    if(GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer())) {    // the server delta incoming is valid
                        clientDeltaSyncedWithServer = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
                        if(dbMyList.getClientDeltaSyncedWithServer()!= clientDeltaSyncedWithServer) {   // update only if the server value has changed
                            myListOldValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                        }
                    }

                    // The server's own delta is stored so the next upload can tell the server what
                    // it already delivered.
                    if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {    // the server delta incoming is valid
                        long serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());
                        if(dbMyList.getServerDeltaAlreadySyncedWithClient()!= serverDeltaAfterSync) {   // update only if the server value has changed
                            myListOldValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                        }
                    }

                    // update O_TITLE_DELTA using clientDeltaSyncedWithServer only when any of the parameters change
                    // and update ML_MAX_DELTA when any of the parameters are being updated, only after doing the necessary compares

                    boolean shouldIUpdateMaxDelta = false;
                    // Each field follows last-writer-wins: the server value replaces the local one
                    // only when its LMD is strictly later.
                    if(GeneralUtility.isValid(serverListDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                        long serverTitleLmd = Long.parseLong(serverListDto.getTitleLmd());

                        // Equal timestamps keep the local value, so a field sent and echoed back
                        // unchanged is not rewritten.
                        if(dbMyList.getTitleLmd()<serverTitleLmd) { // server has the latest value for the parameter, so update
                            shouldIUpdateMaxDelta = true;
                            myListOldValues.put("O_TITLE", serverListDto.getTitle());
                            myListOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            myListOldValues.put("O_TITLE_LMD", serverTitleLmd);
                        }
                    }

                    if(GeneralUtility.isValid(serverListDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                        long serverStatusLmd = Long.parseLong(serverListDto.getStatusLmd());

                        if(dbMyList.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                            shouldIUpdateMaxDelta = true;
                            myListOldValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
                            myListOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                            myListOldValues.put("O_STATUS_LMD", serverStatusLmd);
                        }
                    }

                    // ML_MAX_DELTA is raised to the mark only if something changed and it is
                    // lower, so a higher local delta is not lowered.
                    if(shouldIUpdateMaxDelta && dbMyList.getMaxDelta() < clientDeltaSyncedWithServer) {   // update only if a parameter has changed
                        myListOldValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);
                    }

                    // The update is skipped when nothing differed.
                    if(myListOldValues.size()>0)
                        db.update("wlfr_my_lists", myListOldValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                } else {    // create a new (parent in the relation) entry correctly and set all the parameters in it
                    // default ML_CURR_LATEST_CLIENT_DELTA, ML_CLIENT_DELTA_SENT_SERVER, ML_CLIENT_DELTA_SYNC_SERVER
                    // default ML_ORDER, ML_PERMIT
                    // default title, status
                    clientDeltaSyncedWithServer = 1;
                    // A list first seen from the server starts all three local counters at 1, so
                    // later local edits, stamped 2 and up, are sent.
                    ContentValues myListNewValues = new ContentValues();
                    myListNewValues.put("ML_ID", myListsLinkId);
                    myListNewValues.put("ML_CURR_LATEST_CLIENT_DELTA", clientDeltaSyncedWithServer);
                    myListNewValues.put("ML_CLIENT_DELTA_SENT_SERVER", clientDeltaSyncedWithServer);
                    myListNewValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                    // The server delta is stored only when valid; otherwise the column stays
                    // empty.
                    if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {    // the server delta incoming is valid
                        long serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());
                        myListNewValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                    }
                    myListNewValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);

                    if (GeneralUtility.isValid(serverListDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                        myListNewValues.put("O_TITLE", serverListDto.getTitle());
                        myListNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                        myListNewValues.put("O_TITLE_LMD", Long.parseLong(serverListDto.getTitleLmd()));
                    }

                    if (GeneralUtility.isValid(serverListDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                        myListNewValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
                        myListNewValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                        myListNewValues.put("O_STATUS_LMD", Long.parseLong(serverListDto.getStatusLmd()));
                    }

                    // The new list starts with order 1 and is visible; share rows handled below
                    // may replace the order and the permit.
                    myListNewValues.put("ML_ORDER", 1);
                    myListNewValues.put("ML_PERMIT", 1);
                    db.insert("wlfr_my_lists", null, myListNewValues);
                }

                // step 2.a : add or update category relations with this myListsLinkId in wlfr_my_lists
                List<CategoryDto> categoryDtos = serverListDto.getCategories();
                // Categories are matched by guid across all lists, so an existing category can be
                // moved into this list by the list-guid field.
                if(categoryDtos != null) for(CategoryDto categoryDto : categoryDtos) {
                    String categoryGuid = categoryDto.getCategoryGuid();
                    Category dbCategory = getCategory(categoryGuid);
                    // Existing category: only fields whose server LMD is later are changed.
                    if(dbCategory != null) {   // update existing (child in the relation) entry correctly and set all the parameters in it, what is different alone
                        ContentValues categoryOldValues = new ContentValues();
                        // A later list-guid LMD moves the category under this list.
                        if(GeneralUtility.isValid(categoryDto.getListGuidLmd())) {    // the server sent incoming list guid last modified deltas (mainly for moving category between lists)
                            long serverListGuidLmd = Long.parseLong(categoryDto.getListGuidLmd());

                            if(dbCategory.getMyListsLinkIdLmd()<serverListGuidLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("ML_ID", myListsLinkId);
                                categoryOldValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("ML_ID_LMD", serverListGuidLmd);
                            }
                        }

                        if(GeneralUtility.isValid(categoryDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                            long serverTitleLmd = Long.parseLong(categoryDto.getTitleLmd());

                            if(dbCategory.getTitleLmd()<serverTitleLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("O_TITLE", categoryDto.getTitle());
                                categoryOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_TITLE_LMD", serverTitleLmd);
                            }
                        }

                        if(GeneralUtility.isValid(categoryDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            long serverStatusLmd = Long.parseLong(categoryDto.getStatusLmd());

                            if(dbCategory.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
                                categoryOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_STATUS_LMD", serverStatusLmd);
                            }
                        }

                        if(GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {    // the server sent incoming category sort order last modified deltas
                            long serverSortOrderLmd = Long.parseLong(categoryDto.getSortOrderLmd());

                            if(dbCategory.getOrderLmd()<serverSortOrderLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                                categoryOldValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("C_ORDER_LMD", serverSortOrderLmd);
                            }
                        }

                        // The row's max delta is raised to the mark only when a field changed and
                        // it is lower.
                        if(categoryOldValues.size()>0 && (dbCategory.getMaxDelta()<clientDeltaSyncedWithServer)) // update counter only if something has changed
                            categoryOldValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(categoryOldValues.size()>0)  // update only if something has changed
                            db.update("wlfr_category", categoryOldValues, "C_ID = ?", new String[]{String.valueOf(categoryGuid)});
                    } else {    // create a new (child in the relation) entry correctly and set all the parameters in it
                        // New category: a field is stored only when its LMD is present, and the
                        // guid and max delta are always stored.
                        ContentValues categoryNewValues = new ContentValues();
                        categoryNewValues.put("C_ID", categoryGuid);

                        // A new category without a list-guid LMD is inserted without an ML_ID.
                        if(GeneralUtility.isValid(categoryDto.getListGuidLmd())) {    // the server sent incoming list guid last modified deltas (mainly for moving category between lists)
                            categoryNewValues.put("ML_ID", myListsLinkId);
                            categoryNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("ML_ID_LMD", Long.parseLong(categoryDto.getListGuidLmd()));
                        }

                        // The max delta is set to the synced mark, so the new row is not sent back
                        // at the next upload.
                        categoryNewValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(GeneralUtility.isValid(categoryDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                            categoryNewValues.put("O_TITLE", categoryDto.getTitle());
                            categoryNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("O_TITLE_LMD", Long.parseLong(categoryDto.getTitleLmd()));
                        }

                        if(GeneralUtility.isValid(categoryDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            categoryNewValues.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
                            categoryNewValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("O_STATUS_LMD", Long.parseLong(categoryDto.getStatusLmd()));
                        }

                        if(GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {    // the server sent incoming category sort order last modified deltas
                            categoryNewValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                            categoryNewValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("C_ORDER_LMD", categoryDto.getSortOrderLmd());
                        }

                        // CREATED_BY is a NOT NULL column, so a fixed marker is written for rows
                        // that came from the server.
                        categoryNewValues.put("CREATED_BY", "_guest");
                        db.insert("wlfr_category", null, categoryNewValues);
                    }
                }

                // step 2.b : add or update item relations with this myListsLinkId in wlfr_my_lists
                List<ItemDto> itemDtos = serverListDto.getItems();
                // Items are matched by I_ID guid with the same per-field last-writer-wins rule as
                // categories.
                if(itemDtos != null) for(ItemDto itemDto : itemDtos) {
                    String itemGuid = itemDto.getItemGuid();
                    // getItem(String) does not filter by status, so deleted items are matched and
                    // can be revived or updated.
                    ItemList dbItem = getItem(itemGuid);
                    if(dbItem != null) {   // update existing (child in the relation) entry correctly and set all the parameters in it, what is different alone
                        ContentValues itemOldValues = new ContentValues();
                        // A later category-guid LMD re-parents the item to the category named by
                        // the server.
                        if(GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) {    // the server sent incoming category guid last modified deltas
                            long serverCategoryGuidLmd = Long.parseLong(itemDto.getCategoryGuidLmd());

                            if(dbItem.getCategoryLinkIdLmd()<serverCategoryGuidLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("C_ID", itemDto.getCategoryGuid());
                                itemOldValues.put("C_ID_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("C_ID_LMD", serverCategoryGuidLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getListGuidLmd())) {    // the server sent incoming list guid last modified deltas
                            long serverListGuidLmd = Long.parseLong(itemDto.getListGuidLmd());

                            if(dbItem.getMyListsLinkIdLmd()<serverListGuidLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("ML_ID", myListsLinkId);
                                itemOldValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("ML_ID_LMD", serverListGuidLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                            long serverTitleLmd = Long.parseLong(itemDto.getTitleLmd());

                            if(dbItem.getTitleLmd()<serverTitleLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("O_TITLE", itemDto.getTitle());
                                itemOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("O_TITLE_LMD", serverTitleLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            long serverSortOrderLmd = Long.parseLong(itemDto.getSortOrderLmd());

                            if(dbItem.getOrderLmd()<serverSortOrderLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_ORDER", Integer.parseInt(itemDto.getSortOrder()));
                                itemOldValues.put("I_ORDER_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_ORDER_LMD", serverSortOrderLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getNotesLmd())) {    // the server sent incoming notes last modified deltas
                            long serverNotesLmd = Long.parseLong(itemDto.getNotesLmd());

                            if(dbItem.getNotesLmd()<serverNotesLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_NOTES", itemDto.getNotes());
                                itemOldValues.put("I_NOTES_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_NOTES_LMD", serverNotesLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getStateLmd())) {    // the server sent incoming state last modified deltas
                            long serverStateLmd = Long.parseLong(itemDto.getStateLmd());

                            if(dbItem.getStateLmd()<serverStateLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("STATE", Integer.parseInt(itemDto.getState()));
                                itemOldValues.put("STATE_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("STATE_LMD", serverStateLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getQuantityLmd())) {    // the server sent incoming quantity last modified deltas
                            long serverQuantityLmd = Long.parseLong(itemDto.getQuantityLmd());

                            if(dbItem.getQuantityLmd()<serverQuantityLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
                                itemOldValues.put("I_QTY_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_QTY_LMD", serverQuantityLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) {    // the server sent incoming measurement amount last modified deltas
                            long serverMeasurementAmountLmd = Long.parseLong(itemDto.getMeasurementAmountLmd());

                            if(dbItem.getMeasurementAmountLmd()<serverMeasurementAmountLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_MSR_A", Float.parseFloat(itemDto.getMeasurementAmount()));
                                itemOldValues.put("I_MSR_A_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_MSR_A_LMD", serverMeasurementAmountLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) {    // the server sent incoming measurement unit last modified deltas
                            long serverMeasurementUnitLmd = Long.parseLong(itemDto.getMeasurementUnitLmd());

                            if(dbItem.getMeasurementUnitLmd()<serverMeasurementUnitLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_MSR_U", itemDto.getMeasurementUnit());
                                itemOldValues.put("I_MSR_U_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_MSR_U_LMD", serverMeasurementUnitLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            long serverStatusLmd = Long.parseLong(itemDto.getStatusLmd());

                            if(dbItem.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                                itemOldValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_STATUS_LMD", serverStatusLmd);
                            }
                        }

                        // The item's max delta is raised only when something changed and it is
                        // lower.
                        if(itemOldValues.size()>0 && (dbItem.getMaxDelta()<clientDeltaSyncedWithServer)) // update counter only if something has changed
                            itemOldValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(itemOldValues.size()>0)
                            db.update("wlfr_list", itemOldValues, "I_ID = ?", new String[]{String.valueOf(itemGuid)});
                    } else {    // create a new (child in the relation) entry correctly and set all the parameters in it
                        // New item: the guid, CREATED_BY and max delta are always set, and the
                        // other fields only when their LMD is present.
                        ContentValues itemNewValues = new ContentValues();
                        itemNewValues.put("I_ID", itemDto.getItemGuid());

                        // Without a category-guid LMD the new row gets no C_ID.
                        if(GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) {    // the server sent incoming category guid last modified deltas
                            itemNewValues.put("C_ID", itemDto.getCategoryGuid());
                            itemNewValues.put("C_ID_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("C_ID_LMD", Long.parseLong(itemDto.getCategoryGuidLmd()));
                        }

                        itemNewValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(GeneralUtility.isValid(itemDto.getListGuidLmd())) {    // the server sent incoming list guid last modified deltas
                            itemNewValues.put("ML_ID", myListsLinkId);
                            itemNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("ML_ID_LMD", Long.parseLong(itemDto.getListGuidLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                            itemNewValues.put("O_TITLE", itemDto.getTitle());
                            itemNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("O_TITLE_LMD", Long.parseLong(itemDto.getTitleLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            itemNewValues.put("I_ORDER", Integer.parseInt(itemDto.getSortOrder()));
                            itemNewValues.put("I_ORDER_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_ORDER_LMD", Long.parseLong(itemDto.getSortOrderLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getNotesLmd())) {    // the server sent incoming notes last modified deltas
                            itemNewValues.put("I_NOTES", itemDto.getNotes());
                            itemNewValues.put("I_NOTES_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_NOTES_LMD", Long.parseLong(itemDto.getNotesLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getStateLmd())) {    // the server sent incoming state last modified deltas
                            itemNewValues.put("STATE", Integer.parseInt(itemDto.getState()));
                            itemNewValues.put("STATE_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("STATE_LMD", Long.parseLong(itemDto.getStateLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getQuantityLmd())) {    // the server sent incoming quantity last modified deltas
                            itemNewValues.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
                            itemNewValues.put("I_QTY_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_QTY_LMD", Long.parseLong(itemDto.getQuantityLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) {    // the server sent incoming measurement amount last modified deltas
                            itemNewValues.put("I_MSR_A", Float.parseFloat(itemDto.getMeasurementAmount()));
                            itemNewValues.put("I_MSR_A_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_MSR_A_LMD", Long.parseLong(itemDto.getMeasurementAmountLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) {    // the server sent incoming measurement unit last modified deltas
                            itemNewValues.put("I_MSR_U", itemDto.getMeasurementUnit());
                            itemNewValues.put("I_MSR_U_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_MSR_U_LMD", Long.parseLong(itemDto.getMeasurementUnitLmd()));
                        }

                        if(GeneralUtility.isValid(itemDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            itemNewValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                            itemNewValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_STATUS_LMD", Long.parseLong(itemDto.getStatusLmd()));
                        }

                        itemNewValues.put("CREATED_BY", "_guest");
                        db.insert("wlfr_list", null, itemNewValues);
                    }
                }

                // step 2.c : add or update user list relations with this myListsLinkId in wlfr_my_lists
                List<UserListDto> userListDtos = serverListDto.getUserLists();

                // Share rows are matched by email within this list; the current username is read
                // on each iteration.
                if(userListDtos != null) for(UserListDto userListDto : userListDtos) {
                    String emailId = userListDto.getEmailId();
                    // The lookup is made before the purge check below.
                    UserList dbUserList = getUserList(emailId, myListsLinkId);
                    String dbAccountEmailId = getUsername();
                    // A missing status counts as 1, so an incoming share row is treated as active
                    // by default.
                    int status = 1;
                    if(GeneralUtility.isValid(userListDto.getStatus())) {    // the server sent an incoming status
                        status = Integer.parseInt(userListDto.getStatus());
                    }

                    // Only a deletion of the current user's own share purges the list; other
                    // people's deletions are stored as share updates.
                    if(status == 2 && emailId.equals(dbAccountEmailId)) {
                        // this link between (this user and this list) should be broken immediately & the list should be removed
                        purgeMyListsWithoutTransaction(myListsLinkId);
                        // The list is gone, so later user list entries are not written for it.
                        break;
                    }

                    // Existing share row: each field is merged by LMD as for items.
                    if(dbUserList!= null) {   // update existing (child in the relation) entry correctly and set all the parameters in it, what is different alone
                        ContentValues userListOldValues = new ContentValues();
                        if(GeneralUtility.isValid(userListDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            long serverSortOrderLmd = Long.parseLong(userListDto.getSortOrderLmd());

                            if(dbUserList.getOrderLmd()<serverSortOrderLmd) { // server has the latest value for the parameter, so update
                                userListOldValues.put("UL_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                userListOldValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_ORDER_LMD", serverSortOrderLmd);
                                // The current user's share order is mirrored into ML_ORDER, which
                                // the list screen sorts by.
                                if(emailId.equals(dbAccountEmailId)) { // update in my lists order only if this the order of current user
                                    ContentValues myListsOrderValues = new ContentValues();
                                    myListsOrderValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                    db.update("wlfr_my_lists", myListsOrderValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                                }
                            }
                        }

                        if(GeneralUtility.isValid(userListDto.getOwnerStatusLmd())) {    // the server sent incoming owner status last modified deltas
                            long serverOwnerStatusLmd = Long.parseLong(userListDto.getOwnerStatusLmd());

                            if(dbUserList.getOwnerStatusLmd()<serverOwnerStatusLmd) { // server has the latest value for the parameter, so update
                                userListOldValues.put("UL_O_STATUS", Integer.parseInt(userListDto.getOwnerStatus()));
                                userListOldValues.put("UL_O_STATUS_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_O_STATUS_LMD", serverOwnerStatusLmd);
                            }
                        }

                        if(GeneralUtility.isValid(userListDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            long serverStatusLmd = Long.parseLong(userListDto.getStatusLmd());

                            if(dbUserList.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                                status = Integer.parseInt(userListDto.getStatus());
                                userListOldValues.put("UL_STATUS", status);
                                userListOldValues.put("UL_STATUS_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_STATUS_LMD", serverStatusLmd);

                                // The current user's share status is mirrored into ML_PERMIT,
                                // showing the list for 1 and hiding it for 2; other values leave
                                // the permit values empty.
                                if(emailId.equals(dbAccountEmailId)) { // update in my lists permit only if this the permit of current user
                                    ContentValues myListsPermitValues = new ContentValues();
                                    if(status == 1) {
                                        myListsPermitValues.put("ML_PERMIT", 1);
                                    } else if (status == 2) {
                                        myListsPermitValues.put("ML_PERMIT", 2);
                                    }
                                    db.update("wlfr_my_lists", myListsPermitValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                                }
                            }
                        }

                        if(GeneralUtility.isValid(userListDto.getAppIdLmd())) {    // the server sent incoming app id last modified deltas
                            long appIdLmd = Long.parseLong(userListDto.getAppIdLmd());

                            if(dbUserList.getAppIdLmd()<appIdLmd) { // server has the latest value for the parameter, so update
                                userListOldValues.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
                                userListOldValues.put("UL_APP_ID_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_APP_ID_LMD", appIdLmd);
                            }
                        }

                        // The max delta follows the same raise-only rule.
                        if(userListOldValues.size()>0 && (dbUserList.getMaxDelta()<clientDeltaSyncedWithServer)) // update counter only if something has changed
                            userListOldValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(userListOldValues.size()>0)
                            db.update("wlfr_user_list", userListOldValues, "ML_ID = ? and UL_EMAIL_ID = ?", new String[]{String.valueOf(myListsLinkId), String.valueOf(emailId)});
                    } else {    // create a new (child in the relation) entry correctly and set all the parameters in it
                        // New share row: email, list and max delta are always set, and other
                        // fields only when their LMD is present.
                        ContentValues userListNewValues = new ContentValues();
                        userListNewValues.put("UL_EMAIL_ID", emailId);
                        userListNewValues.put("ML_ID", myListsLinkId);
                        userListNewValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(GeneralUtility.isValid(userListDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            userListNewValues.put("UL_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                            userListNewValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                            userListNewValues.put("UL_ORDER_LMD", Long.parseLong(userListDto.getSortOrderLmd()));
                            if(emailId.equals(dbAccountEmailId)) { // update in my lists order only if this the order of current user
                                ContentValues myListsOrderValues = new ContentValues();
                                myListsOrderValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                db.update("wlfr_my_lists", myListsOrderValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                            }
                        }

                        if(GeneralUtility.isValid(userListDto.getOwnerStatusLmd())) {    // the server sent incoming owner status last modified deltas
                            userListNewValues.put("UL_O_STATUS", Integer.parseInt(userListDto.getOwnerStatus()));
                            userListNewValues.put("UL_O_STATUS_DELTA", clientDeltaSyncedWithServer);
                            userListNewValues.put("UL_O_STATUS_LMD", Long.parseLong(userListDto.getOwnerStatusLmd()));
                        }

                        if(GeneralUtility.isValid(userListDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            status = Integer.parseInt(userListDto.getStatus());
                            userListNewValues.put("UL_STATUS", status);
                            userListNewValues.put("UL_STATUS_DELTA", clientDeltaSyncedWithServer);
                            userListNewValues.put("UL_STATUS_LMD", Long.parseLong(userListDto.getStatusLmd()));

                            if(emailId.equals(dbAccountEmailId)) { // update in my lists permit only if this the permit of current user
                                ContentValues myListsPermitValues = new ContentValues();
                                if(status == 1) {
                                    myListsPermitValues.put("ML_PERMIT", 1);
                                } else if (status == 2) {
                                    myListsPermitValues.put("ML_PERMIT", 2);
                                }
                                db.update("wlfr_my_lists", myListsPermitValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                            }
                        }

                        if(GeneralUtility.isValid(userListDto.getAppIdLmd())) {    // the server sent incoming app id last modified deltas
                            userListNewValues.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
                            userListNewValues.put("UL_APP_ID_DELTA", clientDeltaSyncedWithServer);
                            userListNewValues.put("UL_APP_ID_LMD", Long.parseLong(userListDto.getAppIdLmd()));
                        }

                        // Insertion happens after the mirrored list-order and permit updates
                        // above.
                        db.insert("wlfr_user_list", null, userListNewValues);
                    }
                }

                // Reached after the loops finish or after the purge break, so a purge is committed
                // too.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
                // Rethrowing lets applyCloudSyncChanges count the failure after finally has rolled
                // this list back.
                throw e;
            } finally {
                db.endTransaction();
            }

        }
    }

	/**
	 * Returns the stored login endpoint ('slu'), or null if missing or duplicated; the other
	 * endpoint getters below work the same way for their own keys.
	 */
	public String getCloudServerLoginUrl() {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_settings", null, "SE_KEY = 'slu'", null, null, null, null, null);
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
    	
	/**
	 * Returns the highest I_ORDER in a category, deleted items included, or 0 when it has none;
	 * new items take this plus one.
	 */
	private int getMaxListItemOrder(String categoryLinkId) {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_list", null, "C_ID = ?", new String[] { String.valueOf(categoryLinkId) }, null, null, "I_ORDER DESC ", "1");
			if (c == null || c.getCount() < 1) {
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
	
	/**
	 * Adds a category at the end of a list and advances the list counter; returns its new guid, or
	 * null if the add threw.
	 */
	public String addNewCategory(String myListsLinkId, String categoryTitle) {
		String categoryLinkId = null;
		//Start Transaction
		db.beginTransaction();
		try {
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			// Creation and counter update share the transaction, so the category and its delta
			// commit together.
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
				// Notes and unit are stored null, and quantity and measurement amount get the
				// no-value marker.
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				// Notes and measurement unit are stored as null, and quantity and measurement
				// amount get the no-value marker.
				addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, null, GeneralUtility.NO_VALUE, GeneralUtility.NO_VALUE, null, newCurrentLatestClientDelta);
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
			} finally {
				//Finish transaction
				db.endTransaction();
			}
	}

	/**
	 * Shares a list with an email: revives a deleted share row if one exists, otherwise inserts
	 * one, and advances the list counter either way.
	 */
	public void addNewUserList(String emailId, String myListsLinkId) {
			//Start Transaction
			db.beginTransaction();
			try {
				// The delta is taken before checking for an existing row, so both branches stamp
				// the same value.
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				// getUserList ignores status, so a previously deleted share is found and revived
				// instead of duplicated.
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

	/**
	 * Inserts an item and places it right after an existing item by bubbling it upward; returns
	 * the new row id, or null if the anchor is missing or anything fails.
	 */
	public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
		//Start transaction
		db.beginTransaction();
		Long newItemId = null;
		try {
			// The anchor is read first; a missing anchor returns null before any insert.
			ItemList afterThisItem = getItem(afterThisItemId);
			if (afterThisItem == null) {
				return null;
			}
			// One delta covers the insert and every swap below, so the list counter moves once.
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, newCurrentLatestClientDelta);
			// The new item starts at the end of the category, at its highest order plus one.
			ItemList newItem = getItem(newItemId);
			int afterThisItemOrder = afterThisItem.getOrder();
			int newItemOrder = newItem.getOrder();
			// The target slot is the order of the item that currently follows the anchor; a null
			// result makes the next line throw, and the insert is rolled back.
			ItemList nextItemList = getNextItemList(afterThisItemOrder, categoryLinkId);
			int nextItemListOrder = nextItemList.getOrder();
			// Example: orders 1 to 4 with the anchor at 2; the new item gets 5, swaps to 4, then
			// to 3, which was the follower's order, so it stops there and the old items 3 and 4
			// become 4 and 5.
			while (newItemOrder != nextItemListOrder && newItemOrder > 0) {
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), newCurrentLatestClientDelta);
			}
			// Written once after all swaps.
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
			// The insert is rolled back, so its id is not handed out.
			newItemId = null;
		} finally {
			//End transaction
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Inserts an item and places it right before an existing item by bubbling it upward until it
	 * takes the anchor's order; returns the new row id or null.
	 */
	public Long addNewItemBeforeThis(Long beforeThisItemId, String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
		//Start transaction
		db.beginTransaction();
		Long newItemId = null;
		try {
			// A missing anchor returns null before anything is inserted.
			ItemList beforeThisItem = getItem(beforeThisItemId);
			if (beforeThisItem == null) {
				return null;
			}
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, newCurrentLatestClientDelta);
			ItemList newItem = getItem(newItemId);
			// The anchor's order is the target: with the anchor at 2 and the new item at 5, it
			// swaps to 4, 3, then 2, pushing the anchor to 3.
			int beforeThisItemOrder = beforeThisItem.getOrder();
			int newItemOrder = newItem.getOrder();
			// A -1 from moveUpItemListWithoutTransaction also ends the loop, for example when
			// nothing active lies above.
			while (newItemOrder != beforeThisItemOrder && newItemOrder > 0) {
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), newCurrentLatestClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
			// The insert is rolled back, so its id is not handed out.
			newItemId = null;
		} finally {
			//End transaction
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Adds a fully specified item at the end of its category and returns its row id, or -1 if the
	 * add failed.
	 */
	public long addNewItem(String itemTitle, String categoryLinkId, String myListsLinkId, String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		// Stays -1 if the transaction fails before the insert returns.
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
		// The new category goes after the highest order in the list, deleted categories included.
		int maxCategoryOrder = getMaxCategoryOrder(myListsLinkId) + 1;
		long dbTime = GeneralUtility.getCurrentTime();
		ContentValues cVR = new ContentValues();
		cVR.put("C_MAX_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_TITLE", categoryTitle);
		cVR.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_TITLE_LMD", dbTime);
		cVR.put("O_STATUS", 1);
		cVR.put("O_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("O_STATUS_LMD", dbTime);
		cVR.put("C_ORDER", maxCategoryOrder);
		cVR.put("C_ORDER_DELTA", newCurrentLatestClientDelta);
		cVR.put("C_ORDER_LMD", dbTime);
		// A fresh UUID is the guid that items and sync use to reference this category.
		String categoryLinkId = GeneralUtility.getUUID();
		cVR.put("C_ID", categoryLinkId);
		cVR.put("ML_ID", myListsLinkId);
		cVR.put("ML_ID_DELTA", newCurrentLatestClientDelta);
		cVR.put("ML_ID_LMD", dbTime);
		cVR.put("CREATED_BY", "_guest");
		// The caller owns the transaction and writes the counter; this method only inserts.
		db.insert("wlfr_category", null, cVR);
		return categoryLinkId;
	}
	
	//Starts no transaction of its own; the caller is expected to hold one
	public void addNewUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId,
			long newCurrentLatestClientDelta) {
		// Inserts an active share row for an email on a list, stamping each field with the given
		// delta; the caller owns the transaction.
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
		// Owner status 2 here, while a list's creator gets 1, so amIListOwner is false for people
		// added through this method.
		cVR.put("UL_O_STATUS", 2);
		cVR.put("UL_O_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_O_STATUS_LMD", dbTime);
		cVR.put("UL_STATUS", 1);
		cVR.put("UL_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_STATUS_LMD", dbTime);
		db.insert("wlfr_user_list", null, cVR);
	}
	
	/**
	 * Revives a deleted share row by setting UL_STATUS back to 1; order, owner status and app id
	 * keep their old values.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId, long newCurrentLatestClientDelta) {
		long dbTime = GeneralUtility.getCurrentTime();
		ContentValues cVR = new ContentValues();
		cVR.put("UL_MAX_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_STATUS", 1);
		cVR.put("UL_STATUS_DELTA", newCurrentLatestClientDelta);
		cVR.put("UL_STATUS_LMD", dbTime);
		// Matched on list and email, so only that one share row is revived.
		db.update("wlfr_user_list", cVR, "ML_ID = ?"
				+ " and " + "UL_EMAIL_ID = ?"
						, new String[] { String.valueOf(myListsLinkId), String.valueOf(emailId) });
	}
	
	//Starts no transaction of its own; the caller is expected to hold one
	public long addNewItemWithExceptionWithoutTransaction(String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit,
			long newCurrentLatestClientDelta) {
		// Inserts an active, unchecked item at the end of its category, deleted items included
		// when computing that end, and returns the new row id from db.insert.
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
		// New items always start unchecked, whatever the state of an item being copied.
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
		// db.insert reports a failed insert as -1 rather than throwing.
		long itemId = db.insert("wlfr_list", null, cVR);
		return itemId;
	}
	
	/**
	 * Returns a list's title by guid, or null unless exactly one row matches; deleted lists are
	 * included.
	 */
	public String getListName(String myListsLinkId) {
		Cursor c = null;
		try {
			c = db.query(false, "wlfr_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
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
	
	/**
	 * Returns the guid of the active, permitted list with exactly this title, or null for none or
	 * several matches.
	 */
	public String getMyListsLinkId(String listName) {
		Cursor c = null;
		try {
			// Unlike isListNameExists, this match is case-sensitive, so "groceries" does not find
			// "Groceries".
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
		// Folds two sync statuses by priority: 58 beats everything, then 52, then 51 unless the
		// new one is 52; otherwise the newer status wins. Examples: (55, 57) gives 57, (52, 57)
		// gives 52, (51, 57) gives 51, (51, 52) gives 52, (57, 58) gives 58.
		int returnValue = currentSyncStatus;
		if (previousSyncStatus == currentSyncStatus) {
			return returnValue;
		}
		// A current 58 is returned whatever came before.
		if (currentSyncStatus == 58) {//58 has the highest priority
			return returnValue;
		}
		if (previousSyncStatus == 58 || previousSyncStatus == 52) {//58 first, then 52, the second-highest priority
			// A previous 58 is kept over anything; a previous 52 over anything except a current 58,
			// which returned above.
			returnValue = previousSyncStatus;
		} else if (previousSyncStatus == 51 && currentSyncStatus != 52) {
			//51 is kept unless the current status is 52
			returnValue = previousSyncStatus;
		}
		return returnValue;
	}

	/**
	 * Renders a list as plain text: the title and a blank line, then each category title followed
	 * by its items as "   [x] Name" or "   [ ] Name", an indented quantity/measurement line if
	 * valued, an indented notes line, and a blank line after each category with items.
	 */
	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String myListTitle) {
		Cursor myCursor = null;
		Cursor myCursor1 = null;
		// Built in memory; the ctx parameter, not the field, supplies the localized quantity
		// label.
		StringBuilder strb = new StringBuilder();
		strb.append(myListTitle);
		strb.append("\n");
		strb.append("\n");
		try {
			// Categories follow the user's sort setting, so the text matches what the screen
			// shows.
			myCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			boolean istherecategoriesexists = false;
			if(myCursor != null && myCursor.getCount()>0) {
				istherecategoriesexists = true;
			}
			if(!istherecategoriesexists) {
				return strb.toString();
			}
			// The title part is returned alone when the list has no active categories.
			myCursor.moveToFirst();
		    while( !myCursor.isAfterLast() ) {
		    	String myCategoryTitle = myCursor.getString(myCursor.getColumnIndex("O_TITLE"));
		    	strb.append(myCategoryTitle);
		    	strb.append("\n");
		    	String myCategoryLinkId = myCursor.getString(myCursor.getColumnIndex("C_ID"));
		    	// The category cursor is advanced before the items are read, so the continue below
		    	// does not revisit the same category.
		    	myCursor.moveToNext();
		    	// Override 3 includes checked and unchecked items in the item sort order.
		    	myCursor1 = getAllItemsCursorInSortedOrder(myCategoryLinkId, 3);
		    	boolean isThereItemsExists = false;
		    	if(myCursor1 != null && myCursor1.getCount()>0) {
		    		isThereItemsExists = true;
		    	}
		    	if(!isThereItemsExists) {
		    		if(myCursor1 != null) myCursor1.close();
		    		continue;
		    	}
		    	myCursor1.moveToFirst();
		    	while( !myCursor1.isAfterLast() ) {
		    		ItemList itemList = extractListItemFromCursor(myCursor1);
		    		strb.append("   ");
		    		// STATE 1 prints as checked.
		    		if(myCursor1.getInt(myCursor1.getColumnIndex("STATE")) == 1) {
		    			strb.append("[x]");
		    		} else {
		    			strb.append("[ ]");
		    		}
		    		strb.append(" " + itemList.getTitle());
		    		strb.append("\n");
		    		boolean isQuantityMeasurementExist = false;
		    		// Quantity prints only when GeneralUtility.isValid accepts it, so the no-value
		    		// marker stays out of the text.
		    		if(GeneralUtility.isValid(itemList.getQuantity())) {
		    			strb.append("       ");
		    			isQuantityMeasurementExist = true;
		    			strb.append(itemList.getQuantity());
		    			strb.append(" ");
		    			strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
		    			strb.append("    ");
		    		}
		    		// Measurement amount and unit share the quantity line; the indent is added
		    		// only if quantity did not already start the line.
		    		if(GeneralUtility.isValid(itemList.getMeasurementAmount())) {
		    			if(!isQuantityMeasurementExist) {isQuantityMeasurementExist = true;
		    				strb.append("       ");
		    			}
		    			strb.append(itemList.getMeasurementAmount());
		    			if(GeneralUtility.isValid(itemList.getMeasurementUnit())) {
		    				strb.append(" ");
			    			strb.append(itemList.getMeasurementUnit());
		    			}
		    		}
		    		// The line is ended only when something was printed on it.
		    		if(isQuantityMeasurementExist) {
		    			strb.append("\n");
		    		}
		    		if(GeneralUtility.isValid(itemList.getNotes())) {
		    			strb.append("       ");
			    		strb.append(itemList.getNotes());
			    		strb.append("\n");
		    		}
		    		myCursor1.moveToNext();
		    	}
		    	myCursor1.close();
		    	// Categories with no items get no trailing blank line, since they continued
		    	// earlier.
		    	strb.append("\n");
		    }
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
		} finally {
			if(null != myCursor && !myCursor.isClosed()) {
				myCursor.close();
			}
			if(null != myCursor1 && !myCursor1.isClosed()) {
				myCursor1.close();
			}
		}
		return strb.toString();
	}
	
	/**
	 * True when a personal password hash is stored and GeneralUtility.isValid accepts it.
	 */
	public boolean isPasswordSet() {
		 return GeneralUtility.isValid(getPersonalPassword());
	}
	
	/**
	 * Compares the stored 'beta' millisecond value with the clock; once it has passed, pushes the
	 * stored value forward and returns true, so the following calls return false until the new
	 * time.
	 */
	public boolean isAppBetaExpired() {
		String betaValue = getBetaValue();
		if(GeneralUtility.isValid(betaValue)) {
			try {
				// A missing or non-numeric value ends in the empty catch, which returns false.
				long expiringTimeInMillis = Long.valueOf(betaValue).longValue();
				Calendar c = Calendar.getInstance();
				long currentTimeInMillis = c.getTimeInMillis();
				
				// Equal times count as expired.
				if(currentTimeInMillis >= expiringTimeInMillis) {
					// Push the stored expiration two days ahead
					long newMillis = 172800000 + currentTimeInMillis;
					// The push is written before returning, so true is reported once per period.
					updateBetaValue(newMillis);
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	
	/**
	 * Decides whether the server time check is due: true when no previous check is recorded (-1)
	 * or when the interval has elapsed since the last check.
	 */
	public boolean isItTimeToCheckTime() {
		// The seeded value is -1, so the first call returns true.
		long lastTimeCheckServerValue = getLastTimeCheck();
		if(lastTimeCheckServerValue != -1) {
			long currentTimestamp = GeneralUtility.getCurrentTime();
			long differenceTimestamp = currentTimestamp - lastTimeCheckServerValue;
			// A missing interval reads as -1, and any non-negative difference is then at least
			// that, so the check counts as due.
			long timeCheckInterval = getTimeCheckInterval();
			// Example: last check at 1,000,000 ms, now 1,100,000, interval 200,000; the difference
			// of 100,000 is smaller, so false.
			if(differenceTimestamp >= timeCheckInterval) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Returns the 'beta' setting text, or null if it is missing, duplicated or has no SE_VALUE
	 * column.
	 */
	public String getBetaValue() {
		Cursor cursor = null;
		try {
		    cursor = db.query(false, "wlfr_settings", null, "SE_KEY = 'beta'", null, null, null, null, null);
		    boolean passValueExists = false;
		    // The test accepts exactly one row, the same as count == 1.
		    if(cursor != null && cursor.getCount() <= 1 && cursor.getCount() >= 1) {
		    	passValueExists = true;
		    } else {
		    	return null;
		    }
		    if(passValueExists && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    }
		    int columnIndexValue = cursor.getColumnIndex("SE_VALUE");
		    if(columnIndexValue == -1) {
		    	return null;
		    }
		    return cursor.getString(cursor.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for beta value", e);
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the last server time check in milliseconds, or -1 when it is missing, duplicated or
	 * unreadable.
	 */
	public long getLastTimeCheck() {
		Cursor cursor = null;
		try {
		    cursor = db.query(false, "wlfr_settings", null, "SE_KEY = 'l_ts'", null, null, null, null, null);
		    boolean passValueExists = false;
		    if(cursor != null && cursor.getCount() <= 1 && cursor.getCount() >= 1) {
		    	passValueExists = true;
		    } else {
		    	return -1;
		    }
		    if(passValueExists && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    }
		    int columnIndexValue = cursor.getColumnIndex("SE_VALUE");
		    if(columnIndexValue == -1) {
		    	return -1;
		    }
		    return cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for last time check value", e);
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return -1;
	}
	
	
	/**
	 * Returns the time-check interval in milliseconds, or -1 when missing, duplicated or
	 * unreadable.
	 */
	public long getTimeCheckInterval() {
		Cursor cursor = null;
		try {
		    cursor = db.query(false, "wlfr_settings", null, "SE_KEY = 'ts_i'", null, null, null, null, null);
		    boolean passValueExists = false;
		    if(cursor != null && cursor.getCount() <= 1 && cursor.getCount() >= 1) {
		    	passValueExists = true;
		    } else {
		    	return -1;
		    }
		    if(passValueExists && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    }
		    int columnIndexValue = cursor.getColumnIndex("SE_VALUE");
		    if(columnIndexValue == -1) {
		    	return -1;
		    }
		    return cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for time check interval", e);
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return -1;
	}
	
	
	/**
	 * Deletes the purchase-receipt setting row or rows, logging any failure.
	 */
	public void clearGoogleIAPPurchaseRecord() {
		try {
			db.delete("wlfr_settings", "SE_KEY = 'com.solsavio.weddinglistfrgoog.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}
	
	/**
	 * Stores a receipt, deleting any existing one first so a single row remains.
	 */
	public void insertGoogleIAPPurchaseRecord(String googlePurchaseReceipt) {
		try {
			// This delete and the insert below are not in one transaction, so a failed insert
			// leaves no receipt stored.
			clearGoogleIAPPurchaseRecord();
			ContentValues newValues = new ContentValues();
			newValues.put("SE_KEY", "com.solsavio.weddinglistfrgoog.google.unlt");
			newValues.put("SE_VALUE", googlePurchaseReceipt);
			db.insert("wlfr_settings", null, newValues);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", e);
		}
	}
	
	/**
	 * Sets the shared Constants.GOOGLE_IAP_STATUS from the stored receipt: 3 when none or several
	 * are stored, 1 for a valid receipt, 4 on a read error.
	 */
	public void populateGoogleIAPPurchaseStatus() {
		Cursor cursor = null;
		try {
			// Set before the query so every early return leaves 3.
			Constants.GOOGLE_IAP_STATUS = 3;
		    cursor = db.query(false, "wlfr_settings", null, "SE_KEY = 'com.solsavio.weddinglistfrgoog.google.unlt'", null, null, null, null, null);
		    boolean passValueExists = false;
		    if(cursor != null && cursor.getCount() <= 1 && cursor.getCount() >= 1) {
		    	passValueExists = true;
		    } else {
		    	return;
		    }
		    if(passValueExists && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    }
		    int columnIndexValue = cursor.getColumnIndex("SE_VALUE");
		    // A missing SE_VALUE column leaves the status at 3.
		    if(columnIndexValue != -1) {
		    	String tempReceipt = cursor.getString(cursor.getColumnIndex("SE_VALUE"));
			    if(GeneralUtility.isValid(tempReceipt)) {
			    	Constants.GOOGLE_IAP_STATUS = 1;
			    } else {
			    	// An invalid stored receipt is deleted, and the status stays 3.
			    	clearGoogleIAPPurchaseRecord();
			    }
		    }
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for Google IAP Status = ", e);
			// An error overrides the default with 4.
			Constants.GOOGLE_IAP_STATUS = 4;
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	
	
	/**
	 * Returns the stored personal password hash ('p_p'), or null when missing, duplicated or
	 * without SE_VALUE.
	 */
	public String getPersonalPassword() {
		Cursor cursor = null;
		try {
		    cursor = db.query(false, "wlfr_settings", null, "SE_KEY = 'p_p'", null, null, null, null, null);
		    boolean passValueExists = false;
		    if(cursor != null && cursor.getCount() <= 1 && cursor.getCount() >= 1) {
		    	passValueExists = true;
		    } else {
		    	return null;
		    }
		    if(passValueExists && cursor.getCount() > 0) {
		    	cursor.moveToFirst();
		    }
		    int columnIndexValue = cursor.getColumnIndex("SE_VALUE");
		    if(columnIndexValue == -1) {
		    	return null;
		    }
		    return cursor.getString(cursor.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for password = ", e);
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Flattens a list into FileRow entries in display order: a row holding only the category
	 * title, then one row per active item with title, notes, quantity, measurement and checked
	 * flag.
	 */
	public List<FileRow> getAllCategoriesAndItems(String myListsLinkId) {
		Cursor myCursor = null;
		Cursor myCursor1 = null;
		List<FileRow> fileRows = new ArrayList<FileRow>();
		try {
			// Get all categories from database
			myCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			// No categories returns the empty list, not null.
			boolean istherecategoriesexists = false;
			if(myCursor != null && myCursor.getCount()>0) {
				istherecategoriesexists = true;
			}
			if(!istherecategoriesexists) {
				return fileRows;
			}
			myCursor.moveToFirst();
		    while( !myCursor.isAfterLast() ) {
		    	// Get category title
		    	String myCategoryTitle = myCursor.getString(myCursor.getColumnIndex("O_TITLE"));
		    	// Create filerow parent category
		    	FileRow fileRow = new FileRow();
		    	// Category rows leave the item null, which pasteListIntoList relies on to tell the
		    	// two kinds apart.
		    	fileRow.setCategory(myCategoryTitle);
		    	fileRows.add(fileRow);
		    	// Get category link id
		    	String myCategoryLinkId = myCursor.getString(myCursor.getColumnIndex("C_ID"));
		    	//  Get categories listitems of current category from the database
		    	myCursor.moveToNext();
		    	// The category cursor was already advanced, so the continue for an empty category
		    	// moves on correctly.
		    	myCursor1 = getAllItemsCursorInSortedOrder(myCategoryLinkId, 3);
		    	boolean isThereItemsExists = false;
		    	if(myCursor1 != null && myCursor1.getCount()>0) {
		    		isThereItemsExists = true;
		    	}
		    	if(!isThereItemsExists) {
		    		if(myCursor1 != null) myCursor1.close();
		    		continue;
		    	}
		    	myCursor1.moveToFirst();
		    	while( !myCursor1.isAfterLast() ) {
		    		ItemList itemList = extractListItemFromCursor(myCursor1);
		    		FileRow fileItemRow = new FileRow();
		    		fileItemRow.setItem(itemList.getTitle());
		    		fileItemRow.setMeasurementAmount(itemList.getMeasurementAmount());
		    		fileItemRow.setMeasurementUnit(itemList.getMeasurementUnit());
		    		fileItemRow.setNotes(itemList.getNotes());
		    		fileItemRow.setQuantity(itemList.getQuantity());
		    		// STATE 1 maps to checked, and anything else to unchecked.
		    		if(itemList.getState() == 1) {
		    			fileItemRow.setChecked(true);
		    		} else {
		    			fileItemRow.setChecked(false);
		    		}
		    		fileRows.add(fileItemRow);
		    		myCursor1.moveToNext();
		    	}
		    	myCursor1.close();
		    }
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
		} finally {
			if(null != myCursor && !myCursor.isClosed()) {
				myCursor.close();
			}
			if(null != myCursor1 && !myCursor1.isClosed()) {
				myCursor1.close();
			}
		}
		return fileRows;
	}
	
	/**
	 * Checks a typed password against the stored hash: null input is refused, no stored password
	 * grants access, and a match also refreshes the last-access time.
	 */
	public boolean authorizeUser(String unAuthPass) {
		if(unAuthPass == null) {
			return false;
		}
		// With no password set the app is open, so any non-null input passes.
		String dbHashedPassword = getPersonalPassword();
		if(dbHashedPassword == null) {
			return true;
		}
		// The typed text is hashed with GeneralUtility.md5 and compared with the stored string
		// exactly.
		String unHashedAuthPass = GeneralUtility.md5(unAuthPass);
		if(dbHashedPassword.equals(unHashedAuthPass)) {
			// Update last accessed time
			updateLastAccessed();
			return true;
		}
		return false;
	}
	
	/**
	 * Renames a list by row _id, stamping the title with the list's next delta; a missing list
	 * throws and is rolled back.
	 */
	public void updateListName(Long myListId, String newName) {
		db.beginTransaction();
		try {
			MyList myList = getMyList(myListId);
			String myListsLinkId = myList.getMyListsLinkId();
			long nextDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long nextModified = GeneralUtility.getCurrentTime();
			
			ContentValues newMyListValues = new ContentValues();
			newMyListValues.put("O_TITLE", newName);
			newMyListValues.put("O_TITLE_DELTA", nextDelta);
			newMyListValues.put("O_TITLE_LMD", nextModified);
			newMyListValues.put("ML_MAX_DELTA", nextDelta);
			// The counter is written even if no row matched this _id.
			db.update("wlfr_my_lists", newMyListValues, "_id = " + myListId, null);
			
			// The list's own counter is the one advanced, since the title is a list field.
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to update an list name with id =" + myListId, e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Stores a list's running edit counter; every edit path reads it, adds one, stamps rows, then
	 * calls this inside the same transaction.
	 */
	public void updateCurrentLatestClientDeltaWithoutTransaction(String myListsLinkId, long newDelta) {
		ContentValues updateMyListsValues = new ContentValues();
		updateMyListsValues.put("ML_CURR_LATEST_CLIENT_DELTA", newDelta);
		// The link id is embedded in quotes in the where text rather than bound as an argument.
		db.update("wlfr_my_lists", updateMyListsValues, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * Stores the highest local delta the server has confirmed; getSyncableContent only sends
	 * changes above it.
	 */
	public void updateClientDeltaSyncedWithServer(String myListsLinkId, long newDelta) {
		ContentValues updateMyListsValues = new ContentValues();
		updateMyListsValues.put("ML_CLIENT_DELTA_SYNC_SERVER", newDelta);
		db.update("wlfr_my_lists", updateMyListsValues, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * Stores the highest local delta included in an upload.
	 */
	public void updateClientDeltaSentToServer(String myListsLinkId, long newDelta) {
		ContentValues updateMyListsValues = new ContentValues();
		updateMyListsValues.put("ML_CLIENT_DELTA_SENT_SERVER", newDelta);
		db.update("wlfr_my_lists", updateMyListsValues, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * Puts a list on the clipboard, replacing any previous entry; copyOrMove 2 later means move
	 * and other values copy.
	 */
	public boolean copyOrMoveList(Long listId, int copyOrMove) {
		db.beginTransaction();
		try {
			// The clear runs inside the transaction, so if the list is missing the early return
			// rolls it back and the previous clipboard entry survives.
			clearCopyMoveTableWithException();
			MyList myList = getMyList(listId);
			// getMyList returns null for a missing row; false is returned then.
			if(myList == null) {
				return false;
			}
			String valueName = myList.getTitle();

			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", valueName);
			// Type 1 is what getPasteable maps to PasteableList.
			values.put("CM_TY", 1);
			values.put("CM_TY_ID", listId);
			db.insert("wlfr_copmov", null, values);
			db.setTransactionSuccessful();
			return true;
		} catch(Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Puts a category on the clipboard as type 2, replacing any previous entry; the previous entry
	 * survives if the category is missing.
	 */
	public boolean copyOrMoveCategory(Long categoryId, int copyOrMove) {
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();
			Category category = getCategory(categoryId);
			if(category == null) {
				return false;
			}
			String permanentCategoryName = category.getTitle();

			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", permanentCategoryName);
			values.put("CM_TY", 2);
			values.put("CM_TY_ID", categoryId);
			db.insert("wlfr_copmov", null, values);
			db.setTransactionSuccessful();
			return true;
		} catch(Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Puts an item on the clipboard as type 3, replacing any previous entry; the previous entry
	 * survives if the item is missing.
	 */
	public boolean copyOrMoveItem(Long itemId, int copyOrMove) {
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();
			ItemList item = getItem(itemId);
			if(item == null) {
				return false;
			}
			String valueName = item.getTitle();

			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", valueName);
			values.put("CM_TY", 3);
			values.put("CM_TY_ID", itemId);
			db.insert("wlfr_copmov", null, values);
			db.setTransactionSuccessful();
			return true;
		} catch(Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Copies a list under a unique " Copy" name, fills it with the source's categories and items,
	 * and places it right after the source; returns false if anything fails.
	 */
	public boolean duplicateList(Long myListIdToDuplicate) {
		db.beginTransaction();
		
		try {
			// Get the list to duplicate
			MyList fromDuplicateList = getMyList(myListIdToDuplicate);
			if(fromDuplicateList == null) {
				return false;
			}
			
			// Suffixes stack until free: "Party" becomes "Party Copy", then "Party Copy Copy" if
			// that exists too.
			String currentNameOfList = fromDuplicateList.getTitle();
			String newNameOfList = currentNameOfList + " Copy";
			// isListNameExists ignores case, so "party copy" also counts as taken.
			while(isListNameExists(newNameOfList)) {
				newNameOfList = newNameOfList + " Copy";
			}
			// Create a new MyList with input name
			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			// The new list sits at the end of the list order.
			MyList toMyList = getMyList(toMyListsLinkId);
			// Copy items from fromMyList to toMyList
			boolean result = pasteListIntoList(myListIdToDuplicate, toMyList.getId(), 1);
			if(!result) {
				return result;
			}
			// The nested pasteListIntoList, moveUpMyList and the list creation run their own
			// transactions inside this one; Android commits them only when this outer transaction
			// ends successfully, and an inner one ending without success makes the whole duplicate
			// roll back.
			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();
			// If the source was last, the next list is the new copy itself, so the loop below
			// stops at once.
			MyList nextMyList = getNextMyList(fromMyListOrder);
			int nextMyListOrder = nextMyList.getOrder();
			// Example: source at 2, next list at 3, copy at 6; the copy swaps upward until it
			// holds 3.
			while(toMyListOrder != nextMyListOrder && toMyListOrder > 0) {
				toMyListOrder = moveUpMyList(toMyList.getId());
			}
				
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to duplicate list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Copies a category as "<title> Copy" in the same list, copies its items, and places it right
	 * after the original; returns false on any failure.
	 */
	public boolean duplicateCategory(Long categoryIdToDuplicate) {
		db.beginTransaction();
		try {
			// Get the category with input category id
			Category fromCategory = getCategory(categoryIdToDuplicate);
			if(fromCategory == null) {
				return false;
			}
			
			String fromCategoryMyListsLinkId = fromCategory.getMyListsLinkId();
			
			String currentNameOfCategory = fromCategory.getTitle();
			// Only one " Copy" suffix is added; categories may share titles.
			String newNameOfCategory = currentNameOfCategory + " Copy";
			// Create a new category with input myListsLinkId and name
			String toCategoryLinkId = addNewCategory(fromCategoryMyListsLinkId, newNameOfCategory);
			// The new category is created at the end of the list's order.
			Category toCategory = getCategory(toCategoryLinkId);
			// Copy items from fromCategory to toCategory
			boolean result = pasteCategoryIntoCategory(categoryIdToDuplicate, toCategory.getId(), 1);
			if(!result) {
				return result;
			}
			int fromCategoryOrder = fromCategory.getOrder();
			int toCategoryOrder = toCategory.getOrder();
			// If the original was the last category, the next one is the copy itself and no move
			// is needed.
			Category nextCategory = getNextCategory(fromCategoryMyListsLinkId, fromCategoryOrder);
			int nextCategoryOrder = nextCategory.getOrder();
			// Each moveUpCategory runs a nested transaction and advances the counter, so the
			// placement adds one delta per swap.
			while(toCategoryOrder != nextCategoryOrder && toCategoryOrder > 0) {
				toCategoryOrder = moveUpCategory(toCategory.getId());
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Copies an item as "<title> Copy" with the same notes, quantity and measurement into the same
     * category, unchecked, and places it right after the original.
     */
    public boolean duplicateItem(Long itemIdToDuplicate) {
        db.beginTransaction();

        try {
            ItemList fromItem = getItem(itemIdToDuplicate);
            if (fromItem == null) {
                return false;
            }
            String fromItemCategoryLinkId = fromItem.getCategoryLinkId();
            String fromItemMyListsLinkId = fromItem.getMyListsLinkId();
            String currentNameOfItem = fromItem.getTitle();
            String newNameOfItem = currentNameOfItem + " Copy";
            // addNewItem commits a nested transaction inside this one, which finishes only when
            // this method's transaction ends.
            long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId, fromItemMyListsLinkId, fromItem.getNotes(),
                    fromItem.getQuantity(), fromItem.getMeasurementAmount(), fromItem.getMeasurementUnit());

            ItemList toItem = getItem(toItemId);
            int fromItemOrder = fromItem.getOrder();
            int toItemOrder = toItem.getOrder();

            // If the original was the last item, the next item is the copy itself, and the loop
            // does not run.
            ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
            int nextItemListOrder = nextItemList.getOrder();

            // One further delta covers all swaps.
            long newCurrentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId()) + 1;
            // Move the copy up until it sits right after the original item
            while (toItemOrder != nextItemListOrder && toItemOrder > 0) {
                // Each swap exchanges orders with the item above until the copy holds the order of
                // the original's old follower.
                toItemOrder = moveUpItemListWithoutTransaction(toItem.getId(), newCurrentLatestClientDelta);
            }
            updateCurrentLatestClientDeltaWithoutTransaction(nextItemList.getMyListsLinkId(), newCurrentLatestClientDelta);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a new password hash row and a last-access row set to now; updatePersonalPassword
     * changes an existing hash instead.
     */
    public void insertPersonalPassword(String hashedPassword) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("SE_KEY", "p_p");
            initialValues.put("SE_VALUE", hashedPassword);
            db.insert("wlfr_settings", null, initialValues);

            // Starting the last-access time now lets isAccessGranted pass immediately after
            // setting a password.
            ContentValues initialValues2 = new ContentValues();
            initialValues2.put("SE_KEY", "l_a");
            initialValues2.put("SE_VALUE", new Date().getTime());
            db.insert("wlfr_settings", null, initialValues2);

        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to insert password", e);
        }
    }

    /**
     * Replaces stored server settings with each non-empty argument, in one transaction; empty or
     * invalid arguments keep the stored values.
     */
    public void updateCloudSettings(String strTimeCheckInterval, String strTimeCheck, String strSync
            , String strCloudPassword, String strCreateAccount
            , String strForgotPassword, String strCloudLogin) {

        // All updates commit together or none do.
        db.beginTransaction();
        try {
            ContentValues initialValues = new ContentValues();

            // These are updates, not inserts, so a key absent from the table stays absent.
            if (GeneralUtility.isValid(strTimeCheckInterval)) {
                initialValues.put("SE_VALUE", strTimeCheckInterval.trim());
                db.update("wlfr_settings", initialValues, "SE_KEY = 'ts_i'", null);
            }

            if (GeneralUtility.isValid(strTimeCheck)) {
                ContentValues initialValue2 = new ContentValues();
                initialValue2.put("SE_VALUE", strTimeCheck);
                db.update("wlfr_settings", initialValue2, "SE_KEY = 'tsu'", null);
            }

            if (GeneralUtility.isValid(strSync)) {
                ContentValues initialValue3 = new ContentValues();
                initialValue3.put("SE_VALUE", strSync);
                db.update("wlfr_settings", initialValue3, "SE_KEY = 'ssu'", null);
            }

            if (GeneralUtility.isValid(strCloudPassword)) {
                ContentValues initialValue4 = new ContentValues();
                initialValue4.put("SE_VALUE", strCloudPassword);
                db.update("wlfr_settings", initialValue4, "SE_KEY = 'scp'", null);
            }

            if (GeneralUtility.isValid(strCreateAccount)) {
                ContentValues initialValue5 = new ContentValues();
                initialValue5.put("SE_VALUE", strCreateAccount);
                db.update("wlfr_settings", initialValue5, "SE_KEY = 'scu'", null);
            }

            if (GeneralUtility.isValid(strForgotPassword)) {
                ContentValues initialValue6 = new ContentValues();
                initialValue6.put("SE_VALUE", strForgotPassword);
                db.update("wlfr_settings", initialValue6, "SE_KEY = 'sfu'", null);
            }

            if (GeneralUtility.isValid(strCloudLogin)) {
                ContentValues initialValue7 = new ContentValues();
                initialValue7.put("SE_VALUE", strCloudLogin);
                db.update("wlfr_settings", initialValue7, "SE_KEY = 'slu'", null);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update cloud settings", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stamps the last-access time with now, but only while a personal password is set.
     */
    public void updateLastAccessed() {
        // Without a password there is nothing to time out, so the row is left alone.
        if (getPersonalPassword() != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("SE_VALUE", new Date().getTime());
                db.update("wlfr_settings", values, "SE_KEY = 'l_a'", null);
            } catch (Exception e) {
                Log.e("uc_settings_query", "Unable to update last accessed", e);
            }
        }
    }

    /**
     * Stores the list sort type; 0 and 1 sort by title and other values by the stored order.
     */
    public void updateMyListsSortType(int iSortOrder) {
        updateSortType("myl_s", iSortOrder);
    }

    public void updateCategorySortType(int iSortOrder) {
        updateSortType("c_s", iSortOrder);
    }

    public void updateItemSortType(int iSortOrder) {
        updateSortType("i_s", iSortOrder);
    }

    /**
     * Stores the default measurement unit index as the setting's value.
     */
    public void updateDefaultMeasurementUnitIndex(int iListTypeIndex) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", iListTypeIndex);
            db.update("wlfr_settings", values, "SE_KEY = 'l_mu'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        }
    }

    /**
     * Stores the next beta time as milliseconds.
     */
    public void updateBetaValue(long ibeta) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Long.valueOf(ibeta));
            db.update("wlfr_settings", values, "SE_KEY = 'beta'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update beta value", e);
        }
    }

    /**
     * Generic writer for the sort-type keys; only updates an existing row.
     */
    public void updateSortType(String strSortType, int iSortOrder) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", iSortOrder);
            // The key is embedded in quotes in the where text.
            db.update("wlfr_settings", values, "SE_KEY = '" + strSortType + "'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        }
    }

    /**
     * Replaces the cloud username and password and renames every share row of the old username to
     * the new one, all in one transaction.
     */
    public void updateUsernamePassword(String strUsername, String strPassword) {
        db.beginTransaction();
        try {
            // Only the current user's own rows take the new email; other users' rows keep theirs.
            String oldUsername = getUsername();
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", strUsername);
            // The old name was read before this update, since it is needed to find the share rows.
            db.update("wlfr_settings", values, "SE_KEY = 'u'", null);

            ContentValues values2 = new ContentValues();
            values2.put("SE_VALUE", strPassword);
            db.update("wlfr_settings", values2, "SE_KEY = 'p'", null);

            ContentValues values3 = new ContentValues();
            values3.put("UL_EMAIL_ID", strUsername);
            // Share rows of other emails are untouched.
            db.update("wlfr_user_list", values3, "UL_EMAIL_ID = ?", new String[] { oldUsername });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces only the stored cloud password; the username and share rows are untouched.
     */
    public void updateCloudPassword(String strPassword) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", strPassword);
            db.update("wlfr_settings", values, "SE_KEY = 'p'", null);


            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the checked behaviour read by getAllItemsCursorInSortedOrder.
     */
    public void updateCheckedBehavior(int iCheckedBehavior) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", iCheckedBehavior);
            db.update("wlfr_settings", values, "SE_KEY = 'i_cb'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        }
    }

    /**
     * Stamps the backup setting with now in milliseconds.
     */
    public void updateLastBackup() {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", new Date().getTime());
            db.update("wlfr_settings", values, "SE_KEY = 'l_b'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update last backup", e);
        }
    }

    /**
     * Stores the time of the last server time check, which isItTimeToCheckTime compares with the
     * clock.
     */
    public void updateLastTimeCheck(long lTime) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", lTime);
            db.update("wlfr_settings", values, "SE_KEY = 'l_ts'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update last time check", e);
        }
    }

    /**
     * Replaces the stored password hash; the caller supplies the already hashed value.
     */
    public void updatePersonalPassword(String password) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", password);
            db.update("wlfr_settings", values, "SE_KEY = 'p_p'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update password", e);
        }
    }

    /**
     * Stores a new export folder path.
     */
    public void updateExportPath(String exportPath) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", exportPath);
            db.update("wlfr_settings", values, "SE_KEY = 'ex_p'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Exception while trying to update new export path in settings " + exportPath, e);
        }
    }

    /**
     * Removes both the hash and the last-access time, so isPasswordSet becomes false and
     * isAccessGranted true.
     */
    public void clearPersonalPassword() {
        try {
            db.delete("wlfr_settings", "SE_KEY = 'p_p'", null);
            db.delete("wlfr_settings", "SE_KEY = 'l_a'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to clear password", e);
        }
    }

    /**
     * Creates an empty list and logs rather than rethrowing any failure.
     */
    public void createNewEmptyList(String newListName) {
        try {
            createNewEmptyListWithException(newListName);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + newListName, e);
        }
    }

    /**
     * Creates the list and the creator's share row with no transaction of its own, returning the
     * new list guid.
     */
    public String createNewEmptyListWithException(String newListName) {
        return dbOpenHelper.addNewListWithoutTransaction(newListName, db);
    }

    /**
     * Returns the last-access time in milliseconds, or -1 when missing, duplicated or unreadable.
     */
    public long getLastAccessed() {
        Cursor results = null;
        try {
            results = db.query(false, "wlfr_settings", null, "SE_KEY = 'l_a'", null, null, null, null, null);
            if (results == null || results.getCount() > 1 || results.getCount() < 1) {
                return -1L;
            }
            if (results.getCount() > 0) {
                results.moveToFirst();
            }
            int columnIndex = results.getColumnIndex("SE_VALUE");
            if (columnIndex == -1) {
                return -1L;
            }
            return results.getLong(results.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for last accessed = ", e);
        } finally {
            if (results != null && !results.isClosed()) {
                results.close();
            }
        }
        return -1L;
    }


    /**
     * With a password set, access lasts while the last access is recent; without a password access
     * is granted.
     */
    public boolean isAccessGranted() {
        if (getPersonalPassword() != null) {
            long ltime = getLastAccessed();
            // An unknown last access means the user must enter the password again.
            if (ltime == -1L) {
                return false;
            }
            long now = (new Date()).getTime();
            // Access expires five minutes after the last access
            return now - ltime < 300000;
        }
        return true;
    }

    /**
     * Sets one item's STATE (1 checked, 0 unchecked) and advances its list's counter in one
     * transaction.
     */
    public void updateItemStatus(Long itemId, int iState) {
        db.beginTransaction();
        try {
            ItemList itemList = getItem(itemId);
            String myListsLinkId = itemList.getMyListsLinkId();
            // The current counter plus one becomes the delta; a missing item throws on the line
            // above and is rolled back.
            long cMaxDelta = getCurrentLatestClientDelta(myListsLinkId);

            long newCurrentLatestClientDelta = cMaxDelta + 1;
            long lmd = GeneralUtility.getCurrentTime();

            ContentValues values = new ContentValues();
            values.put("STATE", iState);
            values.put("STATE_DELTA", newCurrentLatestClientDelta);
            values.put("STATE_LMD", lmd);
            values.put("I_MAX_DELTA", newCurrentLatestClientDelta);
            db.update("wlfr_list", values, "_id = " + itemId, null);

            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to update an item with id =" + itemId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces any same-named list with a fresh import from a raw resource; returns true when the
     * import call returned.
     */
    public boolean populateFactoryList(int rawId, String listName) {
                /* Check for lists existence */
        try {
            /*
             * if it exists, then it deletes it
             */
            if (isListNameExists(listName)) {
                // The same-named list is soft-deleted first, so its removal can be synced.
                deleteListWithListName(listName);
            }
            // prepopulateDb logs its own read errors, so a true result does not prove rows were
            // imported.
            dbOpenHelper.prepopulateDb(db, rawId, listName);
            return true;
        } catch (Exception e) {
            Log.e("uc_cat_update", "Unable to import list ", e);
        }
        return false;
    }

    /**
     * True when an active, permitted list has this title, ignoring case; a query error also
     * answers true.
     */
    public boolean isListNameExists(String listName) {
        Cursor results = null;
        try {
            // COLLATE NOCASE applies to the title comparison, so "Party" matches "party".
            results = db.query(false, "wlfr_my_lists", null, "O_TITLE = ? COLLATE NOCASE "
                    + " and O_STATUS = 1" + " and ML_PERMIT = 1", new String[] { String.valueOf(listName) },
                    null, null, null, null);
            if (results == null || results.getCount() < 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
            // Treating errors as "exists" keeps callers such as duplicateList from reusing a name
            // they could not check.
            return true;
        } finally {
            if (results != null && !results.isClosed()) {
                results.close();
            }
        }
    }

    /**
     * True only when the current user has a share row for the list with owner status 1, as the
     * list's creator receives.
     */
    public boolean amIListOwner(String strMyListsId) {
        String currentUser = getUsername();
        UserList userList = getUserList(currentUser, strMyListsId);
        // A missing share row means not owner.
        if (userList != null && userList.getOwnerStatus() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Imports a CSV file as a list, replacing any same-named list; returns whether the import
     * succeeded.
     */
    public boolean populatePersonalList(String inputFileName, String listname) {
        boolean isSuccessful = false;
        try {
            // The file is opened first, so a missing one leaves a same-named list in place.
            FileReader fr = new FileReader(inputFileName);
            // The file was opened on the line above, so a missing file throws before the existing
            // list is deleted.
            if (isListNameExists(listname)) {
                deleteListWithListName(listname);
            }
            // The import runs without a transaction; a bad line returns false with the rows read
            // so far left in place.
            isSuccessful = dbOpenHelper.insertListFromReader(fr, listname, db);
        } catch (Exception e) {
            Log.e("uc_fileio", "Error while reading the input file", e);
        }

        return isSuccessful;
    }

    /**
     * Exposes the nested helper's default export path.
     */
    public static String getDefaultExternalStorageDirectory() {
        return DBOpenHelper.getDefaultExternalStorageDirectory();
    }

    /**
     * Owns schema creation, version upgrades, seeding of settings and the CSV import that fills
     * lists.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        /**
         * Used to open the raw resources during seeding and import.
         */
        private Context context;

        /**
         * Passes name and version straight to SQLiteOpenHelper, which opens lazily on the first
         * getWritableDatabase.
         */
        public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        /**
         * Builds the six tables and their indexes, seeds the settings, and imports two starter
         * lists; an SQLException is logged, not rethrown.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                //Copy Move table
                db.execSQL("CREATE TABLE wlfr_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
                // Settings are free key/value rows; nothing keeps keys unique, so the single-row
                // getters treat duplicates as missing.
                db.execSQL("CREATE TABLE wlfr_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
                // Each list field has a _DELTA (the list counter when it last changed locally) and
                // an _LMD (time of the change) that sync compares.
                db.execSQL("CREATE TABLE wlfr_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
                // C_ID is the category's guid and ML_ID links it to its list.
                db.execSQL("CREATE TABLE wlfr_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
                // The REAL defaults on I_QTY and I_MSR_A give new rows the no-value marker when no
                // quantity or amount is given.
                db.execSQL("CREATE TABLE wlfr_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
                // One row per person per list; UL_O_STATUS 1 marks the owner and UL_STATUS 2 a
                // removed share.
                db.execSQL("CREATE TABLE wlfr_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");

                //Indices for Settings Table
                db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON wlfr_settings (SE_KEY ASC);");

                //Indices for My Lists Table
                db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON wlfr_my_lists (ML_ID ASC);");

                // The delta indexes support the sync queries that filter on max delta.
                db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON wlfr_my_lists (ML_MAX_DELTA ASC);");

                db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON wlfr_my_lists (O_TITLE ASC);");

                db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON wlfr_my_lists (ML_ORDER ASC);");

                db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON wlfr_my_lists (O_STATUS ASC);");

                db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON wlfr_my_lists (ML_PERMIT ASC);");

                db.execSQL("CREATE INDEX LIST_ITEMS_CAT_LINK_IX ON wlfr_list (C_ID ASC);");

                db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON wlfr_list (I_MAX_DELTA ASC);");

                db.execSQL("CREATE INDEX LIST_ITEMS_STATE_IX ON wlfr_list (STATE ASC);");

                db.execSQL("CREATE INDEX LIST_ITEMS_ORDER_IX ON wlfr_list (I_ORDER ASC);");

                db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON wlfr_list (ML_ID ASC);");

                db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON wlfr_list (O_TITLE ASC);");

                db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON wlfr_list (I_NOTES ASC);");

                db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON wlfr_list (I_STATUS ASC);");

                db.execSQL("CREATE INDEX CAT_MAX_DELTA_IX ON wlfr_category (C_MAX_DELTA ASC);");

                db.execSQL("CREATE INDEX CAT_ORDER_IX ON wlfr_category (C_ORDER ASC);");

                db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON wlfr_category (ML_ID ASC);");

                db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON wlfr_category (O_TITLE ASC);");

                db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON wlfr_category (C_ID ASC);");

                db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON wlfr_category (O_STATUS ASC);");

                db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON wlfr_user_list (UL_EMAIL_ID ASC);");

                db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON wlfr_user_list (ML_ID ASC);");

                db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON wlfr_user_list (UL_MAX_DELTA ASC);");

                db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON wlfr_user_list (UL_ORDER ASC);");

                // Settings must be seeded first: the list import writes a share row using the 'u'
                // username setting.
                prepopulateSettingsTable(db);
                // Each import creates a list through insertListFromReader with its own delta
                // counter starting at 1.
                prepopulateDb(db, R.raw.help, "Help");
                prepopulateDb(db, R.raw.weddingplanner, "Wedding List");
            } catch (SQLException e) {
                Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
            }
        }

		/**
		 * Inserts the six server endpoint settings read by the cloud URL getters.
		 */
		public void prepopulateSettingsTableWithCloudServerUrls(final SQLiteDatabase db){
            ContentValues initialValuesSlu= new ContentValues();
            initialValuesSlu.put("SE_KEY", "slu");
            initialValuesSlu.put("SE_VALUE", "https://sync.example/SyncServer/account/login");
            db.insert("wlfr_settings", null, initialValuesSlu);

            ContentValues initialValuesSVU= new ContentValues();
            initialValuesSVU.put("SE_KEY", "sfu");
            initialValuesSVU.put("SE_VALUE", "https://sync.example/SyncServer/account/forgotPassword");
            db.insert("wlfr_settings", null, initialValuesSVU);

            ContentValues initialValuesScu= new ContentValues();
            initialValuesScu.put("SE_KEY", "scu");
            initialValuesScu.put("SE_VALUE", "https://sync.example/SyncServer/account/createAccount");
            db.insert("wlfr_settings", null, initialValuesScu);

            ContentValues initialValuesScp= new ContentValues();
            initialValuesScp.put("SE_KEY", "scp");
            initialValuesScp.put("SE_VALUE", "https://sync.example/SyncServer/account/changePassword");
            db.insert("wlfr_settings", null, initialValuesScp);

            ContentValues initialValuesSSU= new ContentValues();
            initialValuesSSU.put("SE_KEY", "ssu");
            initialValuesSSU.put("SE_VALUE", "https://sync.example/SyncServer/sync/sync");
            db.insert("wlfr_settings", null, initialValuesSSU);

            ContentValues initialValuesTSU= new ContentValues();
            initialValuesTSU.put("SE_KEY", "tsu");
            initialValuesTSU.put("SE_VALUE", "http://sync.example/SyncServer/time/time");
            db.insert("wlfr_settings", null, initialValuesTSU);

		}

		/**
		 * Value 3 reaches the default branch, so by default items of both states are shown.
		 */
		public void prepopulateSettingsTableWithCheckedBehavior(final SQLiteDatabase db){
			ContentValues initialValuesCheckedBehavior= new ContentValues();
			initialValuesCheckedBehavior.put("SE_KEY", "i_cb");
			initialValuesCheckedBehavior.put("SE_VALUE", 3);
			db.insert("wlfr_settings", null, initialValuesCheckedBehavior);
		}

		/**
		 * Seeds the beta setting that isAppBetaExpired compares against the clock.
		 */
		public void prepopulateSettingsTableWithBetaFlag(final SQLiteDatabase db){

			ContentValues initialValues= new ContentValues();

			initialValues.put("SE_KEY", "beta");
            initialValues.put("SE_VALUE", "1416027600000");
			db.insert("wlfr_settings", null, initialValues);
		}

        /**
         * Seeds placeholder credentials; getCloudSyncStatus reports the TEMP user as 1 until real
         * ones are stored.
         */
        public void prepopulateSettingsTableWithUserNamePassword(final SQLiteDatabase db){

            ContentValues initialValues= new ContentValues();

            //this is a temporary username to trigger a cloud login.
            initialValues.put("SE_KEY", "u");
            initialValues.put("SE_VALUE", "TEMP");
            db.insert("wlfr_settings", null, initialValues);

            ContentValues initialValuesP= new ContentValues();

            //this is a temporary password.
            initialValuesP.put("SE_KEY", "p");
            initialValuesP.put("SE_VALUE", "TEMPPASS");
            db.insert("wlfr_settings", null, initialValuesP);
        }

		/**
		 * Value 2 for all three keys selects the user-arranged order in the sorted cursors.
		 */
		public void prepopulateSettingsTableWithSortTypes(final SQLiteDatabase db){

			ContentValues initialValues1= new ContentValues();
			initialValues1.put("SE_KEY", "myl_s");
			initialValues1.put("SE_VALUE", 2);
			db.insert("wlfr_settings", null, initialValues1);
		
			ContentValues initialValues2= new ContentValues();
			initialValues2.put("SE_KEY", "c_s");
			initialValues2.put("SE_VALUE", 2);
			db.insert("wlfr_settings", null, initialValues2);
			
			ContentValues initialValues3= new ContentValues();
			initialValues3.put("SE_KEY", "i_s");
			initialValues3.put("SE_VALUE", 2);
			db.insert("wlfr_settings", null, initialValues3);
		
		}

		/**
		 * Seeds the default measurement unit index as text.
		 */
		public void prepopulateSettingsTableWithDefaultMeasurementUnit(final SQLiteDatabase db){
			ContentValues initialValues= new ContentValues();

			initialValues.put("SE_KEY", "l_mu");
			initialValues.put("SE_VALUE", "13");
			db.insert("wlfr_settings", null, initialValues);
		}

		/**
		 * Builds the default export folder under external storage.
		 */
		public static String getDefaultExternalStorageDirectory(){
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			dir = dir + "/solsavio/";
			return dir;
		}

		/**
		 * Seeds the export folder that getCurrentExportPath returns.
		 */
		public void prepopulateSettingsTableWithExportLocation(final SQLiteDatabase db){
			ContentValues initialValues= new ContentValues();
			String solsavioPath= getDefaultExternalStorageDirectory();
			initialValues.put("SE_KEY", "ex_p");
			initialValues.put("SE_VALUE", solsavioPath);
			db.insert("wlfr_settings", null, initialValues);
		}

		/**
		 * Seeds the backup setting with a future time, as the existing comment says.
		 */
		public void prepopulateSettingsTableWithLastBackupTime(final SQLiteDatabase db){
			ContentValues initialValues= new ContentValues();
			initialValues.put("SE_KEY", "l_b");
			//one week from now
			long backupTime= new Date().getTime()+604800000L;
			initialValues.put("SE_VALUE", backupTime);
			db.insert("wlfr_settings", null, initialValues);
		}

        /**
         * Seeds the last check as -1 so isItTimeToCheckTime is due at once, and the interval in
         * milliseconds.
         */
        public void prepopulateSettingsTableWithTimeCheckValues(final SQLiteDatabase db){
            ContentValues initialValuesLTS= new ContentValues();
            initialValuesLTS.put("SE_KEY", "l_ts");
            //set it to start immediately
            initialValuesLTS.put("SE_VALUE", -1);
            db.insert("wlfr_settings", null, initialValuesLTS);
            ContentValues initialValuesTSI= new ContentValues();
            initialValuesTSI.put("SE_KEY", "ts_i");

            //two days
            initialValuesTSI.put("SE_VALUE", 172800000L);
            db.insert("wlfr_settings", null, initialValuesTSI);
        }

		/**
		 * Seeding inserts unconditionally; running it twice would duplicate keys, and the
		 * single-row getters would then read them as missing.
		 */
		public void prepopulateSettingsTable(final SQLiteDatabase db){
			try{
				
				//Add exported file location key
				prepopulateSettingsTableWithExportLocation(db);

				//add next backup week period
				prepopulateSettingsTableWithLastBackupTime(db);
				
				//insertion of sort order records in settings table
				prepopulateSettingsTableWithSortTypes(db);

				//insertion of default measurement unit for list item
				prepopulateSettingsTableWithDefaultMeasurementUnit(db);
				
				prepopulateSettingsTableWithCheckedBehavior(db);

				prepopulateSettingsTableWithBetaFlag(db);

                //temporary username password for cloud sync.
                prepopulateSettingsTableWithUserNamePassword(db);

                //last time server transaction and interval params
                prepopulateSettingsTableWithTimeCheckValues(db);

                //services
                prepopulateSettingsTableWithCloudServerUrls(db);

			}catch (Exception e) {
				Log.e("uc_oncreate", "Error while creating settings table", e);
			}
		}

		/**
		 * Inserts a record into my list table whenever called.
		 * @param listName name of list to be inserted
		 * @param db database object
		 * @return link id of the new list
		 */
		public String addNewListWithoutTransaction(final String listName, final SQLiteDatabase db){
			
			//Getting max my list view table
			final int maxMyListOrder = getMaxMyListsOrder(db)+1;

			//get linkID for my lists
			String myListLinkId= GeneralUtility.getUUID();

			// The creation time stamps every LMD column of the new list and share row.
			long crDate = GeneralUtility.getCurrentTime();

			//generate my lists
			final ContentValues mlValue= new ContentValues();

			//my lists link id
			mlValue.put("ML_ID", myListLinkId);

            // The counter starts at 1 while the sent and synced marks start at 0, so the first
            // sync sends every field stamped 1.
            mlValue.put("ML_CURR_LATEST_CLIENT_DELTA", 1);
            // A synced mark of 0 makes getSyncableContent treat the whole new list as changed.
            mlValue.put("ML_CLIENT_DELTA_SENT_SERVER", 0);
            mlValue.put("ML_CLIENT_DELTA_SYNC_SERVER", 0);
            mlValue.put("ML_SERVER_DELTA", 0);
            mlValue.put("ML_MAX_DELTA", 1);

            //Add list title and corresponding delta and lmd value
			mlValue.put("O_TITLE", listName);
			mlValue.put("O_TITLE_DELTA", 1);
			mlValue.put("O_TITLE_LMD", crDate);

			//Add list status and corresponding delta and lmd value
			mlValue.put("O_STATUS", 1);
			mlValue.put("O_STATUS_DELTA", 1);
			mlValue.put("O_STATUS_LMD", crDate);

			//put order into my lists table
			mlValue.put("ML_ORDER", maxMyListOrder);

			//make permit as 1
			mlValue.put("ML_PERMIT", 1);

			//insert row into my lists table
			db.insert("wlfr_my_lists", null, mlValue);

			//generate user list for new list
			final ContentValues ulValue= new ContentValues();

			//user email id
			ulValue.put("UL_EMAIL_ID", getUsername(db));

			//my list link id foreign key
			ulValue.put("ML_ID", myListLinkId);

			//maximum delta
			ulValue.put("UL_MAX_DELTA", 1);

			//user list order
			ulValue.put("UL_ORDER", maxMyListOrder);
			// The share row's order mirrors ML_ORDER; that is the order sync sends.
			ulValue.put("UL_ORDER_DELTA", 1);
			ulValue.put("UL_ORDER_LMD", crDate);

			//o status delta
			ulValue.put("UL_O_STATUS", 1);
			// Owner status 1 marks the creator as owner for amIListOwner.
			ulValue.put("UL_O_STATUS_DELTA", 1);
			ulValue.put("UL_O_STATUS_LMD", crDate);

			//status delta
			ulValue.put("UL_STATUS", 1);
			ulValue.put("UL_STATUS_DELTA", 1);
			ulValue.put("UL_STATUS_LMD", crDate);

			//appid delta
			ulValue.put("UL_APP_ID", 55);
			ulValue.put("UL_APP_ID_DELTA", 1);
			ulValue.put("UL_APP_ID_LMD", crDate);

			// The share row is inserted after the list row; neither insert is in a transaction
			// here.
			db.insert("wlfr_user_list", null, ulValue);

			return myListLinkId;

		}

        /**************
         * Getting max my lists table order to insert new list order
         * @param db database instance
         */
        private int getMaxMyListsOrder(final SQLiteDatabase db){

            // Returns the highest ML_ORDER over every list row, deleted or hidden ones included,
            // or 0 when there are none.
            Cursor c= null;
            try{
                // Descending with limit 1 returns the maximum row.
                c = db.query(false, "wlfr_my_lists", null, null, null, null, null, "ML_ORDER DESC ","1");
                if (c == null || c.getCount() < 1) {
                    return 0;
                }
                if(c.getCount()>0) {
                    c.moveToFirst();
                }
                return c.getInt(c.getColumnIndex("ML_ORDER"));
            } catch (Exception e) {
                Log.e("uc_mylists_query", "Unable to query for maximum my lists order ", e);
            }finally{
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return 0;
        }

        /**************
         * Getting the stored username from the settings table
         * @param db database instance
         */
        private String getUsername(final SQLiteDatabase db){

            // Reads the 'u' setting; null when missing, duplicated or unreadable.
            Cursor c= null;
            try{
                c = db.query(false, "wlfr_settings", null, "SE_KEY = 'u'", null, null, null, null, null);
                if (c == null || c.getCount() > 1 || c.getCount()<1) {
                    return null;
                }
                if(c.getCount()>0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            } catch (Exception e) {
                Log.e("uc_settings_query", "Unable to query for username ", e);
            }finally{
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Reads CSV lines into a new list: column 0 starts a category; otherwise column 1 is an
         * item name, 2 the checked flag, 3 notes, 4 quantity, 5 measurement amount, 6 unit.
         * Returns false on a read error or on a line with neither.
         */
        public boolean insertListFromReader(final Reader listReader, final String listName, final SQLiteDatabase db){

			// Closed in finally, which also closes the wrapped reader.
			CsvReader csvReader=null;

			try{

				// The list is created before any line is read, so even an empty file leaves an
				// empty list.
				csvReader = new CsvReader(listReader);

				//first add new list
				final String listLinkId=addNewListWithoutTransaction(listName, db);

				// The guid comes from GeneralUtility.getUUID and is checked before use.
				if(listLinkId==null){
					return false;
				}

				//initialize category link id
				String categoryLinkId=null;

				//list item order within category
				int itemOrder= 1;

				//category order within my lists
				int categoryOrder = 1;

				//reading contents and inserting category items
				while (true) {
					// readNext returns null at end of input, which ends the loop.
					String[] nextLine = csvReader.readNext();

					//end of file condition null when no more lines
					if (nextLine == null) {
						break;
					}

					//strings to hold category, itemname, quantity, measurement unit and checked status
					String lineCatItemName=null, lineItemName=null, lineCheckedStatus=null, lineItemNotes=null, lineQuantity=null, lineMeasurementAmount=null, lineMeasurementUnit=null;

					//header line is skipped
					if (nextLine.length>0){
						// A first cell reading "category" in any case is taken as a header and
						// skipped.
						if(nextLine[0].toLowerCase().trim().equals("category")){
							continue;
						}
					}

					//if length of array is more than 0, category will be at 0
					if(nextLine.length>0 && !nextLine[0].trim().equals("")){
						// A non-empty first cell makes the line a category; its other cells are
						// ignored.
						lineCatItemName=nextLine[0].trim();

					//if length of line is more than 1, name will be at 1
					}else{
						// Example: ",Roses,y,,12" gives an item named Roses, checked, quantity 12.
						if(nextLine.length>1 && !nextLine[1].trim().equals("")){
							lineItemName = nextLine[1].trim();

							//if checked line exits
							if (nextLine.length>2 && !nextLine[2].trim().equals("")) {
								lineCheckedStatus=nextLine[2].trim();
							}
							if (nextLine.length>3 && !nextLine[3].trim().equals("")) {
								lineItemNotes=nextLine[3].trim();
							}
							if (nextLine.length>4 && !nextLine[4].trim().equals("")) {
								lineQuantity=nextLine[4].trim();
							}

							if (nextLine.length>5 && !nextLine[5].trim().equals("")) {
								lineMeasurementAmount=nextLine[5].trim();
							}
							if (nextLine.length>6 && !nextLine[6].trim().equals("")) {
								lineMeasurementUnit=nextLine[6].trim();
							}
						}else{
							// A line with both the first two cells empty stops the import, leaving
							// the rows already inserted.
							return false;
						}
					}

					//if category line read, insert record into category table
					if (lineCatItemName!=null){

						//get linkID for categories.
						categoryLinkId= GeneralUtility.getUUID();

						// Each category gets a new guid that the following item lines reference.
						String categoryTitle=lineCatItemName;

						long categoryTime = GeneralUtility.getCurrentTime();

						final ContentValues categoryValues = new ContentValues();
						categoryValues.put("O_TITLE", categoryTitle);
						categoryValues.put("O_TITLE_DELTA", 1);
						categoryValues.put("O_TITLE_LMD", categoryTime);
						// Categories are numbered 1, 2, 3 in file order.
						categoryValues.put("C_ORDER", categoryOrder);
						categoryValues.put("C_ORDER_DELTA", 1);
						categoryValues.put("C_ORDER_LMD", categoryTime);

						//increment category order
						categoryOrder++;

						categoryValues.put("C_ID", categoryLinkId);
						categoryValues.put("ML_ID", listLinkId);
						categoryValues.put("ML_ID_DELTA", 1);
						categoryValues.put("ML_ID_LMD", categoryTime);
						// Every imported field carries delta 1, matching the new list's counter of
						// 1.
						categoryValues.put("C_MAX_DELTA", 1);
						categoryValues.put("ML_ID_DELTA", 1);
						categoryValues.put("ML_ID_LMD", categoryTime);
						categoryValues.put("O_STATUS", 1);
						categoryValues.put("O_STATUS_DELTA", 1);
						categoryValues.put("O_STATUS_LMD", categoryTime);
						// Imported rows carry their own CREATED_BY marker, different from the one
						// used for rows created in the app.
						categoryValues.put("CREATED_BY", "_solsavio");
						db.insert("wlfr_category", null, categoryValues);

						//reset item order
						itemOrder = 1;

					//if item line read, insert record into list items
					}else{
						if(lineItemName!=null){

							//unique list item link id
							String listItemLinkId= GeneralUtility.getUUID();

							String listItemName=lineItemName;

							boolean isChecked=false;
							// Only a lowercase "y" marks an item checked; "Y" or "yes" leave it
							// unchecked.
							if ("y".equals(lineCheckedStatus)){
								isChecked=true;
							}

							long currentTimeMillisDecimal = GeneralUtility.getCurrentTime();

							final ContentValues initialValues = new ContentValues();

							initialValues.put("I_MAX_DELTA", 1);

							// An item before any category line gets a null categoryLinkId here.
							initialValues.put("C_ID", categoryLinkId);

                            initialValues.put("C_ID_DELTA", 1);
                            initialValues.put("C_ID_LMD", currentTimeMillisDecimal);

                            initialValues.put("ML_ID", listLinkId);
                            initialValues.put("ML_ID_DELTA", 1);
                            initialValues.put("ML_ID_LMD", currentTimeMillisDecimal);

							//LIST ITEM LINK ID
							initialValues.put("I_ID", listItemLinkId);

							//list item state
							int listItemState;
							if(isChecked){
								listItemState = 1;
							}else{
								listItemState = 0;
							}
							initialValues.put("STATE", listItemState);
							initialValues.put("STATE_DELTA", 1);
							initialValues.put("STATE_LMD", currentTimeMillisDecimal);

							//LIST ITEM ORDER
							initialValues.put("I_ORDER", itemOrder);
							initialValues.put("I_ORDER_DELTA", 1);
							initialValues.put("I_ORDER_LMD", currentTimeMillisDecimal);
							
							// Item orders restart at 1 after each category line.
							itemOrder++;
							
							//LIST ITEM TITLE
							initialValues.put("O_TITLE", listItemName);
							initialValues.put("O_TITLE_DELTA", 1);
							initialValues.put("O_TITLE_LMD", currentTimeMillisDecimal);
							initialValues.put("CREATED_BY", "_solsavio");
							
							// Notes present get delta 1; absent notes get delta 0 and LMD 0.
							if (GeneralUtility.isValid(lineItemNotes)){
								initialValues.put("I_NOTES", lineItemNotes);
								initialValues.put("I_NOTES_DELTA", 1);
								initialValues.put("I_NOTES_LMD", currentTimeMillisDecimal);
							}else{
								// A delta of 0 is not above the starting synced mark of 0, so an
								// empty field is not sent at the first sync.
								initialValues.put("I_NOTES_DELTA", 0);
								initialValues.put("I_NOTES_LMD", 0);
							}
							
							// The quantity column takes whatever GeneralUtility.getFloatValue
							// returns, even for empty text; only its delta depends on the text
							// being valid.
							float floatForQty=GeneralUtility.getFloatValue(lineQuantity);
							initialValues.put("I_QTY", floatForQty);
							
							// Validity is checked on the text here but on the parsed float for the
							// amount below.
							if (GeneralUtility.isValid(lineQuantity)){
								initialValues.put("I_QTY_DELTA", 1);
								initialValues.put("I_QTY_LMD", currentTimeMillisDecimal);
							}else{
								initialValues.put("I_QTY_DELTA", 0);
								initialValues.put("I_QTY_LMD", 0);
							}	
							
							// The amount is stored only when the parsed value passes
							// GeneralUtility.isValid; otherwise the column keeps its schema
							// default.
							float floatForMeasurementAmount=GeneralUtility.getFloatValue(lineMeasurementAmount);
							
							//check if valid measurement amount and set to db accordingly.
							if (GeneralUtility.isValid(floatForMeasurementAmount)){
								initialValues.put("I_MSR_A", floatForMeasurementAmount);
								initialValues.put("I_MSR_A_DELTA", 1);
								initialValues.put("I_MSR_A_LMD", currentTimeMillisDecimal);
								
								//measurement unit only if amount not null
								if(GeneralUtility.isValid(lineMeasurementUnit)){
									initialValues.put("I_MSR_U", lineMeasurementUnit);
									initialValues.put("I_MSR_U_DELTA", 1);
									initialValues.put("I_MSR_U_LMD", currentTimeMillisDecimal);
								}else{
									initialValues.put("I_MSR_U_DELTA", 0);
									initialValues.put("I_MSR_U_LMD", 0);
								}
							}else{
								initialValues.put("I_MSR_A_DELTA", 0);
								initialValues.put("I_MSR_A_LMD", 0);
								initialValues.put("I_MSR_U_DELTA", 0);
								initialValues.put("I_MSR_U_LMD", 0);
							}									
							
							//AVAILABILITY STATUS	
							initialValues.put("I_STATUS", 1);
							initialValues.put("I_STATUS_DELTA", 1);
							initialValues.put("I_STATUS_LMD", currentTimeMillisDecimal);

							db.insert("wlfr_list", null, initialValues);
							
						}else{
							// Reached only if neither a category nor an item name was set.
							return false;
						}
					}

				}//end of csv reader while loop

			}catch (Exception e){
				Log.e("uc_fileio", "Error while reading the input file", e);
				return false;
			}finally {
				if(csvReader != null) {
					try {
						csvReader.close();
					} catch(IOException ignored) {
					}
				}
			}

			return true;
		}

		// Reads a list from a raw resource and inserts it under the given list name
		public void prepopulateDb(SQLiteDatabase db, int resourceId, String defaultListName) {
			InputStream inputStream = null;
			BufferedReader reader = null;
			try {
				// The helper's own context opens the resource, so this also works during onCreate.
				inputStream = context.getResources().openRawResource(resourceId);
				reader = new BufferedReader(new InputStreamReader(inputStream), 1016688 );
				insertListFromReader(reader, defaultListName, db);
			} catch (Exception ex) {
				Log.e("uc_fileio", "Error while reading the input file", ex);
			} finally {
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
			// Upgrades a version 4 schema to 5: adds delta and LMD columns, creates the share
			// table filled for visible lists, adds indexes, seeds settings and imports a help
			// list; SQLExceptions propagate.
			Cursor tablesCursor = null;
			try {
				// One timestamp serves as the default LMD for every existing row.
				long currentTime = GeneralUtility.getCurrentTime();
				// *************Changes for wlfr_my_lists table starts Here***********************
				// Alter table insert columns for wlfr_my_lists table
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				// With the counter at 1 and the sent and synced marks at 0, existing lists are
				// sent in full at their first sync.
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL(
						"ALTER TABLE wlfr_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT 1;");

				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				// Existing rows take the migration time as their LMD, so a server value is kept
				// only if it is later.
				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");

				db.execSQL(
						"ALTER TABLE wlfr_my_lists ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE wlfr_my_lists ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");
				// Existing lists start visible.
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
				// The same app id that new share rows get elsewhere.
				int appId = 55;

				// Get records from wlfr_my_lists
				tablesCursor = db.query(false, "wlfr_my_lists", null,
						"O_STATUS = 1 and ML_PERMIT = 1", null,
						null, null, "ML_ORDER ASC ", null);
				// Only active, permitted lists get a share row, in their current order.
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
						// The owner is the TEMP placeholder seeded just below;
						// updateUsernamePassword later renames such rows.
						my_lists_sync_cv.put("UL_EMAIL_ID", userEmailId);
						my_lists_sync_cv.put("ML_ID", myListsLinkId);
						my_lists_sync_cv.put("UL_MAX_DELTA", 1);
						my_lists_sync_cv.put("UL_ORDER", mlOrder);
						my_lists_sync_cv.put("UL_ORDER_DELTA", 1);
						my_lists_sync_cv.put("UL_ORDER_LMD", currentTime);
						// Owner status 1 makes the placeholder user the owner of every migrated
						// list.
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

				// These indexes are created here because the columns only now exist; version 4
				// already had the others.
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
				// Username seeding runs before the help import, which writes a share row using it.
				prepopulateSettingsTableWithTimeCheckValues(db);
				prepopulateSettingsTableWithCloudServerUrls(db);
				// *************Inserting into Settings table ends Here********************************************

				// Added new list titled "Help For Updated Version" into App
				prepopulateDb(db, R.raw.help, "Help For Updated Version");

			} catch (SQLException e) {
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
			// Upgrades a version 3 schema to 4: moves modified titles into the original title
			// column, adds title and order indexes, numbers lists by title, and adds note and
			// measurement columns; SQLExceptions propagate.
			Cursor tableCursor = null;

			try {
				// *************Move Modified Title into Original Title Like Hack Starts Here**********************

				tableCursor = db.query(false, "wlfr_list", null,
						"M_TITLE IS NOT NULL", null, null, null, null, null);
				// Each item with an M_TITLE has it copied into O_TITLE, and M_TITLE is blanked.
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
						// M_TITLE becomes an empty string, not null, so the IS NOT NULL filter
						// would still match it on a second run.
						dataCV.put("M_TITLE", "");

						// Passing table name, row values and value of primary key
						db.update("wlfr_list", dataCV, "_id = " + listItemId,
								null);
						hasTableData = tableCursor.moveToNext();
					}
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
				// ML_ORDER is created empty and then filled below.
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON wlfr_my_lists (ML_ORDER ASC);");

				// Modify order to be set for each my list based on title ascending order
				tableCursor = db.query(false, "wlfr_my_lists", null, null, null, null, null,
						"O_TITLE ASC ", null);
				if (tableCursor != null && tableCursor.getCount() > 0) {
					tableCursor.moveToPosition(-1); // Move to position before first row.
					Map<Long, Integer> idToOrderMap = new HashMap<Long, Integer>();
					// Orders follow title order: titles "B", "A", "C" get A = 1, B = 2, C = 3.
					int sort_order = 1;
					long myListId;
					while (tableCursor.moveToNext()) {
						myListId = tableCursor.getLong(tableCursor.getColumnIndex("_id"));
						// Storing my lists sort order
						idToOrderMap.put(myListId, sort_order);
						sort_order++;
					}
					tableCursor.close();

					Set<Long> myListIds = idToOrderMap.keySet();
					ContentValues mlCV = null;
					// A map keyed by row _id holds the numbers, so the updates happen after the
					// cursor is closed.
					for (Long myListTableRowId : myListIds) {
						mlCV = new ContentValues();

						// Field - value to be inserted against field
						mlCV.put("ML_ORDER", idToOrderMap.get(myListTableRowId));

						// Passing table name, row values and value of primary key
						db.update("wlfr_my_lists", mlCV, "_id = " + myListTableRowId, null);
					}
				}

				// Sort-type seeding arrives with this version, so older databases gain the three
				// keys here.
				prepopulateSettingsTableWithSortTypes(db);
				// *************Adding ML_ORDER to wlfr_my_lists table ends Here***********************

				// *************Adding New Columns to wlfr_list table starts Here***********************
				db.execSQL("ALTER TABLE wlfr_list ADD I_NOTES TEXT;");
				// Existing items get the column default, the same no-value marker new rows get.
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
		 * Handles upgrades to 5 from 2, 3 and 4, each chain in its own transaction; any other
		 * version pair does nothing. An SQLException is logged and rethrown, so opening the
		 * database fails.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Cursor tableCursor = null;
			// Version 2 has no list table, so this path builds the list infrastructure before the
			// version 4 and 5 steps.
			if (oldVersion == 2 && newVersion == 5) {
				// This transaction nests inside the one SQLiteOpenHelper opens around onUpgrade.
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

					// The title is used if no category row with C_ID 0.0 exists.
					String title = "Wedding List";

					// The row with C_ID 0.0 supplies the list title and is then deleted.
					if (tableCursor != null && tableCursor.getCount() > 0) {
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
					// The list guid here is built from the current time and a random number from 0
					// to 99.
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
					// Marked successful after both later steps, so a failure in either undoes the
					// whole chain.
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
					db.endTransaction();
				}
			} else if (oldVersion == 3 && newVersion == 5) {
				// A version 3 database needs the version 4 and 5 steps in order.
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
				// A version 4 database needs only the version 5 step.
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
