/*
 * Hosts the add-receiver fragment directly in the window's content view and passes the item_id
 * extra on to it as a fragment argument.
 */
package at.s4w.appcontrol;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The add-receiver screen. It shows a ReceiverDetailFragment and hands it the item_id extra,
 * which is "-1" for a new receiver.
 */
public class ReceiverDetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            ReceiverDetailFragment fragment = new ReceiverDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
