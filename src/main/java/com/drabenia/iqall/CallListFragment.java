/*
 * Lists device contacts that have a phone number and a non-empty name, sorted by display name. A
 * CursorLoader loads them into ContactsAdapter. An optional SQL condition from the fragment
 * arguments narrows the list, and typing in the search box restarts the loader with a filtered
 * contacts URI. The loader, the adapter and the search listener are set up in onResume, and only
 * when READ_CONTACTS is granted. Tapping a row opens ContactDetailsActivity with that contact's
 * id.
 */
package com.drabenia.iqall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class CallListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Null or empty selects the full contacts URI; otherwise the text goes into the filter URI.
	 */
	private String searchQuery = null;
	private View rootView;

	private String contactsFilter = null;
	protected ContactsAdapter adapter;

	public CallListFragment() {
		// Required empty public constructor
	}

	/**
	 * contactsFilter is a raw SQL condition ANDed into the selection. It must be a valid expression
	 * over Contacts columns.
	 */
	public static CallListFragment newInstance(String contactsFilter) {
		CallListFragment fragment = new CallListFragment();
		Bundle args = new Bundle();

		args.putString("key_contacts_filter", contactsFilter);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		String[] PROJECTION = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY };

		Uri baseUri;

		if (TextUtils.isEmpty(searchQuery)) {
			baseUri = ContactsContract.Contacts.CONTENT_URI;
		} else {
			baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
		}

		String filter;
		String[] filterParams;

		// With contactsFilter F the selection becomes ((has_phone_number=?) AND (display_name != ?
		// ) AND F ), bound to "1" and an empty string. Without F, the AND F part is absent.
		filter = "((" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME + " != ? )";

		filterParams = new String[] { "1", "" };

		if (contactsFilter != null) {
			filter += " AND " + contactsFilter;
		}

		filter += " )";

		return new CursorLoader(getActivity(), baseUri, PROJECTION, filter, filterParams,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	// ContactDetails
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The id comes from the adapter's cursor at the tapped position, or -1 if that row is
		// gone; the activity starts with request code 1.
		Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);

		Bundle b = new Bundle();
		b.putLong(getString(R.string.key_selected_contact), adapter.getContactId(position));
		intent.putExtras(b);

		startActivityForResult(intent, 1);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			contactsFilter = getArguments().getString("key_contacts_filter");
		}

		// Starts without a cursor; onLoadFinished swaps one in and onLoaderReset swaps it out so
		// the old cursor is no longer used.
		adapter = new ContactsAdapter(getActivity(), null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		adapter.swapCursor(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {

		super.onDetach();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		// Without the permission no loader starts and no adapter is set, so the list stays empty
		// until a later resume after it is granted.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

			// On later resumes initLoader reuses the existing loader instead of querying again.
			getLoaderManager().initLoader(0, null, this);
			setListAdapter(adapter);

			// Touching the list or its empty view hides the keyboard that the search box opened.
			HideKeyboardListener listener = new HideKeyboardListener();
			getListView().getEmptyView().setOnTouchListener(listener);
			getListView().setOnTouchListener(listener);

			EditText editText = rootView.findViewById(R.id.drabenia_search_text);
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// An empty field sets the query to null so all contacts show.
					if (s.length() == 0) {
						searchQuery = null;
					} else {
						searchQuery = s.toString();
					}

					// Restarting drops the old query, so onCreateLoader runs again with the new
					// searchQuery.
					getLoaderManager().restartLoader(0, null, CallListFragment.this);
				}
			});
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

}
