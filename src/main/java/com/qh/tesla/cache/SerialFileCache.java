package com.qh.tesla.cache;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable values in files of the app's private files directory, one file per key.
 */
public class SerialFileCache {

    public static void save(Context context, Serializable value, String key) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean exists2(Context context, String key) {
        return context.getFileStreamPath(key).exists();
    }

    /** Null when nothing is stored under key or it can't be read. */
    public static Serializable load(Context context, String key) {
        if (!exists2(context, key)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            Serializable value = (Serializable) in.readObject();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
