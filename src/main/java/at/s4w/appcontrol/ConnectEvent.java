package at.s4w.appcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Connects to one MAC address off the UI thread and hands the {socket, stream} array, or null, to
 * the fragment on the UI thread.
 */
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
		Object[] ou = null;
		// Ends after 20 attempts, after the first non-null connect result, on a null address, or
		// once isRunning is cleared from outside.
		while(isRunning)
		{
			/*
			 * try 20 times to reconnect.
			 * 
			 */
			loops ++;
			if(loops>20)
			{
                ou = null;
                break;
			}
		if(isCancelled())
		{
			isRunning = false;
			ou = null;
			continue;
		}
		String macaddress = (String) params[0]; 
		if(macaddress == null)
		{
			ou = null;	
			break;
		}
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macaddress);
    	
    	Object[] outputStream;
		
			outputStream = BluetoothManager.connect(dev);
		
		
		if (outputStream != null)
		{
			isRunning = false;
			
			if(isCancelled())
			{
				ou = null;
				try {
					((BluetoothSocket) outputStream[0]).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				ou = outputStream;
			}
		}
		}
		
		// A cancel that arrives after a successful connect still yields null, and closes the socket.
		if(isCancelled())
		{
			if(ou != null)
			{
				try {
					((BluetoothSocket) ou[0]).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ou = null;	
		}
			
		return ou;
		}

	

	@Override
    protected void onPostExecute(Object[] result) {
		fragment.onBackgroundTaskCompleted(result);
    	}
	
}
