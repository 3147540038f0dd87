/*
 * Hosts the fee status screen: on a first launch it adds one FeesStatusFragment that fills the
 * activity's content area, and on recreation it adds nothing.
 */
package com.cyvaren.app;

import android.app.Activity;
import android.os.Bundle;

import com.cyvaren.app.parent.menu.items.fee.FeesStatusFragment;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content, new FeesStatusFragment()).commit();
    }
}
