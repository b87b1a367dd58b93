package com.solsavio.weddinglistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.weddinglistfrgoog.utility.CsvReader;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

public class DBHelper {

	private static class DBOpenHelper extends SQLiteOpenHelper {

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

		public void prepopulateSettingsTableWithCheckedBehavior(final SQLiteDatabase db){
			ContentValues initialValuesCheckedBahvior= new ContentValues();
			initialValuesCheckedBahvior.put("SE_KEY", "i_cb");
			initialValuesCheckedBahvior.put("SE_VALUE", 3);
			db.insert("wlfr_settings", null, initialValuesCheckedBahvior);
		}

		public void prepopulateSettingsTableWithBetaFlag(final SQLiteDatabase db){

			ContentValues initialValues= new ContentValues();

			initialValues.put("SE_KEY", "beta");
            initialValues.put("SE_VALUE", "1416027600000");
			db.insert("wlfr_settings", null, initialValues);
		}

        /**
         * getUsername reads this "u" row, so lists created after prepopulation carry "TEMP" as
         * UL_EMAIL_ID until the row is changed.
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

		public void prepopulateSettingsTableWithDefaultMeasurementUnit(final SQLiteDatabase db){
			ContentValues initialValues= new ContentValues();

			initialValues.put("SE_KEY", "l_mu");
			initialValues.put("SE_VALUE", "13");
			db.insert("wlfr_settings", null, initialValues);
		}

		public static String getDefaultExternalStorageDirectory(){
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The path ends with a slash, so a file name can be appended directly.
			dir = dir + "/solsavio/";
			return dir;
		}

		public void prepopulateSettingsTableWithExportLocation(final SQLiteDatabase db){
			ContentValues initialValues= new ContentValues();
			String solsavioPath= getDefaultExternalStorageDirectory();
			initialValues.put("SE_KEY", "ex_p");
			initialValues.put("SE_VALUE", solsavioPath);
			db.insert("wlfr_settings", null, initialValues);
		}

		public void prepopulateSettingsTableWithLastBackupTime(final SQLiteDatabase db){
			ContentValues initialValues= new ContentValues();
			initialValues.put("SE_KEY", "l_b");
			//one week from now
			long backupTime= new Date().getTime()+604800000L;
			initialValues.put("SE_VALUE", backupTime);
			db.insert("wlfr_settings", null, initialValues);
		}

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

		public void prepopulateSettingsTable(final SQLiteDatabase db){
			// One try covers every step, so an exception stops the remaining inserts and is only
			// logged. db.insert itself reports a failure by returning -1 without throwing, so a
			// failed row does not stop later ones.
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

			// Every lmd on the new list row and its user-list row shares this one timestamp.
			long crDate = GeneralUtility.getCurrentTime();

			//generate my lists
			final ContentValues mlValue= new ContentValues();

			//my lists link id
			mlValue.put("ML_ID", myListLinkId);

            // The new list starts at client delta 1 with nothing sent or synced. ML_MAX_DELTA is 1
            // to match the delta 1 given to each field below.
            mlValue.put("ML_CURR_LATEST_CLIENT_DELTA", 1);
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
			// The user-list order reuses the value computed for ML_ORDER, so both rows carry the
			// same position.
			ulValue.put("UL_ORDER_DELTA", 1);
			ulValue.put("UL_ORDER_LMD", crDate);

			//o status delta
			ulValue.put("UL_O_STATUS", 1);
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

			db.insert("wlfr_user_list", null, ulValue);

			// Callers use this id as ML_ID for the categories and items they add.
			return myListLinkId;

		}

        /**************
         * Getting max my lists table order to insert new list order
         * @param db database instance
         */
        private int getMaxMyListsOrder(final SQLiteDatabase db){

            Cursor c= null;
            try{
                // Sorting by ML_ORDER descending with limit 1 leaves the largest order in the only
                // row.
                c = db.query(false, "wlfr_my_lists", null, null, null, null, null, "ML_ORDER DESC ","1");
                if (c == null || c.getCount() < 1) {
                    // An empty table gives 0, so the first list gets order 1. Query errors also
                    // fall through to 0.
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

            Cursor c= null;
            try{
                c = db.query(false, "wlfr_settings", null, "SE_KEY = 'u'", null, null, null, null, null);
                // Returns a value only when exactly one "u" row exists. A duplicate key gives
                // null, the same as a missing one.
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
         * Imports one CSV as a new list. Column 0 holds a category title; otherwise column 1 holds
         * an item name, followed by checked flag, notes, quantity, measurement amount and unit. No
         * transaction is opened here, so rows already inserted stay when a later line makes this
         * return false.
         */
        public boolean insertListFromReader(final Reader listReader, final String listName, final SQLiteDatabase db){

			CsvReader csvReader=null;

			try{

				csvReader = new CsvReader(listReader);

				//first add new list
				final String listLinkId=addNewListWithoutTransaction(listName, db);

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
					String[] nextLine = csvReader.readNext();

					//end of file condition null when no more lines
					if (nextLine == null) {
						break;
					}

					//strings to hold category, itemname, quantity, measurement unit and checked status
					String lineCatItemName=null, lineItemName=null, lineCheckedStatus=null, lineItemNotes=null, lineQuantity=null, lineMeasurementAmount=null, lineMeasurementUnit=null;

					//header line is skipped
					if (nextLine.length>0){
						// Any row whose first cell reads "category", ignoring case and surrounding
						// spaces, counts as a header and is skipped wherever it appears.
						if(nextLine[0].toLowerCase().trim().equals("category")){
							continue;
						}
					}

					//if length of array is more than 0, category will be at 0
					if(nextLine.length>0 && !nextLine[0].trim().equals("")){
						// A non-blank first cell makes the whole row a category line, and the
						// remaining cells are ignored.
						lineCatItemName=nextLine[0].trim();

					//if length of line is more than 1, name will be at 1
					}else{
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
							// A row with blank category and blank name (including an empty line)
							// stops the import with false, after the list and all earlier rows
							// were inserted.
							return false;
						}
					}

					//if category line read, insert record into category table
					if (lineCatItemName!=null){

						//get linkID for categories.
						categoryLinkId= GeneralUtility.getUUID();

						String categoryTitle=lineCatItemName;

						long categoryTime = GeneralUtility.getCurrentTime();

						final ContentValues categoryValues = new ContentValues();
						categoryValues.put("O_TITLE", categoryTitle);
						categoryValues.put("O_TITLE_DELTA", 1);
						categoryValues.put("O_TITLE_LMD", categoryTime);
						// Category order runs through the whole file, but item order restarts at 1
						// for each category. For the rows A, x, y, B, z, A and B get 1 and 2, x
						// and y get 1 and 2, and z gets 1.
						categoryValues.put("C_ORDER", categoryOrder);
						categoryValues.put("C_ORDER_DELTA", 1);
						categoryValues.put("C_ORDER_LMD", categoryTime);

						//increment category order
						categoryOrder++;

						categoryValues.put("C_ID", categoryLinkId);
						categoryValues.put("ML_ID", listLinkId);
						categoryValues.put("ML_ID_DELTA", 1);
						categoryValues.put("ML_ID_LMD", categoryTime);
						categoryValues.put("C_MAX_DELTA", 1);
						categoryValues.put("ML_ID_DELTA", 1);
						categoryValues.put("ML_ID_LMD", categoryTime);
						categoryValues.put("O_STATUS", 1);
						categoryValues.put("O_STATUS_DELTA", 1);
						categoryValues.put("O_STATUS_LMD", categoryTime);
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
							// Only a trimmed, lowercase "y" marks an item checked; "Y" or "yes"
							// leave it unchecked.
							if ("y".equals(lineCheckedStatus)){
								isChecked=true;
							}

							// One timestamp serves every lmd in this row, so all its fields share
							// the same creation time.
							long currentTimeMillisDecimal = GeneralUtility.getCurrentTime();

							final ContentValues initialValues = new ContentValues();

							initialValues.put("I_MAX_DELTA", 1);

							// Items that come before the first category line get a null C_ID.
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
							
							itemOrder++;
							
							//LIST ITEM TITLE
							initialValues.put("O_TITLE", listItemName);
							initialValues.put("O_TITLE_DELTA", 1);
							initialValues.put("O_TITLE_LMD", currentTimeMillisDecimal);
							initialValues.put("CREATED_BY", "_solsavio");
							
							// Fields given a value get delta 1 and the row timestamp. Empty fields
							// get delta 0 and lmd 0, so the two cases can be told apart.
							if (GeneralUtility.isValid(lineItemNotes)){
								initialValues.put("I_NOTES", lineItemNotes);
								initialValues.put("I_NOTES_DELTA", 1);
								initialValues.put("I_NOTES_LMD", currentTimeMillisDecimal);
							}else{
								initialValues.put("I_NOTES_DELTA", 0);
								initialValues.put("I_NOTES_LMD", 0);
							}
							
							// The quantity is always stored as whatever getFloatValue returns, but
							// its delta and lmd are 1 and the time only when the raw text is
							// valid.
							float floatForQty=GeneralUtility.getFloatValue(lineQuantity);
							initialValues.put("I_QTY", floatForQty);
							
							if (GeneralUtility.isValid(lineQuantity)){
								initialValues.put("I_QTY_DELTA", 1);
								initialValues.put("I_QTY_LMD", currentTimeMillisDecimal);
							}else{
								initialValues.put("I_QTY_DELTA", 0);
								initialValues.put("I_QTY_LMD", 0);
							}	
							
							float fQmA=GeneralUtility.getFloatValue(lineMeasurementAmount);
							
							//check if valid measurement amount and set to db accordingly.
							if (GeneralUtility.isValid(fQmA)){
								initialValues.put("I_MSR_A", fQmA);
								initialValues.put("I_MSR_A_DELTA", 1);
								initialValues.put("I_MSR_A_LMD", currentTimeMillisDecimal);
								
								//measurement unit only if amount not null
								if(GeneralUtility.isValid(lineMeasurementUnit)){
									// A unit is kept only when a valid amount is present; a unit
									// with no amount is dropped.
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
							return false;
						}
					}

				}//end of csv reader while loop

			}catch (Exception e){
				// Any exception ends the import with false, but rows inserted before it remain.
				Log.e("uc_fileio", "Error while reading the input file", e);
				return false;
			}finally {
				// Close errors are swallowed so they cannot replace the result already chosen.
				if(csvReader != null) {
					try {
						csvReader.close();
					} catch(IOException ignored) {
					}
				}
			}

			return true;
		}

	}
}
