package com.dalrito.sdk.scheduling;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table CM: one count per receiver id (di), replaced in place.
 */
public class CountSchema {
    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CM (di INTEGER PRIMARY KEY, cm INTEGER NOT NULL)");
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored count.
        db.execSQL("DROP TABLE IF EXISTS CM");
        create(db);
    }
}
