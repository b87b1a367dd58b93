package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.dto.CategoryDto;
import com.solsavio.weddinglistfrgoog.dto.ItemDto;
import com.solsavio.weddinglistfrgoog.dto.ListDto;
import com.solsavio.weddinglistfrgoog.dto.UserListDto;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.List;

/**
 * This class holds the SQLite database that every query and write in it goes through.
 */
public class DBHelper {
    private SQLiteDatabase db;

    // applies the change set of an entire list from the server to the local list, category, item and user list tables
    private void updateServerSyncUpdates(ListDto serverListDto) throws Exception {
        // A null list does nothing and opens no transaction.
        if(serverListDto != null) {
            // Everything this method writes, for the list, its categories, items and user lists,
            // is one transaction. Any exception, including a NumberFormatException from the many
            // parseLong, parseInt and parseFloat calls on server strings, skips
            // setTransactionSuccessful, so endTransaction rolls back the whole list rather than
            // leaving it half applied.
            db.beginTransaction();
            try {
                // step 1 : get myListsLinkId, and add or update an wlfr_my_lists entry
                String myListsLinkId = serverListDto.getListGuid();

                // This one value is stamped into every *_DELTA column and max-delta column written
                // by this call, for the list row and every child row. For an existing list it
                // starts as the stored value and is replaced by the server's value when that is
                // valid. For a new list it is 1.
                long clientDeltaSyncedWithServer;
                // A null result means this list has no local row yet, so one is created below.
                MyList dbMyList = getMyList(myListsLinkId);

                // make sure to initialize certain counters in wlfr_my_lists
                if(dbMyList != null) {  // update existing (parent in the relation) entry correctly
                    // Starting from the stored value means that, when the server sends no delta,
                    // changed fields are stamped with the last delta already recorded locally.
                    clientDeltaSyncedWithServer = dbMyList.getClientDeltaSyncedWithServer();

                    ContentValues myListOldValues = new ContentValues();
                    // This block must run before the title, status and child blocks, because they
                    // stamp whatever clientDeltaSyncedWithServer holds at that point. For example,
                    // stored 4 and server "7" gives O_TITLE_DELTA = 7, not 4.
                    if(GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer())) {    // the server delta incoming is valid
                        clientDeltaSyncedWithServer = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
                        // The comparison is against the stored row, so an unchanged server delta
                        // writes nothing.
                        if(dbMyList.getClientDeltaSyncedWithServer()!= clientDeltaSyncedWithServer) {   // update only if the server value has changed
                            myListOldValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                        }
                    }

                    // ML_SERVER_DELTA is written only when the server sends a valid value that
                    // differs from the stored one.
                    if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {    // the server delta incoming is valid
                        long serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());
                        // The incoming value is compared with the stored server delta, and
                        // ML_SERVER_DELTA is written only when they differ.
                        if(dbMyList.getServerDeltaAlreadySyncedWithClient()!= serverDeltaAfterSync) {   // update only if the server value has changed
                            myListOldValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                        }
                    }

                    // update O_TITLE_DELTA using clientDeltaSyncedWithServer only when any of the parameters change
                    // and update ML_MAX_DELTA when any of the parameters are being updated, only after doing the necessary compares

                    boolean shouldIUpdateMaxDelta = false;
                    // The list title is taken only when the server's title last modified delta is
                    // newer than the local one.
                    if(GeneralUtility.isValid(serverListDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                        long serverTitleLmd = Long.parseLong(serverListDto.getTitleLmd());

                        // The comparison is strict, so on a tie the local value is kept. For
                        // example, local 10 and server 10 change nothing, while local 10 and
                        // server 12 overwrite the value. Every field below follows the same rule,
                        // independently of the others.
                        if(dbMyList.getTitleLmd()<serverTitleLmd) { // server has the latest value for the parameter, so update
                            shouldIUpdateMaxDelta = true;
                            myListOldValues.put("O_TITLE", serverListDto.getTitle());
                            myListOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            myListOldValues.put("O_TITLE_LMD", serverTitleLmd);
                        }
                    }

                    // The list status is parsed as an int and taken only when its last modified
                    // delta is newer.
                    if(GeneralUtility.isValid(serverListDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                        long serverStatusLmd = Long.parseLong(serverListDto.getStatusLmd());

                        if(dbMyList.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                            shouldIUpdateMaxDelta = true;
                            myListOldValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
                            myListOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                            myListOldValues.put("O_STATUS_LMD", serverStatusLmd);
                        }
                    }

                    // ML_MAX_DELTA only ever rises, and only when title or status was taken from
                    // the server. Changes to ML_CLIENT_DELTA_SYNC_SERVER or ML_SERVER_DELTA alone
                    // leave it untouched. For example, with max 9 and delta 7 it stays 9; with max
                    // 5 and delta 7 it becomes 7.
                    if(shouldIUpdateMaxDelta && dbMyList.getMaxDelta() < clientDeltaSyncedWithServer) {   // update only if a parameter has changed
                        myListOldValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);
                    }

                    // Skipping the update when nothing differs avoids an empty write.
                    if(myListOldValues.size()>0)
                        db.update("wlfr_my_lists", myListOldValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                } else {    // create a new (parent in the relation) entry correctly and set all the parameters in it
                    // default ML_CURR_LATEST_CLIENT_DELTA, ML_CLIENT_DELTA_SENT_SERVER, ML_CLIENT_DELTA_SYNC_SERVER
                    // default ML_ORDER, ML_PERMIT
                    // default title, status
                    clientDeltaSyncedWithServer = 1;
                    // A new list starts with all three client delta counters and ML_MAX_DELTA at
                    // 1. ML_SERVER_DELTA is set only when the server sends a valid value;
                    // otherwise it is left out of the insert.
                    ContentValues myListNewValues = new ContentValues();
                    myListNewValues.put("ML_ID", myListsLinkId);
                    myListNewValues.put("ML_CURR_LATEST_CLIENT_DELTA", clientDeltaSyncedWithServer);
                    myListNewValues.put("ML_CLIENT_DELTA_SENT_SERVER", clientDeltaSyncedWithServer);
                    myListNewValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                    if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {    // the server delta incoming is valid
                        long serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());
                        myListNewValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                    }
                    myListNewValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);

                    // Title and status are inserted only when the server sent their last modified
                    // deltas. Otherwise those columns are left out of the insert.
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

                    // ML_ORDER and ML_PERMIT start at 1. Step 2.c may overwrite them when the
                    // server sends the current user's sort order or status.
                    myListNewValues.put("ML_ORDER", 1);
                    myListNewValues.put("ML_PERMIT", 1);
                    // The new list row is inserted before any child rows are written, and only
                    // when no local row was found.
                    db.insert("wlfr_my_lists", null, myListNewValues);
                }

                // step 2.a : add or update category relations with this myListsLinkId in wlfr_my_lists
                List<CategoryDto> categoryDtos = serverListDto.getCategories();
                // A null or empty category list leaves categories untouched.
                if(categoryDtos != null) for(CategoryDto categoryDto : categoryDtos) {
                    String categoryGuid = categoryDto.getCategoryGuid();
                    // Categories are looked up by guid alone, not by list. A category already
                    // stored under another list is found here and is moved to this list only
                    // through the ML_ID block below.
                    Category dbCategory = getCategory(categoryGuid);
                    if(dbCategory != null) {   // update existing (child in the relation) entry correctly and set all the parameters in it, what is different alone
                        ContentValues categoryOldValues = new ContentValues();
                        if(GeneralUtility.isValid(categoryDto.getListGuidLmd())) {    // the server sent incoming list guid last modified deltas (mainly for moving category between lists)
                            long serverListGuidLmd = Long.parseLong(categoryDto.getListGuidLmd());

                            if(dbCategory.getMyListsLinkIdLmd()<serverListGuidLmd) { // server has the latest value for the parameter, so update
                                // A category changes list only when the server's list-guid last
                                // modified delta is newer than the local one.
                                categoryOldValues.put("ML_ID", myListsLinkId);
                                categoryOldValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("ML_ID_LMD", serverListGuidLmd);
                            }
                        }

                        if(GeneralUtility.isValid(categoryDto.getTitleLmd())) {    // the server sent incoming title last modified deltas
                            long serverTitleLmd = Long.parseLong(categoryDto.getTitleLmd());

                            // The category title follows the same newer-wins rule as the list
                            // title.
                            if(dbCategory.getTitleLmd()<serverTitleLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("O_TITLE", categoryDto.getTitle());
                                categoryOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_TITLE_LMD", serverTitleLmd);
                            }
                        }

                        if(GeneralUtility.isValid(categoryDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            long serverStatusLmd = Long.parseLong(categoryDto.getStatusLmd());

                            // The category status follows the same newer-wins rule and is parsed
                            // as an int.
                            if(dbCategory.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
                                categoryOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_STATUS_LMD", serverStatusLmd);
                            }
                        }

                        // Sort order uses its own last modified delta, separate from title and
                        // status.
                        if(GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {    // the server sent incoming category sort order last modified deltas
                            long serverSortOrderLmd = Long.parseLong(categoryDto.getSortOrderLmd());

                            if(dbCategory.getOrderLmd()<serverSortOrderLmd) { // server has the latest value for the parameter, so update
                                categoryOldValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                                categoryOldValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("C_ORDER_LMD", serverSortOrderLmd);
                            }
                        }

                        // The size check must come before C_MAX_DELTA is added. Otherwise the
                        // values would never be empty and every category would be written. The
                        // counter only rises.
                        if(categoryOldValues.size()>0 && (dbCategory.getMaxDelta()<clientDeltaSyncedWithServer)) // update counter only if something has changed
                            categoryOldValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);

                        // Categories are matched on C_ID.
                        if(categoryOldValues.size()>0)  // update only if something has changed
                            db.update("wlfr_category", categoryOldValues, "C_ID = ?", new String[]{String.valueOf(categoryGuid)});
                    } else {    // create a new (child in the relation) entry correctly and set all the parameters in it
                        ContentValues categoryNewValues = new ContentValues();
                        categoryNewValues.put("C_ID", categoryGuid);

                        // Without a valid list-guid last modified delta, a new category is
                        // inserted with no ML_ID and so is not linked to this list.
                        if(GeneralUtility.isValid(categoryDto.getListGuidLmd())) {    // the server sent incoming list guid last modified deltas (mainly for moving category between lists)
                            categoryNewValues.put("ML_ID", myListsLinkId);
                            categoryNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("ML_ID_LMD", Long.parseLong(categoryDto.getListGuidLmd()));
                        }

                        // C_MAX_DELTA is always set on a new category, even when no other column
                        // came from the server.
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

                        // A new category gets a sort order only when its last modified delta is
                        // valid.
                        if(GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {    // the server sent incoming category sort order last modified deltas
                            categoryNewValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                            categoryNewValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("C_ORDER_LMD", categoryDto.getSortOrderLmd());
                        }

                        // Rows created from server data are marked as created by "_guest".
                        categoryNewValues.put("CREATED_BY", "_guest");
                        db.insert("wlfr_category", null, categoryNewValues);
                    }
                }

                // step 2.b : add or update item relations with this myListsLinkId in wlfr_my_lists
                List<ItemDto> itemDtos = serverListDto.getItems();
                // A null or empty item list leaves items untouched.
                if(itemDtos != null) for(ItemDto itemDto : itemDtos) {
                    String itemGuid = itemDto.getItemGuid();
                    // Items are looked up by guid alone, so an item stored under another list is
                    // updated in place rather than duplicated.
                    ItemList dbItem = getItem(itemGuid);
                    if(dbItem != null) {   // update existing (child in the relation) entry correctly and set all the parameters in it, what is different alone
                        ContentValues itemOldValues = new ContentValues();
                        if(GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) {    // the server sent incoming category guid last modified deltas
                            long serverCategoryGuidLmd = Long.parseLong(itemDto.getCategoryGuidLmd());

                            if(dbItem.getCategoryLinkIdLmd()<serverCategoryGuidLmd) { // server has the latest value for the parameter, so update
                                // The category guid is stored as sent by the server. Nothing here
                                // checks that it exists in wlfr_category.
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

                            // The item title is taken only when the server's value is strictly
                            // newer.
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

                            // STATE is parsed as an int, so a non-numeric value throws and rolls
                            // back the list.
                            if(dbItem.getStateLmd()<serverStateLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("STATE", Integer.parseInt(itemDto.getState()));
                                itemOldValues.put("STATE_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("STATE_LMD", serverStateLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getQuantityLmd())) {    // the server sent incoming quantity last modified deltas
                            long serverQuantityLmd = Long.parseLong(itemDto.getQuantityLmd());

                            if(dbItem.getQuantityLmd()<serverQuantityLmd) { // server has the latest value for the parameter, so update
                                // Quantity is parsed as a float, so a non-numeric server string
                                // throws and rolls back the list.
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

                            // The measurement unit is stored as a string, unlike the measurement
                            // amount, which is parsed as a float.
                            if(dbItem.getMeasurementUnitLmd()<serverMeasurementUnitLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_MSR_U", itemDto.getMeasurementUnit());
                                itemOldValues.put("I_MSR_U_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_MSR_U_LMD", serverMeasurementUnitLmd);
                            }
                        }

                        if(GeneralUtility.isValid(itemDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            long serverStatusLmd = Long.parseLong(itemDto.getStatusLmd());

                            // The item status is parsed as an int and taken only when strictly
                            // newer.
                            if(dbItem.getStatusLmd()<serverStatusLmd) { // server has the latest value for the parameter, so update
                                itemOldValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                                itemOldValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_STATUS_LMD", serverStatusLmd);
                            }
                        }

                        // The emptiness test must come before I_MAX_DELTA is added, for the same
                        // reason as for categories. The counter only rises.
                        if(itemOldValues.size()>0 && (dbItem.getMaxDelta()<clientDeltaSyncedWithServer)) // update counter only if something has changed
                            itemOldValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);

                        // Items live in wlfr_list and are matched on I_ID.
                        if(itemOldValues.size()>0)
                            db.update("wlfr_list", itemOldValues, "I_ID = ?", new String[]{String.valueOf(itemGuid)});
                    } else {    // create a new (child in the relation) entry correctly and set all the parameters in it
                        ContentValues itemNewValues = new ContentValues();
                        itemNewValues.put("I_ID", itemDto.getItemGuid());

                        // A new item gets a category link only when the server sent a valid
                        // category-guid last modified delta.
                        if(GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) {    // the server sent incoming category guid last modified deltas
                            itemNewValues.put("C_ID", itemDto.getCategoryGuid());
                            itemNewValues.put("C_ID_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("C_ID_LMD", Long.parseLong(itemDto.getCategoryGuidLmd()));
                        }

                        // I_MAX_DELTA is always set on a new item, even when no other column came
                        // from the server.
                        itemNewValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);

                        // Without a valid list-guid last modified delta, a new item is inserted
                        // with no ML_ID and so is not linked to this list.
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

                        // A new item gets a sort order only when its last modified delta is valid.
                        if(GeneralUtility.isValid(itemDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            itemNewValues.put("I_ORDER", Integer.parseInt(itemDto.getSortOrder()));
                            itemNewValues.put("I_ORDER_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_ORDER_LMD", Long.parseLong(itemDto.getSortOrderLmd()));
                        }

                        // Notes are stored as sent, and only when their last modified delta is
                        // valid.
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

                        // A new item's quantity is parsed as a float, so a non-numeric value
                        // throws and rolls back the list.
                        if(GeneralUtility.isValid(itemDto.getQuantityLmd())) {    // the server sent incoming quantity last modified deltas
                            itemNewValues.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
                            itemNewValues.put("I_QTY_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_QTY_LMD", Long.parseLong(itemDto.getQuantityLmd()));
                        }

                        // A new item's measurement amount is parsed as a float under the same
                        // rule.
                        if(GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) {    // the server sent incoming measurement amount last modified deltas
                            itemNewValues.put("I_MSR_A", Float.parseFloat(itemDto.getMeasurementAmount()));
                            itemNewValues.put("I_MSR_A_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_MSR_A_LMD", Long.parseLong(itemDto.getMeasurementAmountLmd()));
                        }

                        // A new item's measurement unit is stored as a string, only when its last
                        // modified delta is valid.
                        if(GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) {    // the server sent incoming measurement unit last modified deltas
                            itemNewValues.put("I_MSR_U", itemDto.getMeasurementUnit());
                            itemNewValues.put("I_MSR_U_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_MSR_U_LMD", Long.parseLong(itemDto.getMeasurementUnitLmd()));
                        }

                        // A new item's status is parsed as an int, only when its last modified
                        // delta is valid.
                        if(GeneralUtility.isValid(itemDto.getStatusLmd())) {    // the server sent incoming status last modified deltas
                            itemNewValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                            itemNewValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("I_STATUS_LMD", Long.parseLong(itemDto.getStatusLmd()));
                        }

                        // Rows created from server data are marked as created by "_guest".
                        itemNewValues.put("CREATED_BY", "_guest");
                        db.insert("wlfr_list", null, itemNewValues);
                    }
                }

                // step 2.c : add or update user list relations with this myListsLinkId in wlfr_my_lists
                List<UserListDto> userListDtos = serverListDto.getUserLists();

                // A null or empty user list collection leaves user list rows untouched.
                if(userListDtos != null) for(UserListDto userListDto : userListDtos) {
                    // A null email id throws NullPointerException at the first equals call that is
                    // reached, which rolls back the whole list.
                    String emailId = userListDto.getEmailId();
                    // User list rows are keyed by email id together with the list id, so the same
                    // email can have one row per list.
                    UserList dbUserList = getUserList(emailId, myListsLinkId);
                    // Read on every iteration and compared with equals, so the match is exact and
                    // case-sensitive.
                    String dbAccountEmailId = getUsername();
                    // With no status from the server this defaults to 1, so the removal check
                    // below cannot trigger.
                    int status = 1;
                    if(GeneralUtility.isValid(userListDto.getStatus())) {    // the server sent an incoming status
                        status = Integer.parseInt(userListDto.getStatus());
                    }

                    // Removal of the current user from the list is acted on at once, from the raw
                    // status, without any last-modified comparison. No user list row is written
                    // for this entry. The purge runs inside this method's transaction, so it is
                    // undone with everything else if a later step throws.
                    if(status == 2 && emailId.equals(dbAccountEmailId)) {
                        // this link between (this user and this list) should be broken immediately & the list should be removed
                        purgeMyListsWithoutTransaction(myListsLinkId);
                        // Only this entry is skipped. Later user list entries in the loop are
                        // still processed.
                        continue;
                    }

                    // Each user list field below is taken only when the server's last modified
                    // delta is strictly newer than the stored one.
                    if(dbUserList!= null) {   // update existing (child in the relation) entry correctly and set all the parameters in it, what is different alone
                        ContentValues userListOldValues = new ContentValues();
                        if(GeneralUtility.isValid(userListDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            long serverSortOrderLmd = Long.parseLong(userListDto.getSortOrderLmd());

                            // For the current user, ML_ORDER in wlfr_my_lists is written at once
                            // by its own update. It is not part of the batched user list values.
                            if(dbUserList.getOrderLmd()<serverSortOrderLmd) { // server has the latest value for the parameter, so update
                                userListOldValues.put("UL_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                userListOldValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_ORDER_LMD", serverSortOrderLmd);
                                // Only the current user's sort order becomes the list's own
                                // ML_ORDER. Other users' orders stay in wlfr_user_list.
                                if(emailId.equals(dbAccountEmailId)) { // update in my lists order only if this the order of current user
                                    ContentValues myListsOrderValues = new ContentValues();
                                    myListsOrderValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                    db.update("wlfr_my_lists", myListsOrderValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                                }
                            }
                        }

                        // Owner status uses its own last modified delta and, unlike status, does
                        // not affect ML_PERMIT.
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
                                // The status is re-read here, so the permit update below uses the
                                // value just accepted from the server.
                                status = Integer.parseInt(userListDto.getStatus());
                                userListOldValues.put("UL_STATUS", status);
                                userListOldValues.put("UL_STATUS_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_STATUS_LMD", serverStatusLmd);

                                // For the current user, ML_PERMIT mirrors the status: 1 maps to 1
                                // and 2 maps to 2. No other status value is given a mapping.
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

                        // The app id is parsed as an int, so a non-numeric value throws and rolls
                        // back the list.
                        if(GeneralUtility.isValid(userListDto.getAppIdLmd())) {    // the server sent incoming app id last modified deltas
                            long appIdLmd = Long.parseLong(userListDto.getAppIdLmd());

                            if(dbUserList.getAppIdLmd()<appIdLmd) { // server has the latest value for the parameter, so update
                                userListOldValues.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
                                userListOldValues.put("UL_APP_ID_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_APP_ID_LMD", appIdLmd);
                            }
                        }

                        // The emptiness test must come before UL_MAX_DELTA is added. The counter
                        // only rises.
                        if(userListOldValues.size()>0 && (dbUserList.getMaxDelta()<clientDeltaSyncedWithServer)) // update counter only if something has changed
                            userListOldValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(userListOldValues.size()>0)
                            db.update("wlfr_user_list", userListOldValues, "ML_ID = ? and UL_EMAIL_ID = ?", new String[]{String.valueOf(myListsLinkId), String.valueOf(emailId)});
                    } else {    // create a new (child in the relation) entry correctly and set all the parameters in it
                        // A new user list row always links this email id to this list, whatever
                        // other fields the server sent.
                        ContentValues userListNewValues = new ContentValues();
                        userListNewValues.put("UL_EMAIL_ID", emailId);
                        userListNewValues.put("ML_ID", myListsLinkId);
                        // UL_MAX_DELTA is always set on a new user list row.
                        userListNewValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);

                        if(GeneralUtility.isValid(userListDto.getSortOrderLmd())) {    // the server sent incoming sort order last modified deltas
                            userListNewValues.put("UL_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                            userListNewValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                            userListNewValues.put("UL_ORDER_LMD", Long.parseLong(userListDto.getSortOrderLmd()));
                            // A new user list row for the current user also copies its sort order
                            // into ML_ORDER, overriding the default of 1 set when the list row was
                            // created.
                            if(emailId.equals(dbAccountEmailId)) { // update in my lists order only if this the order of current user
                                ContentValues myListsOrderValues = new ContentValues();
                                myListsOrderValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                db.update("wlfr_my_lists", myListsOrderValues, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
                            }
                        }

                        // Owner status is inserted only when its last modified delta is valid.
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

                            // For a new row of the current user, ML_PERMIT mirrors the status the
                            // same way as in the update branch.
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

                        // The app id is inserted only when its last modified delta is valid.
                        if(GeneralUtility.isValid(userListDto.getAppIdLmd())) {    // the server sent incoming app id last modified deltas
                            userListNewValues.put("UL_APP_ID", Integer.parseInt(userListDto.getAppId()));
                            userListNewValues.put("UL_APP_ID_DELTA", clientDeltaSyncedWithServer);
                            userListNewValues.put("UL_APP_ID_LMD", Long.parseLong(userListDto.getAppIdLmd()));
                        }

                        // The new user list row is inserted after any ML_ORDER or ML_PERMIT writes
                        // for it, all within the same transaction.
                        db.insert("wlfr_user_list", null, userListNewValues);
                    }
                }

                // This is reached only when every step above has finished without throwing. It is
                // the only point that lets endTransaction commit.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The error is logged and then rethrown unchanged, so the caller still sees the
                // original failure after the rollback.
                Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
                throw e;
            } finally {
                // This runs on both success and failure. It commits only when
                // setTransactionSuccessful was reached, and otherwise rolls back.
                db.endTransaction();
            }

        }
    }

}
