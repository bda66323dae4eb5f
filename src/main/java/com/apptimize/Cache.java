/*
 * Keeps a map of entries in memory, created on the first get and then always the same map, so
 * callers' changes build up. On flush, the whole map is written to the file as one UTF-8 JSON
 * object, replacing what the file held. Nothing here reads the file back, so a new Cache starts
 * empty.
 */
package com.apptimize;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Entries kept in memory and written to one file as a JSON object. */
public class Cache {
    private static final String TAG = Cache.class.getSimpleName();
    private final File file;
    private Entries entries;

    public Cache(File file) {
        this.file = file;
    }

    Entries get() {
        if (entries == null) {
            entries = new Entries();
        }
        return entries;
    }

    class Entries extends HashMap<String, Object> {
        void flush() {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject(this).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A failed write is logged with the file's path and not thrown, so the caller
                // cannot tell it failed.
                Log.error(TAG, file.getPath(), e);
            }
        }
    }
}
