/*
 * Shows the app's preferences by placing SettingsFragment in the window's content area through the
 * platform fragment manager rather than the support one.
 */
package com.drabenia.iqall;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment, a platform PreferenceFragment.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
