/*
 * Keeps the cache index in an access-ordered LinkedHashMap guarded by the object's own monitor.
 * Reads through get move entries, so eviction drops the least recently touched one. Setters create
 * entries on demand through obtain, and status changes reach the listener after the lock is
 * released. readFrom and writeTo convert the index to and from the tab-separated text that the
 * loader, saver and updater keep in private files. merge folds one map into another.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, holding at most maxSize entries. Past that the least recently
 * used entry is dropped together with its file, and removalListener is told. Every status change
 * goes to statusListener. Its cache file holds one entry a line: uri, file name, status, the
 * downloaded flag and the sort order, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * path is the full path under getDirectory. deleted is also true when no regular file existed
     * there.
     */
    public interface RemovalListener {
        void onRemoved(String uri, String path, boolean deleted);
    }

    /** Stands for "no map yet"; AudioCacheService replaces it with a real one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Public and read once per setStatus call into a local, so swapping it while a call is running
     * affects only later calls.
     */
    public AudioCacheStatusListener statusListener;
    public RemovalListener removalListener;
    private final int maxSize;
    /**
     * The constructor's third argument, true, selects access order: get and put move an entry to
     * the end, while containsKey leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, RemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion, so size already counts the new entry. For example,
                // with maxSize 2, putting a third URI drops the eldest. On EMPTY, whose maxSize is
                // 0, an entry is dropped again as soon as it is put.
                if (size() <= AudioCacheMap.this.maxSize) return false;
                String path = getDirectory() + File.separator + eldest.getValue().fileName;
                File file = new File(path);
                // The short-circuit skips delete when there is no regular file, which counts as
                // deleted.
                boolean deleted = !file.isFile() || file.delete();
                RemovalListener listener = AudioCacheMap.this.removalListener;
                if (listener != null) listener.onRemoved(eldest.getKey(), path, deleted);
                // Returning true makes LinkedHashMap remove the eldest entry after the listener
                // has been told.
                return true;
            }
        };
    }

    /** The directory that holds the cached files. */
    public String getDirectory() {
        Context context = MivorioApplication.getInstance();
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, "audio").getAbsolutePath();
    }

    /** A file name made from the URI: its MD5 in hex plus the URL's extension. */
    public String createFileName(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x pads with leading zeros, so the name
            // is always exactly 32 hex digits.
            String name = String.format("%032x", new BigInteger(1, digest));
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
            return (extension != null && extension.length() > 0) ? name + "." + extension : name;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** True when the entry's file is held (its downloaded flag is set). */
    public synchronized boolean isStored(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives CacheItem.empty() instead of null and is not inserted. getStatus and
        // getFileName dereference the result without a null check because of this.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        // getItem takes the lock, but the field is read after the lock has been released.
        return getItem(uri).status;
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The full path of the entry's file, "" when it has none. */
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return (fileName.length() > 0) ? getDirectory() + File.separator + fileName : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        // obtain may create the entry, and that insertion can evict the eldest entry along with
        // its file.
        obtain(uri).fileName = fileName;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setSortOrder(String uri, int sortOrder) {
        obtain(uri).sortOrder = sortOrder;
    }

    /** Sets the status; statusListener hears of it when it differs from the entry's status. */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(uri);
            old = item.status;
            item.status = status;
        }
        // The listener is called outside the synchronized block, so a callback that calls back
        // into this map, or blocks, does not hold the map's lock.
        AudioCacheStatusListener listener = statusListener;
        // Setting the status it already has makes no call.
        if (old != status && listener != null) listener.onStatusChanged(uri, status);
    }

    /**
     * Two separately locked steps, so another thread can see the new order before the new status.
     */
    public void setSortOrderAndStatus(String uri, int sortOrder, CacheItem.Status status) {
        setSortOrder(uri, sortOrder);
        setStatus(uri, status);
    }

    /** Takes in every entry of other; where both hold a URI, other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under other's lock and inserted under this one. No thread ever holds
        // both monitors, so two maps merging into each other at once cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open and the caller
        // closes it.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A line looks like "uri\tname\tDOWNLOADED\ttrue\t3". Lines come out least recently
            // used first, and readFrom's puts rebuild that same order.
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t"
                    + item.downloaded + "\t" + item.sortOrder + "\n");
        }
        writer.flush();
    }

    public static AudioCacheMap readFrom(InputStream in, int maxSize) throws IOException {
        // The map is read with no removal listener. Lines beyond maxSize still evict the earliest
        // entries, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so a line whose later fields are empty
            // still splits into 5 parts.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) throw new IOException("Bad cache line: " + line);
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            try {
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.sortOrder = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
            // parseBoolean never throws: anything other than "true", ignoring case, becomes false.
            item.downloaded = Boolean.parseBoolean(fields[3]);
            map.items.put(fields[0], item);
        }
        return map;
    }

    /**
     * Takes no lock itself. Every caller holds the map's monitor, and so must any new caller.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
