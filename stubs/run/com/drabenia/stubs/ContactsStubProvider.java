// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks.
package com.drabenia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStubProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_FILTER = 2;
	private static final int PHONE_LOOKUP = 3;
	private static final int PHONES = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "data/phones", PHONES);
	}

	/** A number with spaces, dashes, dots, slashes and parentheses taken out. */
	private static final String NORMALIZED_NUMBER =
			"replace(replace(replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''), ')', ''), '.', ''), '/', '')";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
						+ " photo_thumb_uri TEXT, starred INTEGER NOT NULL DEFAULT 0, lookup TEXT)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
						+ " data1 TEXT, data2 INTEGER, data3 TEXT)");
				// The CAST gives has_phone_number INTEGER affinity, so "has_phone_number=?" with "1" matches.
				db.execSQL("CREATE VIEW contacts_view AS SELECT c._id AS _id, c.display_name AS display_name,"
						+ " c.photo_thumb_uri AS photo_thumb_uri, c.starred AS starred, c.lookup AS lookup,"
						+ " CAST(EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS INTEGER) AS has_phone_number"
						+ " FROM contacts c");
				db.execSQL("CREATE VIEW phones_view AS SELECT p._id AS _id, p.contact_id AS contact_id,"
						+ " p.data1 AS data1, p.data2 AS data2, p.data3 AS data3, c.display_name AS display_name"
						+ " FROM phones p JOIN contacts c ON c._id = p.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String view = "contacts_view";
		String where = null;
		String arg = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			break;
		case CONTACTS_FILTER:
			where = "display_name LIKE '%' || ? || '%'";
			arg = uri.getLastPathSegment();
			break;
		case PHONE_LOOKUP:
			where = "_id IN (SELECT contact_id FROM phones WHERE " + NORMALIZED_NUMBER + " = ?)";
			arg = uri.getLastPathSegment().replaceAll("[^0-9+*#]", "");
			break;
		case PHONES:
			view = "phones_view";
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		if (where != null) {
			int n = selectionArgs == null ? 0 : selectionArgs.length;
			String[] args = new String[n + 1];
			args[0] = arg;
			if (n > 0) {
				System.arraycopy(selectionArgs, 0, args, 1, n);
			}
			selection = selection == null ? where : where + " AND (" + selection + ")";
			selectionArgs = args;
		}
		Cursor cursor = helper.getReadableDatabase().query(view, projection, selection, selectionArgs, null, null,
				sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/**
	 * Adds a row to the contacts table directly in this stub, unlike the platform provider, which
	 * throws for Contacts.CONTENT_URI because it builds aggregate contacts itself.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case PHONES:
			table = "phones";
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	/**
	 * Gives null for every URI in this stub, unlike the platform provider, which returns MIME
	 * types.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Changes nothing and returns 0 in this stub, unlike the platform provider, which updates
	 * matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Removes nothing and returns 0 in this stub, unlike the platform provider, which deletes
	 * matching rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
