/*
 * Stores each value in the single slot of a disk entry as the text "millis\nJSON" and parses it
 * back with the given Gson and type. A reader must therefore pass a type that matches what the
 * writer's value was serialized from.
 */
package org.norneto.cache;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Values as JSON, each after the time it was put; an entry older than maxAge reads as absent.
 */
public class DiskCache {
    private final DiskLruCache cache;
    private final long maxAge;
    private final Gson gson;

    DiskCache(DiskLruCache cache, long maxAge, Gson gson) {
        this.cache = cache;
        this.maxAge = maxAge;
        this.gson = gson;
    }

    public <T> T get(String key, Type type) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        // The limit of 2 splits only at the first newline, so a JSON body that holds newlines
        // stays whole in entry[1]; for example, "5000\n[{...}]" gives "5000" and "[{...}]".
        String[] entry = snapshot.getString(0).split("\n", 2);
        snapshot.close();
        // An entry put at 1000 ms and read at 1006 ms with maxAge 1 is 6 ms old, which is more
        // than 1, so it is removed and reads as null. A later read with any maxAge then finds
        // nothing.
        if (System.currentTimeMillis() - Long.parseLong(entry[0]) > maxAge) {
            cache.remove(key);
            return null;
        }
        return gson.fromJson(entry[1], type);
    }

    public void put(String key, Object value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        // The write time goes first so that get can split it off before parsing.
        editor.set(0, System.currentTimeMillis() + "\n" + gson.toJson(value));
        editor.commit();
    }
}
