/*
 * Shows the stored receivers as swipeable pages and keeps them in step with the database and the
 * Bluetooth link. onResume reloads the list and makes the pager rebuild every page, then listens
 * for dropped links until onPause. Page selections, and a drop of the shown receiver's link, reach
 * all pages as local broadcasts that the pages tell apart by their message extra.
 */
package at.s4w.appcontrol;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import at.s4w.appcontrol.db.DatabaseHandler;
import at.s4w.appcontrol.db.ReceiverModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: one ControlFragment page per stored receiver, most recently connected first.
 * Page changes and a lost link reach the pages as local "my-event" broadcasts.
 */
public class ControlActivity extends FragmentActivity {

    /**
     * Indexed by page position, so page n shows receivers.get(n); each resume replaces the list
     * rather than editing it in place.
     */
    private List<ReceiverModel> receivers = new ArrayList<ReceiverModel>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_activity);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            // The fragment last told it is visible, so that on a change only this one is told it
            // is hidden.
            private Fragment shown;

            @Override
            public Fragment getItem(int position) {
                return ControlFragment.init(position, receivers.get(position));
            }

            @Override
            public int getCount() {
                return receivers.size();
            }

            // Every page is built anew on a change, so the pages show the receivers as stored now.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            // This adapter only sets the menu visibility, so the pages get their visibility hint here.
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                if (object != shown) {
                    if (shown != null) {
                        shown.setUserVisibleHint(false);
                    }
                    shown = (Fragment) object;
                    if (shown != null) {
                        shown.setUserVisibleHint(true);
                    }
                }
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sendMessage("select");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading picks up receivers added or deleted on other screens; notifyDataSetChanged
        // must follow, or the pager keeps its old count and pages.
        receivers = new DatabaseHandler(this).getAllReceiverModels();
        pager.getAdapter().notifyDataSetChanged();
        // Paired with the unregister in onPause; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        registerReceiver(mLinkLostReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mLinkLostReceiver);
    }

    /**
     * Tells the pages to show the failed state when the link to the shown page's receiver drops.
     */
    private BroadcastReceiver mLinkLostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // getCurrentItem is 0 even with no pages, so the emptiness check must come first or
            // get(0) throws. A drop of a device on a hidden page is ignored.
            if (!receivers.isEmpty() && device.getAddress().equals(receivers.get(pager.getCurrentItem()).getMacadress())) {
                sendMessage("destroy");
            }
        }
    };

    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it in this process
     * hear the message.
     */
    private void sendMessage(String message) {
        Intent intent = new Intent("my-event");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.add_receiver);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has only one item, so any selection opens the add screen; item_id "-1" asks for
        // a new receiver.
        Intent detailIntent = new Intent(this, ReceiverDetailActivity.class);
        detailIntent.putExtra("item_id", "-1");
        startActivity(detailIntent);
        return true;
    }
}
