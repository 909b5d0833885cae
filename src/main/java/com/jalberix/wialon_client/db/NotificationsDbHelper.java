/*
 * Stores received push notifications in one SQLite table, scoped by a server hash and a user id,
 * and tells registered observers when rows change. Each filtered query builds its clause with
 * where and its arguments with args, and both must get the same userId so placeholders and
 * arguments line up. Every list read turns its cursor into Notification objects through read.
 * After a write, observers are called on the caller's thread: an insert gives onNew with the row
 * id and then onChange, a read mark gives onChange, and a purge gives onChange only when rows went
 * away. One helper exists per application context, reached through getInstance.
 */
package com.jalberix.wialon_client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local store of received push notifications, per server hash and user.
 */
public class NotificationsDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "notifications.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "notifications";
    // Notifications older than 30 days are of no use in the list, so they are dropped.
    private static final long MAX_AGE_SECONDS = 30L * 24 * 60 * 60;
    /**
     * This order is the column index that read uses: 0 id, 1 unit_id, 2 text, 3 name, 4 time, 5
     * read. Adding or moving a name here needs the same change there.
     */
    private static final String[] COLUMNS = {"_id", "unit_id", "text", "name", "time", "read"};
    /**
     * Ties on time fall back to the higher row id, so of two notifications in the same second the
     * later insert is listed first.
     */
    private static final String NEWEST_FIRST = "time DESC, _id DESC";

    private static NotificationsDbHelper sInstance;

    private final Context mContext;
    // Observers are added, removed and told from different threads.
    private final List<NotificationsObserver> mObservers = new CopyOnWriteArrayList<>();

    public interface NotificationsObserver {
        void onNew(long id);

        void onChange();
    }

    public static class Notification {
        public long id;
        public Long unitId;
        public String text;
        public String name;
        public long time;
        public boolean read;
    }

    /**
     * Keyed by the application context, so every activity or service of one app gets the same
     * helper.
     */
    public static synchronized NotificationsDbHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application (as in each Robolectric test) gets its own helper.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new NotificationsDbHelper(app);
        }
        return sInstance;
    }

    private NotificationsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // time holds unix seconds, because clearOutOfDateNotifications compares it with the clock
        // divided by 1000. read starts at 0, so each inserted row stays unread until markAsRead.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_hash INTEGER,"
                + " user_id INTEGER, unit_id INTEGER, text TEXT, params TEXT, custom_params TEXT, name TEXT,"
                + " time INTEGER, read INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists so far.
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert. userId and unitId may be null and are
     * then stored as NULL, and read is left at its default of 0.
     */
    public long insertNotification(int serverHash, Long userId, Long unitId, String text, String params,
                                   String customParams, String name, long time) {
        ContentValues values = new ContentValues();
        values.put("server_hash", serverHash);
        values.put("user_id", userId);
        values.put("unit_id", unitId);
        values.put("text", text);
        values.put("params", params);
        values.put("custom_params", customParams);
        values.put("name", name);
        values.put("time", time);
        long id = getWritableDatabase().insert(TABLE, null, values);
        // Each observer hears onNew first, then onChange through notifyChange, all on the caller's
        // thread.
        for (NotificationsObserver observer : mObservers) {
            observer.onNew(id);
        }
        notifyChange();
        return id;
    }

    /**
     * Gives the newest unread rows first, at most limit of them, with limit passed to the LIMIT
     * clause as text.
     */
    public Notification[] getUnreadNotifications(int serverHash, Long userId, int limit) {
        return read(getReadableDatabase().query(TABLE, COLUMNS, where(userId, "read = 0"),
                args(serverHash, userId), null, null, NEWEST_FIRST, String.valueOf(limit)));
    }

    /**
     * Counts the rows that getUnreadNotifications filters, without its limit; the long count is
     * narrowed to int.
     */
    public int getUnreadNotificationsCount(int serverHash, Long userId) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, where(userId, "read = 0"),
                args(serverHash, userId));
    }

    /**
     * Looks up by row id alone, without server hash or user, and gives null when no row has that
     * id.
     */
    public Notification getNotification(long id) {
        Notification[] found = read(getReadableDatabase().query(TABLE, COLUMNS, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null));
        return found.length > 0 ? found[0] : null;
    }

    /**
     * The notifications of one unit, or of all units when unitId is -1, newest first.
     */
    public Notification[] getNotifications(int serverHash, Long userId, long unitId) {
        if (unitId == -1) {
            return read(getReadableDatabase().query(TABLE, COLUMNS, where(userId, null),
                    args(serverHash, userId), null, null, NEWEST_FIRST));
        }
        // unitId becomes the last argument, after the server hash and the user id, which matches
        // the order of the placeholders built by where.
        return read(getReadableDatabase().query(TABLE, COLUMNS, where(userId, "unit_id = ?"),
                args(serverHash, userId, String.valueOf(unitId)), null, null, NEWEST_FIRST));
    }

    /**
     * Gives the distinct non-null unit ids of this server and user in ascending id order, so a
     * unit appears once however many notifications it has.
     */
    public List<Long> getUnitsWithNotifications(int serverHash, Long userId) {
        List<Long> units = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(true, TABLE, new String[]{"unit_id"},
                where(userId, "unit_id IS NOT NULL"), args(serverHash, userId), null, null, "unit_id", null);
        try {
            while (cursor.moveToNext()) {
                units.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return units;
    }

    public void clearOutOfDateNotifications() {
        // Cut-off in unix seconds: with the clock at 1,700,000,000 s it is 1,697,408,000, since
        // MAX_AGE_SECONDS is 2,592,000. The delete has no server or user filter, so old rows of
        // every account go.
        long oldest = System.currentTimeMillis() / 1000 - MAX_AGE_SECONDS;
        // Observers are told only when at least one row was deleted.
        if (getWritableDatabase().delete(TABLE, "time < ?", new String[]{String.valueOf(oldest)}) > 0) {
            notifyChange();
        }
    }

    public void markAsRead(long id) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // notifyChange follows even when no row has this id.
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        notifyChange();
    }

    public void addObserver(NotificationsObserver observer) {
        mObservers.add(observer);
    }

    public void removeObserver(NotificationsObserver observer) {
        mObservers.remove(observer);
    }

    public void clearObservers() {
        mObservers.clear();
    }

    /**
     * The CopyOnWriteArrayList iterates over a snapshot, so an observer that removes itself inside
     * the loop causes no error.
     */
    private void notifyChange() {
        for (NotificationsObserver observer : mObservers) {
            observer.onChange();
        }
    }

    // Rows of one server and user, plus an optional clause. Query arguments cannot be null, so a
    // null user id is matched with IS NULL instead of an argument.
    private static String where(Long userId, String extra) {
        // Example: userId 7 with extra "read = 0" gives "server_hash = ? AND user_id = ? AND read
        // = 0". A null userId gives "server_hash = ? AND user_id IS NULL AND read = 0", which has
        // one placeholder fewer.
        return "server_hash = ? AND user_id " + (userId == null ? "IS NULL" : "= ?")
                + (extra == null ? "" : " AND " + extra);
    }

    /**
     * Builds the arguments in where's placeholder order: the hash, then the user id only when it
     * is non-null, then the extras. Hash 5, user 7 and unit 42 give ["5", "7", "42"]; a null user
     * gives ["5", "42"].
     */
    private static String[] args(int serverHash, Long userId, String... extra) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(serverHash));
        if (userId != null) {
            args.add(String.valueOf(userId));
        }
        Collections.addAll(args, extra);
        return args.toArray(new String[0]);
    }

    private static Notification[] read(Cursor cursor) {
        try {
            // The array is sized from the row count before the loop, and each row fills the next
            // slot in cursor order.
            Notification[] result = new Notification[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                Notification n = new Notification();
                n.id = cursor.getLong(0);
                // isNull keeps a missing unit as null, which a plain getLong cannot express.
                n.unitId = cursor.isNull(1) ? null : cursor.getLong(1);
                n.text = cursor.getString(2);
                n.name = cursor.getString(3);
                n.time = cursor.getLong(4);
                // read is stored as 0 or 1, and any non-zero value counts as read.
                n.read = cursor.getInt(5) != 0;
                result[i] = n;
            }
            return result;
        } finally {
            cursor.close();
        }
    }
}
