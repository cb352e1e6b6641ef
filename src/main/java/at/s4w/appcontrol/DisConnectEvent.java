/*
 * Background task that waits 1.5 seconds, then calls the fragment's destroyBuffer from the worker
 * thread. It always returns null and does nothing when it finishes.
 */
package at.s4w.appcontrol;

import android.os.AsyncTask;

public class DisConnectEvent extends AsyncTask<Object, Void, Object[]>{

	private int seconds;
	ControlFragment fragment;
	private boolean stop;
	public boolean isRunning;

	
	
	public DisConnectEvent(ControlFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	protected Object[] doInBackground(Object... params) {
		try {
			Thread.sleep(1500);
			fragment.destroyBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		}

	

	@Override
    protected void onPostExecute(Object[] result) {
    	}
	
}
