/*
 * Exercises DBHelper's list, category and item operations on a Robolectric database. setUp adds a
 * list "Party" with categories "Cake" (Flavour, Baker) and "Music" (Band), next to the "Help" and
 * "Wedding List" lists the helper creates itself. Deletes are soft: rows get status 2 and can
 * still be fetched by id, while sorted cursors and counts skip them. The edits tested here advance
 * the list's current latest client delta and stamp it on the changed field, which the delta helper
 * reads to count how many deltas an operation used.
 */
package com.solsavio.weddinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Lists, categories and items, their order, check-off, counts and duplicates.
@RunWith(RobolectricTestRunner.class)
public class ListsCategoriesItemsTest {

    /**
     * The quantity and measurement amount an item holds when none is given; it matches the I_QTY
     * and I_MSR_A column default in the old schema built by OpenAndUpgradeTest.
     */
    private static final float NONE = -1999999.0f;

    private DBHelper db;
    private String listId;
    private String catA;
    private String catB;

    @Before
    public void setUp() {
        db = DBHelper.getDBHelper(RuntimeEnvironment.getApplication());
        // Party becomes the third list, after Help and Wedding List, so its order is 3.
        listId = db.createNewEmptyListWithException("Party");
        catA = db.addNewCategory(listId, "Cake");
        catB = db.addNewCategory(listId, "Music");
        db.addNewItem("Flavour", catA, listId);
        db.addNewItem("Baker", catA, listId);
        db.addNewItem("Band", catB, listId);
    }

    @After
    public void tearDown() {
        DBHelper.cleanup();
    }

    /**
     * Walks the whole cursor reading O_TITLE and then closes it, so each call needs a freshly
     * queried cursor.
     */
    static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("O_TITLE")));
        }
        c.close();
        return titles;
    }

    private List<String> itemTitles(String categoryLinkId) {
        // Passing -1 makes the checked-item handling follow the stored setting; an explicit value
        // overrides it, as the sorted-items test shows with 1.
        return titles(db.getAllItemsCursorInSortedOrder(categoryLinkId, -1));
    }

    /**
     * Matches by title among the items getAllItems returns. When no item matches, it throws an
     * AssertionError naming the title, which fails the test at once.
     */
    private long itemId(String categoryLinkId, String title) {
        for (ItemList item : db.getAllItems(categoryLinkId)) {
            if (item.getTitle().equals(title)) return item.getId();
        }
        throw new AssertionError(title);
    }

    private long delta() {
        return db.getMyList(listId).getCurrentLatestClientDelta();
    }

    @Test
    public void manageLists() {
        MyList party = db.getMyList(listId);
        assertEquals(3, party.getOrder());
        // Lists sort by their stored order: the two factory lists first, then Party.
        assertEquals(Arrays.asList("Help", "Wedding List", "Party"), titles(db.getAllListsCursorInSortedOrder()));
        assertEquals(party.getId(), db.getMyList(party.getId()).getId());
        assertEquals(listId, db.getMyListsLinkId("Party"));
        assertEquals("Party", db.getListName(listId));
        // The name check ignores case.
        assertTrue(db.isListNameExists("PARTY"));
        // Creating a list also adds a user row for the current user TEMP.
        assertNotNull(db.getUserList("TEMP", listId));
        assertEquals(3, db.getTotalNumberOfLists());

        db.updateListName(party.getId(), "Reception");
        assertEquals("Reception", db.getListName(listId));
        assertEquals(3, db.getAllLists().size());

        db.createNewEmptyList("Spare");
        db.deleteListWithListName("Spare");
        db.deleteList(party.getId());
        // The deleted list and its categories keep their rows with status 2, but the list count,
        // the name lookups and the item totals no longer see them.
        assertEquals(2, db.getMyList(listId).getStatus());
        assertEquals(2, db.getCategory(catA).getStatus());
        assertEquals(2, db.getTotalNumberOfLists());
        assertNull(db.getMyListsLinkId("Reception"));
        assertFalse(db.isListNameExists("Spare"));
        assertEquals(0, db.getTotalNumberOfItemsInList(listId));
    }

    @Test
    public void softDeletesLeaveLookupsAndUseNoNewDeltaTheSecondTime() {
        long itemId = itemId(catA, "Baker");
        // The first delete takes a new delta and stamps it as the status delta.
        db.deleteItem(itemId);
        assertEquals(2, db.getItem(itemId).getStatus());
        long afterFirst = delta();
        assertEquals(afterFirst, db.getItem(itemId).getStatusDelta());
        // A repeat delete leaves the counter where it was.
        db.deleteItem(itemId);
        assertEquals(afterFirst, delta());
        assertEquals(Arrays.asList("Flavour"), itemTitles(catA));
        assertEquals(1, db.getNumberOfItems(catA));

        // Deleting Music also drops Band from the list total, leaving only Flavour.
        db.deleteCategory(db.getCategory(catB).getId(), catB);
        assertEquals(Arrays.asList("Cake"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));
        assertEquals(1, db.getTotalNumberOfItemsInList(listId));

        db.deleteList(db.getMyList(listId).getId());
        long afterListDelete = delta();
        db.deleteList(db.getMyList(listId).getId());
        assertEquals(afterListDelete, delta());
    }

    @Test
    public void reorderLists() {
        long party = db.getMyList(listId).getId();
        long wedding = db.getMyList(db.getMyListsLinkId("Wedding List")).getId();
        long help = db.getMyList(db.getMyListsLinkId("Help")).getId();
        // Moving up swaps with the list above and returns the new order: Party goes from 3 to 2
        // and Wedding List drops to 3. The top list returns -1.
        assertEquals(2, db.moveUpMyList(party));
        assertEquals(3, db.getMyList(wedding).getOrder());
        assertEquals(-1, db.moveUpMyList(help));
        // The order is also kept in the current user's user-list row.
        assertEquals(2, db.getUserList("TEMP", listId).getOrder());

        db.deleteList(party);
        // The deleted Party at order 2 is skipped, so Wedding List swaps with Help: it takes 1 and
        // Help takes 3.
        assertEquals(1, db.moveUpMyList(wedding));
        assertEquals(3, db.getMyList(help).getOrder());

        // Map keys are row ids cast to int and the values become the new orders; the sorted cursor
        // then lists Wedding List (5) before Help (7).
        Map<Integer, Integer> orders = new HashMap<>();
        orders.put((int) help, 7);
        orders.put((int) wedding, 5);
        assertTrue(db.updateOrderForAllMyLists(orders));
        assertEquals(Arrays.asList("Wedding List", "Help"), titles(db.getAllListsCursorInSortedOrder()));
    }

    @Test
    public void manageCategories() {
        String catC = db.addNewCategory(listId, "Attire");
        Category attire = db.getCategory(catC);
        assertEquals(3, attire.getOrder());
        // Lookups by row id and by link id reach the same category.
        assertEquals(catC, db.getCategory(attire.getId()).getListLinkId());
        long before = delta();
        db.editCategory(attire.getId(), "Dress");
        assertEquals("Dress", db.getCategory(catC).getTitle());
        // Renaming uses exactly one new delta and stamps it on the title.
        assertEquals(before + 1, delta());
        assertEquals(before + 1, db.getCategory(catC).getTitleDelta());

        // The default sort type keeps the stored order. Type 0 sorts titles ascending and type 1
        // sorts them descending.
        assertEquals(Arrays.asList("Cake", "Music", "Dress"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));
        db.updateCategorySortType(0);
        assertEquals(Arrays.asList("Cake", "Dress", "Music"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));
        db.updateCategorySortType(1);
        assertEquals(Arrays.asList("Music", "Dress", "Cake"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));

        // The link id decides what goes: Cake gets status 2 and its two items leave the counts,
        // leaving only Band.
        db.deleteCategory(attire.getId(), catA);
        assertEquals(2, db.getCategory(catA).getStatus());
        assertEquals(0, db.getNumberOfItems(catA));
        assertEquals(1, db.getNumberOfItemsInList(listId));
    }

    @Test
    public void reorderCategoriesSkippingDeletedOnes() {
        String catC = db.addNewCategory(listId, "Attire");
        long a = db.getCategory(catA).getId();
        long b = db.getCategory(catB).getId();
        long c = db.getCategory(catC).getId();
        // The top category returns -1.
        assertEquals(-1, db.moveUpCategory(a));
        db.deleteCategory(b, catB);
        // Attire skips the deleted Music and swaps with Cake, taking order 1 and leaving Cake at
        // 3.
        assertEquals(1, db.moveUpCategory(c));
        assertEquals(3, db.getCategory(a).getOrder());
        db.moveDownCategory(c);
        assertEquals(Arrays.asList("Cake", "Attire"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));
        // The second move down finds nothing below, so Attire stays at 3.
        db.moveDownCategory(c);
        assertEquals(3, db.getCategory(c).getOrder());

        Map<Integer, Integer> orders = new HashMap<>();
        orders.put((int) a, 9);
        orders.put((int) c, 4);
        long before = delta();
        // The whole bulk reorder uses one delta.
        assertTrue(db.updateOrderForAllCategories(orders));
        assertEquals(before + 1, delta());
        assertEquals(Arrays.asList("Attire", "Cake"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));
    }

    @Test
    public void manageItems() {
        long band = itemId(catB, "Band");
        // The full form takes notes, quantity 2, measurement 3.5 and a unit; the item lands at
        // order 2, after Band.
        long dj = db.addNewItem("DJ", catB, listId, "late", 2f, 3.5f, "hours");
        ItemList item = db.getItem(dj);
        assertEquals(2, item.getOrder());
        assertEquals("late", item.getNotes());
        assertEquals(db.getItem(item.getItemId()).getId(), dj);
        // The short form leaves the quantity at NONE.
        assertEquals(NONE, db.getItem(band).getQuantity(), 0f);

        // Inserts before or after an anchor push its neighbours along, and an insert after the
        // last item is appended.
        Long afterBand = db.addNewItemAfterThis(band, "Choir", catB, listId, null, NONE, NONE, null);
        Long beforeBand = db.addNewItemBeforeThis(band, "Piano", catB, listId, null, NONE, NONE, null);
        Long afterLast = db.addNewItemAfterThis(dj, "Encore", catB, listId, null, NONE, NONE, null);
        assertNotNull(db.getItem(afterBand));
        assertNotNull(db.getItem(afterLast));
        assertNotNull(db.getItem(beforeBand));
        assertEquals(Arrays.asList("Piano", "Band", "Choir", "DJ", "Encore"), itemTitles(catB));
        // An anchor from another category has no next item here: the insert is rolled back.
        assertNull(db.addNewItemAfterThis(afterLast, "Icing", catA, listId, null, NONE, NONE, null));
        assertEquals(Arrays.asList("Flavour", "Baker"), itemTitles(catA));

        long before = delta();
        // All five edited fields share one new delta, seen here on the unit field.
        db.editItem(dj, "Disc jockey", "early", 1f, 4f, "sets");
        item = db.getItem(dj);
        assertEquals("Disc jockey", item.getTitle());
        assertEquals("early", item.getNotes());
        assertEquals(1f, item.getQuantity(), 0f);
        assertEquals(4f, item.getMeasurementAmount(), 0f);
        assertEquals("sets", item.getMeasurementUnit());
        assertEquals(before + 1, item.getMeasurementUnitDelta());
        assertEquals(before + 1, delta());

        db.deleteItem(afterBand);
        // Of the five Music items, the deleted Choir is left out of getAllItems, which leaves
        // four.
        assertEquals(4, db.getAllItems(catB).size());
    }

    @Test
    public void sortedItemsFollowSortTypeAndCheckedBehaviour() {
        db.addNewItem("Apron", catA, listId);
        db.updateItemStatus(itemId(catA, "Baker"), 1);
        // Defaults are item sort 2 and checked behaviour 3; with them the checked Baker keeps its
        // place.
        assertEquals(Arrays.asList("Flavour", "Baker", "Apron"), itemTitles(catA));
        db.updateCheckedBehavior(0);
        // Behaviour 0 hides checked items, 1 moves them last, and 2 moves them first.
        assertEquals(Arrays.asList("Flavour", "Apron"), itemTitles(catA));
        db.updateCheckedBehavior(1);
        assertEquals(Arrays.asList("Flavour", "Apron", "Baker"), itemTitles(catA));
        db.updateCheckedBehavior(2);
        assertEquals(Arrays.asList("Baker", "Flavour", "Apron"), itemTitles(catA));
        db.updateItemSortType(0);
        // Sort 0 orders the titles ascending, while the checked item stays first under behaviour
        // 2.
        assertEquals(Arrays.asList("Baker", "Apron", "Flavour"), itemTitles(catA));
        db.updateCheckedBehavior(0);
        assertEquals(Arrays.asList("Apron", "Flavour"), itemTitles(catA));
        db.updateItemSortType(1);
        db.updateCheckedBehavior(3);
        assertEquals(Arrays.asList("Flavour", "Baker", "Apron"), itemTitles(catA));
        // The stored behaviour is 3, but the explicit 1 moves Baker last.
        assertEquals(Arrays.asList("Flavour", "Apron", "Baker"), titles(db.getAllItemsCursorInSortedOrder(catA, 1)));
    }

    @Test
    public void reorderItemsWithinTheirCategory() {
        long flavour = itemId(catA, "Flavour");
        long baker = itemId(catA, "Baker");
        db.addNewItem("Candles", catA, listId);
        long candles = itemId(catA, "Candles");
        // The top item returns -1. 99 is the delta the caller supplies for the move.
        assertEquals(-1, db.moveUpItemListWithoutTransaction(flavour, 99));
        db.deleteItem(baker);
        // Candles skips the deleted Baker to reach order 1, and the swapped Flavour is stamped
        // with the supplied 99.
        assertEquals(1, db.moveUpItemListWithoutTransaction(candles, 99));
        assertEquals(99, db.getItem(flavour).getOrderDelta());
        db.moveDownItemList(candles);
        assertEquals(Arrays.asList("Flavour", "Candles"), itemTitles(catA));
        long before = delta();
        // Moving the bottom item down changes nothing and uses no delta.
        db.moveDownItemList(candles);
        assertEquals(before, delta());

        Map<Integer, Integer> orders = new HashMap<>();
        orders.put((int) flavour, 8);
        orders.put((int) candles, 6);
        assertTrue(db.updateOrderForAllItems(orders));
        assertEquals(Arrays.asList("Candles", "Flavour"), itemTitles(catA));
        // The bulk reorder uses one delta, stamped as each item's order delta.
        assertEquals(before + 1, db.getItem(candles).getOrderDelta());
    }

    @Test
    public void checkOffItemsAndDeleteCheckedOnes() {
        long band = itemId(catB, "Band");
        db.updateItemStatus(band, 1);
        assertEquals(1, db.getItem(band).getState());
        // Checking sets state 1 and stamps the current delta on it.
        assertEquals(delta(), db.getItem(band).getStateDelta());
        db.checkAllItems(catA);
        assertEquals(0, db.getNumberOfUnCheckedItems(catA));
        db.unCheckAllItems(catA);
        assertEquals(2, db.getNumberOfUnCheckedItems(catA));
        db.checkAllItemsInList(listId);
        assertEquals(0, db.getNumberOfUnCheckedItemsInMyList(listId));
        db.unCheckAllItemsInList(listId);
        assertEquals(3, db.getTotalNumberOfUnCheckedItemsInList(listId));

        db.updateItemStatus(band, 1);
        // With a null list id, the category id scopes the delete.
        db.deleteAllCheckedItems(null, catB);
        assertEquals(2, db.getItem(band).getStatus());
        long flavour = itemId(catA, "Flavour");
        db.updateItemStatus(flavour, 1);
        // With a null category, the whole list is scoped: Flavour goes and Baker alone remains.
        db.deleteAllCheckedItems(listId, null);
        assertEquals(1, db.getNumberOfItemsInList(listId));

        String weddingId = db.getMyListsLinkId("Wedding List");
        db.checkAllItemsInList(weddingId);
        db.updateItemStatus(itemId(catA, "Baker"), 1);
        // With both ids null, checked items go from every list, which empties Wedding List after
        // its check-all and Party after Baker.
        db.deleteAllCheckedItems(null, null);
        assertEquals(0, db.getNumberOfItemsInList(weddingId));
        assertEquals(0, db.getNumberOfItemsInList(listId));
    }

    @Test
    public void countsIncludeActiveRowsOnly() {
        db.updateItemStatus(itemId(catA, "Baker"), 1);
        // Item counts include checked items, unchecked counts leave them out, and deleted items
        // drop from both.
        assertEquals(2, db.getNumberOfItems(catA));
        assertEquals(1, db.getNumberOfUnCheckedItems(catA));
        assertEquals(3, db.getNumberOfItemsInList(listId));
        assertEquals(2, db.getNumberOfUnCheckedItemsInMyList(listId));
        assertEquals(3, db.getTotalNumberOfItemsInList(listId));
        assertEquals(2, db.getTotalNumberOfUnCheckedItemsInList(listId));
        db.deleteItem(itemId(catA, "Flavour"));
        assertEquals(1, db.getNumberOfItems(catA));
        assertEquals(1, db.getTotalNumberOfUnCheckedItemsInList(listId));
    }

    @Test
    public void duplicateListCategoryAndItem() {
        long wedding = db.getMyList(db.getMyListsLinkId("Wedding List")).getId();
        // A copy goes directly after its source. When the title with " Copy" is already taken,
        // another " Copy" is appended, so the second copy sits above the first.
        assertTrue(db.duplicateList(wedding));
        assertTrue(db.duplicateList(wedding));
        assertEquals(Arrays.asList("Help", "Wedding List", "Wedding List Copy Copy", "Wedding List Copy", "Party"),
                titles(db.getAllListsCursorInSortedOrder()));
        String copyId = db.getMyListsLinkId("Wedding List Copy");
        // The copy has all 12 items and the same number of export rows as its source.
        assertEquals(12, db.getTotalNumberOfItemsInList(copyId));
        assertEquals(db.getAllCategoriesAndItems(db.getMyListsLinkId("Wedding List")).size(),
                db.getAllCategoriesAndItems(copyId).size());

        db.addNewCategory(listId, "Venue");
        assertTrue(db.duplicateCategory(db.getCategory(catA).getId()));
        // A category copy lands right after its source, ahead of Music and Venue.
        assertEquals(Arrays.asList("Cake", "Cake Copy", "Music", "Venue"), titles(db.getAllCategoriesCursorInSortedOrder(listId)));
        Cursor c = db.getAllCategoriesCursorInSortedOrder(listId);
        c.moveToPosition(1);
        // C_ID holds the category link id, read here from the second sorted row.
        String cakeCopy = c.getString(c.getColumnIndex("C_ID"));
        c.close();
        assertEquals(Arrays.asList("Flavour", "Baker"), itemTitles(cakeCopy));

        assertTrue(db.duplicateItem(itemId(catA, "Flavour")));
        // The item copy is placed right after Flavour.
        assertEquals(Arrays.asList("Flavour", "Flavour Copy", "Baker"), itemTitles(catA));
    }
}
