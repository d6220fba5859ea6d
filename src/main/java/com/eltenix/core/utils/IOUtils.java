/*
 * Saves and loads strings and Java-serialized objects as files in the app's private files
 * directory, where openFileOutput, getFileStreamPath and deleteFile resolve a name to the same
 * place. The save and load methods catch their exceptions and log them through CoreLog instead of
 * throwing. A failed save leaves only a log line, and a failed load returns null or a fresh
 * instance.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files in the app's private storage.
 */
public class IOUtils {

    public static void saveString(Context context, String name, String value) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    /**
     * Takes a File rather than a name, so the path is not limited to the app's files directory; a
     * missing or unreadable file gives null.
     */
    public static String loadString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
            return null;
        }
    }

    /**
     * With overwrite false an existing storage is kept as it is.
     */
    public static void saveStorage(Context context, Serializable storage, String name, boolean overwrite) {
        // The check must come before opening, because openFileOutput truncates an existing file
        // even if the write then fails.
        if (!overwrite && isStorageExist(context, name)) return;
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(storage);
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }

    /**
     * The saved storage; when none can be read, a new instance if createIfMissing, else null.
     */
    public static <T> T loadStorage(Context context, Class<T> type, String name, boolean createIfMissing) {
        if (isStorageExist(context, name)) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(name)))) {
                // A file that holds another class fails the cast and, like a corrupt file, falls
                // through to the fallback below.
                return type.cast(in.readObject());
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        try {
            // newInstance needs a public no-argument constructor; without one the result is null
            // even with createIfMissing.
            return createIfMissing ? type.newInstance() : null;
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
            return null;
        }
    }

    public static boolean isStorageExist(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    public static void deleteStorage(Context context, String name) {
        context.deleteFile(name);
    }

    /**
     * The DataStorage file of the single-user storage format.
     */
    public static DataStorage loadDataStorage(Context context) {
        // Passes true, so callers always get a DataStorage unless the class cannot be
        // instantiated.
        return loadStorage(context, DataStorage.class, DataStorage.NAME, true);
    }
}
