/*
 * Drives the add-receiver screen with one bonded device and one that only discovery reports, then
 * checks what choosing each one stores. The found device is broadcast after setup, once the
 * fragment's receiver is registered, so the list holds the bonded device at 0 and the found one at
 * 1. choose clicks a row and idles the main looper until PairEvent's result has either finished
 * the activity or shown a toast.
 */
package at.s4w.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import at.s4w.appcontrol.db.DatabaseHandler;
import at.s4w.appcontrol.db.ReceiverModel;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The add-receiver screen as ControlFragment and ControlActivity open it, with item_id "-1".
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverDetailTest {

    private Activity activity;
    private ListView devices;
    private DatabaseHandler db;

    @Before
    public void openWithABondedAndAFoundDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(paired).setName("HC-05");
        // Bonded and in the adapter's bonded set, so the screen lists it from getBondedDevices.
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:02");
        // Named but never bonded; the screen learns of it only through the ACTION_FOUND broadcast
        // below.
        shadowOf(found).setName("HC-06");

        Intent intent = new Intent().putExtra("item_id", "-1");
        activity = Robolectric.buildActivity(ReceiverDetailActivity.class, intent).setup().get();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        devices = (ListView) activity.findViewById(R.id.devices);
        db = new DatabaseHandler(activity);
    }

    /** Clicks a device and waits until its PairEvent has reported back. */
    private void choose(int position, int waitMillis) throws InterruptedException {
        devices.performItemClick(null, position, position);
        long end = System.currentTimeMillis() + waitMillis;
        // Stops on success (the activity finishing), on failure (a toast) or at the time limit;
        // the tests then check which of these happened.
        while (!activity.isFinishing() && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling delivers PairEvent's onPostExecute, which calls onBackgroundTaskCompleted on
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void choosingAPairedDeviceStoresItAsReceiver() throws Exception {
        assertEquals("HC-05\n00:11:22:33:44:01", devices.getItemAtPosition(0));
        assertEquals("HC-06\n00:11:22:33:44:02", devices.getItemAtPosition(1));
        ((EditText) activity.findViewById(R.id.friendlyName)).setText("Garage");
        ((Spinner) activity.findViewById(R.id.buttonNumber)).setSelection(2);

        // Spinner selection 2 was made above, and the assertions below expect it to be stored as
        // "3".
        choose(0, 5000);

        assertTrue(activity.isFinishing());
        ReceiverModel stored = db.getAllReceiverModels().get(0);
        assertEquals("00:11:22:33:44:01", stored.getMacadress());
        assertEquals("HC-05", stored.getIdentifier());
        assertEquals("Garage", stored.getFriendlyName());
        assertEquals("3", stored.getButtonNumber());
    }

    @Test
    public void deviceThatFailsToPairIsNotStored() throws Exception {
        // The unbonded found device gets up to 15 s for its pairing to be reported as failed.
        choose(1, 15000);

        // A failure keeps the screen open, shows not_paired and stores nothing.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.not_paired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getReceiverModelsCount());
    }
}
