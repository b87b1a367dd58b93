/*
 * Tests the database helper's clipboard, text sharing, CSV import and export settings under
 * Robolectric. setUp builds a "Party" list with a "Cake" category of two items, an empty "Empty"
 * category and a second list "Other". Each clipboard test follows the same order: a copyOrMove
 * call records a row, getPasteable reads it back, and a paste call uses its id and mode. A
 * successful paste empties the clipboard. After a move or a replacing import, the assertions
 * expect status 2 on the source row.
 */
package com.solsavio.weddinglistfrgoog.db;

import static com.solsavio.weddinglistfrgoog.db.ListsCategoriesItemsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.solsavio.weddinglistfrgoog.R;
import com.solsavio.weddinglistfrgoog.model.FileRow;
import com.solsavio.weddinglistfrgoog.model.IPasteable;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.PasteableCategory;
import com.solsavio.weddinglistfrgoog.model.PasteableItem;
import com.solsavio.weddinglistfrgoog.model.PasteableList;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Copy or move and paste, sharing a list as text, CSV import and the export settings.
@RunWith(RobolectricTestRunner.class)
public class PasteShareImportTest {

    /**
     * Passed and expected where an item has no quantity or measurement amount; shared text leaves
     * it out, and an imported row without an amount reads back as it.
     */
    private static final float NONE = -1999999.0f;

    private final Context context = RuntimeEnvironment.getApplication();
    private DBHelper db;
    private String listId;
    private String otherId;
    private String cake;
    private String empty;
    private long flavour;

    @Before
    public void setUp() {
        db = DBHelper.getDBHelper(context);
        listId = db.createNewEmptyListWithException("Party");
        otherId = db.createNewEmptyListWithException("Other");
        cake = db.addNewCategory(listId, "Cake");
        empty = db.addNewCategory(listId, "Empty");
        // Flavour fills every field (notes, quantity 2, amount 1.5, unit kg) so that pastes and
        // shared text can be checked field by field; Baker uses the short form.
        flavour = db.addNewItem("Flavour", cake, listId, "vanilla", 2f, 1.5f, "kg");
        db.addNewItem("Baker", cake, listId);
    }

    @After
    public void tearDown() {
        // Releases the helper so the next getDBHelper call builds a new one; the clipboard test
        // relies on this to empty the clipboard.
        DBHelper.cleanup();
    }

    /**
     * Create calls return string link ids, but the paste calls take numeric row ids, so these
     * helpers look up the stored row.
     */
    private long listRowId(String linkId) {
        return db.getMyList(linkId).getId();
    }

    private long categoryRowId(String linkId) {
        return db.getCategory(linkId).getId();
    }

    private List<String> categoryTitles(String list) {
        return titles(db.getAllCategoriesCursorInSortedOrder(list));
    }

    @Test
    public void copyAnItemThenPasteIt() {
        // Mode 1 copies: after the paste, the source item still has status 1 and a duplicate with
        // the same notes and unit sits in Empty.
        assertTrue(db.copyOrMoveItem(flavour, 1));
        IPasteable p = db.getPasteable();
        assertTrue(p instanceof PasteableItem);
        assertEquals(flavour, p.getId());
        assertEquals("Flavour", p.getName());
        assertEquals(1, p.getCopyOrMove());

        assertTrue(db.pasteItemIntoCategory(p.getId(), categoryRowId(empty), p.getCopyOrMove()));
        ItemList copy = db.getAllItems(empty).get(0);
        assertEquals("Flavour", copy.getTitle());
        assertEquals("vanilla", copy.getNotes());
        assertEquals("kg", copy.getMeasurementUnit());
        assertEquals(1, db.getItem(flavour).getStatus());
        assertNull(db.getPasteable());
    }

    @Test
    public void moveAListIntoAnotherList() {
        // Mode 2 moves: both categories and both items arrive in Other, and the source Party list
        // is set to status 2.
        assertTrue(db.copyOrMoveList(listRowId(listId), 2));
        IPasteable p = db.getPasteable();
        assertTrue(p instanceof PasteableList);
        assertEquals("Party", p.getName());
        assertTrue(db.pasteListIntoList(p.getId(), listRowId(otherId), p.getCopyOrMove()));
        assertEquals(Arrays.asList("Cake", "Empty"), categoryTitles(otherId));
        assertEquals(2, db.getTotalNumberOfItemsInList(otherId));
        assertEquals(2, db.getMyList(listId).getStatus());
        assertNull(db.getPasteable());
    }

    @Test
    public void copyAndMoveCategories() {
        assertTrue(db.copyOrMoveCategory(categoryRowId(cake), 1));
        IPasteable p = db.getPasteable();
        assertTrue(p instanceof PasteableCategory);
        assertEquals("Cake", p.getName());
        assertTrue(db.pasteCategoryIntoList(p.getId(), listRowId(otherId), p.getCopyOrMove()));
        assertEquals(Arrays.asList("Cake"), categoryTitles(otherId));
        // Copying leaves Cake with its two items, so both lists now count two.
        assertEquals(2, db.getNumberOfItemsInList(otherId));
        assertEquals(2, db.getNumberOfItems(cake));

        // An empty category moved within its own list arrives empty and leaves its old place.
        assertTrue(db.pasteCategoryIntoList(categoryRowId(empty), listRowId(listId), 2));
        assertEquals(Arrays.asList("Cake", "Empty"), categoryTitles(listId));
        assertEquals(2, db.getCategory(empty).getStatus());

        // Moving a category's items into another category deletes the source category.
        String target = db.addNewCategory(listId, "Target");
        assertTrue(db.pasteCategoryIntoCategory(categoryRowId(cake), categoryRowId(target), 2));
        assertEquals(2, db.getNumberOfItems(target));
        assertEquals(2, db.getCategory(cake).getStatus());
        // No category has id -5, so the paste returns false even though the source exists.
        assertFalse(db.pasteCategoryIntoCategory(categoryRowId(cake), -5L, 1));
    }

    @Test
    public void clipboardIsEmptiedByClearAndCleanup() {
        db.copyOrMoveItem(flavour, 2);
        db.clearCopyMoveTable();
        assertNull(db.getPasteable());
        db.copyOrMoveItem(flavour, 2);
        DBHelper.cleanup();
        db = DBHelper.getDBHelper(context);
        assertNull(db.getPasteable());
    }

    @Test
    public void shareAListAsText() {
        db.updateItemStatus(flavour, 1);
        // Band has no quantity and no unit, so its detail line shows only the amount 3.0, without
        // "Qty" or a unit.
        db.addNewItem("Band", db.addNewCategory(listId, "Music"), listId, null, NONE, 3f, null);
        String text = db.getAllCategoriesAndItemsForSharing(context, listId, "Party");
        // The list name comes first, then a blank line. Items are indented three spaces with a
        // check box. Detail and notes lines are indented seven spaces. A blank line follows each
        // category that has items, so Empty shows only its name.
        assertEquals("Party\n\n"
                + "Cake\n"
                + "   [x] Flavour\n"
                + "       2.0 Qty    1.5 kg\n"
                + "       vanilla\n"
                + "   [ ] Baker\n\n"
                + "Empty\n"
                + "Music\n"
                + "   [ ] Band\n"
                + "       3.0\n\n", text);
    }

    /**
     * Returns the path of a temp file, deleted when the JVM exits, for populatePersonalList.
     */
    private String writeCsv(String text) throws IOException {
        File file = File.createTempFile("import", ".csv");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file.getPath();
    }

    @Test
    public void importACsvFileReplacingTheSameNamedList() throws IOException {
        // The header row adds nothing. A row with a first column starts a category, and rows with
        // an empty first column are its items. Quoted fields may hold commas and doubled quotes.
        String csv = writeCsv("Category,Item,Checked,Notes,Quantity,Amount,Unit\n"
                + "Drinks\n"
                + ",\"Wine, red\",y,\"two \"\"good\"\" ones\",6\n"
                + ",Water,Y,,,2,l\n"
                + ",Juice,,,,,l\n");
        assertTrue(db.populatePersonalList(csv, "Party"));
        // Importing under an existing name sets the old Party list to status 2 and creates a new
        // list, which is then found by name.
        assertEquals(2, db.getMyList(listId).getStatus());
        List<FileRow> rows = db.getAllCategoriesAndItems(db.getMyListsLinkId("Party"));
        assertEquals(4, rows.size());
        assertEquals("Drinks", rows.get(0).getCategory());
        assertEquals("Wine, red", rows.get(1).getItem());
        assertTrue(rows.get(1).isChecked());
        assertEquals("two \"good\" ones", rows.get(1).getNotes());
        assertEquals(6f, rows.get(1).getQuantity(), 0f);
        // Lowercase y on Wine counts as checked; the uppercase Y on Water is expected to read as
        // unchecked.
        assertFalse(rows.get(2).isChecked());
        assertEquals(2f, rows.get(2).getMeasurementAmount(), 0f);
        assertEquals("l", rows.get(2).getMeasurementUnit());
        // Juice gives a unit but no amount, so the unit reads back null and the amount reads back
        // as NONE.
        assertNull(rows.get(3).getMeasurementUnit());
        assertEquals(NONE, rows.get(3).getMeasurementAmount(), 0f);
    }

    @Test
    public void importStopsAtABlankRowOrAMissingFile() throws IOException {
        // The blank row makes the import return false, yet Wine, read before it, stays in the new
        // Cellar list and Water is never added.
        assertFalse(db.populatePersonalList(writeCsv("Drinks\n,Wine\n\n,Water\n"), "Cellar"));
        assertEquals(1, db.getTotalNumberOfItemsInList(db.getMyListsLinkId("Cellar")));
        assertFalse(db.populatePersonalList("/no/such/file.csv", "Nothing"));
        // A missing file returns false and leaves an existing list of that name in place, so its
        // link id is unchanged.
        assertFalse(db.populatePersonalList("/no/such/file.csv", "Party"));
        assertEquals(listId, db.getMyListsLinkId("Party"));
    }

    @Test
    public void reimportAFactoryListAndKeepExportSettings() {
        String oldHelp = db.getMyListsLinkId("Help");
        // Reloading the bundled help resource sets the old Help list to status 2; the new list
        // holds 11 category and item rows.
        assertTrue(db.populateFactoryList(R.raw.help, "Help"));
        assertEquals(2, db.getMyList(oldHelp).getStatus());
        assertEquals(11, db.getAllCategoriesAndItems(db.getMyListsLinkId("Help")).size());

        assertTrue(DBHelper.getDefaultExternalStorageDirectory().endsWith("/solsavio/"));
        db.updateExportPath("/sdcard/backups/");
        assertEquals("/sdcard/backups/", db.getCurrentExportPath());
        long before = System.currentTimeMillis();
        db.updateLastBackup();
        // The last backup is stored as a millisecond string, so it can't be earlier than the time
        // taken before the call.
        assertTrue(Long.parseLong(db.getLastBackupTime()) >= before);
    }
}
