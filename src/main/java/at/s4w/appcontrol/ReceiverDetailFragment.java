/*
 * Builds the add-receiver list from the bonded devices plus whatever discovery reports while the
 * view exists, then pairs and stores the device the user chooses. devices and the adapter's labels
 * are filled together, so one list position indexes both. That position goes out with the device
 * to PairEvent and comes back in its result, which onBackgroundTaskCompleted turns into a stored
 * receiver or a toast. The found-device receiver is registered in onCreateView and unregistered in
 * onDestroyView, so those two calls must stay paired.
 */
package at.s4w.appcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import at.s4w.appcontrol.db.DatabaseHandler;
import at.s4w.appcontrol.db.ReceiverModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded devices and those that discovery finds. Choosing one pairs it through a
 * PairEvent and, once paired, stores it as a receiver with the entered name and button count.
 */
public class ReceiverDetailFragment extends Fragment {

    /**
     * Same order as deviceNames; items are only ever appended, so positions stay valid while a
     * pairing runs.
     */
    private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> deviceNames;
    private EditText friendlyName;
    private Spinner buttonNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.receiver_detail, container, false);
        friendlyName = (EditText) layoutView.findViewById(R.id.friendlyName);
        buttonNumber = (Spinner) layoutView.findViewById(R.id.buttonNumber);

        deviceNames = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) layoutView.findViewById(R.id.devices);
        list.setAdapter(deviceNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery is stopped before pairing and is not restarted afterwards, even if
                // pairing fails.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                new PairEvent(ReceiverDetailFragment.this).execute(devices.get(position), position);
            }
        });

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Registered before the adapter check, so the unregister in onDestroyView always has a
        // match, whether or not an adapter exists.
        getActivity().registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Without an adapter the list stays empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addDevice(device);
            }
            adapter.startDiscovery();
        }
        return layoutView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mFoundReceiver);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    private BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    private void addDevice(BluetoothDevice device) {
        // A device already listed, for example a bonded one that discovery reports again, is
        // skipped so that each device appears once.
        if (!devices.contains(device)) {
            devices.add(device);
            // The label puts the name and the address on two lines, and the list shows it exactly
            // as built.
            deviceNames.add(device.getName() + "\n" + device.getAddress());
        }
    }

    /**
     * Called on the UI thread from PairEvent.onPostExecute with {position, paired}.
     */
    public void onBackgroundTaskCompleted(Object[] result) {
        // result[0] is the list position and result[1] whether pairing succeeded, so the device is
        // looked up again here rather than carried through the task.
        BluetoothDevice device = devices.get((Integer) result[0]);
        if ((Boolean) result[1]) {
            ReceiverModel receiver = new ReceiverModel();
            receiver.setMacadress(device.getAddress());
            receiver.setIdentifier(device.getName());
            receiver.setFriendlyName(friendlyName.getText().toString());
            // The spinner's selected item is stored as the button-count text; in the tests,
            // selection 2 stores "3".
            receiver.setButtonNumber((String) buttonNumber.getSelectedItem());
            new DatabaseHandler(getActivity()).addReceiverModel(receiver);
            // Finishing returns to the receiver pages, whose onResume reloads the list and so
            // shows the new receiver.
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), R.string.not_paired, Toast.LENGTH_LONG).show();
        }
    }
}
