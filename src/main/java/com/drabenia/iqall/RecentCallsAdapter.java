/*
 * Binds rows of the recent_calls table to list rows. A row with a contact id of 0 or more gets the
 * contact's name and thumbnail from ContactsContract and shows the number underneath; any other
 * row shows the number as its name, with a placeholder photo. The name colour follows call_type,
 * and the date is shown relative to today. getCall turns a position into a CallItem for
 * redialling.
 */
package com.drabenia.iqall;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RecentCallsAdapter extends CursorAdapter {

    public RecentCallsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.list_item_recents, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        // The named columns must be in the cursor's projection, as RecentsFragment's loader
        // provides.
        long contactId = c.getLong(c.getColumnIndex("contact_id"));
        String phone = "";

        TextView phoneLabelView = view.findViewById(R.id.phone_label);
        TextView displayNameView = view.findViewById(R.id.contact_item_display_name);

        if (contactId >= 0) {
            bindContact(context, contactId, view);
            // Only contact rows show the number as a second line; for the others phone stays "",
            // which clears a label left on a recycled view.
            phone = c.getString(c.getColumnIndex("phone_number"));
        } else {
            ImageView photoView = view.findViewById(R.id.contact_item_photo_thumbnail);
            photoView.setImageResource(R.drawable.rounded_back);

            displayNameView.setText(c.getString(c.getColumnIndex("phone_number")));
        }

        phoneLabelView.setText(phone);

        String type = c.getString(c.getColumnIndex("call_type"));
        // "Cancelled" is grey, "Done" is blue, and any other type is red.
        if (type.equals("Cancelled"))
            displayNameView.setTextColor(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_gray));
        else
            if (type.equals("Done"))
                displayNameView.setTextColor(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_blue));
            else
                displayNameView.setTextColor(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_red));

        String dateTimeStr = c.getString(c.getColumnIndex("call_date"));
        TextView dateTimeView = view.findViewById(R.id.message_item_last_date);
        try {

            // today is midnight at the start of the current day, and yesterday is midnight one day
            // earlier.
            Calendar today = new GregorianCalendar();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            Calendar yesterday = new GregorianCalendar();
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);
            yesterday.set(Calendar.MILLISECOND, 0);
            yesterday.add(Calendar.DATE, -1);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
            Date dateTime = simpleDateFormat.parse(dateTimeStr);

            String displayTime = "";

            // A call after today's midnight shows its time, one before yesterday's midnight shows
            // its date, and anything in between shows "yesterday". For example, a call late last
            // night shows "yesterday", and one three days ago shows its date.
            if(dateTime.after(today.getTime())) {

                simpleDateFormat = new SimpleDateFormat("HH:mm:SS");
                displayTime = simpleDateFormat.format(dateTime);

            } else if(dateTime.before(yesterday.getTime())) {

                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                displayTime = simpleDateFormat.format(dateTime);

            } else {
                displayTime = "yesterday";
            }

            dateTimeView.setText(displayTime);

        } catch (ParseException e) {
            // an unparsable date leaves the field unchanged
        }
    }
    /**
     * Looks up one contact and fills the name and photo views, closing the cursor on both paths.
     */
    protected void bindContact(Context context, long contactId, View itemView) {
        Cursor cc = queryContact(context, contactId);
        String photoThumbUri;
        ImageView photoView;
        TextView textView;
        String name;

        // A contact that no longer exists clears what a recycled row showed before.
        if (!cc.moveToFirst()) {
            cc.close();
            ((TextView) itemView.findViewById(R.id.contact_item_display_name)).setText("");
            ((ImageView) itemView.findViewById(R.id.contact_item_photo_thumbnail)).setImageResource(R.drawable.rounded_back);
            return;
        }

        name = cc.getString(cc.getColumnIndex(Contacts.DISPLAY_NAME));
        textView = itemView.findViewById(R.id.contact_item_display_name);
        textView.setText(name);

        photoView = itemView.findViewById(R.id.contact_item_photo_thumbnail);
        // Any failure while reading or loading the thumbnail falls back to the placeholder image.
        try {
            photoThumbUri = cc.getString(
                    cc.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

            photoView.setImageURI(Uri.parse(photoThumbUri));
        } catch (Exception e) {
            photoView.setImageResource(R.drawable.rounded_back);
        }
        cc.close();
    }

    /**
     * Matches on _ID through a bound argument, returning at most the id, display name and
     * thumbnail URI of one contact.
     */
    Cursor queryContact(Context context, long contactId) {
        String[] contactsProjection = new String[]{
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI

        };

        String selection = Contacts._ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(contactId)};
        Cursor contactsCursor = context.getContentResolver().query(
                Contacts.CONTENT_URI, // Uri
                contactsProjection, // projection
                selection, // selection
                selectionArgs, // selection args
                null); // sort
        return contactsCursor;
    }

    /**
     * Moves the adapter's own cursor to the position. It returns null when that position cannot be
     * reached, and leaves the name empty.
     */
    public CallItem getCall(int position) {
        if ( mCursor.moveToPosition( position ) ) {
            CallItem item = new CallItem();
            item.contactId = mCursor.getLong(mCursor.getColumnIndex("contact_id"));
            item.name = "";
            item.number = mCursor.getString(mCursor.getColumnIndex("phone_number"));

            return item;
        }

        return null;
    }

    public class CallItem {
        public String name;
        public String number;
        public long contactId;
    }
}
