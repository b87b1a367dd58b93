package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.dto.CategoryDto;
import com.solsavio.weddinglistfrgoog.dto.ItemDto;
import com.solsavio.weddinglistfrgoog.dto.ListDto;
import com.solsavio.weddinglistfrgoog.dto.SyncDto;
import com.solsavio.weddinglistfrgoog.dto.UserListDto;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

    private final DBOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    /**
     * Does not open a transaction, so the caller decides the transaction scope. The order delta
     * and the max delta both get the same value, so the sync pass sees the change through its
     * max-delta check. Returns the number of rows updated.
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
     * Returns the highest C_ORDER in the list. An empty list and a failed query both return 0, so
     * callers cannot tell them apart.
     */
    private int getMaxCategoryOrder(String myListsId) {
        Cursor cursor = null;
        try {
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
     * Returns 0 both when the list row is missing and when the query fails. If several rows match,
     * the first one is used.
     */
    private long getCurrentLatestClientDelta(String myListsId) {
        Cursor cursor = null;
        try {
            cursor = db.query(false, "wlfr_my_lists",
                    null,
                    "ML_ID = ?",
                    new String[] { String.valueOf(myListsId) }, null, null, null, null);
            if (cursor == null || cursor.getCount() < 1) {
                return 0; // No such list
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            int cursorColumnIndex = cursor.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA");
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

    public String getUsername() {
        return dbOpenHelper.getUsername(db);
    }

    /**
     * Returns null on query failure, as well as when the setting is missing or duplicated.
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
        // The DTO list is attached before it is filled, so entries added in the loop end up in the
        // JSON.
        SyncDto send = new SyncDto();
        List<ListDto> myLists = new ArrayList<ListDto>();
        send.setMyLists(myLists);

        List<MyList> allLists = getAllListsForSync();
        for (MyList myList : allLists) {
            ListDto listDto = new ListDto();
            myLists.add(listDto);
            listDto.setListGuid(myList.getMyListsLinkId());
            // Sent for every list, whether or not it has local updates.
            listDto.setClientsServerDeltaBeforeSync(myList.getServerDeltaAlreadySyncedWithClient() + "");
            boolean isRowUpdatesAvailable = false;
            // Nothing was changed locally since the last sync, so all per-row checks are skipped.
            // The list DTO is still added, carrying only its guid and server delta.
            if (myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
                long clientDeltaSyncedWithServer = myList.getClientDeltaSyncedWithServer();
                // The row's max delta is at least as high as each field delta, so the title and
                // status checks can only pass when this check passes.
                if (myList.getMaxDelta() > clientDeltaSyncedWithServer) {
                    // A field is sent, with its last-modified time, only when its delta is above
                    // the last synced client delta. Example: synced at 10, title delta 12 and
                    // status delta 9 means only the title goes out.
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
                // Each child list may come back empty. Only a non-empty list is attached, and only
                // then does it count as an update.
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
            // Only a list that has something to send records the delta as sent to the server. A
            // list with nothing to send is marked synced at its current delta at once, so the same
            // range is not checked again.
            if (isRowUpdatesAvailable) {
                listDto.setClientsClientDeltaSentToServer(myList.getCurrentLatestClientDelta() + "");
                updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
            } else {
                updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
            }
        }

        return send.toJson();
    }

    private List<CategoryDto> getSyncableCategoryUpdates(long clientDeltaSyncedWithServer, String myListsLinkId) {
        List<CategoryDto> consolidatedList = new ArrayList<CategoryDto>();
        List<Category> categories = getAllCategoriesForSync(clientDeltaSyncedWithServer, myListsLinkId);
        for (Category category : categories) {
            CategoryDto categoryDto = new CategoryDto();
            categoryDto.setCategoryGuid(category.getListLinkId());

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

            // Every category returned is added, even if none of its fields passed a delta check.
            // The guid is always set so the row can be identified.
            consolidatedList.add(categoryDto);
        }
        return consolidatedList;
    }

    private List<ItemDto> getSyncableItemUpdates(long clientDeltaSyncedWithServer, String myListsLinkId) {
        List<ItemDto> consolidatedList = new ArrayList<ItemDto>();
        List<ItemList> allItems = getAllItemsForSync(clientDeltaSyncedWithServer, myListsLinkId);
        for (ItemList itemList : allItems) {
            ItemDto itemDto = new ItemDto();
            itemDto.setItemGuid(itemList.getItemId());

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

            // Every item returned is added, always with its guid, even if no field changed.
            consolidatedList.add(itemDto);
        }
        return consolidatedList;
    }

    private List<UserListDto> getSyncableUserListUpdates(long clientDeltaSyncedWithServer, String myListsLinkId) {
        List<UserListDto> consolidatedList = new ArrayList<UserListDto>();
        List<UserList> allUserLists = getAllUserListsForSync(clientDeltaSyncedWithServer, myListsLinkId);
        for (UserList userList : allUserLists) {
            UserListDto userListDto = new UserListDto();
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

            // Every user-list row returned is added, keyed by email id, even if no field changed.
            consolidatedList.add(userListDto);
        }
        return consolidatedList;
    }

    public int applyCloudSyncChanges(String jsonData) {
        SyncDto syncDto = new SyncDto();
        syncDto.fromJson(jsonData);
        int overallSyncStatus = Integer.parseInt(syncDto.getSyncStatus());
        // Lists are applied only when the overall status is exactly 55. Any other top-level status
        // is returned unchanged.
        if (overallSyncStatus == 55) {
            List<ListDto> myListDtos = syncDto.getMyLists();
            if (myListDtos != null) {
                for (ListDto myListDto : myListDtos) {
                    // A status that is null or not a number makes parseInt throw
                    // NumberFormatException, which leaves this method and ends the loop.
                    int currSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
                    if (currSyncStatus != 55) {
                        overallSyncStatus = getConsolidatedSyncStatus(overallSyncStatus, currSyncStatus);
                    }
                    // The list's own status is merged before its updates are applied. A failure on
                    // one list is merged as 57 and does not stop the remaining lists.
                    try {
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
}
