/*
 * Runs the send loop for one held button of ControlFragment. The loop ends when the thread is
 * interrupted, because Thread.sleep then throws into the outer catch, and the fragment's
 * cancel(true) does this. isRunning stays true until onCancelled or onPostExecute clears it on the
 * UI thread. getIsRunning exposes the flag so the fragment skips starting another sender.
 */
package at.s4w.appcontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;

/**
 * Writes value's bytes to the stream in slot 1 of connection about every 90 ms until cancelled.
 */
public class FireEvent extends AsyncTask<Void, Integer, Boolean>{

	private Object[] connection;
	private int seconds;
	private Context context;
	private onprogressUpdateListener listener;
	private boolean stop;
	private String value;
	private boolean isRunning;
	
	public interface onprogressUpdateListener {
		public void progressUpdate(int progress);
	}
	
	public FireEvent(Context context, String value, Object[] connection) {
		this.value = value;
		this.connection = connection;
		this.context = context;
	}

	public void setonprogressUpdateListener(
			onprogressUpdateListener listener) {
		this.listener = listener;
	}

	protected Boolean doInBackground(Void... params) {
		Log.e("Start thread", "Start thread");
		
		stop = false;
		isRunning = true;
		seconds = 0;
		try {
		while (isRunning) {
				
				Thread.sleep(90);
				
					try {
						OutputStream local = (OutputStream) connection[1];
						// A failed write is printed and the loop keeps sending, for example after
						// the stream has been closed.
						local.write(value.getBytes());
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
		} catch (Exception e1) {
			
			e1.printStackTrace();
		}
		
		return !stop;
	}

	protected void onCancelled() {
		stop = true;
		isRunning = false;
	}

	protected void onPostExecute(Boolean result) {
		isRunning = false;
	}

	public boolean getIsRunning()
	{
		return isRunning;
	}

}
