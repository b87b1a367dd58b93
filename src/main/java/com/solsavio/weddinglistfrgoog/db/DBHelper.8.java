package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsavio.weddinglistfrgoog.R;
import com.solsavio.weddinglistfrgoog.constants.Constants;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.FileRow;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBHelper {
	
	private SQLiteDatabase db;
	
	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String myListTitle) {
		Cursor myCursor = null;
		Cursor myCursor1 = null;
		StringBuilder strb = new StringBuilder();
		strb.append(myListTitle);
		strb.append("\n");
		strb.append("\n");
		try {
			myCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			boolean istherecategoriesexists = false;
			if(myCursor != null && myCursor.getCount()>0) {
				istherecategoriesexists = true;
			}
			if(!istherecategoriesexists) {
				return strb.toString();
			}
			myCursor.moveToFirst();
		    while( !myCursor.isAfterLast() ) {
		    	String myCategoryTitle = myCursor.getString(myCursor.getColumnIndex("O_TITLE"));
		    	strb.append(myCategoryTitle);
		    	strb.append("\n");
		    	String myCategoryLinkId = myCursor.getString(myCursor.getColumnIndex("C_ID"));
		    	myCursor.moveToNext();
		    	myCursor1 = getAllItemsCursorInSortedOrder(myCategoryLinkId, 3);
		    	boolean isThereItemsExists = false;
		    	if(myCursor1 != null && myCursor1.getCount()>0) {
		    		isThereItemsExists = true;
		    	}
		    	if(!isThereItemsExists) {
		    		continue;
		    	}
		    	myCursor1.moveToFirst();
		    	while( !myCursor1.isAfterLast() ) {
		    		ItemList itemList = extractListItemFromCursor(myCursor1);
		    		strb.append("   ");
		    		if(myCursor1.getInt(myCursor1.getColumnIndex("STATE")) == 1) {
		    			strb.append("[x]");
		    		} else {
		    			strb.append("[ ]");
		    		}
		    		strb.append(" " + itemList.getTitle());
		    		strb.append("\n");
		    		boolean isQuantityMeasurementExist = false;
		    		if(GeneralUtility.isValid(itemList.getQuantity())) {
		    			strb.append("       ");
		    			isQuantityMeasurementExist = true;
		    			strb.append(itemList.getQuantity());
		    			strb.append(" ");
		    			strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
		    			strb.append("    ");
		    		}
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
	
	public boolean isPasswordSet() {
		 return GeneralUtility.isValid(getPersonalPassword());
	}
	
	public boolean isAppBetaExpired() {
		String betaValue = getBetaValue();
		if(GeneralUtility.isValid(betaValue)) {
			try {
				long expiringTimeInMillis = Long.valueOf(betaValue).longValue();
				Calendar c = Calendar.getInstance();
				long currentTimeInMillis = c.getTimeInMillis();
				
				if(currentTimeInMillis >= expiringTimeInMillis) {
					// Push the stored expiration two days ahead
					long newMillis = 172800000 + currentTimeInMillis;
					updateBetaValue(newMillis);
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	
	public boolean isItTimeToCheckTime() {
		long lastTimeCheckServerValue = getLastTimeCheck();
		if(lastTimeCheckServerValue != -1) {
			long currentTimestamp = GeneralUtility.getCurrentTime();
			long differenceTimestamp = currentTimestamp - lastTimeCheckServerValue;
			long timeCheckInterval = getTimeCheckInterval();
			if(differenceTimestamp >= timeCheckInterval) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	public String getBetaValue() {
		Cursor cursor = null;
		try {
		    cursor = db.query(false, "wlfr_settings", null, "SE_KEY = 'beta'", null, null, null, null, null);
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
			Log.e("uc_settings_query", "Unable to query for beta value", e);
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	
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
	
	
	public void clearGoogleIAPPurchaseRecord() {
		try {
			db.delete("wlfr_settings", "SE_KEY = 'com.solsavio.weddinglistfrgoog.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}
	
	public void insertGoogleIAPPurchaseRecord(String googlePurchaseReceipt) {
		try {
			clearGoogleIAPPurchaseRecord();
			ContentValues newValues = new ContentValues();
			newValues.put("SE_KEY", "com.solsavio.weddinglistfrgoog.google.unlt");
			newValues.put("SE_VALUE", googlePurchaseReceipt);
			db.insert("wlfr_settings", null, newValues);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", e);
		}
	}
	
	public void populateGoogleIAPPurchaseStatus() {
		Cursor cursor = null;
		try {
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
		    if(columnIndexValue != -1) {
		    	String tempReceipt = cursor.getString(cursor.getColumnIndex("SE_VALUE"));
			    if(GeneralUtility.isValid(tempReceipt)) {
			    	Constants.GOOGLE_IAP_STATUS = 1;
			    } else {
			    	clearGoogleIAPPurchaseRecord();
			    }
		    }
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for Google IAP Status = ", e);
			Constants.GOOGLE_IAP_STATUS = 4;
		} finally {
			if(null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	
	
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
	
	
	public List<FileRow> getAllCategoriesAndItems(String myListsLinkId) {
		Cursor myCursor = null;
		Cursor myCursor1 = null;
		List<FileRow> fileRows = new ArrayList<FileRow>();
		try {
			// Get all categories from database
			myCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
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
		    	fileRow.setCategory(myCategoryTitle);
		    	fileRows.add(fileRow);
		    	// Get category link id
		    	String myCategoryLinkId = myCursor.getString(myCursor.getColumnIndex("C_ID"));
		    	//  Get categories listitems of current category from the database
		    	myCursor.moveToNext();
		    	myCursor1 = getAllItemsCursorInSortedOrder(myCategoryLinkId, 3);
		    	boolean isThereItemsExists = false;
		    	if(myCursor1 != null && myCursor1.getCount()>0) {
		    		isThereItemsExists = true;
		    	}
		    	if(!isThereItemsExists) {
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
	
	public boolean authorizeUser(String unAuthPass) {
		if(unAuthPass == null) {
			return false;
		}
		String dbHashedPassword = getPersonalPassword();
		if(dbHashedPassword == null) {
			return true;
		}
		String unHashedAuthPass = GeneralUtility.md5(unAuthPass);
		if(dbHashedPassword.equals(unHashedAuthPass)) {
			// Update last accessed time
			updateLastAccessed();
			return true;
		}
		return false;
	}
	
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
			db.update("wlfr_my_lists", newMyListValues, "_id = " + myListId, null);
			
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, nextDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to update an list name with id =" + myListId, e);
		} finally {
			db.endTransaction();
		}
	}
	
	public void updateCurrentLatestClientDeltaWithoutTransaction(String myListsLinkId, long newDelta) {
		ContentValues updateMyListsValues = new ContentValues();
		updateMyListsValues.put("ML_CURR_LATEST_CLIENT_DELTA", newDelta);
		db.update("wlfr_my_lists", updateMyListsValues, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	public void updateClientDeltaSyncedWithServer(String myListsLinkId, long newDelta) {
		ContentValues updateMyListsValues = new ContentValues();
		updateMyListsValues.put("ML_CLIENT_DELTA_SYNC_SERVER", newDelta);
		db.update("wlfr_my_lists", updateMyListsValues, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	public void updateClientDeltaSentToServer(String myListsLinkId, long newDelta) {
		ContentValues updateMyListsValues = new ContentValues();
		updateMyListsValues.put("ML_CLIENT_DELTA_SENT_SERVER", newDelta);
		db.update("wlfr_my_lists", updateMyListsValues, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	public boolean copyOrMoveList(Long listId, int copyOrMove) {
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();
			MyList myList = getMyList(listId);
			if(myList == null) {
				return false;
			}
			String valueName = myList.getTitle();

			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", valueName);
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
	
	public boolean duplicateList(Long myListIdToDuplicate) {
		db.beginTransaction();
		
		try {
			// Get the list to duplicate
			MyList fromDuplicateList = getMyList(myListIdToDuplicate);
			if(fromDuplicateList == null) {
				return false;
			}
			
			String currentNameOfList = fromDuplicateList.getTitle();
			String newNameOfList = currentNameOfList + " Copy";
			while(isListNameExists(newNameOfList)) {
				newNameOfList = newNameOfList + " Copy";
			}
			// Create a new MyList with input name
			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			MyList toMyList = getMyList(toMyListsLinkId);
			// Copy items from fromMyList to toMyList
			boolean result = pasteListIntoList(myListIdToDuplicate, toMyList.getId(), 1);
			if(!result) {
				return result;
			}
			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();
			MyList nextMyList = getNextMyList(fromMyListOrder);
			int nextMyListOrder = nextMyList.getOrder();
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
			String newNameOfCategory = currentNameOfCategory + " Copy";
			// Create a new category with input myListsLinkId and name
			String toCategoryLinkId = addNewCategory(fromCategoryMyListsLinkId, newNameOfCategory);
			Category toCategory = getCategory(toCategoryLinkId);
			// Copy items from fromCategory to toCategory
			boolean result = pasteCategoryIntoCategory(categoryIdToDuplicate, toCategory.getId(), 1);
			if(!result) {
				return result;
			}
			int fromCategoryOrder = fromCategory.getOrder();
			int toCategoryOrder = toCategory.getOrder();
			Category nextCategory = getNextCategory(fromCategoryMyListsLinkId, fromCategoryOrder);
			int nextCategoryOrder = nextCategory.getOrder();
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
}
