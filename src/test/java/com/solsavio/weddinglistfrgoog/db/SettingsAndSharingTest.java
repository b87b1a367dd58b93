/*
 * Tests the helper's settings store: display sort types, the app-lock password and its five-minute
 * access window, and the beta expiry time. It also covers the purchase record, the cloud account
 * and server URLs, and per-user list sharing. Each test starts from a database holding the
 * built-in "Wedding List" and "Help" lists; setUp gets the helper and tearDown releases it. Times
 * are stored in milliseconds, and setSetting backdates them directly so time checks need no
 * waiting.
 */
package com.solsavio.weddinglistfrgoog.db;

import static com.solsavio.weddinglistfrgoog.db.ListsCategoriesItemsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.solsavio.weddinglistfrgoog.constants.Constants;
import com.solsavio.weddinglistfrgoog.model.UserList;
import com.solsavio.weddinglistfrgoog.utility.GeneralUtility;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Display settings, app lock, beta expiry, purchase record, cloud account and list sharing.
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSharingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DBHelper db;

    @Before
    public void setUp() {
        db = DBHelper.getDBHelper(context);
    }

    @After
    public void tearDown() {
        DBHelper.cleanup();
    }

    // Writes a settings value the way time passing would, through a second connection.
    private void setSetting(String key, long value) {
        // Opens the helper's database file on its own connection and writes the settings row
        // directly; the helper's next read sees the new value.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("j_wlfr_checklist").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("UPDATE wlfr_settings SET SE_VALUE = ? WHERE SE_KEY = ?", new Object[] {value, key});
        raw.close();
    }

    @Test
    public void displaySettingsAreStoredAndSortTheLists() {
        // Each sort setting reads back the value written. List sort 1 puts Wedding List before
        // Help, and 0 reverses that.
        db.updateMyListsSortType(1);
        db.updateCategorySortType(0);
        db.updateItemSortType(5);
        db.updateCheckedBehavior(2);
        db.updateDefaultMeasurementUnitIndex(4);
        assertEquals(1, db.getMyListsSortType());
        assertEquals(0, db.getCategorySortType());
        assertEquals(5, db.getItemSortType());
        assertEquals(2, db.getCheckedBehavior());
        assertEquals(4, db.getDefaultMeasurementUnitIndex());
        assertEquals(Arrays.asList("Wedding List", "Help"), titles(db.getAllListsCursorInSortedOrder()));
        // myl_s is the key behind the list sort type, so the generic setter changes the list
        // order; an unknown key reads as -1.
        db.updateSortType("myl_s", 0);
        assertEquals(0, db.getSortType("myl_s"));
        assertEquals(Arrays.asList("Help", "Wedding List"), titles(db.getAllListsCursorInSortedOrder()));
        assertEquals(-1, db.getSortType("no_such_key"));
    }

    @Test
    public void appLockPassword() {
        // With no password stored, access is granted and any input authorizes.
        assertFalse(db.isPasswordSet());
        assertTrue(db.isAccessGranted());
        assertTrue(db.authorizeUser("anything"));
        // The store keeps the digest it is given, and plain "secret" then authorizes, so input is
        // digested before the comparison; case matters and null returns false.
        db.insertPersonalPassword(GeneralUtility.md5("secret"));
        assertTrue(db.isPasswordSet());
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", db.getPersonalPassword());
        assertTrue(db.authorizeUser("secret"));
        assertFalse(db.authorizeUser("Secret"));
        assertFalse(db.authorizeUser(null));
        assertTrue(db.isAccessGranted());

        db.updatePersonalPassword(GeneralUtility.md5("other"));
        assertFalse(db.authorizeUser("secret"));
        assertTrue(db.authorizeUser("other"));
        db.clearPersonalPassword();
        assertFalse(db.isPasswordSet());
        // Clearing the password also removes the last-access time, which then reads as -1.
        assertEquals(-1L, db.getLastAccessed());
    }

    @Test
    public void accessLapsesFiveMinutesAfterTheLastAccess() {
        db.insertPersonalPassword(GeneralUtility.md5("secret"));
        long now = System.currentTimeMillis();
        // l_a holds the last access time: 299000 ms ago is inside the five-minute (300000 ms)
        // window, and 301000 ms ago is outside it.
        setSetting("l_a", now - 299000);
        assertTrue(db.isAccessGranted());
        setSetting("l_a", now - 301000);
        assertFalse(db.isAccessGranted());
        db.updateLastAccessed();
        assertTrue(db.getLastAccessed() >= now);
        assertTrue(db.isAccessGranted());

        // A second insert leaves two rows: the key then reads as missing.
        db.insertPersonalPassword(GeneralUtility.md5("again"));
        assertNull(db.getPersonalPassword());
        assertEquals(-1L, db.getLastAccessed());
    }

    @Test
    public void betaExpiryStaysInForce() {
        long before = System.currentTimeMillis();
        // The first check reports expiry and pushes the stored beta time at least 172800000 ms
        // (two days) ahead, so the next check passes.
        assertTrue(db.isAppBetaExpired());
        long moved = Long.parseLong(db.getBetaValue());
        assertTrue(moved >= before + 172800000L);
        assertFalse(db.isAppBetaExpired());
        db.updateBetaValue(before - 1);
        assertTrue(db.isAppBetaExpired());
    }

    @Test
    public void purchaseRecord() {
        // Each populate call sets the shared static GOOGLE_IAP_STATUS: 3 with no record, 1 with a
        // receipt, and 3 again after clearing or for a blank receipt.
        db.populateGoogleIAPPurchaseStatus();
        assertEquals(3, Constants.GOOGLE_IAP_STATUS);
        db.insertGoogleIAPPurchaseRecord("receipt-1");
        db.populateGoogleIAPPurchaseStatus();
        assertEquals(1, Constants.GOOGLE_IAP_STATUS);
        db.clearGoogleIAPPurchaseRecord();
        db.populateGoogleIAPPurchaseStatus();
        assertEquals(3, Constants.GOOGLE_IAP_STATUS);
        db.insertGoogleIAPPurchaseRecord(" ");
        db.populateGoogleIAPPurchaseStatus();
        assertEquals(3, Constants.GOOGLE_IAP_STATUS);
    }

    @Test
    public void cloudAccountAndServerSettings() {
        String listId = db.getMyListsLinkId("Help");
        assertEquals(1, db.getCloudSyncStatus());
        assertEquals("TEMPPASS", db.getCloudPassword());
        db.addNewUserList("bob@example.org", listId);
        // Setting the account moves sync status from 1 to 2 and renames the TEMP user's rows,
        // leaving bob's row as it was.
        db.updateUsernamePassword("ann@example.org", "pw1");
        assertNotNull(db.getUserList("bob@example.org", listId));
        assertEquals("ann@example.org", db.getUsername());
        assertEquals("pw1", db.getCloudPassword());
        assertEquals(2, db.getCloudSyncStatus());
        assertNotNull(db.getUserList("ann@example.org", listId));
        assertNull(db.getUserList("TEMP", listId));
        db.updateCloudPassword("pw2");
        assertEquals("pw2", db.getCloudPassword());

        String login = db.getCloudServerLoginUrl();
        // Null and empty arguments leave their settings as they were: the sync and create-account
        // URLs keep their default paths, and the login URL is unchanged.
        db.updateCloudSettings("1000", "https://sync.test/time", null, "https://sync.test/change",
                "", "https://sync.test/forgot", null);
        assertEquals(1000L, db.getTimeCheckInterval());
        assertEquals("https://sync.test/time", db.getCloudServerTimeCheckUrl());
        assertEquals("https://sync.test/change", db.getCloudServerChangePasswordUrl());
        assertEquals("https://sync.test/forgot", db.getCloudServerForgotPasswordUrl());
        assertTrue(db.getCloudServerSyncUrl().endsWith("/sync/sync"));
        assertTrue(db.getCloudServerCreateAccountUrl().endsWith("/account/createAccount"));
        assertEquals(login, db.getCloudServerLoginUrl());

        // No time check is recorded yet (-1), so one is due. Right after recording now, none is
        // due; with the 1000 ms interval, a check recorded 1000 ms ago is due again.
        assertEquals(-1L, db.getLastTimeCheck());
        assertTrue(db.isItTimeToCheckTime());
        db.updateLastTimeCheck(System.currentTimeMillis());
        assertFalse(db.isItTimeToCheckTime());
        db.updateLastTimeCheck(System.currentTimeMillis() - 1000);
        assertTrue(db.isItTimeToCheckTime());
    }

    @Test
    public void shareAListWithOtherUsersThenLeaveIt() {
        String listId = db.getMyListsLinkId("Wedding List");
        assertTrue(db.amIListOwner(listId));
        assertFalse(db.isListShared(listId));
        db.addNewUserList("bob@example.org", listId);
        UserList bob = db.getUserList("bob@example.org", listId);
        // An added user gets owner status 2 and makes the list shared.
        assertEquals(2, bob.getOwnerStatus());
        assertTrue(db.isListShared(listId));

        db.deleteUserShare("bob@example.org", listId);
        // Removing a share sets its row to status 2 instead of deleting it; re-adding revives the
        // same row with status 1.
        assertEquals(2, db.getUserList("bob@example.org", listId).getStatus());
        assertFalse(db.isListShared(listId));
        db.addNewUserList("bob@example.org", listId);
        assertEquals(bob.getId(), db.getUserList("bob@example.org", listId).getId());
        assertEquals(1, db.getUserList("bob@example.org", listId).getStatus());

        // Once the local TEMP user leaves, the list drops out of the count. Purge then removes it
        // with its user rows, categories, items and sync rows, and Help remains.
        db.deleteMyUserShare("TEMP", listId);
        assertEquals(1, db.getTotalNumberOfLists());
        assertTrue(db.purgeNotSharedLists() > 0);
        assertNull(db.getMyList(listId));
        assertNull(db.getUserList("bob@example.org", listId));
        assertEquals(0, db.getAllCategoriesAndItems(listId).size());
        assertEquals(0, db.getAllItemsForSync(0, listId).size());
        assertNotNull(db.getMyListsLinkId("Help"));
    }
}
