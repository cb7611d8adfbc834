/*
 * Hosts WifiFragment as the whole content of the activity's window.
 */
package com.zalderix.systemmonitor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalderix.systemmonitor.fragment.WifiFragment;

/**
 * The launcher activity: shows the Wi-Fi screen.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new WifiFragment()).commit();
		}
	}
}
