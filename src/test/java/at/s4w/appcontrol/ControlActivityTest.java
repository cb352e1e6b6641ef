/*
 * Runs ControlActivity under Robolectric against shadow Bluetooth. Each test stores its receivers
 * first and then starts the activity, which loads them on resume. Connection work runs in
 * background tasks that report back on the main looper, so the tests wait with await, which keeps
 * idling that looper until the page shows the expected state. page and view reach the fragment and
 * the widgets at a given position, and ShadowRefusingSocket lets a test make connects fail.
 */
package at.s4w.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.s4w.appcontrol.db.DatabaseHandler;
import at.s4w.appcontrol.db.ReceiverModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The app's start and the jobs on a receiver's page, with Robolectric's Bluetooth shadows as the
 * adapter and the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * store adds to this set after setUp has handed the same set to the adapter shadow.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
    private DatabaseHandler db;
    private ActivityController<ControlActivity> controller;
    private ViewPager pager;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** Stores a receiver; a bonded one's device is among the adapter's bonded devices. */
    private void store(String mac, String friendlyName, int buttons, int lastConnectionDate, boolean isBonded) {
        // getRemoteDevice gives a device for any address; only isBonded decides whether it joins
        // the bonded set.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (isBonded) {
            bonded.add(device);
        }
        ReceiverModel receiver = new ReceiverModel();
        receiver.setMacadress(mac);
        // The prefix plus the MAC keeps each identifier distinct, and the first test checks it in
        // the text2 view.
        receiver.setIdentifier("HC-05 " + mac);
        receiver.setFriendlyName(friendlyName);
        receiver.setButtonNumber(String.valueOf(buttons));
        receiver.setLastConnectionDate(lastConnectionDate);
        db.addReceiverModel(receiver);
    }

    private void start() {
        // setup takes the activity through create, start and resume, so onResume has loaded the
        // receivers; the idle then runs whatever those steps posted.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        pager = (ViewPager) controller.get().findViewById(R.id.pager);
        idle();
    }

    private ControlFragment page(int position) {
        // instantiateItem returns the fragment the adapter already holds for that position, so the
        // tests see the live page and not a new one.
        return (ControlFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private View view(int position, int id) {
        return page(position).getView().findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background tasks have brought about the condition. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 15 s. Every 10 ms it sleeps to let worker threads progress, then idles the
        // main looper so their results are delivered.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    private void awaitConnected(final int position) throws InterruptedException {
        // A page counts as connected once its connection field is non-null.
        await(() -> page(position).connection != null);
    }

    private static BluetoothSocket socket() throws IOException {
        // Another socket to a fixed address; one test reads the page's sent bytes through this
        // socket's shadow, and the refused-connect test calls connect on it.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** A receiver that refuses the connection; the refused socket itself stays open. */
    @Implements(BluetoothSocket.class)
    public static class ShadowRefusingSocket extends ShadowBluetoothSocket {
        /**
         * Static, so one switch covers every socket shadow; the test sets it before start and
         * clears it before the retry.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (refuse) {
                // Thrown before super.connect, so the refused socket never connects and stays open
                // until the code under test closes it.
                throw new IOException("refused");
            }
            super.connect();
        }
    }

    private int ledResource(int position) {
        // getCreatedFromResId gives the drawable resource the LED image was set from, so the tests
        // can compare it with R.drawable ids.
        return shadowOf(((ImageView) view(position, R.id.LedImageView)).getDrawable()).getCreatedFromResId();
    }

    private void assertFailedState(int position) {
        assertEquals(View.VISIBLE, view(position, R.id.scanButton).getVisibility());
        assertEquals(View.VISIBLE, view(position, R.id.notAv).getVisibility());
        assertEquals(View.GONE, view(position, R.id.lin1).getVisibility());
        assertEquals(View.GONE, view(position, R.id.spinner).getVisibility());
    }

    @Test
    public void startShowsOnePagePerReceiverMostRecentlyConnectedFirst() {
        // Dates 100 and 200 put the second stored receiver, Gate, on page 0.
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        store("00:11:22:33:44:02", "Gate", 4, 200, true);
        start();

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Gate", ((TextView) view(0, R.id.text)).getText().toString());
        assertEquals("HC-05 00:11:22:33:44:02", ((TextView) view(0, R.id.text2)).getText().toString());
    }

    @Test
    public void menuOpensTheAddReceiverScreen() {
        start();

        // Index 0 is the single add item that the activity puts in the menu.
        shadowOf(controller.get()).clickMenuItem(0);

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ReceiverDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("-1", started.getStringExtra("item_id"));
    }

    @Test
    public void shownPageConnectsEnablesItsButtonsAndStoresTheConnection() throws Exception {
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        start();
        awaitConnected(0);

        // A button count of 2 enables only button1 and button2, and a stored date above 100 shows
        // that the connect updated it.
        assertTrue(view(0, R.id.button1).isEnabled());
        assertTrue(view(0, R.id.button2).isEnabled());
        assertFalse(view(0, R.id.button3).isEnabled());
        assertEquals(View.VISIBLE, view(0, R.id.lin1).getVisibility());
        assertEquals(View.GONE, view(0, R.id.lin5).getVisibility());
        assertTrue(db.getAllReceiverModels().get(0).getLastConnectionDate() > 100);
    }

    @Test
    @Config(shadows = ShadowRefusingSocket.class)
    public void failedConnectClosesTheSocketAndShowsScanButtonWhichTriesAgain() throws Exception {
        ShadowRefusingSocket.refuse = true;
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        start();
        // Waits for the scan button to appear, because the failed connect is reported
        // asynchronously.
        await(() -> view(0, R.id.scanButton).getVisibility() == View.VISIBLE);
        assertFailedState(0);
        assertNull(page(0).connection);
        // With refusal off, the test reads the IOException from connect as proof that the page
        // closed its refused socket.
        ShadowRefusingSocket.refuse = false;
        try {
            socket().connect();
            fail("the refused socket is still open");
        } catch (IOException closed) {
        }

        ShadowBluetoothDevice.reset();
        // The scan button starts a new connect, which now succeeds.
        view(0, R.id.scanButton).performClick();
        awaitConnected(0);
        assertEquals(View.VISIBLE, view(0, R.id.lin1).getVisibility());
    }

    @Test
    public void holdingAButtonSendsItsDigitUntilReleased() throws Exception {
        store("00:11:22:33:44:01", "Garage", 4, 100, true);
        start();
        awaitConnected(0);
        View button3 = view(0, R.id.button3);
        // Bytes the page writes to its socket are read back from this sink.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();

        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched here; the page keeps sending until an ACTION_UP arrives.
        button3.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(600);
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        // After 600 ms, at least two bytes, all '3', show that the digit is sent repeatedly and
        // not once per press.
        assertTrue(sent.length >= 2);
        for (byte digit : sent) {
            assertEquals('3', digit);
        }
        assertEquals(R.drawable.light_green_led_small, ledResource(0));
        // While one button is held, the other buttons are disabled.
        assertFalse(view(0, R.id.button1).isEnabled());

        button3.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(R.drawable.light_red_led_small, ledResource(0));
        assertTrue(view(0, R.id.button1).isEnabled());
        // The first 300 ms lets any send already under way land before the sink is emptied; an
        // empty sink after 300 ms more shows that sending stopped on release.
        Thread.sleep(300);
        sink.skip(sink.available());
        Thread.sleep(300);
        assertEquals(0, sink.available());
    }

    @Test
    public void buttonLayoutFollowsTheReceiversButtonCount() throws Exception {
        // Dates fall as the counts rise, so positions 0 to 3 hold the receivers with counts 1 to
        // 4.
        store("00:11:22:33:44:01", "One", 1, 400, true);
        store("00:11:22:33:44:02", "Two", 2, 300, true);
        store("00:11:22:33:44:03", "Three", 3, 200, true);
        store("00:11:22:33:44:04", "Four", 4, 100, true);
        start();
        // 130 dp converted to pixels, because getPaddingTop reports pixels.
        int padding = (int) (130 * controller.get().getResources().getDisplayMetrics().density);
        int[][] expected = {
                // button2, button4, lin2 visibility, lin1 top padding
                {View.GONE, View.VISIBLE, View.GONE, padding},
                {View.VISIBLE, View.VISIBLE, View.GONE, padding},
                {View.VISIBLE, View.INVISIBLE, View.VISIBLE, 0},
                {View.VISIBLE, View.VISIBLE, View.VISIBLE, 0}};
        for (int position = 0; position < 4; position++) {
            // A page connects only once it is shown, so the loop selects each page and waits
            // before reading its layout.
            pager.setCurrentItem(position);
            awaitConnected(position);
            assertEquals(expected[position][0], view(position, R.id.button2).getVisibility());
            assertEquals(expected[position][1], view(position, R.id.button4).getVisibility());
            assertEquals(expected[position][2], view(position, R.id.lin2).getVisibility());
            assertEquals(expected[position][3], view(position, R.id.lin1).getPaddingTop());
        }
    }

    @Test
    public void swipeConnectsTheShownPageAndClosesThePreviousStream() throws Exception {
        store("00:11:22:33:44:01", "Garage", 2, 200, true);
        store("00:11:22:33:44:02", "Gate", 2, 100, true);
        start();
        awaitConnected(0);
        assertNull(page(1).connection);
        // connection[1] is the page's output stream; it is kept so the test can check later that
        // the swipe closed it.
        OutputStream previous = (OutputStream) page(0).connection[1];

        pager.setCurrentItem(1);
        awaitConnected(1);

        assertNull(page(0).connection);
        try {
            // Writing throws once the stream is closed, which shows that page 0 let its connection
            // go when it stopped being shown.
            previous.write('1');
            fail("the previous page's stream is still open");
        } catch (IOException closed) {
        }
    }

    @Test
    public void notBondedReceiverOffersToDeleteIt() {
        store("00:11:22:33:44:01", "Garage", 2, 100, false);
        start();

        // A receiver whose device is not bonded makes its page ask whether to delete it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.not_bonded), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, db.getReceiverModelsCount());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Pausing and resuming rebuilds the pages from the database, so the receiver that is still
        // stored brings the dialog back.
        controller.pause().resume();
        idle();
        // The positive button deletes the receiver and opens the add screen for a new one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.getReceiverModelsCount());
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ReceiverDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("-1", started.getStringExtra("item_id"));

        // The next resume reloads an empty list, which leaves no pages.
        controller.pause().resume();
        idle();
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void bluetoothOffShowsTheDialog() {
        shadowOf(adapter).setEnabled(false);
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.no_bluetooth_hl), shadowOf(dialog).getTitle());
    }

    @Test
    public void withoutAnAdapterThePageShowsTheFailedStateAndTheAddScreenListsNothing() {
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        // Makes the default adapter null for this test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        // Without an adapter no dialog appears, unlike the case where Bluetooth is only switched
        // off.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFailedState(0);

        shadowOf(controller.get()).clickMenuItem(0);
        // The add screen is built from the intent the menu started, so it gets item_id "-1" as it
        // would in real use.
        ActivityController<ReceiverDetailActivity> add = Robolectric.buildActivity(ReceiverDetailActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        assertEquals(0, ((ListView) add.get().findViewById(R.id.devices)).getCount());
        // Destroying it runs onDestroyView, which unregisters the found-device receiver and skips
        // cancelDiscovery because there is no adapter.
        add.destroy();
    }

    @Test
    public void lostLinkShowsTheFailedState() throws Exception {
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        start();
        awaitConnected(0);

        Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The dropped device is the shown page's receiver, the only case that ControlActivity
        // passes on as "destroy".
        lost.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:01"));
        // Sent as a system broadcast so that it reaches the link-lost receiver registered in
        // onResume.
        controller.get().sendBroadcast(lost);
        idle();

        assertNull(page(0).connection);
        assertFailedState(0);
        assertEquals(R.drawable.light_red_led_small, ledResource(0));
    }

    @Test
    public void disConnectEventDropsTheConnectionAfterItsWait() throws Exception {
        store("00:11:22:33:44:01", "Garage", 2, 100, true);
        start();
        awaitConnected(0);

        // DisConnectEvent runs in the background. The connection is still there after 1 s and
        // await then sees it cleared, so the drop comes only after a wait longer than a second.
        new DisConnectEvent(page(0)).execute();
        Thread.sleep(1000);
        assertNotNull(page(0).connection);
        await(() -> page(0).connection == null);
    }
}
