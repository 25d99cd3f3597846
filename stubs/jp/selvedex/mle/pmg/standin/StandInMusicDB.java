/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): its music DB.
 * Part of the engine stand-in that ShadowPMGJni plays under Robolectric; see README.md.
 * Each DB is kept in the file at its path, so a later createMusicDB of that path finds it.
 */
package jp.selvedex.mle.pmg.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The engine's music DBs, with the SA data that SingNow stores per entry. */
class StandInMusicDB {
    static final int SA_OFFSET_UNSET = -1000000;
    private static final int FILE_MAGIC = 0x504D4744; // "PMGD"

    /** One registered music file. */
    static class Entry {
        String path;
        float soundLevel = 1.0f;
        float offsetLevel = 1.0f;
        int offsetSample = 0;
        int offsetTime = 0;
        byte[] featureData = null;
        byte[] saData = null;
        int saOffset = SA_OFFSET_UNSET;
    }

    /** One DB: its entries in registration order, oldest first. */
    static class Database {
        final String path;
        final int max;
        int nextID = 1;
        final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();

        Database(String path, int max) {
            this.path = path;
            this.max = max;
        }
    }

    private final Map<Integer, Database> mDatabases = new HashMap<>();
    private int mNextDBID = 1;

    synchronized int create(String path, int max) {
        if (null == path || path.isEmpty() || max <= 0) {
            return -1;
        }
        Database db = new Database(path, max);
        File file = new File(path);
        if (file.exists()) {
            if (!load(db, file)) {
                return -1;
            }
        } else if (!save(db)) {
            return -1;
        }
        int dbID = mNextDBID++;
        mDatabases.put(dbID, db);
        return dbID;
    }

    /** Registers a path: returns {musicID, deletedID}, or null on failure. */
    synchronized int[] insert(int dbID, String path) {
        Database db = mDatabases.get(dbID);
        if (null == db || null == path || path.isEmpty()) {
            return null;
        }
        for (Map.Entry<Integer, Entry> e : db.entries.entrySet()) {
            if (e.getValue().path.equals(path)) {
                return new int[] {e.getKey(), 0};
            }
        }
        int deleted = 0;
        if (db.entries.size() >= db.max) {
            deleted = db.entries.keySet().iterator().next();
            db.entries.remove(deleted);
        }
        Entry entry = new Entry();
        entry.path = path;
        int id = db.nextID++;
        db.entries.put(id, entry);
        save(db);
        return new int[] {id, deleted};
    }

    synchronized boolean delete(int dbID, int musicID) {
        Database db = mDatabases.get(dbID);
        if (null == db || null == db.entries.remove(musicID)) {
            return false;
        }
        return save(db);
    }

    synchronized List<Integer> ids(int dbID) {
        Database db = mDatabases.get(dbID);
        return (null == db) ? new ArrayList<>() : new ArrayList<>(db.entries.keySet());
    }

    synchronized int idOf(int dbID, String path) {
        Database db = mDatabases.get(dbID);
        if (null != db) {
            for (Map.Entry<Integer, Entry> e : db.entries.entrySet()) {
                if (e.getValue().path.equals(path)) {
                    return e.getKey();
                }
            }
        }
        return -1;
    }

    /** The entry, or null for an unknown DB or ID. Changes go through {@link #update}. */
    synchronized Entry get(int dbID, int musicID) {
        Database db = mDatabases.get(dbID);
        return (null == db) ? null : db.entries.get(musicID);
    }

    /** Applies a change to an entry and keeps it in the DB file. */
    synchronized boolean update(int dbID, int musicID, java.util.function.Consumer<Entry> change) {
        Database db = mDatabases.get(dbID);
        Entry entry = (null == db) ? null : db.entries.get(musicID);
        if (null == entry) {
            return false;
        }
        change.accept(entry);
        return save(db);
    }

    private static boolean save(Database db) {
        File file = new File(db.path);
        File tmp = new File(db.path + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(FILE_MAGIC);
            out.writeInt(db.nextID);
            out.writeInt(db.entries.size());
            for (Map.Entry<Integer, Entry> e : db.entries.entrySet()) {
                Entry entry = e.getValue();
                out.writeInt(e.getKey());
                out.writeUTF(entry.path);
                out.writeFloat(entry.soundLevel);
                out.writeFloat(entry.offsetLevel);
                out.writeInt(entry.offsetSample);
                out.writeInt(entry.offsetTime);
                writeBytes(out, entry.featureData);
                writeBytes(out, entry.saData);
                out.writeInt(entry.saOffset);
            }
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }

    private static boolean load(Database db, File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != FILE_MAGIC) {
                return false;
            }
            db.nextID = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                Entry entry = new Entry();
                entry.path = in.readUTF();
                entry.soundLevel = in.readFloat();
                entry.offsetLevel = in.readFloat();
                entry.offsetSample = in.readInt();
                entry.offsetTime = in.readInt();
                entry.featureData = readBytes(in);
                entry.saData = readBytes(in);
                entry.saOffset = in.readInt();
                db.entries.put(id, entry);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(null == data ? -1 : data.length);
        if (null != data) {
            out.write(data);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
