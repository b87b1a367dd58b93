/*
 * Drives DBHelper's cloud sync from both ends against a Robolectric application context.
 * getSyncableContent produces the outgoing JSON, and server answers go back through
 * applyCloudSyncChanges, whose int result is the merged sync status. Server answers are either
 * built as SyncDto objects or written as raw JSON. acknowledge turns an outgoing payload into its
 * matching answer, which ties what the client sent to what it then treats as confirmed. Each test
 * takes the helper in setUp and releases it with DBHelper.cleanup afterwards.
 */
package com.solsavio.weddinglistfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.solsavio.weddinglistfrgoog.dto.ListDto;
import com.solsavio.weddinglistfrgoog.dto.SyncDto;
import com.solsavio.weddinglistfrgoog.model.Category;
import com.solsavio.weddinglistfrgoog.model.ItemList;
import com.solsavio.weddinglistfrgoog.model.MyList;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The JSON change sets of cloud sync; the tests play the server's part.
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private DBHelper db;

    @Before
    public void setUp() {
        db = DBHelper.getDBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        DBHelper.cleanup();
    }

    /**
     * Fills a new SyncDto from JSON so assertions can read the payload through getters instead of
     * matching strings.
     */
    private static SyncDto parse(String json) {
        SyncDto dto = new SyncDto();
        dto.fromJson(json);
        return dto;
    }

    /**
     * Linear search by list GUID that returns null when nothing matches, so a getter chained on a
     * missing list throws NullPointerException rather than failing an assertion.
     */
    private static ListDto find(SyncDto dto, String listGuid) {
        for (ListDto list : dto.getMyLists()) {
            if (list.getListGuid().equals(listGuid)) return list;
        }
        return null;
    }

    // The server's answer: every list that was sent is synced at the delta it was sent with.
    private int acknowledge(String sentJson) {
        SyncDto answer = new SyncDto();
        answer.setSyncStatus("55");
        answer.setMyLists(new ArrayList<>());
        for (ListDto sent : parse(sentJson).getMyLists()) {
            // A list sent without a client delta had nothing pending, so it gets no entry in the
            // answer.
            if (sent.getClientsClientDeltaSentToServer() == null) continue;
            ListDto list = new ListDto();
            list.setListGuid(sent.getListGuid());
            list.setSyncStatus("55");
            // Echoing the sent delta back as the synced one is what stops the client resending
            // that list's changes, as the end of the first test shows.
            list.setClientDeltaSyncedWithServer(sent.getClientsClientDeltaSentToServer());
            // The fixed server delta 7 is read back through getServerDeltaAlreadySyncedWithClient
            // and goes out again as clientsServerDeltaBeforeSync.
            list.setServerDeltaAfterSync("7");
            answer.getMyLists().add(list);
        }
        return db.applyCloudSyncChanges(answer.toJson());
    }

    @Test
    public void localChangesAreSentUntilTheServerConfirmsThem() {
        String weddingId = db.getMyListsLinkId("Wedding List");
        // Before any confirmation both lists go out in full: the wedding list carries its title
        // and all 12 items.
        SyncDto first = parse(db.getSyncableContent());
        assertEquals(2, first.getMyLists().size());
        assertEquals("Wedding List", find(first, weddingId).getTitle());
        assertEquals(12, find(first, weddingId).getItems().size());
        assertEquals(55, acknowledge(db.getSyncableContent()));
        assertEquals(7, db.getMyList(weddingId).getServerDeltaAlreadySyncedWithClient());
        // Once confirmed, the unchanged list is still present in the payload, but without a title.
        assertNull(find(parse(db.getSyncableContent()), weddingId).getTitle());

        MyList wedding = db.getMyList(weddingId);
        db.updateListName(wedding.getId(), "Our Wedding");
        String venue = db.getAllCategoriesForSync(0, weddingId).get(0).getListLinkId();
        db.addNewItem("Favours", venue, weddingId);
        // Only what changed since the confirmation travels: the new title and the one new item,
        // while status and categories stay null.
        ListDto changed = find(parse(db.getSyncableContent()), weddingId);
        assertEquals("Our Wedding", changed.getTitle());
        assertNull(changed.getStatus());
        assertNull(changed.getCategories());
        assertEquals(1, changed.getItems().size());
        assertEquals("Favours", changed.getItems().get(0).getTitle());
        assertEquals("7", changed.getClientsServerDeltaBeforeSync());

        // Not yet confirmed: sent again.
        String again = db.getSyncableContent();
        assertEquals("Our Wedding", find(parse(again), weddingId).getTitle());
        // This answer echoes the resend's delta, so afterwards title, items and client delta all
        // go out null.
        acknowledge(again);
        ListDto quiet = find(parse(db.getSyncableContent()), weddingId);
        assertNull(quiet.getTitle());
        assertNull(quiet.getItems());
        assertNull(quiet.getClientsClientDeltaSentToServer());
    }

    @Test
    public void serverChangesCreateListsAndWinOnlyWhenNewer() {
        String weddingId = db.getMyListsLinkId("Wedding List");
        // The first item of the wedding list; its notes timestamp anchors the conflict built
        // below.
        ItemList local = db.getAllItemsForSync(0, weddingId).get(0);
        // One new list L1 with a category, an item and two user rows, plus an edit to a local
        // item. The edit's title timestamp is 1, older than the local one, and its notes timestamp
        // is 1000 past the local one.
        String json = "{\"syncStatus\":\"55\",\"myLists\":["
                + "{\"listGuid\":\"L1\",\"syncStatus\":\"55\",\"serverDeltaAfterSync\":\"3\",\"title\":\"Shared\","
                + "\"titleLmd\":\"100\",\"status\":\"1\",\"statusLmd\":\"100\","
                + "\"categories\":[{\"categoryGuid\":\"C1\",\"listGuidLmd\":\"100\",\"title\":\"Food\",\"titleLmd\":\"100\","
                + "\"sortOrder\":\"1\",\"sortOrderLmd\":\"100\",\"status\":\"1\",\"statusLmd\":\"100\"}],"
                + "\"items\":[{\"itemGuid\":\"I1\",\"categoryGuid\":\"C1\",\"categoryGuidLmd\":\"100\",\"listGuidLmd\":\"100\","
                + "\"title\":\"Pie\",\"titleLmd\":\"100\",\"sortOrder\":\"1\",\"sortOrderLmd\":\"100\",\"state\":\"1\","
                + "\"stateLmd\":\"100\",\"quantity\":\"2.5\",\"quantityLmd\":\"100\",\"status\":\"1\",\"statusLmd\":\"100\"}],"
                + "\"userLists\":[{\"emailId\":\"TEMP\",\"sortOrder\":\"9\",\"sortOrderLmd\":\"100\",\"ownerStatus\":\"2\","
                + "\"ownerStatusLmd\":\"100\",\"status\":\"1\",\"statusLmd\":\"100\",\"appId\":\"55\",\"appIdLmd\":\"100\"},"
                + "{\"emailId\":\"eve@example.org\",\"status\":\"1\",\"statusLmd\":\"100\"}]},"
                + "{\"listGuid\":\"" + weddingId + "\",\"syncStatus\":\"55\",\"items\":["
                + "{\"itemGuid\":\"" + local.getItemId() + "\",\"title\":\"Old\",\"titleLmd\":\"1\","
                + "\"notes\":\"Newer\",\"notesLmd\":\"" + (local.getNotesLmd() + 1000) + "\"}]}]}";
        assertEquals(55, db.applyCloudSyncChanges(json));

        MyList shared = db.getMyList("L1");
        assertEquals("Shared", shared.getTitle());
        // The order comes from the TEMP user row's sortOrder 9, not from the list record.
        assertEquals(9, shared.getOrder());
        assertEquals(3, shared.getServerDeltaAlreadySyncedWithClient());
        Category food = db.getCategory("C1");
        assertEquals("L1", food.getMyListsLinkId());
        ItemList pie = db.getAllItems("C1").get(0);
        assertEquals("Pie", pie.getTitle());
        assertEquals(2.5f, pie.getQuantity(), 0f);
        // State 1 counts as checked, so total minus unchecked leaves the one imported item.
        assertEquals(1, db.getNumberOfItemsInList("L1") - db.getNumberOfUnCheckedItemsInMyList("L1"));
        assertNotNull(db.getUserList("eve@example.org", "L1"));
        assertEquals(true, db.isListShared("L1"));

        ItemList after = db.getItem(local.getItemId());
        // Timestamps decide field by field: the older title loses to the local one, and the newer
        // notes win.
        assertEquals(local.getTitle(), after.getTitle());
        assertEquals("Newer", after.getNotes());

        // The server removing the current user purges the list.
        assertEquals(55, db.applyCloudSyncChanges("{\"syncStatus\":\"55\",\"myLists\":[{\"listGuid\":\"L1\","
                + "\"syncStatus\":\"55\",\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"2\"}]}]}"));
        // The purge removes the list's categories as well as the list itself.
        assertNull(db.getMyList("L1"));
        assertNull(db.getCategory("C1"));
    }

    /**
     * Builds a minimal answer with one list per status, guids S0, S1 and so on, so only the status
     * merge is exercised.
     */
    private static String answer(String overall, String... listStatuses) {
        StringBuilder json = new StringBuilder("{\"syncStatus\":\"" + overall + "\",\"myLists\":[");
        for (int i = 0; i < listStatuses.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"listGuid\":\"S").append(i)
                    .append("\",\"syncStatus\":\"").append(listStatuses[i]).append("\"}");
        }
        return json.append("]}").toString();
    }

    @Test
    public void statusesAreMergedFiftyEightOverFiftyTwoOverFiftyOne() {
        // Among list statuses 58 beats 52 and 52 beats 51, whatever their order in the array; a
        // list's 55 never replaces another list's status.
        assertEquals(58, db.applyCloudSyncChanges(answer("55", "58", "52")));
        assertEquals(58, db.applyCloudSyncChanges(answer("55", "58", "51")));
        assertEquals(58, db.applyCloudSyncChanges(answer("55", "52", "58")));
        assertEquals(52, db.applyCloudSyncChanges(answer("55", "51", "52")));
        assertEquals(52, db.applyCloudSyncChanges(answer("55", "52", "51")));
        assertEquals(52, db.applyCloudSyncChanges(answer("55", "52", "55")));
        // With overall status 56 the result is 56, even over a list reporting 58.
        assertEquals(56, db.applyCloudSyncChanges(answer("56", "58")));
    }

    @Test
    public void aListThatFailsIsReportedWithoutStoppingTheOthers() {
        // BAD has a non-numeric titleLmd and is not stored, yet GOOD is still applied and the
        // result becomes 57.
        String json = "{\"syncStatus\":\"55\",\"myLists\":["
                + "{\"listGuid\":\"BAD\",\"syncStatus\":\"55\",\"title\":\"Broken\",\"titleLmd\":\"soon\"},"
                + "{\"listGuid\":\"GOOD\",\"syncStatus\":\"55\",\"title\":\"Fine\",\"titleLmd\":\"5\",\"status\":\"1\",\"statusLmd\":\"5\"}]}";
        assertEquals(57, db.applyCloudSyncChanges(json));
        assertNull(db.getMyList("BAD"));
        assertEquals("Fine", db.getMyList("GOOD").getTitle());
    }
}
