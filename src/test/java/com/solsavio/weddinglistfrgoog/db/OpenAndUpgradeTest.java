/*
 * Checks what DBHelper.getDBHelper builds from the j_wlfr_checklist database file. On a fresh
 * install it creates default settings and two seeded lists. An existing file at version 2 or 4 is
 * upgraded to version 5. The older databases are written with raw SQLiteDatabase calls and closed
 * before the helper opens them, so the helper works only from the file and its stored version.
 * assertUpgraded holds the checks that both upgrade paths share.
 */
package com.solsavio.weddinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.solsavio.weddinglistfrgoog.model.FileRow;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Opening the database, and upgrading an older one.
@RunWith(RobolectricTestRunner.class)
public class OpenAndUpgradeTest {

    /**
     * The Robolectric application context; its database path is shared by the helper and the raw
     * setup code.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.cleanup();
    }

    @Test
    public void freshDatabaseHasSettingsAndFactoryListsThatOutliveCleanup() {
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        assertEquals(2, dbHelper.getMyListsSortType());
        assertEquals(2, dbHelper.getCategorySortType());
        assertEquals(2, dbHelper.getItemSortType());
        assertEquals(3, dbHelper.getCheckedBehavior());
        assertEquals(13, dbHelper.getDefaultMeasurementUnitIndex());
        assertEquals(DBHelper.getDefaultExternalStorageDirectory(), dbHelper.getCurrentExportPath());
        assertNotNull(dbHelper.getLastBackupTime());
        assertEquals("1416027600000", dbHelper.getBetaValue());
        assertEquals("TEMP", dbHelper.getUsername());
        assertEquals(172800000L, dbHelper.getTimeCheckInterval());
        assertTrue(dbHelper.getCloudServerLoginUrl().endsWith("/account/login"));
        assertTrue(dbHelper.getCloudServerTimeCheckUrl().endsWith("/time/time"));

        List<MyList> lists = dbHelper.getAllLists();
        assertEquals(2, lists.size());
        String weddingId = dbHelper.getMyListsLinkId("Wedding List");
        // Export rows list a category followed by its items, so row 1 is Venue's first item, and
        // the 16 rows for the 12 items include four category rows.
        List<FileRow> rows = dbHelper.getAllCategoriesAndItems(weddingId);
        assertEquals("Venue", rows.get(0).getCategory());
        assertEquals("Visit ceremony locations", rows.get(1).getItem());
        assertEquals("Compare at least three", rows.get(1).getNotes());
        assertEquals(16, rows.size());
        assertEquals(11, dbHelper.getAllCategoriesAndItems(dbHelper.getMyListsLinkId("Help")).size());

        // A new helper after cleanup reopens the same file instead of reseeding it: the wedding
        // list keeps its link id and its items.
        DBHelper.cleanup();
        dbHelper = DBHelper.getDBHelper(context);
        assertEquals(weddingId, dbHelper.getMyListsLinkId("Wedding List"));
        assertEquals(12, dbHelper.getTotalNumberOfItemsInList(weddingId));
    }

    /**
     * Creates the file at the path the helper uses, after making its parent directories, and
     * stamps an older user version so the helper's open takes the upgrade path.
     */
    private SQLiteDatabase oldDatabase(int version) {
        context.getDatabasePath("j_wlfr_checklist").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("j_wlfr_checklist"), null);
        db.setVersion(version);
        return db;
    }

    private void assertUpgraded(String oldListTitle, String oldItemTitle) {
        // Opening the helper here is what runs the upgrade.
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        String listId = dbHelper.getMyListsLinkId(oldListTitle);
        assertNotNull(listId);
        MyList list = dbHelper.getMyList(listId);
        assertEquals(1, list.getStatus());
        assertEquals(1, list.getCurrentLatestClientDelta());
        assertNotNull(dbHelper.getUserList("TEMP", listId));
        List<FileRow> rows = dbHelper.getAllCategoriesAndItems(listId);
        assertEquals("Gifts", rows.get(0).getCategory());
        assertEquals(oldItemTitle, rows.get(1).getItem());
        // The upgrade adds a list named "Help For Updated Version" beside the migrated one.
        assertNotNull(dbHelper.getMyListsLinkId("Help For Updated Version"));
        assertEquals("TEMP", dbHelper.getUsername());
        assertTrue(dbHelper.getCloudServerSyncUrl().endsWith("/sync/sync"));
        // Reopened read-only outside the helper to read the stored version, which must now be 5.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("j_wlfr_checklist").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(5, db.getVersion());
        db.close();
    }

    @Test
    public void versionFourDatabaseUpgradesToFive() {
        SQLiteDatabase db = oldDatabase(4);
        // The version 4 schema has string link ids and four settings rows, but no status or delta
        // columns.
        db.execSQL("CREATE TABLE wlfr_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
        db.execSQL("CREATE TABLE wlfr_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
        db.execSQL("CREATE TABLE wlfr_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, ML_ORDER INTEGER);");
        db.execSQL("CREATE TABLE wlfr_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, C_ORDER INTEGER, CREATED_BY TEXT NOT NULL);");
        db.execSQL("CREATE TABLE wlfr_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, I_NOTES TEXT, I_ORDER INTEGER, STATE INTEGER, I_QTY REAL DEFAULT -1999999.0, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_U TEXT, CREATED_BY TEXT NOT NULL);");
        db.execSQL("INSERT INTO wlfr_settings (SE_KEY, SE_VALUE) VALUES ('myl_s', '2'), ('c_s', '2'), ('i_s', '2'), ('i_cb', '3');");
        db.execSQL("INSERT INTO wlfr_my_lists (ML_ID, O_TITLE, ML_ORDER) VALUES ('ml1', 'Our List', 1);");
        db.execSQL("INSERT INTO wlfr_category (C_ID, ML_ID, O_TITLE, C_ORDER, CREATED_BY) VALUES ('c1', 'ml1', 'Gifts', 1, 'me');");
        db.execSQL("INSERT INTO wlfr_list (I_ID, C_ID, ML_ID, O_TITLE, I_ORDER, STATE, CREATED_BY) VALUES ('i1', 'c1', 'ml1', 'Thank-you cards', 1, 0, 'me');");
        db.close();

        assertUpgraded("Our List", "Thank-you cards");
    }

    @Test
    public void versionTwoDatabaseUpgradesToFive() {
        // Version 2 kept numeric link ids: the upgrade looks for the list's title at C_ID = 0.0.
        SQLiteDatabase db = oldDatabase(2);
        // In this schema a category row at C_ID 0 holds the list itself. The upgrade shows M_TITLE
        // replacing O_TITLE, since "Presents" becomes Gifts.
        db.execSQL("CREATE TABLE wlfr_category (_id INTEGER PRIMARY KEY autoincrement, C_ID REAL NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, STATE INTEGER, C_ORDER INTEGER, CREATED_BY TEXT NOT NULL);");
        db.execSQL("CREATE TABLE wlfr_list (_id INTEGER PRIMARY KEY autoincrement, I_ID REAL NOT NULL, C_ID REAL NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, I_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL);");
        db.execSQL("INSERT INTO wlfr_category (C_ID, O_TITLE, STATE, C_ORDER, CREATED_BY) VALUES (0, 'Old Wedding', 0, 0, 'me');");
        db.execSQL("INSERT INTO wlfr_category (C_ID, O_TITLE, M_TITLE, STATE, C_ORDER, CREATED_BY) VALUES (1.5, 'Presents', 'Gifts', 0, 1, 'me');");
        db.execSQL("INSERT INTO wlfr_category (C_ID, O_TITLE, STATE, C_ORDER, CREATED_BY) VALUES (2.5, 'Gone', 1, 2, 'me');");
        db.execSQL("INSERT INTO wlfr_list (I_ID, C_ID, O_TITLE, I_ORDER, STATE, CREATED_BY) VALUES (1.25, 1.5, 'Registry', 1, 0, 'me');");
        db.execSQL("INSERT INTO wlfr_list (I_ID, C_ID, O_TITLE, I_ORDER, STATE, CREATED_BY) VALUES (1.75, 1.5, 'Removed', 2, 2, 'me');");
        db.close();

        assertUpgraded("Old Wedding", "Registry");
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        String listId = dbHelper.getMyListsLinkId("Old Wedding");
        // Neither the Gone category nor the Removed item survives: one item remains, plus one
        // category row.
        assertEquals(1, dbHelper.getTotalNumberOfItemsInList(listId));
        assertEquals(1, dbHelper.getAllCategoriesAndItems(listId).size() - 1);
    }
}
