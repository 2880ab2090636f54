/*
 * Adapts a cursor of one contact's phone rows for the details list. readRow turns each row into
 * two items: a type-0 item with the localized phone type or custom label, and a PhoneItem with the
 * number. getItemView draws a number row and reuses convertView when one is given.
 */
package com.drabenia.iqall;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class ContactDetailsAdapter extends ContactListAdapter {

	public ContactDetailsAdapter(Activity activity, Cursor cursor) {

		super(activity);
		swapCursor(cursor);
	}

	@Override
	View getItemView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.list_item_detail_value, parent, false);
		}

		TextView textView = convertView.findViewById(R.id.contact_detail_value);
		textView.setText(((PhoneItem) (items.get(position))).value);

		return convertView;
	}

	@Override
	void readRow(Cursor cursor) {

		int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

		CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), type,
				customLabel);

		String value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

		// The label goes in first, so each number directly follows its own label in items.
		items.add(new ListItem(0, label.toString()));
		items.add(new PhoneItem(value));
	}

	String getLabel(int position) {
		return ((PhoneItem) (items.get(position))).label;
	}

	String getValue(int position) {
		return ((PhoneItem) (items.get(position))).value;
	}

	/**
	 * Type 1 marks a number entry; it is built with a null label.
	 */
	private class PhoneItem extends ListItem {
		String value;

		PhoneItem(String value) {
			super(1, null);
			this.value = value;
		}
	}
}
