/*
 * Creates the recent_calls table, whose number and date are required, and leaves an existing table
 * alone. upgrade drops the table and recreates it, so all call history is lost on any version
 * change.
 */
package com.drabenia.iqall;

import android.database.sqlite.SQLiteDatabase;

// Schema of the recent_calls table
public class RecentCallsSchema {

    public static void create(SQLiteDatabase db) {
        db.execSQL("create table if not exists recent_calls("
                + "_id integer primary key autoincrement, "
                + "contact_id long, "
                + "call_type text, "
                + "phone_number text not null, "
                + "call_date text not null );");
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists recent_calls");
        create(db);
    }
}
