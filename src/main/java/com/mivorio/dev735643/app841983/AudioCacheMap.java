/*
 * Stores per-track cache records and their file names, serializes them through AtomicFile and
 * deletes files that are replaced. Writers go through item(), which creates a record on first use,
 * while getItem() only reads and never adds one. setStatus tells the callback of each change, and
 * setPath tells deleteListener of each file it removes. Paths are built from the external files
 * folder of CacheSettings.context.
 */
package com.mivorio.dev735643.app841983;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of tracks, keyed by track URI. It is safe for use from several threads. Files
 * live in getDirectory() and an item holds only its file's name there.
 */
public class AudioCacheMap
{
    public interface MapDeleteListener
    {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * A single shared instance with no delete listener, so entries set through it are seen by
     * every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told of every status change; while it is null, no one is told.
     */
    CacheCallback callback;
    MapDeleteListener deleteListener;

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        // putIfAbsent makes creation atomic: when two threads race for a new key, both get the
        // record stored first and the spare one is dropped.
        CacheItem item = new CacheItem(), old = items.putIfAbsent(key, item);
        return old != null ? old : item;
    }

    /**
     * The other map's entries replace those under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The records are shared, not copied, so a later change to a record shows in both maps.
        items.putAll(other.items);
    }

    /**
     * True when the file is marked kept, or the last download finished and is not yet settled.
     */
    public boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // A key with no record counts as not downloaded, and either flag on its own is enough.
        return item != null && (item.downloaded || item.status == CacheItem.Status.DOWNLOADED);
    }

    public void setDownloaded(String key, boolean downloaded) {
        // Creates the record when absent, so this works before any status has been set.
        item(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The field is read once into a local, so a change from another thread between the null
        // check and the call cannot cause a call on null.
        CacheCallback callback = this.callback;
        if ( callback != null )
            callback.onStatusChanged(key, status);
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get the default from CacheItem.empty(), so callers need no null check;
        // changes to that default are never stored in items.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        // An empty file name means no file has been recorded; the disk is not checked, so a
        // deleted file still counts.
        return getItem(key).fileName.length() > 0;
    }

    /**
     * Takes a key, or the file name an item holds, and gives the full path in getDirectory().
     */
    public String getCachePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    public String getDirectory() {
        // Built anew on each call; when getExternalFilesDir gives null, File treats the parent as
        // absent and the result is the relative path "audio_cache".
        return new File(CacheSettings.context.getExternalFilesDir(null), "audio_cache").getPath(); //NON-NLS
    }

    /**
     * A fresh path in getDirectory() that ends in the name the URI gives.
     */
    public String newPath(String key) {
        String name = String.valueOf(Uri.parse(key).getLastPathSegment()).replaceAll("[^\\w.-]", "_");
        // The millisecond prefix keeps two downloads with the same name apart, e.g.
        // <millis>_track_1_.mp3.
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    /**
     * A file the item held before under another name is deleted and reported to deleteListener.
     */
    public void setPath(String key, String path) {
        CacheItem item = item(key);
        String old = item.fileName;
        // Only the name is stored, so a path outside getDirectory() keeps its name but later
        // resolves into the cache folder.
        item.fileName = new File(path).getName();
        // Setting the same name again deletes nothing; the old file goes only when the item held a
        // name and the name changes.
        if ( old.length() > 0 && ! old.equals(item.fileName) ) {
            File file = new File(getDirectory(), old);
            MapDeleteListener listener = deleteListener;
            // A missing old file, or one that is a directory, is skipped with no listener call.
            if ( file.isFile() ) {
                boolean result = file.delete();
                if ( listener != null )
                    listener.onDelete(key, file.getPath(), result);
            }
        }
    }

    /**
     * Each entry is written as true, key, status name, downloaded, file name and progress; false ends
     * the list.
     */
    void write(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        // startWrite keeps a backup of the current file and failWrite restores it, so a failed
        // write leaves the previous map readable.
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            // Iterating a ConcurrentHashMap is weakly consistent, so an entry changed during the
            // write may or may not be included.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                // The status is stored by enum name, so renaming or removing a Status constant
                // makes read throw IllegalArgumentException on older files.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
            // The false marker ends the list, and read stops at it.
            out.writeBoolean(false);
            // Pushes the buffered bytes into the stream before finishWrite syncs and closes it.
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            // Rethrown so the caller can report ERROR.
            throw e;
        }
    }

    /**
     * Throws FileNotFoundException when the file was never written.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openRead falls back to the backup left by an interrupted write when one exists.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
        try {
            // Fields are read in the order write puts them; a truncated file throws EOFException,
            // an IOException, so no map is returned.
            while (in.readBoolean()) {
                // A repeated key reuses the same record, so the later fields win.
                CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
