/*
 * Opens a serial Bluetooth link to a device and bonds with devices. connect builds an RFCOMM
 * socket, connects it, and returns the socket with its output stream for callers to write on.
 * tryCreateBond wraps createBond: any exception becomes false, and otherwise it reports the
 * device's bond state. createBond calls the device's createBond method through reflection, then
 * blocks the calling thread for ten seconds before it checks the bond, so both bond methods must
 * run off the UI thread.
 */
package at.s4w.appcontrol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothManager {

	/**
	 * Returns {socket, output stream, null} once connected, or null when connecting or opening the
	 * stream throws; the socket is then closed. Slot 2 is never filled here.
	 */
	public static Object[] connect(BluetoothDevice bdDevice) {
		Object[] result = new Object[3];
		Boolean bool = false;
		try {

            // The well-known Serial Port Profile UUID, used for both socket variants below.
            UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            BluetoothSocket socket = null;
			try {
                // older API levels get an insecure RFCOMM socket
                if (Build.VERSION.SDK_INT < 17) {
                    socket = bdDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                } else {
                    socket = bdDevice.createRfcommSocketToServiceRecord(SERIAL_UUID);
                }
			} catch (IOException e) {
                e.printStackTrace();
			}

			// If socket creation failed, socket is still null here. The NullPointerException from
			// connect then lands in the outer catch, which also yields null.
			try {
				socket.connect();
				result[0] =  socket;
				OutputStream out = socket.getOutputStream();
				result[1] =  out;
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				// If close throws, the exception escapes to the outer catch, which sets result to
				// null again, so the caller still gets null.
				socket.close();
				return result;
			}

			Log.i("Log", "This is: " + bool.booleanValue());
		} catch (Exception e) {

			result = null;
			Log.i("Log", "Inside catch of serviceFromDevice Method");
			e.printStackTrace();
		}

		return result;
	}

	public static boolean tryCreateBond(BluetoothDevice btDevice) throws Exception {
		boolean result = false;
		Boolean bool = false;
		try {
			BluetoothManager.createBond(btDevice);

			Log.i("Log", "This is: " + bool.booleanValue());
		} catch (Exception e) {
			Log.i("Log", "Inside catch of serviceFromDevice Method");
			e.printStackTrace();
			return result;
		}
		// Reached only when createBond did not throw. Its return value is ignored, and the bond
		// state is read afresh.
		return (btDevice.getBondState() == BluetoothDevice.BOND_BONDED);
	}
	
	public static boolean createBond(BluetoothDevice btDevice)throws Exception 
	{
			if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) { 
				 return true;
			} else {
				// The method is looked up by name at run time, so a missing or inaccessible method
				// throws and ends in tryCreateBond's catch.
				Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		        Method createBondMethod = deviceClass.getMethod("createBond");
		        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		        // Bonding carries on after invoke returns, so the thread waits a fixed ten
		        // seconds, and the current bond state then overrides the reflected return value.
		        Thread.sleep(10000);
				if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					returnValue = false;
				}
				return returnValue.booleanValue();
			} 
	}

}
