/*
 * Keeps named mailslots and their queued binary messages in a SQLite store, handling one command
 * intent at a time on the IntentService worker. innerHandleIntent reads the command extra and
 * routes it to create, delete, enqueue, dequeue or dequeue-all. Mailslots and their optional
 * category filters live in the MAILSLOT table, and messages live as blobs in the MESSAGE table
 * tagged with mailslot and category, read oldest first by ascending ID. The database opens lazily
 * on the first intent and closes in onDestroy, and loadCache rebuilds the in-memory mailslot list
 * and filter map before create, delete and enqueue use them. Dequeue results go back through a
 * ResultReceiver taken from the intent, and each enqueue is announced by a broadcast.
 */
package norrolio.common.components.mailslot.impl;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;

public class MailslotIntentService extends IntentService {

    private static final String TAG = "norrolio.common.components.mailslot.impl.MailslotIntentService";

    /**
     * Names of every known mailslot, rebuilt by loadCache; it is null until the first loadCache
     * call, so any code reading it must call loadCache first.
     */
    private Collection<String> mMailslots;
    /**
     * Maps a mailslot name to its filter category; a mailslot without a filter has no entry here,
     * and enqueue treats a missing entry as accepting every category.
     */
    private Map<String, String> mMailslotFilter;


    /**
     * Per-mailslot cap checked by enqueue: a mailslot already holding 100 or more messages, of any
     * category, receives no copy of a new message.
     */
    public static final int MAILSLOT_MAX_SIZE = 100;

    public static final String MAILSLOT_ACTION = "norrolio.common.components.mailslot.impl.MailslotIntentService.MAILSLOT_ACTION";
    public static final String MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION = "norrolio.common.components.mailslot.impl.MailslotIntentService.MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION";
    public static final String MAILSLOT_RECEIVER_EXTRA = "norrolio.common.components.mailslot.impl.MailslotIntentService.MAILSLOT_RECEIVER";

    public static final String COMMAND_EXTRA = "mailslot.command";
    public static final String MAILSLOT_EXTRA = "mailslot.name";
    public static final String CATEGORY_EXTRA = "mailslot.category";
    public static final String MESSAGE_EXTRA = "mailslot.message";
    public static final String MESSAGES_LIST_EXTRA = "mailslot.messages_list";

    public static final String ENQUEUE_COMMAND = "cmd.enqueue";
    public static final String DEQUEUE_COMMAND = "cmd.dequeue";
    public static final String DEQUEUE_ALL_COMMAND = "cmd.dequeueAll";
    public static final String CREATE_MAILSLOT_COMMAND = "cmd.create";
    public static final String DELETE_MAILSLOT_COMMAND = "cmd.delete";

    /**
     * Reply codes for ResultReceiver.send: 0 carries one byte array under MESSAGE_EXTRA, and 1
     * carries a serializable list under MESSAGES_LIST_EXTRA.
     */
    public static final int MESSAGE_DEQUEUED_CODE = 0;
    public static final int MESSAGES_LIST_DEQUEUED_CODE = 1;

    /**
     * A null value means no database is open, so the next handled intent opens a new one.
     */
    private MailslotDatabase mDatabase = null;

    public MailslotIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.v("MailslotIntentService created - opening database.");
    }

    @Override
    public void onDestroy() {
        Ln.v("MailslotIntentService destroyed - closing database.");
        closeDatabase();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Opens lazily here rather than in onCreate, and reopens after closeDatabase has cleared
        // the field.
        if (mDatabase == null) {
            openDatabase();
        }

        innerHandleIntent(intent);
    }

    /**
     * getParcelableExtra returns null when the caller put no receiver, and the dequeue branches
     * take null to mean that no reply is sent.
     */
    protected ResultReceiver extractResultReceiver(Intent intent) {
        return intent.getParcelableExtra(MAILSLOT_RECEIVER_EXTRA);
    }

    /**
     * Reloads the cache, then inserts a MAILSLOT row only if the name is unknown, so creating an
     * existing name does nothing and keeps its old filter. A null filter leaves FILTER unset,
     * which loadCache reads back as null and so as an unfiltered mailslot.
     */
    private void createMailslot(final String mailslotName, final String filter) {

        loadCache();

        if (!mMailslots.contains(mailslotName)) {

            SQLiteDatabase db = mDatabase.getWritableDatabase();

            db.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                values.put("NAME", mailslotName);
                if (filter != null) {
                    values.put("FILTER", filter);
                }
                db.insert("MAILSLOT", null, values);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Brings the cache in line with the new row without a second reload.
            mMailslots.add(mailslotName);
            if (filter != null) {
                mMailslotFilter.put(mailslotName, filter);
                Ln.v("Mailslot: '%s' with filter: '%s' created successfully", mailslotName, filter);
            } else {
                Ln.v("Mailslot: '%s' created successfully", mailslotName);
            }
        }
    }

    /**
     * Removes the MAILSLOT row with this name inside a transaction; an unknown name deletes zero
     * rows. Rows already in MESSAGE for this mailslot are not deleted by this method.
     */
    private void deleteMailslot(String mailslotName) {

        loadCache();

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(
                    "MAILSLOT",
                    AndroidUtils.usFormat("%s = ?", "NAME"),
                    new String[] { mailslotName });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        mMailslots.remove(mailslotName);
        Ln.v("Mailslot: '%s' deleted successfully", mailslotName);
    }

    /**
     * Reads the oldest matching message (lowest ID) and deletes that single row by ID in the same
     * transaction, so the read and the removal commit together. When nothing matches it returns
     * null, and the transaction ends without being marked successful.
     */
    private byte[] dequeue(String mailslotName, String category) {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        db.beginTransaction();

        byte[] result = null;
        Cursor cursor = null;

        try {
            StringBuilder selectionBuilder = new StringBuilder(
                    AndroidUtils.usFormat(
                            "%s = ?",
                            "MAILSLOT"));

            String[] selectionArgs = new String[] { mailslotName };

            // Example: mailslot "inbox" with category "c1" gives the selection "MAILSLOT = ? AND
            // CATEGORY = ?" with args {"inbox", "c1"}; with a null category only the mailslot is
            // matched, so messages of every category qualify.
            if (category != null) {
                selectionBuilder.append(" AND ");
                selectionBuilder.append("CATEGORY");
                selectionBuilder.append(" = ?");

                selectionArgs = new String[] { mailslotName, category };
            }

            cursor = db.query(
                    "MESSAGE",
                    new String[]
                            {
                                    "ID",
                                    "MAILSLOT",
                                    "DATA"
                            },
                    selectionBuilder.toString(),
                    selectionArgs,
                    null, null,
                    AndroidUtils.usFormat("%s ASC", "ID"));

            if (!cursor.moveToFirst()) {
                return null;
            }

            int idIndex = cursor.getColumnIndex("ID");
            int dataIndex = cursor.getColumnIndex("DATA");

            long id = cursor.getLong(idIndex);
            result = cursor.getBlob(dataIndex);

            // Setting the cursor to null tells the finally block it is already closed.
            cursor.close();
            cursor = null;

            db.delete(
                    "MESSAGE",
                    AndroidUtils.usFormat("%s = ?", "ID"),
                    new String[] { Long.toString(id) });

            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }

        return result;
    }

    /**
     * Dequeues all waiting mailslot messages and returns a list of the binary messages.
     *
     * @return an {@link ArrayList} of binary messages read from the mailslot, if there are none, it returns null.
     */
    private ArrayList<byte[]> dequeueAll(String mailslotName, String category) {

        // Collects every matching blob in ascending ID order, then deletes using the same
        // selection string and arguments in the same transaction, so the delete targets the same
        // mailslot and category that were read. Returns null, not an empty list, when nothing
        // matches.
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        db.beginTransaction();

        ArrayList<byte[]> resultList = null;
        Cursor cursor = null;

        try {
            StringBuilder selectionBuilder = new StringBuilder(
                    AndroidUtils.usFormat(
                            "%s = ?",
                            "MAILSLOT"));

            String[] selectionArgs = new String[] { mailslotName };

            if (category != null) {
                selectionBuilder.append(" AND ");
                selectionBuilder.append("CATEGORY");
                selectionBuilder.append(" = ?");

                selectionArgs = new String[] { mailslotName, category };
            }

            cursor = db.query(
                    "MESSAGE",
                    new String[] { "ID", "MAILSLOT", "DATA" },
                    selectionBuilder.toString(),
                    selectionArgs,
                    null, null,
                    AndroidUtils.usFormat("%s ASC", "ID"));

            if (!cursor.moveToFirst()) {
                Ln.v("No messages in queue.");
                return null;
            }

            int dataIndex = cursor.getColumnIndex("DATA");
            byte[] currMessage;

            resultList = new ArrayList<>();

            do {

                currMessage = cursor.getBlob(dataIndex);
                resultList.add(currMessage);

            } while (cursor.moveToNext());

            cursor.close();
            cursor = null;

            // Remove only the messages that were read from this mailslot
            db.delete(
                    "MESSAGE",
                    selectionBuilder.toString(),
                    selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }

        return resultList;
    }

    /**
     * Counts all rows for the mailslot whatever their category. It uses the caller's database so
     * it sees rows inserted earlier in the same enqueue transaction, and it returns 0 if the
     * cursor has no row.
     */
    private int countMailslotMessages(SQLiteDatabase db, String mailslot) {

        Cursor countCursor = db.query(
                "MESSAGE",
                new String[] { "COUNT(*)" },
                AndroidUtils.usFormat("%s = ?", "MAILSLOT"),
                new String[] { mailslot },
                null,
                null,
                null);

        try {
            return countCursor.moveToFirst() ? countCursor.getInt(0) : 0;
        } finally {
            countCursor.close();
        }
    }

    /**
     * Inserts one row per target mailslot, each with the same data and category, all in one
     * transaction. Example: a mailslot holding 99 messages takes the new one and reaches 100,
     * while one already at 100 is skipped with a warning and the others still get their copies. An
     * empty target list commits an empty transaction.
     */
    private void enqueue(final byte[] data, final String category, final Iterable<String> mailslots) {

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();

        try {
            for (String mailslot : mailslots) {

                int mailslotSize = countMailslotMessages(db, mailslot);
                if (mailslotSize >= MAILSLOT_MAX_SIZE) {
                    Ln.w("Mailslot '%s' has %d messages, saturated.", mailslot, MAILSLOT_MAX_SIZE);
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("MAILSLOT", mailslot);
                values.put("CATEGORY", category);
                values.put("DATA", data);
                db.insert("MESSAGE", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The mailslot name is read for every command, but enqueue ignores it and picks its targets by
     * filter instead. A missing or unrecognised command is only logged.
     */
    private void innerHandleIntent(Intent intent) {

        String command = intent.getStringExtra(COMMAND_EXTRA);
        String mailslotName = intent.getStringExtra(MAILSLOT_EXTRA);

        Ln.v("Mailslot: '%s' got command: '%s'", mailslotName, command);

        if (ENQUEUE_COMMAND.equals(command)) {

            loadCache();

            byte[] data = intent.getByteArrayExtra(MESSAGE_EXTRA);
            String category = intent.getStringExtra(CATEGORY_EXTRA);

            // Example: mailslot A has no filter and B has filter "x". Category "x" reaches both,
            // while "y" or a null category reaches only A, because equals against null is false.
            List<String> targetMailslots = new ArrayList<>(mMailslots.size());

            for (String currMailslotName : mMailslots) {

                if (!mMailslotFilter.containsKey(currMailslotName)) {
                    targetMailslots.add(currMailslotName);
                } else {
                    if (mMailslotFilter.get(currMailslotName).equals(category)) {
                        targetMailslots.add(currMailslotName);
                    }
                }
            }

            enqueue(data, category, targetMailslots);

            Ln.v("Broadcasting message enqueued notification");

            // The broadcast is sent even when no mailslot got a copy, for example when all were
            // saturated or none matched the category.
            Intent mailNotification = new Intent();

            mailNotification.setAction(MAILSLOT_MESSAGES_ENQUEUED_NOTIFICATION);
            mailNotification.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(mailNotification);

        } else if (DEQUEUE_COMMAND.equals(command)) {

            Ln.v("Dequeueing...");
            byte[] msg = dequeue(mailslotName, intent.getStringExtra(CATEGORY_EXTRA));
            ResultReceiver receiver = extractResultReceiver(intent);

            // If a receiver was passed then send the result to it...
            if(receiver != null) {
                Bundle data = new Bundle();
                // An empty mailslot still produces a reply: a serialized MailslotIsEmptyMessage
                // under the same key, so the receiver always gets a byte array with code 0.
                if(msg == null) {
                    msg = new MailslotIsEmptyMessage().serialize();
                    Ln.v("Mailslot \"%s\" is empty.", mailslotName);
                }
                data.putByteArray(MESSAGE_EXTRA, msg);
                Ln.v("Sending result...");
                receiver.send(MESSAGE_DEQUEUED_CODE, data);
            } else {
                Ln.v("No receiver.");
            }
        } else if (DEQUEUE_ALL_COMMAND.equals(command)) {

            Ln.v("Dequeeing all...");
            ArrayList<byte[]> messages = dequeueAll(mailslotName, intent.getStringExtra(CATEGORY_EXTRA));
            ResultReceiver receiver = extractResultReceiver(intent);

            if (receiver != null) {
                Bundle data = new Bundle();
                // An empty list replaces null so the receiver always finds a list under
                // MESSAGES_LIST_EXTRA.
                if (messages == null) {
                    messages = new ArrayList<>();
                    Ln.v("Mailslot \"%s\" is empty.", mailslotName);
                }

                data.putSerializable(MESSAGES_LIST_EXTRA, messages);

                Ln.v("Sending result...");
                receiver.send(MESSAGES_LIST_DEQUEUED_CODE, data);
            } else {
                Ln.v("No receiver.");
            }

        } else if (CREATE_MAILSLOT_COMMAND.equals(command)) {

            // For creation the category extra carries the mailslot's filter value.
            String filter = intent.getStringExtra(CATEGORY_EXTRA);

            if (filter == null) {
                Ln.v("Creating mailslot");
            } else {
                Ln.v("Creating mailslot with filter: '%s'", filter);
            }

            createMailslot(mailslotName, filter);

        } else if (DELETE_MAILSLOT_COMMAND.equals(command)) {

            Ln.v("Deleting mailslot");
            deleteMailslot(mailslotName);

        } else {
            Ln.w("Unknown command - discarding...");
        }
    }

    /**
     * Replaces both cache collections with fresh ones and fills them from every MAILSLOT row, so
     * after each call they reflect the table as it is. An empty table leaves both empty.
     */
    private void loadCache() {

        mMailslots = new ArrayList<>();
        mMailslotFilter = new HashMap<>();

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "MAILSLOT",
                    new String[] { "NAME", "FILTER" },
                    null, null, null, null, null);

            if (cursor.moveToFirst()) {

                int nameIndex = cursor.getColumnIndex("NAME");
                int filterIndex = cursor.getColumnIndex("FILTER");

                String mailslotName;
                String mailslotFilter;

                do {
                    mailslotName = cursor.getString(nameIndex);
                    mailslotFilter = cursor.getString(filterIndex);

                    mMailslots.add(mailslotName);

                    if (mailslotFilter != null) {
                        mMailslotFilter.put(mailslotName, mailslotFilter);
                        Ln.v("Found mailslot: '%s' (filter: '%s')", mailslotName, mailslotFilter);
                    } else {
                        Ln.v("Found mailslot: '%s'", mailslotName);
                    }

                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called only from onHandleIntent when no database is open.
     */
    private void openDatabase() {
        mDatabase = new MailslotDatabase(this, null);
    }

    /**
     * Does nothing when no database is open, and clears the field so a later intent reopens it.
     */
    private void closeDatabase() {

        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
