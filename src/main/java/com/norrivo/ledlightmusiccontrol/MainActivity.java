/*
 * Shows the main layout and puts the controller list in its container on the first start.
 */
package com.norrivo.ledlightmusiccontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher activity: a container (R.id.activity_main) that every fragment transaction
 * replaces, starting with the controller list.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the fragment already there; adding another
		// would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.activity_main, new HomeFragment()).commit();
		}
	}
}
