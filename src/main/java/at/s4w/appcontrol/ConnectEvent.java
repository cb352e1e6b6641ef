/*
 * Background task that keeps trying to open the serial connection for the MAC address in the first
 * parameter and hands the result to the owning ControlFragment. doInBackground calls
 * BluetoothManager.connect up to 20 times and stops at the first non-null socket-and-stream array.
 * A null address or running out of attempts yields null, which onPostExecute passes on as a
 * failure. A cancelled task also returns null.
 */
package at.s4w.appcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.IOException;

public class ConnectEvent extends AsyncTask<Object, Void, Object[]>{

	private int seconds;
	ControlFragment fragment;
	private boolean stop;
	public boolean isRunning;

	
	
	public ConnectEvent(ControlFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	protected Object[] doInBackground(Object... params) {
		isRunning = true;
		int loops = 0;
		Object[] result = null;
		while(isRunning)
		{
			/*
			 * try 20 times to reconnect.
			 * 
			 */
			loops ++;
			// loops is counted before this check, so at most 20 connect attempts run, and the 21st
			// pass breaks with null.
			if(loops>20)
			{
                result = null;
                break;
			}
		if(isCancelled())
		{
			isRunning = false;
			result = null;
			// With isRunning cleared, continue ends the while loop without another attempt.
			continue;
		}
		String macaddress = (String) params[0]; 
		if(macaddress == null)
		{
			result = null;	
			break;
		}
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macaddress);
    	
    	Object[] connection = BluetoothManager.connect(dev);
		
		
		// A null connection leaves isRunning true, so the loop retries at once with no delay
		// between attempts.
		if (connection != null)
		{
			isRunning = false;
			
			// A cancel that arrives during a successful attempt closes the fresh socket, so no
			// open link is left behind.
			if(isCancelled())
			{
				result = null;
				try {
					((BluetoothSocket) connection[0]).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				result = connection;
			}
		}
		}
		
		// A cancel that arrives after a successful connect still yields null, and closes the socket.
		if(isCancelled())
		{
			if(result != null)
			{
				try {
					((BluetoothSocket) result[0]).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = null;	
		}
			
		return result;
		}

	

	@Override
    protected void onPostExecute(Object[] result) {
		// Runs on the UI thread only when the task was not cancelled, passing the array or null.
		fragment.onBackgroundTaskCompleted(result);
    	}
	
}
