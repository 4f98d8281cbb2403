/*
 * Keeps chat messages in one SQLite table and passes each message body through the SecretBox given
 * to the constructor. insert and setBody seal a UTF-8 string on the way in. last and thread query
 * by peer in time order and map each row through read, which opens the body and splits its text,
 * name, path and size fields into a StoredMsg. Duplicate checks and status updates go by mid, and
 * the unique index keeps each mid to one row.
 */
package com.dradevik.najwa.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradevik.najwa.core.Kdf;
import com.dradevik.najwa.core.MiniJson;

/**
 * Message store.
 *
 * BODIES ARE SEALED. Text, file names, file paths and sizes are kept as a JSON
 * body that is encrypted before it touches the disk. The fields the queries
 * need (which conversation, which direction, when, status) stay readable; in
 * particular, the peer column holds the other device's fingerprint in the
 * clear, so the file shows who talks to whom even though it shows no message.
 */
public final class ChatDb extends SQLiteOpenHelper {

    /** Schema 1: one table. */
    private static final int VERSION = 1;
    private static final String NAME = "najwa.db";

    /**
     * Used for every body written and read. A box that cannot open bodies written earlier makes
     * read() show its placeholder text instead of the message.
     */
    private final SecretBox box;

    public ChatDb(Context ctx, SecretBox box) {
        // The application context is passed on rather than the caller's, so an Activity handed in
        // is not held by the helper.
        super(ctx.getApplicationContext(), NAME, null, VERSION);
        this.box = box;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // mid is unique, so a message received twice can never become two rows.
        // (peer, ts) is the ordering the conversation is read in, so it is indexed.
        db.execSQL("CREATE TABLE messages (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "peer TEXT NOT NULL," +
                "mid TEXT NOT NULL," +
                "dir INTEGER NOT NULL," +
                "ts INTEGER NOT NULL," +
                "kind INTEGER NOT NULL," +
                "body BLOB," +
                "status INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX idx_messages_mid ON messages(mid)");
        db.execSQL("CREATE INDEX idx_messages_peer ON messages(peer, ts)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // No upgrades yet.
    }

    /**
     * Counts every row for the peer whatever its direction or status, so a peer with no rows gives
     * 0.
     */
    public int count(String peer) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM messages WHERE peer = ?", new String[]{peer});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /** Forget a conversation from where it was kept. */
    public void deleteThread(String peer) {
        // Removes every row for the peer in one statement. This method touches only the table and
        // leaves any file named in a body where it is.
        getWritableDatabase().delete("messages", "peer = ?", new String[]{peer});
    }

    public boolean exists(String mid) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM messages WHERE mid = ?", new String[]{mid});
        // True when a row with this mid exists; the unique index allows at most one such row.
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /** Store a message with its body sealed. Returns the row id, or -1 if this
     * mid was already here. */
    public long insert(String peer, String mid, int dir, long ts, int kind,
                       String body, int status) {
        ContentValues v = new ContentValues();
        v.put("peer", peer);
        v.put("mid", mid);
        v.put("dir", dir);
        v.put("ts", ts);
        v.put("kind", kind);
        // body must not be null. It is encoded as UTF-8 and sealed, so the column holds the
        // SecretBox blob format, not readable text.
        v.put("body", box.encrypt(body.getBytes(Kdf.UTF8)));
        v.put("status", status);
        // CONFLICT_IGNORE, not REPLACE: a second copy must not overwrite the first.
        return getWritableDatabase().insertWithOnConflict(
                "messages", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The most recent message with this person. */
    public StoredMsg last(String peer) {
        // Ordering by id after ts breaks ties between messages with the same timestamp in favour
        // of the later insert, and limit "1" keeps only that row. Returns null when the peer has
        // no rows.
        Cursor c = getReadableDatabase().query("messages", null,
                "peer = ?", new String[]{peer}, null, null, "ts DESC, id DESC", "1");
        try { return c.moveToFirst() ? read(c) : null; } finally { c.close(); }
    }

    /**
     * Builds a StoredMsg from the cursor's current row. Columns are looked up by name, so the
     * query must select them all; both callers pass null as the column list.
     */
    private StoredMsg read(Cursor c) {
        StoredMsg m = new StoredMsg();
        m.id = c.getLong(c.getColumnIndexOrThrow("id"));
        m.peer = c.getString(c.getColumnIndexOrThrow("peer"));
        m.mid = c.getString(c.getColumnIndexOrThrow("mid"));
        m.dir = c.getInt(c.getColumnIndexOrThrow("dir"));
        m.ts = c.getLong(c.getColumnIndexOrThrow("ts"));
        m.kind = c.getInt(c.getColumnIndexOrThrow("kind"));
        m.status = c.getInt(c.getColumnIndexOrThrow("status"));

        byte[] sealed = c.getBlob(c.getColumnIndexOrThrow("body"));
        String json;
        // A null body becomes an empty JSON object, so text, name and path come out null and
        // fileSize comes out 0.
        if (sealed != null) {
            try {
                json = new String(box.decrypt(sealed), Kdf.UTF8);
            } catch (Exception e) {
                // A body that cannot be opened is shown as such rather than crashing,
                // and the row is kept.
                json = "{\"text\":\"[تعذر فك تشفير الرسالة]\"}";
            }
        } else {
            json = "{}";
        }
        java.util.Map<String, String> f;
        // A body MiniJson cannot parse leaves every body field unset rather than failing the whole
        // read.
        try { f = MiniJson.parse(json); } catch (RuntimeException e) { f = new java.util.LinkedHashMap<>(); }
        m.text = f.get("text");
        m.fileName = f.get("name");
        m.filePath = f.get("path");
        // size is kept as a decimal string. For example "2048" gives 2048, while "abc" or a
        // missing key gives 0.
        try { m.fileSize = f.containsKey("size") ? Long.parseLong(f.get("size")) : 0; }
        catch (NumberFormatException e) { m.fileSize = 0; }
        return m;
    }

    /** Everything held with this person, oldest first, which is how a conversation reads. */
    public java.util.List<StoredMsg> thread(String peer, int limit) {
        // Ascending order means the limit keeps the oldest rows. With 500 rows and limit 100, the
        // first 100 messages are returned, not the latest.
        Cursor c = getReadableDatabase().query("messages", null,
                "peer = ?", new String[]{peer}, null, null, "ts ASC, id ASC",
                String.valueOf(limit));
        java.util.List<StoredMsg> out = new java.util.ArrayList<>();
        try {
            while (c.moveToNext()) out.add(read(c));
        } finally {
            c.close();
        }
        return out;
    }

    public void setBody(String mid, String text) {
        ContentValues v = new ContentValues();
        // Only the body changes.
        v.put("body", box.encrypt(text.getBytes(Kdf.UTF8)));
        // Matching by mid updates at most one row, and an unknown mid changes nothing.
        getWritableDatabase().update("messages", v, "mid = ?", new String[]{mid});
    }

    public void setStatus(String mid, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        // Only the status column changes; the sealed body is left as it was.
        getWritableDatabase().update("messages", v, "mid = ?", new String[]{mid});
    }
}
