package org.norneto.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    /**
     * One open cache per folder, since screens that open it at the same time share its journal.
     */
    private static final Map<File, DiskLruCache> caches = new HashMap<>();

    public static synchronized DiskCache create(Context context, int version, long maxSize, long maxAge, Gson gson) throws IOException {
        File folder = new File(context.getCacheDir(), "disk_cache");
        DiskLruCache cache = caches.get(folder);
        if (cache == null || cache.isClosed()) {
            cache = DiskLruCache.open(folder, version, 1, maxSize);
            caches.put(folder, cache);
        }
        return new DiskCache(cache, maxAge, gson);
    }
}
