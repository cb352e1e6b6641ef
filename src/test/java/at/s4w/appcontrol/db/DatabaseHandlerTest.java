/*
 * Takes DatabaseHandler through one life cycle of two receivers on Robolectric's application
 * context: add, count, list, refresh the connection date, fetch by id and by identifier, update
 * and delete.
 */
package at.s4w.appcontrol.db;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * The friendly name is derived from the identifier, so each field can be checked after a round
     * trip.
     */
    private static ReceiverModel receiver(String mac, String identifier, int lastConnectionDate) {
        ReceiverModel receiver = new ReceiverModel();
        receiver.setMacadress(mac);
        receiver.setIdentifier(identifier);
        receiver.setFriendlyName("Name of " + identifier);
        receiver.setButtonNumber("2");
        receiver.setLastConnectionDate(lastConnectionDate);
        return receiver;
    }

    @Test
    public void storesListsUpdatesAndDeletesReceivers() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addReceiverModel(receiver("00:11:22:33:44:01", "HC-05", 200));
        db.addReceiverModel(receiver("00:11:22:33:44:02", "HC-06", 100));
        assertEquals(2, db.getReceiverModelsCount());
        List<ReceiverModel> all = db.getAllReceiverModels();
        // Date 200 beats 100, so the list puts the first-added receiver first.
        assertEquals("HC-05", all.get(0).getIdentifier());
        ReceiverModel older = all.get(1);

        // updateLastCon moves the older receiver to the front, so it sets a date later than 200,
        // while its other columns stay as stored.
        db.updateLastCon(older.getId());
        all = db.getAllReceiverModels();
        assertEquals(older.getId(), all.get(0).getId());
        assertEquals("00:11:22:33:44:02", all.get(0).getMacadress());
        assertEquals("Name of HC-06", all.get(0).getFriendlyName());
        assertEquals("2", all.get(0).getButtonNumber());

        ReceiverModel one = db.getReceiverModel(older.getId());
        assertEquals("00:11:22:33:44:02", one.getMacadress());
        assertEquals("HC-06", one.getIdentifier());
        assertEquals("Name of HC-06", one.getFriendlyName());
        // The map is keyed by identifier.
        Map<String, ReceiverModel> map = db.getAllReceiverModelsMap();
        assertEquals("00:11:22:33:44:01", map.get("HC-05").getMacadress());

        one.setPassword("p");
        one.setFriendlyName("Garage");
        db.updateReceiverModel(one);
        // The updated receiver is still first, so updateReceiverModel keeps its refreshed date.
        assertEquals("p", db.getAllReceiverModels().get(0).getPassword());
        assertEquals("Garage", db.getReceiverModel(one.getId()).getFriendlyName());

        db.deleteReceiverModel(one);
        // all was reread after updateLastCon, so all.get(1) is the other receiver, and deleting it
        // leaves none.
        db.deleteReceiverModelbyId(all.get(1).getId());
        assertEquals(0, db.getReceiverModelsCount());
    }
}
