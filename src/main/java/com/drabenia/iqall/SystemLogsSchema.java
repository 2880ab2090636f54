/*
 * Creates the system_logs table with a message, a status and a date, all required text. upgrade
 * drops the table and recreates it, discarding every log entry.
 */
package com.drabenia.iqall;

import android.database.sqlite.SQLiteDatabase;

// Schema of the system_logs table
public class SystemLogsSchema {

    public static void create(SQLiteDatabase db) {
        db.execSQL("create table if not exists system_logs("
                + "_id integer primary key autoincrement, "
                + "log_str text not null, "
                + "error_str text not null,"
                + "log_date text not null);");
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists system_logs");
        create(db);
    }
}
