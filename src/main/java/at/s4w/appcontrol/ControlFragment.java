/*
 * Fragment that controls one stored receiver over Bluetooth. It shows a spinner, connects through
 * a ConnectEvent, and once connected enables up to number buttons that stream a button code while
 * they are held. onCreate fills the fields from the init arguments, and onCreateView inflates the
 * layout into layoutView. initBuffer and destroyBuffer open and tear down the shared connection
 * array. Lifecycle callbacks, the local "my-event" broadcast and the onscreen flag decide when to
 * connect or drop. Pressing a button starts a FireEvent that writes to connection[1], and
 * releasing it cancels that task.
 */
package at.s4w.appcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.s4w.appcontrol.db.DatabaseHandler;
import at.s4w.appcontrol.db.ReceiverModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class ControlFragment extends Fragment {

    private TextView subText;
    /**
     * Count of control buttons for this receiver, parsed from the model. layoutButtons and
     * enableButtons act on values 1 to 4.
     */
    int number = 0;
    /**
     * Database id of the receiver, used to delete it and to record its last connection.
     */
    int modelid = 0;
    String macadress;
    String friendlyname;
    String name;
    /**
     * Set by setUserVisibleHint. onResume and the broadcast receiver connect only while it is
     * true.
     */
    boolean onscreen = false;
    public ProgressDialog mDialog;

    private ConnectEvent connectevent;
    /**
     * Array from ConnectEvent with slot 0 the socket, slot 1 the output stream and slot 2 read as
     * an input stream. It is null while disconnected.
     */
    public Object[] connection;
    private FireEvent fireEvent;
    /**
     * Set while a press is pending without a connection, so further presses start nothing. A
     * release or cancel clears it.
     */
    private boolean isrunning = false;
    /**
     * Root view saved by onCreateView. The UI helpers read it rather than their own parameter, so
     * they need onCreateView to have run.
     */
    View layoutView;

    /**
     * Packs the receiver model into arguments so the fragment can be rebuilt from them.
     * getButtonNumber must hold an integer string, or parseInt throws NumberFormatException.
     */
    static ControlFragment init(int val, ReceiverModel model) {


        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putInt("val", val);
        args.putString("friendly", model.getFriendlyName());
        args.putString("mac", model.getMacadress());
        args.putInt("id", model.getId());
        args.putString("name", model.getIdentifier());
        args.putInt("number", Integer.parseInt(model.getButtonNumber()));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Page value from init, read in onCreate.
     */
    int fragVal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments each field falls back to a default: zero for number and modelid, 1 for
        // fragVal, and empty text for the strings.
        number = getArguments() != null ? getArguments().getInt("number"): 0;
        modelid = getArguments() != null ? getArguments().getInt("id") : 0;
        fragVal = getArguments() != null ? getArguments().getInt("val") : 1;
        friendlyname = getArguments() != null ? getArguments().getString("friendly") : "";
        macadress =  getArguments() != null ? getArguments().getString("mac") : "";
        name = getArguments() != null ? getArguments().getString("name") : "";
    }



    private Animation anim = null;
    @Override
    public void onDestroy() {
        super.onDestroy();

        // destroyBuffer runs on every teardown callback. After one successful run connection is
        // null, so later calls only cancel tasks.
        destroyBuffer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        destroyBuffer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyBuffer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver added in onResume, so broadcasts are only handled while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        destroyBuffer();

    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the Bluetooth-off prompt comes up on every resume, ahead
        // of any connection attempt.
        checkForBluetoothActive();
        super.onResume();
        // Any earlier connection is dropped first, so the check below normally finds connection
        // null and reconnects whenever the page is visible.
        destroyBuffer();

        if (onscreen) {
            if (connection == null || connection[1] == null) {
                initBuffer();
            }
        } else {
            destroyBuffer();
        }

        // The action "my-event" must match what senders broadcast through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Only records visibility. Connecting waits for the next onResume or broadcast.
            onscreen = true;
        } else {

            onscreen = false;
        }
    }

    /**
     * Needs subText and layoutView, so call it only after onCreateView. Shows the spinner, then
     * starts a ConnectEvent only if the MAC is among the adapter's bonded devices. Otherwise it
     * offers to delete this receiver, or shows the failed state when there is no adapter.
     */
    public void initBuffer() {
        subText.clearAnimation();
        // Puts the page into its connecting look before any outcome is known.
        hideButtonLayouts(layoutView);
        boolean paired = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter checkForBluetoothActive shows nothing, so the page shows its failed state.
        if (adapter == null) {
            showFailedState();
            return;
        }
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for(BluetoothDevice device : pairedDevices)
        {
            // Exact string equality, so the stored MAC must match the adapter's address format,
            // letter case included.
            if(device.getAddress().equals(macadress))
            {

                paired = true;
            }
        }

        if(paired) {
            // Each call creates a new task and replaces the reference. Its result comes back
            // through onBackgroundTaskCompleted.
            connectevent = new ConnectEvent(this);
            connectevent.execute(macadress);
        }else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    getActivity());

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.not_bonded));

            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.delete_and_add))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                        // Deletes the stored receiver by modelid and opens the detail screen with
                        // item_id set to "-1".
                        public void onClick(DialogInterface dialog,int id) {
                            DatabaseHandler dbh = new DatabaseHandler(getActivity());
                            dbh.deleteReceiverModelbyId(modelid);
                            Intent detailIntent = new Intent(getActivity(), ReceiverDetailActivity.class);
                            detailIntent.putExtra("item_id", "-1");
                            startActivity(detailIntent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        // Declining leaves the page with its spinner showing and no connect task
                        // running.
                        public void onClick(DialogInterface dialog,int id) {

                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Called from ConnectEvent.onPostExecute on the UI thread. A non-null array becomes the live
     * connection: the buttons get the touch listener and are enabled up to number, the rows are
     * shown and laid out, and the receiver's last-connection record is updated. A null result
     * shows the failed state with the scan button.
     */
    public void onBackgroundTaskCompleted(Object[] connection) {
        this.connection = connection;
        if(this.connection != null)
        {
            enableButtons(layoutView, mOnTouchListener);
            showButtonLayouts(layoutView);
            layoutButtons(layoutView);

            DatabaseHandler dbh = new DatabaseHandler(getActivity());
            dbh.updateLastCon(modelid);
        }
        else
        {
            showFailedState();
        }
    }

    /**
     * Closes the streams in slots 2 and 1, clears connection, and cancels a running connect task
     * and fire task. An exception while closing skips the remaining steps and is only printed.
     */
    public void destroyBuffer()
    {
        try{
            if(connection != null) {
                OutputStream localOut = (OutputStream) connection[1];
                // connect leaves slot 2 null, so this close is normally skipped.
                InputStream localIn = (InputStream) connection[2];

                if (localIn != null) {
                    localIn.close();
                }
                if (localOut != null) {
                    localOut.close();
                }
                localOut.close();
            }
            connection = null;

            if(connectevent != null)
            {
                connectevent.cancel(true);
                // Clearing the flag also ends ConnectEvent's while loop at its next check, in
                // addition to the cancel.
                connectevent.isRunning = false;
            }

            // Only a running FireEvent is cancelled. Its onCancelled then clears the running flag.
            if(fireEvent != null && fireEvent.getIsRunning())
            {
                fireEvent.cancel(true);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Prompts to quit if Bluetooth is off, before the layout is built.
        checkForBluetoothActive();

        View layoutView = inflater.inflate(R.layout.control_fragment, container, false);

         Button but = (Button) layoutView.findViewById(R.id.scanButton);
        // The scan button retries: it drops any connection and starts a fresh connect.
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyBuffer();
                initBuffer();
            }
        });

        but.setVisibility(View.GONE);

        // Hides or pads the button rows according to number before the first connect.
        layoutButtons(layoutView);

        TextView tv1 = (TextView) layoutView.findViewById(R.id.notAv);
        subText = (TextView) layoutView.findViewById(R.id.text2);


        tv1.setVisibility(View.INVISIBLE);

        this.layoutView = layoutView;
        // A new Button never equals any button in the layout, so all four buttons are disabled and
        // this call leaves notAv as it is.
        disableButtons(layoutView, new Button(getActivity()));


            View tv = layoutView.findViewById(R.id.text);
            ((TextView) tv).setText(friendlyname);
        View tv2 = layoutView.findViewById(R.id.text2);
        ((TextView) tv2).setText(name);


        // The page starts in the connecting state, with the spinner on and the button rows hidden.
        hideButtonLayouts(layoutView);


        return layoutView;


    }

    /**
     * Handles local "my-event" broadcasts. "destroy" drops the connection and shows the failed
     * state with the scan button. Any other message connects when the page is marked visible and
     * disconnects when it is not.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Senders must include a "message" string extra, since it is used here without a null
            // check.
            if(message.equals("destroy")) {

                // Hiding and then showing the layouts leaves both rows visible and lin5 gone.
                // showFailedState below then hides the rows and the spinner again.
                hideButtonLayouts(layoutView);
                showButtonLayouts(layoutView);
                ImageView led = (ImageView) layoutView.findViewById(R.id.LedImageView);
                led.setImageResource(R.drawable.light_red_led_small);
                destroyBuffer();
                showFailedState();
                Button but = (Button) layoutView.findViewById(R.id.scanButton);
                but.setVisibility(View.VISIBLE);
                LinearLayout linlay_around = (LinearLayout) layoutView.findViewById(R.id.lin5);
                LinearLayout linlay_inner = (LinearLayout) layoutView.findViewById(R.id.lin6);
                // showButtonLayouts above hid lin5, so lin5 and lin6 are made visible again last,
                // after showFailedState.
                linlay_around.setVisibility(View.VISIBLE);
                linlay_inner.setVisibility(View.VISIBLE);
            }
            else {
                if (onscreen) {
                    initBuffer();
                } else {
                    destroyBuffer();
                }
            }
        }

    };


    /**
     * Disables every button except current, which keeps its enabled state. notAv is shown only
     * when no button differs from current. With one real layout button passed, the flag ends false
     * and notAv is left alone.
     */
    private void disableButtons(View layOutView, Button current)
    {
        boolean textview = true;

        Button button1 = (Button) layOutView.findViewById(R.id.button1);
        if(!button1.equals(current))
        {
            textview = false;
            button1.setEnabled(false);
        }

        Button button2 = (Button) layOutView.findViewById(R.id.button2);
        if(!button2.equals(current))
        {
            textview = false;
            button2.setEnabled(false);
        }

        Button button3 = (Button) layOutView.findViewById(R.id.button3);
        if(!button3.equals(current))
        {
            textview = false;
            button3.setEnabled(false);
        }

        Button button4 = (Button) layOutView.findViewById(R.id.button4);

        if(!button4.equals(current))
        {
            textview = false;
            button4.setEnabled(false);
        }

        if(textview)
        {
            TextView tv = (TextView) layOutView.findViewById(R.id.notAv);
            tv.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fits the grid to number. Case 1 hides button2 and row lin2 and pads lin1 down by 130 dp.
     * Case 2 only hides lin2 and pads lin1. Case 3 makes button4 invisible, so it keeps its space.
     * Case 4 and any other value change nothing.
     */
    private void layoutButtons(View layOutView)
    {
        float value;
        switch (number)
        {
            case 1:
                // 130 dp in pixels, for example 260 at density 2.0. The int cast later drops any
                // fraction.
                value = 130 * getResources().getDisplayMetrics().density;
                Button button2 = (Button) layOutView.findViewById(R.id.button2);
                button2.setVisibility(View.GONE);

                LinearLayout linlay1 = (LinearLayout) layOutView.findViewById(R.id.lin2);
                LinearLayout linlay_up1 = (LinearLayout) layOutView.findViewById(R.id.lin1);
                linlay_up1.setPadding(0, (int) value, 0, 0);
                linlay1.setVisibility(View.GONE);
                break;
            case 2:
                value = 130 * getResources().getDisplayMetrics().density;

                LinearLayout linlay2 = (LinearLayout) layOutView.findViewById(R.id.lin2);
                LinearLayout linlay_up2 = (LinearLayout) layOutView.findViewById(R.id.lin1);
                linlay_up2.setPadding(0, (int) value, 0, 0);

                linlay2.setVisibility(View.GONE);

                break;
            case 3:
                value = 130 * getResources().getDisplayMetrics().density;


                Button button4 = (Button) layOutView.findViewById(R.id.button4);
                button4.setVisibility(View.INVISIBLE);
                break;
            case 4:

                break;
        }
    }

    /**
     * Enables buttons 1 to number, so number 3 enables buttons 1 to 3 and leaves button4 as it
     * was. A null listener keeps the listeners already set, which is how the touch handler
     * re-enables buttons after a release. The method also shows the LED and hides notAv.
     */
    private void enableButtons(View layOutView, View.OnTouchListener listener)
    {
        Button button1 = (Button) layOutView.findViewById(R.id.button1);
            if (number >= 1) {
                button1.setEnabled(true);
            }
            if(listener != null)
            button1.setOnTouchListener(listener);

        Button button2 = (Button) layOutView.findViewById(R.id.button2);
            if (number >= 2) {
                button2.setEnabled(true);
            }
            if(listener != null)
            button2.setOnTouchListener(listener);

        Button button3 = (Button) layOutView.findViewById(R.id.button3);
            if (number >= 3) {
                button3.setEnabled(true);
            }
            if(listener != null)
            button3.setOnTouchListener(listener);

        Button button4 = (Button) layOutView.findViewById(R.id.button4);
        if (number >= 4) {
            button4.setEnabled(true);
        }
            if(listener != null)
            button4.setOnTouchListener(listener);

            ImageView led = (ImageView) layOutView.findViewById(R.id.LedImageView);
                led.setVisibility(View.VISIBLE);


            TextView tv = (TextView) layOutView.findViewById(R.id.notAv);
            tv.setVisibility(View.INVISIBLE);
    }



    /**
     * Shows notAv padded down by 130 dp, hides the connect text, both button rows and the spinner,
     * and reveals the scan button for a retry.
     */
    private void showFailedState()
    {

        TextView tv = (TextView) layoutView.findViewById(R.id.connect);
        TextView tv2 = (TextView) layoutView.findViewById(R.id.notAv);

        float value = 130 * getResources().getDisplayMetrics().density;
        tv2.setPadding(0, (int) value, 0, 0);

        tv2.setVisibility(View.VISIBLE);
        tv.setVisibility(View.INVISIBLE);

        LinearLayout linlay = (LinearLayout) layoutView.findViewById(R.id.lin2);
        LinearLayout linlay_up = (LinearLayout) layoutView.findViewById(R.id.lin1);
        linlay.setVisibility(View.GONE);
        linlay_up.setVisibility(View.GONE);

        Button but = (Button) layoutView.findViewById(R.id.scanButton);
        but.setVisibility(View.VISIBLE);

        ProgressBar bar = (ProgressBar) layoutView.findViewById(R.id.spinner);
        bar.setVisibility(View.GONE);
    }

    /**
     * Connecting state: spinner and connect text visible, scan button gone, both button rows gone
     * and lin5 shown.
     */
    private void hideButtonLayouts(View lay)
    {
        ProgressBar bar = (ProgressBar) layoutView.findViewById(R.id.spinner);
        bar.setVisibility(View.VISIBLE);

        Button but = (Button) layoutView.findViewById(R.id.scanButton);
        but.setVisibility(View.GONE);

        TextView tv = (TextView) layoutView.findViewById(R.id.connect);
        TextView tv2 = (TextView)layoutView.findViewById(R.id.notAv);
        tv2.setVisibility(View.INVISIBLE);
        tv.setVisibility(View.VISIBLE);

        LinearLayout ll1 = (LinearLayout) layoutView.findViewById(R.id.lin1);
        LinearLayout ll2 = (LinearLayout) layoutView.findViewById(R.id.lin2);
        ll2.setVisibility(View.GONE);
        ll1.setVisibility(View.GONE);

        LinearLayout ll5 = (LinearLayout) layoutView.findViewById(R.id.lin5);
        ll5.setVisibility(View.VISIBLE);
    }



    /**
     * Reverses the row part of hideButtonLayouts: both rows become visible and lin5 is removed.
     */
    private void showButtonLayouts(View lay)
    {
        LinearLayout ll1 = (LinearLayout) layoutView.findViewById(R.id.lin1);
        LinearLayout ll2 = (LinearLayout) layoutView.findViewById(R.id.lin2);
        LinearLayout ll5 = (LinearLayout) layoutView.findViewById(R.id.lin5);

        ll2.setVisibility(View.VISIBLE);
        ll1.setVisibility(View.VISIBLE);

        ll5.setVisibility(View.GONE);


    }

    /**
     * Maps the touched button to its code, "1" to "4", and turns press and release into the start
     * and stop of the send loop. Returning false leaves the event to the button's own handling.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button button = (Button) v;
            String value = "";
            int buttonid = button.getId();
            switch (buttonid)
            {
                case R.id.button1:
                    value = "1";
                    break;

                case R.id.button2:
                    value = "2";
                    break;

                case R.id.button3:
                    value = "3";
                    break;

                case R.id.button4:
                    value = "4";
                    break;

            }

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                disableButtons(layoutView, button);
                startThread(value);
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                disableButtons(layoutView, button);
                isrunning = false;
                stopThread();
                enableButtons(layoutView, null);
            }
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Clearing isrunning lets the next press start again even when no FireEvent was
                // started.
                isrunning = false;
                stopThread();
                enableButtons(layoutView, null);
            }
            return false;
        }

    };


    /**
     * Starts a FireEvent for text unless a send or a pending reconnect is already active.
     */
    private void startThread(String text)
    {
        if(isrunning || (fireEvent != null && fireEvent.getIsRunning()))
        {
            return;
        }
        else
        {
            // initBuffer only starts the connect task, so there is no stream to send on until it
            // has connected.
            if(connection == null)
            {
                isrunning = true;
                initBuffer();
                return;
            }

            // FireEvent gets the same array and writes to connection[1] until stopThread cancels
            // it. The LED turns green while it sends.
            fireEvent = new FireEvent(getActivity(), text, connection);
            ImageView led = (ImageView) layoutView.findViewById(R.id.LedImageView);
            led.setImageResource(R.drawable.light_green_led_small);



            fireEvent.execute();
        }
    }

    /**
     * When an adapter exists but is switched off, shows a dialog that cannot be cancelled and
     * whose only button ends the whole process. A missing adapter is not reported here.
     */
    protected void checkForBluetoothActive() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {

            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(getResources().getString(R.string.no_bluetooth_hl));
            ad.setCancelable(false);
            ad.setMessage(getResources().getString(R.string.no_bluetooth_m));
            ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Terminates the process, not just the activity.
                    System.exit(0);
                }
            });
            ad.show();
        }
    }

    /**
     * Cancels only a running FireEvent and turns the LED red. If the task has already finished,
     * nothing changes.
     */
    private void stopThread()
    {
        if(fireEvent != null && fireEvent.getIsRunning())
        {
            fireEvent.cancel(true);
            isrunning = false;
            ImageView led = (ImageView) layoutView.findViewById(R.id.LedImageView);
            led.setImageResource(R.drawable.light_red_led_small);



        }

    }
}
