/*
 * Opens the drabenia.db SQLite file at schema version 1 and hands table creation and upgrades to
 * the recent-calls and system-logs schema classes, in that order.
 */
package com.drabenia.iqall.Helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabenia.iqall.RecentCallsSchema;
import com.drabenia.iqall.SystemLogsSchema;

/**
 * Wrapper for the app's database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "drabenia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        RecentCallsSchema.create(db);
        SystemLogsSchema.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when the stored version is below the version passed to the constructor, so it
        // stays idle until that number is raised.
        RecentCallsSchema.upgrade(db, oldVersion, newVersion);
        SystemLogsSchema.upgrade(db, oldVersion, newVersion);
    }
}
