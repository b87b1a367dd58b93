package com.solsavio.weddinglistfrgoog.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;

public class DBHelper {
    private SQLiteDatabase db;

    /**
     * Swaps C_ORDER with the nearest active category above it in the same list, inside one
     * transaction. Returns the order the category now has, or -1 if it was already first, nothing
     * active lies above, or any step threw. For example, with orders 1, 2 and 3 and the category
     * at 3, it gets 2, the other gets 3, and 2 is returned.
     */
    public int moveUpCategory(Long id) {
        int updatedOrder = -1;
        db.beginTransaction();
        try {
            Category cat = getCategory(id);
            int currentOrder = cat.getOrder();
            // Leaving here skips setTransactionSuccessful, so endTransaction rolls back, but
            // nothing has been written yet.
            if (currentOrder <= 1) return updatedOrder;
            Category previousCat = getPreviousCategory(cat.getMyListsLinkId(), currentOrder);
            if (previousCat == null) return updatedOrder;

            // Both swapped rows are stamped with the same delta, one past the list's latest, so
            // they are recorded as a single change. If the latest is 41, both rows get 42.
            long delta = getCurrentLatestClientDelta(cat.getMyListsLinkId()) + 1;
            int rowsAffected = editCategoryOrderWithoutTransaction(cat.getId(), previousCat.getOrder(), delta);
            rowsAffected += editCategoryOrderWithoutTransaction(previousCat.getId(), currentOrder, delta);
            // The list's latest delta only advances when at least one row changed, so a swap that
            // touched nothing uses up no delta number.
            if (rowsAffected > 0)
                updateCurrentLatestClientDeltaWithoutTransaction(cat.getMyListsLinkId(), delta);
            db.setTransactionSuccessful();
            // previousCat is the copy loaded before the edit, so this is the order the moved
            // category took. It is only set after the success marker, so any exception leaves -1.
            updatedOrder = previousCat.getOrder();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = " + id, e);
        } finally {
            // Commits only if setTransactionSuccessful was reached. Early returns and caught
            // exceptions both roll back every edit made in this method.
            db.endTransaction();
        }
        return updatedOrder;
    }

    /**
     * Mirror of moveUpCategory without a lower bound check, because getNextCategory returns null
     * at the bottom. The caller gets no result and no signal on failure.
     */
    public void moveDownCategory(Long id) {
        db.beginTransaction();
        try {
            Category cat = getCategory(id);
            int currentOrder = cat.getOrder();
            Category nextCat = getNextCategory(cat.getMyListsLinkId(), currentOrder);
            if (nextCat == null) return;

            long delta = getCurrentLatestClientDelta(cat.getMyListsLinkId()) + 1;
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
     * Only looks at lists with O_STATUS = 1 and ML_PERMIT = 1, and is not limited to any one owner
     * or parent. Returns the one with the highest ML_ORDER below currentOrder, or null.
     */
    private MyList getPreviousMyList(int currentOrder) {
        Cursor cat = null;
        MyList previousMyList = null;
        try {
            String query = "ML_ORDER < '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1";
            cat = db.query(false, "wlfr_my_lists", null, query, null, null, null, "ML_ORDER DESC ", "1");
            // With a limit of one row, a count above one cannot occur, so this returns null only
            // when nothing lies before. Past this check the count is exactly 1, so the moveToFirst
            // guard always holds.
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            previousMyList = extractMyListFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + currentOrder, e);
        } finally {
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return previousMyList;
    }

    /**
     * Deleted categories (O_STATUS other than 1) are skipped, so the neighbour can be more than
     * one order step away.
     */
    private Category getPreviousCategory(String myListsLinkId, int currentOrder) {
        Cursor cat = null;
        Category previousCat = null;
        try {
            String query = "C_ORDER < '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1";
            cat = db.query(false, "wlfr_category", null, query, new String[]{myListsLinkId}, null, null, "C_ORDER DESC ", "1");
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            previousCat = extractCategoryFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for previous category with current order as =" + currentOrder, e);
        } finally {
            // Runs on every path, including the early return and the catch, so the cursor is
            // always released.
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return previousCat;
    }

    /**
     * Reads the row the cursor is positioned on. Callers must move the cursor to a row first. Most
     * fields come as a value, _DELTA and _LMD triple that is read together.
     */
    private static Category extractCategoryFromCursor(Cursor cat) {
        Category category = new Category();
        category.setId(cat.getLong(cat.getColumnIndex("_id")));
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

    private MyList getNextMyList(int currentOrder) {
        Cursor cat = null;
        MyList nextMyList = null;
        try {
            String query = "ML_ORDER > '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1";
            cat = db.query(false, "wlfr_my_lists", null, query, null, null, null, "ML_ORDER ASC ", "1");
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            nextMyList = extractMyListFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as =" + currentOrder, e);
        } finally {
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return nextMyList;
    }

    /**
     * Returns the active category with the lowest C_ORDER above currentOrder in the same list, or
     * null at the bottom or on error.
     */
    private Category getNextCategory(String myListsLinkId, int currentOrder) {
        Cursor cat = null;
        Category nextCat = null;
        try {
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
        String username = getUsername();
        if (username.equalsIgnoreCase("TEMP"))
            return 1;
        else
            return 2;
    }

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
     * Same lookup as getSortType for the fixed key 'l_mu'. -1 means no single row was found.
     */
    public int getDefaultMeasurementUnitIndex() {
        Cursor sortCursor = null;
        try {
            String query = "SE_KEY = 'l_mu'";
            sortCursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (sortCursor == null || sortCursor.getCount() > 1 || sortCursor.getCount() < 1) return -1;
            if (sortCursor.getCount() > 0)
                sortCursor.moveToFirst();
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
     * Returns -1 when the key is missing, when it occurs more than once, or on any error. No row
     * limit is set here, so duplicate keys really do yield -1 rather than the first value.
     */
    public int getSortType(String sortTypeKey) {
        Cursor sortCursor = null;
        try {
            String query = "SE_KEY = ?";
            sortCursor = db.query(false, "wlfr_settings", null, query, new String[]{sortTypeKey}, null, null, null, null);
            if (sortCursor == null || sortCursor.getCount() > 1 || sortCursor.getCount() < 1) return -1;
            if (sortCursor.getCount() > 0)
                sortCursor.moveToFirst();
            return sortCursor.getInt(sortCursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        } finally {
            if (sortCursor != null && !sortCursor.isClosed())
                sortCursor.close();
        }
        return -1;
    }

    public int getCheckedBehavior() {
        Cursor sortCursor = null;
        try {
            String query = "SE_KEY = 'i_cb'";
            sortCursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (sortCursor == null || sortCursor.getCount() > 1 || sortCursor.getCount() < 1) return -1;
            if (sortCursor.getCount() > 0)
                sortCursor.moveToFirst();
            return sortCursor.getInt(sortCursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for checked behavior type ", e);
        } finally {
            if (sortCursor != null && !sortCursor.isClosed())
                sortCursor.close();
        }
        return -1;
    }

    /**
     * The value is read as a string. Null covers a missing key, duplicate keys and errors alike.
     */
    public String getCurrentExportPath() {
        Cursor sortCursor = null;
        try {
            String query = "SE_KEY = 'ex_p'";
            sortCursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (sortCursor == null || sortCursor.getCount() > 1 || sortCursor.getCount() < 1) return null;
            if (sortCursor.getCount() > 0)
                sortCursor.moveToFirst();
            return sortCursor.getString(sortCursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for export path ", e);
        } finally {
            if (sortCursor != null && !sortCursor.isClosed())
                sortCursor.close();
        }
        return null;
    }

    /**
     * The value is returned exactly as stored, with no parsing. Null covers a missing key,
     * duplicate keys and errors.
     */
    public String getLastBackupTime() {
        Cursor sortCursor = null;
        try {
            String query = "SE_KEY = 'l_b'";
            sortCursor = db.query(false, "wlfr_settings", null, query, null, null, null, null, null);
            if (sortCursor == null || sortCursor.getCount() > 1 || sortCursor.getCount() < 1) return null;
            if (sortCursor.getCount() > 0)
                sortCursor.moveToFirst();
            return sortCursor.getString(sortCursor.getColumnIndex("SE_VALUE"));
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for last backup ", e);
        } finally {
            if (sortCursor != null && !sortCursor.isClosed())
                sortCursor.close();
        }
        return null;
    }

    /**
     * The caller owns the transaction and the delta, and must advance the list's latest delta
     * itself. Rows affected are not checked here. Exceptions are not caught, so they propagate to
     * the caller's transaction. Returns the new order, or -1 if the item is already first or has
     * no active item above.
     */
    public int moveUpItemListWithoutTransaction(Long id, long delta) {
        int updatedOrder = -1;
        ItemList itemList = getItem(id);
        int currentOrder = itemList.getOrder();
        if (currentOrder > 1) {
            ItemList previousItemList = getPreviousItemList(currentOrder, itemList.getCategoryLinkId());
            if (previousItemList != null) {
                editItemOrderWithoutTransaction(itemList.getId(), previousItemList.getOrder(), delta);
                editItemOrderWithoutTransaction(previousItemList.getId(), currentOrder, delta);
                updatedOrder = previousItemList.getOrder();
            }
        }
        return updatedOrder;
    }

    /**
     * Neighbours are searched within the item's category (C_ID), but the delta counter belongs to
     * the item's list (ML_ID).
     */
    public void moveDownItemList(Long id) {
        db.beginTransaction();
        try {
            ItemList itemList = getItem(id);
            int currentOrder = itemList.getOrder();
            ItemList nextItemList = getNextItemList(currentOrder, itemList.getCategoryLinkId());
            if (nextItemList == null)
                return;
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
     * Only items with I_STATUS = 1 in the given category are considered. The one with the highest
     * I_ORDER below currentOrder is returned.
     */
    private ItemList getPreviousItemList(int currentOrder, String itemCategoryLinkId) {
        Cursor cat = null;
        ItemList previousItemList = null;
        try {
            String query = "I_ORDER < '" + currentOrder + "' and C_ID = ? and I_STATUS = 1";
            cat = db.query(false, "wlfr_list", null, query, new String[]{itemCategoryLinkId}, null, null, "I_ORDER DESC ", "1");
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            previousItemList = extractListItemFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for previous item list with current order as =" + currentOrder, e);
        } finally {
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return previousItemList;
    }

    private ItemList getNextItemList(int currentOrder, String itemCategoryLinkId) {
        Cursor cat = null;
        ItemList nextItemList = null;
        try {
            String query = "I_ORDER > '" + currentOrder + "' and C_ID = ? and I_STATUS = 1";
            cat = db.query(false, "wlfr_list", null, query, new String[]{itemCategoryLinkId}, null, null, "I_ORDER ASC ", "1");
            if (cat == null || cat.getCount() > 1 || cat.getCount() < 1) return null;
            if (cat.getCount() > 0)
                cat.moveToFirst();
            nextItemList = extractListItemFromCursor(cat);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for next item list with current order as =" + currentOrder, e);
        } finally {
            if (cat != null && !cat.isClosed())
                cat.close();
        }
        return nextItemList;
    }

    /**
     * Quantity and measurement amount are read as floats. The cursor must already be on a row.
     */
    public static ItemList extractListItemFromCursor(Cursor cat) {
        ItemList itemList = new ItemList();
        itemList.setId(cat.getLong(cat.getColumnIndex("_id")));
        itemList.setItemId(cat.getString(cat.getColumnIndex("I_ID")));

        itemList.setMaxDelta(cat.getLong(cat.getColumnIndex("I_MAX_DELTA")));

        itemList.setCategoryLinkId(cat.getString(cat.getColumnIndex("C_ID")));
        itemList.setCategoryLinkIdDelta(cat.getLong(cat.getColumnIndex("C_ID_DELTA")));
        itemList.setCategoryLinkIdLmd(cat.getLong(cat.getColumnIndex("C_ID_LMD")));

        itemList.setMyListsLinkId(cat.getString(cat.getColumnIndex("ML_ID")));
        itemList.setMyListsLinkIdDelta(cat.getLong(cat.getColumnIndex("ML_ID_DELTA")));
        itemList.setMyListsLinkIdLmd(cat.getLong(cat.getColumnIndex("ML_ID_LMD")));

        itemList.setTitle(cat.getString(cat.getColumnIndex("O_TITLE")));
        itemList.setTitleDelta(cat.getLong(cat.getColumnIndex("O_TITLE_DELTA")));
        itemList.setTitleLmd(cat.getLong(cat.getColumnIndex("O_TITLE_LMD")));

        itemList.setState(cat.getInt(cat.getColumnIndex("STATE")));
        itemList.setStateDelta(cat.getLong(cat.getColumnIndex("STATE_DELTA")));
        itemList.setStateLmd(cat.getLong(cat.getColumnIndex("STATE_LMD")));

        itemList.setOrder(cat.getInt(cat.getColumnIndex("I_ORDER")));
        itemList.setOrderDelta(cat.getLong(cat.getColumnIndex("I_ORDER_DELTA")));
        itemList.setOrderLmd(cat.getLong(cat.getColumnIndex("I_ORDER_LMD")));

        itemList.setNotes(cat.getString(cat.getColumnIndex("I_NOTES")));
        itemList.setNotesDelta(cat.getLong(cat.getColumnIndex("I_NOTES_DELTA")));
        itemList.setNotesLmd(cat.getLong(cat.getColumnIndex("I_NOTES_LMD")));

        itemList.setQuantity(cat.getFloat(cat.getColumnIndex("I_QTY")));
        itemList.setQuantityDelta(cat.getLong(cat.getColumnIndex("I_QTY_DELTA")));
        itemList.setQuantityLmd(cat.getLong(cat.getColumnIndex("I_QTY_LMD")));

        itemList.setMeasurementAmount(cat.getFloat(cat.getColumnIndex("I_MSR_A")));
        itemList.setMeasurementAmountDelta(cat.getLong(cat.getColumnIndex("I_MSR_A_DELTA")));
        itemList.setMeasurementAmountLmd(cat.getLong(cat.getColumnIndex("I_MSR_A_LMD")));

        itemList.setMeasurementUnit(cat.getString(cat.getColumnIndex("I_MSR_U")));
        itemList.setMeasurementUnitDelta(cat.getLong(cat.getColumnIndex("I_MSR_U_DELTA")));
        itemList.setMeasurementUnitLmd(cat.getLong(cat.getColumnIndex("I_MSR_U_LMD")));

        itemList.setStatus(cat.getInt(cat.getColumnIndex("I_STATUS")));
        itemList.setStatusDelta(cat.getLong(cat.getColumnIndex("I_STATUS_DELTA")));
        itemList.setStatusLmd(cat.getLong(cat.getColumnIndex("I_STATUS_LMD")));
        return itemList;
    }

    /**
     * The deletion and the advance of the list's delta share one transaction. Any exception rolls
     * both back and is only logged.
     */
    public void deleteItem(Long id) {
        db.beginTransaction();
        try {
            ItemList item = getItem(id);
            long delta = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1;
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

    public void deleteUserShare(String ulId, String myListsLinkId) {
        db.beginTransaction();
        try {
            // With a null list id nothing is deleted, and the empty transaction still commits.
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
     * Like deleteUserShare, but once a share row is removed, the permit status in the list is also
     * cleared. Both writes and the delta advance commit or roll back together.
     */
    public void deleteMyUserShare(String ulId, String myListsLinkId) {
        db.beginTransaction();
        try {
            if (myListsLinkId != null) {
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                int rowsAffected = deleteUserShareWithoutTransaction(ulId, myListsLinkId, delta);
                // The permit status is cleared only if a share row was actually removed.
                if (rowsAffected > 0) {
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
}
