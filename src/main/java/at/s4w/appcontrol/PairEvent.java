/*
 * Background task that bonds with the BluetoothDevice in params[0], which can block for about ten
 * seconds. It returns position, taken from params[1] as an Integer, together with the paired flag.
 * onPostExecute hands this pair to ReceiverDetailFragment, and any exception shows up as paired
 * false.
 */
package at.s4w.appcontrol;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

public class PairEvent extends AsyncTask<Object, Void, Object[]>{

	private int seconds;
	ReceiverDetailFragment fragment;
	private boolean stop;
	private boolean isRunning;

	
	
	public PairEvent(ReceiverDetailFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	protected Object[] doInBackground(Object... params) {
        BluetoothDevice device = (BluetoothDevice)params[0];
        int position = (Integer)params[1];

        Boolean paired = false;

        try{
            paired = BluetoothManager.tryCreateBond(device);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return new Object[] {position,paired};

		}

	

	@Override
    protected void onPostExecute(Object[] result) {
		fragment.onBackgroundTaskCompleted(result);
    	}
	
}
