/*
 * Builds the start screen. Four fragments are added to a FragmentListAdapter in a fixed order and
 * shown on a NoSwipePager with paging turned off. Because swiping is off, pages change only
 * through the four tab buttons, each bound to one page index. At start the activity also asks for
 * contact and fine location permissions. It offers a two-item menu that opens the settings and
 * system log screens.
 */
package com.drabenia.iqall;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.drabenia.iqall.Helper.NoSwipePager;

/**
 * Start screen: keypad, recent calls, favourites and all contacts on a pager that doesn't swipe,
 * switched by the buttons above it.
 */
public class MainActivity extends AppCompatActivity {

	private NoSwipePager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager());
		adapter.addFragment(KeypadFragment.newInstance(null));
		adapter.addFragment(new RecentsFragment());
		// The favourites page gets the filter starred=1, while the contacts page gets null for no
		// filter; MainActivityTest reads both back from the key_contacts_filter argument.
		adapter.addFragment(CallListFragment.newInstance("starred=1"));
		adapter.addFragment(CallListFragment.newInstance(null));

		pager = findViewById(R.id.pager);
		pager.setPagingEnabled(false);
		pager.setAdapter(adapter);

		// Button order is page order.
		int[] tabs = { R.id.tab_keypad, R.id.tab_recents, R.id.tab_favourites, R.id.tab_contacts };
		for (int i = 0; i < tabs.length; i++) {
			// A final copy is needed because an anonymous listener can't capture the changing loop
			// variable; each listener keeps its own index.
			final int page = i;
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}

		// CallListFragment needs the contacts and NetworkHelper the location.
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION }, 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Dispatch in onOptionsItemSelected uses item ids 1 and 2, not the titles.
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "System log");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case 2:
				startActivity(new Intent(this, SystemLogActivity.class));
				return true;
			default:
				// Any other item id goes to the default handling.
				return super.onOptionsItemSelected(item);
		}
	}
}
