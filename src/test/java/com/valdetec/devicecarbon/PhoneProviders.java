package com.valdetec.devicecarbon;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Test fixture: the phone's own providers the app reads and writes, which Robolectric lacks: "sms" (boxes by type),
 * "mms" (pdu rows, their part and addr sub-paths, part data as files), "mms-sms" (threadID, conversations) and
 * "call_log" (calls). One in-memory SQLite database with only the columns the app uses; like the real providers each
 * change notifies the changed uri and, for sms and mms, content://mms-sms/ and content://mms-sms/conversations/.
 * Tests write input through the content resolver as the phone's messaging and telephony apps would.
 */
public class PhoneProviders extends ContentProvider {

    private static final String[] AUTHORITIES = {"sms", "mms", "mms-sms", "call_log"};
    private static final List<String> SMS_BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("all", "inbox", "sent", "drafts", "outbox");
    private static final String CONVERSATIONS = "(SELECT _id, thread_id, date, body AS snippet FROM sms"
            + " UNION ALL SELECT _id, thread_id, date * 1000 AS date, sub AS snippet FROM pdu)";
    private static final String THREADS = "(SELECT t._id AS _id, t.recipient_ids AS recipient_ids, max(c.date) AS date,"
            + " count(c._id) AS message_count FROM threads t LEFT JOIN " + CONVERSATIONS + " c ON c.thread_id = t._id"
            + " GROUP BY t._id)";

    private static SQLiteDatabase db;

    /** Gives the current Robolectric application an empty phone: a fresh database under the real authorities. */
    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " creator TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_id TEXT,"
                + " sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT,"
                + " text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT,"
                + " text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1,"
                + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, name TEXT,"
                + " numbertype INTEGER, numberlabel TEXT, countryiso TEXT, is_read INTEGER DEFAULT 0)");
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(PhoneProviders.class, authority);
        }
    }

    /** Table, extra where (with one arg or none) and the type/msg_box a box insert forces, for one uri. */
    private static class Target {
        String table;
        String where;
        String arg;
        String column;
        Integer box;

        Target(String table) {
            this.table = table;
        }

        Target by(String where, String arg) {
            this.where = where;
            this.arg = arg;
            return this;
        }
    }

    private Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        String authority = uri.getAuthority();
        if ("sms".equals(authority)) {
            Target t = new Target("sms");
            if (n > 0 && SMS_BOXES.contains(s.get(0)) && !"all".equals(s.get(0))) {
                t.box = SMS_BOXES.indexOf(s.get(0));
                t.column = "type";
                t.by("type = ?", String.valueOf(t.box));
            }
            return n > 0 && isId(s.get(n - 1)) ? t.by("_id = ?", s.get(n - 1)) : t;
        }
        if ("mms".equals(authority)) {
            if (n > 0 && "part".equals(s.get(0))) {
                return n > 1 ? new Target("part").by("_id = ?", s.get(1)) : new Target("part");
            }
            if (n > 1 && "part".equals(s.get(1))) {
                return new Target("part").by("mid = ?", s.get(0));
            }
            if (n > 1 && "addr".equals(s.get(1))) {
                return new Target("addr").by("msg_id = ?", s.get(0));
            }
            Target t = new Target("pdu");
            if (n > 0 && MMS_BOXES.contains(s.get(0)) && !"all".equals(s.get(0))) {
                t.box = MMS_BOXES.indexOf(s.get(0));
                t.column = "msg_box";
                t.by("msg_box = ?", String.valueOf(t.box));
            }
            return n > 0 && isId(s.get(n - 1)) ? t.by("_id = ?", s.get(n - 1)) : t;
        }
        if ("call_log".equals(authority)) {
            return n > 1 ? new Target("calls").by("_id = ?", s.get(1)) : new Target("calls");
        }
        return new Target("true".equals(uri.getQueryParameter("simple")) ? THREADS : CONVERSATIONS);
    }

    private static boolean isId(String segment) {
        return segment.matches("\\d+");
    }

    private static String where(Target t, String selection) {
        if (t.where == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? t.where : t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        if (t.arg == null) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = t.arg;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadId(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Target t = target(uri);
        return db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t.box != null) {
            row.put(t.column, t.box);
        }
        if ("part".equals(t.table) && t.arg != null && !row.containsKey("mid")) {
            row.put("mid", Long.parseLong(t.arg));
        }
        if ("addr".equals(t.table) && !row.containsKey("msg_id")) {
            row.put("msg_id", Long.parseLong(t.arg));
        }
        if ("sms".equals(t.table)) {
            if (!row.containsKey("date")) {
                row.put("date", System.currentTimeMillis());
            }
            if (!row.containsKey("thread_id") && row.getAsString("address") != null) {
                row.put("thread_id", threadId(Arrays.asList(row.getAsString("address"))));
            }
        }
        long id = db.insert(t.table, null, row);
        if (id < 0) {
            return null;
        }
        Uri result;
        if ("part".equals(t.table)) {
            result = Uri.parse("content://mms/part/" + id);
            partData(result, new File(getContext().getCacheDir(), "mms_part_" + id));
        } else if ("addr".equals(t.table)) {
            result = Uri.parse("content://mms/" + row.getAsLong("msg_id") + "/addr/" + id);
        } else if ("calls".equals(t.table)) {
            result = Uri.parse("content://call_log/calls/" + id);
        } else {
            result = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
        }
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db.update(t.table, values, where(t, selection), args(t, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        if ("pdu".equals(t.table)) {
            db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
            db.delete("addr", "msg_id NOT IN (SELECT _id FROM pdu)", null);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A part's data is a file named in its _data column. Robolectric cannot hand out file descriptors here, so the
     * part's uri is given streams on that file for openInputStream/openOutputStream.
     */
    private static void partData(Uri uri, final File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        db.update("part", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        ShadowContentResolver resolver = Shadow.extract(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The thread of exactly this set of recipients, created when missing (as Threads.getOrCreateThreadId). */
    private static synchronized long threadId(List<String> recipients) {
        StringBuilder ids = new StringBuilder();
        for (String recipient : new TreeSet<String>(recipients)) {
            ids.append(ids.length() == 0 ? "" : " ").append(recipient);
        }
        Cursor cursor = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{ids.toString()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", ids.toString());
        return db.insert("threads", null, values);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if ("sms".equals(uri.getAuthority()) || "mms".equals(uri.getAuthority())) {
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
        }
    }
}
