package com.dalrito.sdk.scheduling;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table PM: the events waiting per receiver id (di).
 */
public class PendingSchema {
    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE PM (_id INTEGER PRIMARY KEY AUTOINCREMENT, di INTEGER NOT NULL, mc INTEGER NOT NULL, mt INTEGER NOT NULL, mct INTEGER NOT NULL, mtd INTEGER NOT NULL)");
    }

    /**
     * Pending events are transient, so an upgrade starts the table afresh.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Events waiting at upgrade time are dropped and never released.
        db.execSQL("DROP TABLE IF EXISTS PM");
        create(db);
    }
}
