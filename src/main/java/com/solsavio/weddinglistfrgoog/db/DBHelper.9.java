package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.weddinglistfrgoog.R;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.io.FileReader;
import java.util.Date;

public class DBHelper {
    private final DBOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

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
            long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId, fromItemMyListsLinkId, fromItem.getNotes(),
                    fromItem.getQuantity(), fromItem.getMeasurementAmount(), fromItem.getMeasurementUnit());

            ItemList toItem = getItem(Long.valueOf(toItemId));
            int fromItemOrder = fromItem.getOrder();
            int toItemOrder = toItem.getOrder();

            ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
            int nextItemListOrder = nextItemList.getOrder();

            long newCurrentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId()) + 1;
            // Move the copy up until it sits right after the original item
            while (toItemOrder != nextItemListOrder && toItemOrder > 0) {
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

    public void insertPersonalPassword(String hashedPassword) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("SE_KEY", "p_p");
            initialValues.put("SE_VALUE", hashedPassword);
            db.insert("wlfr_settings", null, initialValues);

            ContentValues initialValues2 = new ContentValues();
            initialValues2.put("SE_KEY", "l_a");
            initialValues2.put("SE_VALUE", Long.valueOf(new Date().getTime()));
            db.insert("wlfr_settings", null, initialValues2);

        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to insert password", e);
        }
    }

    public void updateCloudSettings(String strTimeCheckInterval, String strTimeCheck, String strSync
            , String strCloudPassword, String strCreateAccount
            , String strForgotPassword, String strCloudLogin) {

        db.beginTransaction();
        try {
            ContentValues initialValues = new ContentValues();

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

    public void updateLastAccessed() {
        if (getPersonalPassword() != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("SE_VALUE", Long.valueOf((new Date()).getTime()));
                db.update("wlfr_settings", values, "SE_KEY = 'l_a'", null);
            } catch (Exception e) {
                Log.e("uc_settings_query", "Unable to update last accessed", e);
            }
        }
    }

    public void updateMyListsSortType(int iSortOrder) {
        updateSortType("myl_s", iSortOrder);
    }

    public void updateCategorySortType(int iSortOrder) {
        updateSortType("c_s", iSortOrder);
    }

    public void updateItemSortType(int iSortOrder) {
        updateSortType("i_s", iSortOrder);
    }

    public void updateDefaultMeasurementUnitIndex(int iListTypeIndex) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Integer.valueOf(iListTypeIndex));
            db.update("wlfr_settings", values, "SE_KEY = 'l_mu'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        }
    }

    public void updateBetaValue(long ibeta) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Long.valueOf(ibeta));
            db.update("wlfr_settings", values, "SE_KEY = 'beta'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update beta value", e);
        }
    }

    public void updateSortType(String strSortType, int iSortOrder) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Integer.valueOf(iSortOrder));
            db.update("wlfr_settings", values, "SE_KEY = '" + strSortType + "'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        }
    }

    public void updateUsernamePassword(String strUsername, String strPassword) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", strUsername);
            db.update("wlfr_settings", values, "SE_KEY = 'u'", null);

            ContentValues values2 = new ContentValues();
            values2.put("SE_VALUE", strPassword);
            db.update("wlfr_settings", values2, "SE_KEY = 'p'", null);

            ContentValues values3 = new ContentValues();
            values3.put("UL_EMAIL_ID", strUsername);
            db.update("wlfr_user_list", values3, null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

    public void updateCloudPassword(String strPassword) {
        db.beginTransaction();
        try {
            ContentValues values2 = new ContentValues();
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

    public void updateCheckedBehavior(int iCheckedBehavior) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Integer.valueOf(iCheckedBehavior));
            db.update("wlfr_settings", values, "SE_KEY = 'i_cb'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        }
    }

    public void updateLastBackup() {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Long.valueOf((new Date()).getTime()));
            db.update("wlfr_settings", values, "SE_KEY = 'l_b'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update last backup", e);
        }
    }

    public void updateLastTimeCheck(long lTime) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", Long.valueOf(lTime));
            db.update("wlfr_settings", values, "SE_KEY = 'l_ts'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update last time check", e);
        }
    }

    public void updatePersonalPassword(String password) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", password);
            db.update("wlfr_settings", values, "SE_KEY = 'p_p'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update password", e);
        }
    }

    public void updateExportPath(String exportPath) {
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", exportPath);
            db.update("wlfr_settings", values, "SE_KEY = 'ex_p'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Exception while trying to update new export path in settings " + exportPath, e);
        }
    }

    public void clearPersonalPassword() {
        try {
            db.delete("wlfr_settings", "SE_KEY = 'p_p'", null);
            db.delete("wlfr_settings", "SE_KEY = 'l_a'", null);
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to clear password", e);
        }
    }

    public void createNewEmptyList(String newListName) {
        try {
            createNewEmptyListWithException(newListName);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + newListName, e);
        }
    }

    public String createNewEmptyListWithException(String newListName) {
        return dbOpenHelper.addNewListWithoutTransaction(newListName, db);
    }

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


    public boolean isAccessGranted() {
        if (getPersonalPassword() != null) {
            long ltime = getLastAccessed();
            if (ltime == -1L) {
                return false;
            }
            long now = (new Date()).getTime();
            // Access expires five minutes after the last access
            return now - ltime < 300000;
        }
        return true;
    }

    public void updateItemStatus(Long itemId, int iState) {
        db.beginTransaction();
        try {
            ItemList itemList = getItem(itemId);
            String myListsLinkId = itemList.getMyListsLinkId();
            long cMaxDelta = getCurrentLatestClientDelta(myListsLinkId);

            long newCurrentLatestClientDelta = cMaxDelta + 1;
            long lmd = GeneralUtility.getCurrentTime();

            ContentValues values = new ContentValues();
            values.put("STATE", Integer.valueOf(iState));
            values.put("STATE_DELTA", Long.valueOf(newCurrentLatestClientDelta));
            values.put("STATE_LMD", Long.valueOf(lmd));
            values.put("I_MAX_DELTA", Long.valueOf(newCurrentLatestClientDelta));
            db.update("wlfr_list", values, "_id = " + itemId, null);

            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to update an item with id =" + itemId, e);
        } finally {
            db.endTransaction();
        }
    }

    public boolean populateFactoryList(int rawId, String listName) {
                /* Check for lists existence */
        try {
            /*
             * if it exists, then it deletes it
             */
            if (isListNameExists(listName)) {
                deleteListWithListName(listName);
            }
            dbOpenHelper.prepopulateDb(db, rawId, listName);
            return true;
        } catch (Exception e) {
            Log.e("uc_cat_update", "Unable to import list ", e);
        }
        return false;
    }

    public boolean isListNameExists(String listName) {
        Cursor results = null;
        try {
            results = db.query(false, "wlfr_my_lists", null, "O_TITLE = ? COLLATE NOCASE "
                    + " and O_STATUS = 1" + " and ML_PERMIT = 1", new String[] { String.valueOf(listName) },
                    null, null, null, null);
            if (results == null || results.getCount() < 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
            return true;
        } finally {
            if (results != null && !results.isClosed()) {
                results.close();
            }
        }
    }

    public boolean amIListOwner(String strMyListsId) {
        String currentUser = getUsername();
        UserList userList = getUserList(currentUser, strMyListsId);
        if (userList != null && userList.getOwnerStatus() == 1) {
            return true;
        }
        return false;
    }

    public boolean populatePersonalList(String inputFileName, String listname) {
        boolean isSuccessful = false;
        if (isListNameExists(listname)) {
            deleteListWithListName(listname);
        }
        try {
            FileReader fr = new FileReader(inputFileName);
            isSuccessful = dbOpenHelper.insertListFromReader(fr, listname, db);
        } catch (Exception e) {
            Log.e("uc_fileio", "Error while reading the input file", e);
        }

        return isSuccessful;
    }

    public static String getDefaultExternalStorageDirectory() {
        return DBOpenHelper.getDefaultExternalStorageDirectory();
    }

    private static class DBOpenHelper extends SQLiteOpenHelper {
        private Context context;

        public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                //Copy Move table
                db.execSQL("CREATE TABLE wlfr_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
                db.execSQL("CREATE TABLE wlfr_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
                db.execSQL("CREATE TABLE wlfr_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
                db.execSQL("CREATE TABLE wlfr_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
                db.execSQL("CREATE TABLE wlfr_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
                db.execSQL("CREATE TABLE wlfr_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");

                //Indices for Settings Table
                db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON wlfr_settings (SE_KEY ASC);");

                //Indices for My Lists Table
                db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON wlfr_my_lists (ML_ID ASC);");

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

                prepopulateSettingsTable(db);
                prepopulateDb(db, R.raw.help, "Help");
                prepopulateDb(db, R.raw.weddingplanner, "Wedding List");
            } catch (SQLException e) {
                Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
            }
        }

    }
}
