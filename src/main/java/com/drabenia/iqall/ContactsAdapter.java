/*
 * Binds rows from a Contacts cursor, showing each display name and thumbnail, with a placeholder
 * drawable as fallback. getContactId maps a list position back to the contact's _ID.
 */
package com.drabenia.iqall;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class ContactsAdapter extends CursorAdapter {

	public ContactsAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		TextView nameTextView = view.findViewById(R.id.contact_item_display_name);
		nameTextView.setText(name);

		ImageView imageView = view.findViewById(R.id.contact_item_photo_thumbnail);

		// A contact without a thumbnail gives a null string, which Uri.parse rejects, so the
		// placeholder is shown instead.
		try {
			String photoStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
			Uri photoUri = Uri.parse(photoStr);

			imageView.setImageURI(photoUri);

		} catch (Exception e) {

			imageView.setImageDrawable(IQallApp.getInstance().getDrawableCompat(R.drawable.rounded_back));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.list_item_contact, parent, false);

		return view;
	}

	public long getContactId(int position) {
		// Returns -1 when the position lies outside the cursor.
		if (this.mCursor.moveToPosition(position)) {
			return this.mCursor.getLong(this.mCursor.getColumnIndex(ContactsContract.Contacts._ID));
		}

		return -1;
	}
}
