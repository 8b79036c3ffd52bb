package com.lanravik.diamonds;

import android.content.SharedPreferences;
import android.util.Base64;

/**
 * J2ME-style record stores kept in SharedPreferences: store name + "#" holds the record count and
 * name + "." + id each record (ids start at 1), Base64 encoded.
 */
public final class RecordStore {
    /**
     * Must be set before any call; every method reads it.
     */
    public static SharedPreferences preferences;

    public static int countRecords(String name) {
        // A store never written counts 0 records.
        return preferences.getInt(name + "#", 0);
    }

    public static byte[] getRecord(String name, int id) throws GameException {
        String data = preferences.getString(name + "." + id, null);
        if (data == null) {
            // A missing id throws instead of returning null.
            throw new GameException();
        }
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static void setRecord(String name, int id, byte[] data) {
        // commit writes synchronously, so the caller waits until the record is stored.
        preferences.edit().putString(name + "." + id, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
    }

    /** Adds a record after the last one and returns its id. */
    public static int addRecord(String name, byte[] data) {
        // Ids start at 1: the first record of an empty store gets id 1.
        int id = countRecords(name) + 1;
        preferences.edit().putInt(name + "#", id).commit();
        setRecord(name, id, data);
        return id;
    }

    public static void deleteStore(String name) throws GameException {
        int count = countRecords(name);
        // A store with no records counts as absent and throws.
        if (count == 0) {
            throw new GameException();
        }
        SharedPreferences.Editor editor = preferences.edit().remove(name + "#");
        // Every id from 1 to count is removed in the same single commit.
        for (int id = 1; id <= count; id++) {
            editor.remove(name + "." + id);
        }
        editor.commit();
    }
}
