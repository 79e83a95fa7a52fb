/*
 * Keeps one in-memory audio cache map for the current cache file and drives the background
 * services that download audio and save, load and update map files. It talks to those services
 * through intents and to the rest of the app through local broadcasts. Bound callers use
 * setCurrent, startDownload, cancelDownload and deleteCache. Each worker reports back through a
 * local broadcast handled by one of four inner receivers, which first match the reported filename
 * or key against savingFile, loadingFile, currentFile or pendingDownloads. A static registry of
 * maps by filename is filled before the saver starts and is read when a load finishes.
 * activeDownloads counts downloads started here; when it drops to zero, changes are saved, the
 * foreground notification is removed and the service stops itself.
 */
package com.mivorio.dev735643.app841983;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
    /**
     * SharedPreferences file holding one flag per map filename, written by markNotFound and read
     * by mergeAndDelete.
     */
    private static final String PREFS_NAME = "AudioCacheService";       //NON-NLS
    /**
     * Prefix for those flag keys, so the flag for a file named a.map is stored under
     * notfound_a.map.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";         //NON-NLS
    /**
     * Created once by getNotificationBuilder and reused, so every progress update edits the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this process-local manager, so none of these intents leave the app.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads started by startDownload whose DOWNLOADED, CANCELLED, ERROR or updater result has
     * not yet been counted. Every decrement path clamps it at zero, so extra results cannot push
     * it negative.
     */
    private int activeDownloads;
    // Cache maps by filename
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Filename of the map that cacheMap stands for, and empty until a file is chosen. Downloads
     * are tagged with it, and LOADED results and download ownership are compared against it.
     */
    private String currentFile = ""; //NON-NLS
    // The filename of the map currently being saved
    private String savingFile;
    /**
     * Filename of the load in progress, or empty. startLoader refuses a second load of the same
     * name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when they
     * name this file.
     */
    private String loadingFile;
    /**
     * A load waiting for the current save to end. Each saver result (SAVED, CANCELLED or ERROR)
     * starts it through startLoader and then resets it to empty.
     */
    private String pendingFile = ""; //NON-NLS
    /**
     * Taken from the saver's TIMESTAMP extra when a SAVED result matches savingFile.
     */
    private long lastSaveTime;
    /**
     * Set to the current time on every status change and after each applied load.
     * isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Keys of downloads that are started or seen as DOWNLOADING and not yet finished. The set is
     * null whenever it is empty, so reads go through isPending. startDownload returns at once for
     * a key already in it.
     */
    private Set<String> pendingDownloads;
    private CacheCallback statusCallback;

    /**
     * Attached to every map this service creates or adopts. A delete that the map completes is
     * reported as DELETED on success, or as ERROR with the unable-to-delete message on failure.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(final String key, final String path, boolean result) {
            if ( result )
                broadcastDeleted(key, path);
            else
                broadcastError(key,getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map that the public getters and setters act on. onCreate replaces it only when it is
     * null or the shared EMPTY map, and onDestroy detaches its listeners and sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Broadcasts STATUS_CHANGE with the status enum name and the key, then forwards the change to
     * statusCallback when one is set.
     */
    private CacheCallback mapStatusListener = new CacheCallback() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            // Every status change marks the map as changed, so the next saveCurrent or
            // ONLY_IF_CHANGED save writes it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev735643.app841983.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev735643.app841983.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if ( statusCallback != null )
                statusCallback.onStatusChanged(key,status);
        }
    };

    /**
     * Stores map under filename, or removes that entry when map is null. A null or empty filename
     * is ignored. The registry is created on first use as a ConcurrentHashMap, which allows
     * lookups from other threads.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 ) {
            if ( cacheMaps == null )
                cacheMaps = new ConcurrentHashMap<>();
            if ( cacheMaps != null) {
                if ( map != null)
                    cacheMaps.put(filename,map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is stored under that name.
     */
    public static AudioCacheMap getMap(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(filename);

        return result;
    }

    /**
     * Saves cacheMap under currentFile only when a change came after the last saved timestamp.
     * startSaver still drops the save when currentFile is empty or that file is already being
     * saved.
     */
    private void saveCurrent()
    {
        if (isChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any download or delete calls CacheSettings.isEnabled.
        CacheSettings.context = getApplicationContext();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id audio_cache must match the one
        // in getNotificationBuilder. Low importance with no lights, vibration, badge or
        // lock-screen content keeps frequent progress updates quiet.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared EMPTY placeholder.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap(mapDeleteListener);
        // The status listener is attached here, not in the field initializer; until this line
        // runs, status changes on the map are not broadcast.
        cacheMap.callback = mapStatusListener;

        // Each receiver is registered once per instance. onDestroy unregisters it and sets the
        // field to null, so a later onCreate registers it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev735643.app841983.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev735643.app841983.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev735643.app841983.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev735643.app841983.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if ( saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call for any filename
                // goes ahead.
                savingFile = "";
            }
        }

        if ( loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise starts with no load in progress, so the first startLoader call is not
                // refused.
                loadingFile = "";
            }
        }

        if ( updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are matched by exact action string, and unknown actions are ignored.
        final String action = intent.getAction();
        // START only makes the service a started service (startDownload sends it), so nothing more
        // is done here; SET_ITEM is likewise accepted without effect.
        if ( action.equals("com.mivorio.dev735643.app841983.AudioCache.action.START")) {

        } else if ( action.equals("com.mivorio.dev735643.app841983.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, the filename
            // stays empty and saveCache or startLoader ignores it.
            if (( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
                filename = currentFile;

            // With ONLY_IF_CHANGED true, the save runs only if a status changed after the last
            // saved timestamp. Otherwise it is always requested, and startSaver still skips a file
            // that is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.ONLY_IF_CHANGED",false);
            if ( ! onlyIfChanged || isChangedSinceSave())
                saveCache(filename);
        } else if ( action.equals("com.mivorio.dev735643.app841983.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile as SAVE_CACHE. startLoader then refuses an empty name
            // or a file that is already loading.
            String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
            if (( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
                filename = currentFile;
            startLoader(filename);
        } else if ( action.equals("com.mivorio.dev735643.app841983.AudioCache.action.SET_ITEM")) {

        } else if ( action.equals("com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD")) {
            // The key is the source URI. The PendingIntent goes out with the download request and
            // is sent later from the DOWNLOADED handling when AUTOPLAY is true.
            String key = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY",false);
            PendingIntent completion = intent.getParcelableExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT");
            startDownload(key,overwrite,autoplay,completion);
        } else if ( action.equals("com.mivorio.dev735643.app841983.AudioCache.action.DELETE")) {
            // The boolean result is not returned to the sender. Callers learn the outcome only
            // through status changes and the DELETED or ERROR broadcasts.
            deleteCache(intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI"));
        }
        // If the process is killed, the system does not restart the service to redeliver these
        // commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset just above, so this last save is not skipped as a duplicate. With
        // the saver receiver gone, its result is not seen by this instance.
        saveCurrent();
        if (cacheMap != null) {
            // The map can stay in the static registry after the service ends, so its listeners are
            // cleared and it no longer calls back into this destroyed service.
            cacheMap.callback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * ERROR broadcast with an empty FILE and no ERROR_MESSAGE. Used when a save, a load or a
     * download fails without a message to pass on.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the key or file and carrying a readable message, as used for failed
     * deletes and for download errors that have a message.
     */
    final void broadcastError(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URI and the local path it was written to.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has actually been removed, either by a FileDeleter here or through
     * the map's delete listener.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded map has been adopted, in both the normal and the merge-and-delete path.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; only the filename tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev735643.app841983.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records that filename has nothing left to merge, so mergeAndDelete skips it from then on.
     * apply writes to disk in the background, but the in-memory preferences already hold the flag
     * for the next read in this process.
     */
    private static void markNotFound(Context context, final String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null)
                {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Built once. Callers set their own content text and progress before build, so values from an
     * earlier call carry over unless overwritten. For example, the progress bar from the last
     * PROGRESS update stays when startDownload builds with empty text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Registers the map before starting AudioCacheSaver, whose intent carries only the filename.
     * savingFile blocks a second save of the same file until a result for it arrives. Saving a
     * different file replaces savingFile, so late results for the first file are then ignored.
     */
    private void startSaver(final String filename, final AudioCacheMap map)
    {
        if ( filename != null && filename.length() > 0 && map != null )
            if ( ! filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename,map);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
    }

    /**
     * Unlike the saver, the loader gets no map and is started with plain startService. The map is
     * looked up through the registry when LOADED arrives.
     */
    final void startLoader(final String filename)
    {
        if ( filename != null && filename.length() > 0 )
            if ( ! filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // That waiting load is now running, so it is not started a second time by a saver
                // result.
                if ( filename.equals(pendingFile))
                    pendingFile = "";
            }
    }

    /**
     * With no map registered for the filename, a fresh map (holding the outgoing entries when merge is
     * true) is registered and loaded from disk, and the LOADED result merges it later. With a
     * registered map, the listeners are reattached, and the outgoing map's entries are merged in
     * when merge is true.
     */
    private void switchTo(final String filename, boolean merge)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            map = cacheMap;
            // If setCurrent registered the outgoing map under its old name, it stays in the
            // registry there, so its save in progress still has a map to write.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.callback = mapStatusListener;
            if ( merge && map != null )
                cacheMap.mergeFrom(map);
            registerMap(filename,cacheMap);
            // The LOADED broadcast for this filename is only applied if it is still currentFile
            // when the broadcast arrives.
            startLoader(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.callback = mapStatusListener;
            if ( merge && cacheMap != null && map != cacheMap )
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Example: moving from a to b with no map for b registers a fresh map under b, starts b's
        // loader and sets currentFile to b. When LOADED for b arrives, switchTo merges nothing if
        // the registry still holds that same map. If another map was registered under b, the fresh
        // map's entries are merged into it and it becomes cacheMap.
        currentFile = filename;
    }

    /**
     * Requests the save whether or not anything changed; callers that want that check make it
     * first.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Example: a status change at 5000 ms after a save stamped 4000 ms gives true. A later save
     * stamped 6000 ms gives false until the next change.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use. Adding a key that is already pending changes nothing.
     */
    private void addPending(final String key)
    {
        if ( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and whenever no download is pending.
     */
    final boolean isPending(final String key) {
        return ( pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Any result naming a file other than savingFile is ignored, so a late report from an earlier
     * save leaves the state alone. Each matching result clears savingFile before starting a
     * waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Falls back to the receive time when the saver sends no TIMESTAMP. Changes
                    // made after the stamped time keep isChangedSinceSave true.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev735643.app841983.extra.TIMESTAMP", System.currentTimeMillis());

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev735643.app841983.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared first, so a new save of the same file is accepted from here on.
                    savingFile = "";
                    if ( pendingFile != null && pendingFile.length() > 0 ) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Passed on as this service's CANCELLED broadcast, with the same filename.
                    broadcastCancelled(filename);

                    savingFile = "";
                    if ( pendingFile != null && pendingFile.length() > 0 ) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // The outgoing error names no file, so listeners cannot tell which save
                    // failed.
                    sendError();

                    savingFile = "";
                    if ( pendingFile != null && pendingFile.length() > 0 ) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: normal loads for the current file, and merge-and-delete loads
     * started by mergeAndDelete, which carry MERGE_AND_DELETE true and fold another file into the
     * current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                if ( filename != null && filename.length() > 0) {
                    // A merge-and-delete load never applies to currentFile itself; mergeAndDelete
                    // refuses that case as well.
                    if (intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.MERGE_AND_DELETE", false))
                    {
                        // Adopt the loaded map, merge the current entries into it and delete its file
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentFile))
                        {
                            // Only a map found in the registry under filename is adopted. If there
                            // is none, nothing below runs and no LOADED broadcast is sent.
                            AudioCacheMap loadedMap = AudioCacheService.getMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = mapDeleteListener;
                                    loadedMap.callback = mapStatusListener;
                                    if (loadedMap != cacheMap && cacheMap != null)
                                        loadedMap.mergeFrom(cacheMap);
                                    cacheMap = loadedMap;
                                    // The adopted map now stands for currentFile, so the registry
                                    // entry for currentFile points at it.
                                    registerMap(currentFile, cacheMap);
                                }
                                // The merged file lives in the app's private files directory under
                                // its own name. It is removed on a FileDeleter worker, and the
                                // outcome of that delete is not checked.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter worker = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    worker.execute(path);
                                }
                                // Flagged even when the file was already gone, so a later
                                // mergeAndDelete for this name starts no loader.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Drops the old name from the registry, so getMap no longer
                                // returns the adopted map under the merged file's name.
                                if (filename != null && filename.length() > 0)
                                    if (AudioCacheService.cacheMaps != null)
                                        AudioCacheService.cacheMaps.remove(filename);

                                // Marks the merged map as changed, so the next saveCurrent writes
                                // it under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if ( filename.equals(currentFile)) {
                        // Only a LOADED result for the file that is still current is applied.
                        // switchTo with merge folds in any entries gathered while the load ran.
                        switchTo(filename, true);
                        if ( filename.equals(pendingFile))
                            pendingFile = "";
                        // The result of a load counts as a change, so it is saved again later even
                        // if the file already held exactly these entries.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the map is adopted, so a reload of this file can
                        // start from now on.
                        loadingFile = "";
                    }
                }

            } else if ("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                // For a merge-and-delete load, a missing file is not an error. It is flagged so
                // that mergeAndDelete skips it from then on, and nothing is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
                // Errors in merge-and-delete loads are dropped silently. Other errors count only
                // when they name the load in progress.
                if (! intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Turns download reports into map status changes, app-wide broadcasts and progress
     * notifications. Reports for downloads owned by another map are accepted only when the current
     * map already marks the key downloaded; otherwise DOWNLOADED is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // startDownload puts currentFile under this same extra on each download request. A
            // null value here makes current false.
            final String ownerFilename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.AUDIO_CACHE_FILENAME");
            // A download started before any map file was chosen belongs to the current map, which
            // took over its entry.
            final boolean current = ( ownerFilename != null && (ownerFilename.length() == 0 || ownerFilename.equals(currentFile)));

            if ("com.mivorio.dev735643.app841983.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
                // A report from another map's download is still applied when the current map
                // already has the key marked downloaded.
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isDownloaded(fromUri)) ) {
                    final String path = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding the key makes its later DOWNLOADED, CANCELLED or ERROR count against
                    // activeDownloads, even when another map owns the download.
                    addPending(fromUri);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev735643.app841983.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.mivorio.dev735643.app841983.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    // Both accepted cases update the current map before anything else is
                    // broadcast.
                    if ( current || cacheMap.isDownloaded(fromUri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent is sent at most once per broadcast. If it was
                        // cancelled, the exception is swallowed and the rest still runs.
                        if (intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", false)) {
                            PendingIntent completion = intent.getParcelableExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT");
                            if ( completion != null )
                            {
                                try {
                                    completion.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before the key is removed from pendingDownloads just below;
                        // after that, isPending would return false.
                        boolean counted = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri,path);

                        // Only counted downloads change activeDownloads. When the last one ends,
                        // any changes are saved, the foreground notification is removed and the
                        // service, started for the downloads, stops once no screen is bound.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                    // The download was started for another map file, or for none.
                    // AudioCacheUpdater is given the owner filename, key and path so that file's
                    // map can record it. When current is false but the current map already marks
                    // the key downloaded, both this branch and the one above run, and only the
                    // one above autoplays.
                    if ( ! current ) {
                        final String path = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.TO_PATH");
                        if ( ownerFilename != null && ownerFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0)
                        {
                            // Asks AudioCacheUpdater to record the download in the owner file's
                            // map. AudioCacheUpdaterReceiver later handles its SAVED, CANCELLED
                            // and ERROR results by KEY.
                            Intent updater = new Intent("com.mivorio.dev735643.app841983.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the downloader broadcast, including AUTOPLAY
                            // and AUTOPLAY_INTENT, before the overrides below replace AUTOPLAY,
                            // the owner filename, KEY and PATH.
                            if ( intent != null )
                                updater.putExtras(intent.getExtras());
                            if ( cacheMap.isDownloaded(fromUri) )
                                updater.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", false);
                            updater.putExtra("com.mivorio.dev735643.app841983.extra.AUDIO_CACHE_FILENAME", ownerFilename);
                            updater.putExtra("com.mivorio.dev735643.app841983.extra.KEY", fromUri);
                            updater.putExtra("com.mivorio.dev735643.app841983.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update notification
                final String fromUri = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isDownloaded(fromUri)) ) {
                    // Both byte counts default to 0 when absent, and they are cast to int for the
                    // notification bar.
                    long progress = intent.getLongExtra("com.mivorio.dev735643.app841983.extra.PROGRESS_BYTES", 0);
                    long progressMax = intent.getLongExtra("com.mivorio.dev735643.app841983.extra.TOTAL_BYTES", 0);

                    // Filename portion of the path
                    String path = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.TO_PATH");
                    String fileName = "";
                    if ( path != null )
                    {
                        // Takes the text after the last slash, or after the last backslash when
                        // there is no slash. For example, /data/cache/a1.mp3 gives a1.mp3, and a
                        // path with neither separator is used whole.
                        int idx = path.lastIndexOf('/');
                        if ( idx < 0  )
                            idx = path.lastIndexOf('\\');
                        if ( idx >= 0 )
                            fileName = path.substring(idx + 1);
                        else
                            fileName = path;
                    }

                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) progressMax, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev735643.app841983.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isDownloaded(fromUri)) ) {
                    // The status changes for any accepted key; the download count changes only
                    // under the condition below.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Counted only for the current map or a key that is still pending, the same
                    // rule DOWNLOADED uses.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isDownloaded(fromUri)) ) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out with the key. Without one, a bare
                    // ERROR with an empty FILE is sent.
                    if ( msg != null && msg.length() > 0 )
                        broadcastError(fromUri, msg);
                    else
                        sendError();
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater runs that record downloads for another map file. Only keys
     * still in pendingDownloads change activeDownloads, and SAVED broadcasts DOWNLOADED either
     * way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.PATH");
                    // AUTOPLAY here is the copied extra, forced false when the current map had
                    // already sent the PendingIntent itself.
                    if (intent.getBooleanExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", false)) {
                        PendingIntent completion = intent.getParcelableExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT");
                        if ( completion != null )
                        {
                            try {
                                completion.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The key is removed before the broadcast and the decrement, so a repeated
                    // SAVED for it only rebroadcasts DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                            stopSelf();
                        }
                    } else
                        broadcastDownloaded(key, path);

                }
            } else if ("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.KEY");
                // CANCELLED and ERROR from the updater send no broadcast of their own. They only
                // release the pending key and its share of the download count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Like the setters and getters that follow, this acts on whichever map is current. After
     * onDestroy sets cacheMap to null, setters do nothing and getters return CacheItem.empty(),
     * false or an empty path.
     */
    public final void setPlaybackPosition(final String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setDownloaded(final String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Reads the current map only, so an item held under another map file is not found here.
     */
    public final CacheItem getItem(final String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean isDownloaded(final String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        else
            return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    public final String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getCachePath(key);
        else
            return "";
    }

    /**
     * Starts a merge-and-delete load of filename unless it is flagged not found or is the current
     * file. filename must not be null, since its length is read first. loadingFile is not set, so
     * this load neither blocks nor is blocked by startLoader.
     */
    public final void mergeAndDelete(final String filename)
    {
        if (filename.length() > 0) {
            boolean notFound = false;
            if ( filename.length() > 0 ) {
                SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(NOT_FOUND_PREFIX + filename, false);
                }
            }
            if ( ! notFound && ! filename.equals(currentFile)) {
                // Load cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with currentFile empty, setCurrent("a") switches with merge, so entries gathered
     * before any file was chosen move into a's map. With currentFile a, setCurrent("b") registers
     * and saves a's map, then switches without merging. Passing the current name again returns at
     * once.
     */
    public final void setCurrent(final String filename)
    {
        if ( filename.length() > 0 ) {
            if ( cacheMap != null) {
                if ( filename.equals(currentFile))
                    return;

                if ( currentFile == null || currentFile.length() <= 0 ) {
                    switchTo(filename, true);
                    return;
                }

                // Save current
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }

            switchTo(filename, false);
        }
    }

    /**
     * Plain download without overwrite, autoplay or a completion intent; the result is the same as
     * startDownload's.
     */
    public final boolean download(final String key) {
        return startDownload(key,false,false,null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false for a null or empty key, a null map, or caching turned
     * off.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent completion) {
        if (isPending(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getCachePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev735643.app841983.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", key);
                    cachedIntent.putExtra("com.mivorio.dev735643.app841983.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }

            // Download
            if (CacheSettings.isEnabled()) {
                // QUEUED is set before the path is chosen, so listeners see the item queued before
                // any DOWNLOADING report.
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                File location = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists as well.
                location.mkdirs();
                String path = cacheMap.newPath(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.TO_PATH", cacheMap.getCachePath(key));
                intent.putExtra("com.mivorio.dev735643.app841983.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", autoplay);
                // Tags the download with its owner map file, which FileDownloaderReceiver compares
                // against currentFile when reports come back.
                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.TIMESTAMP", System.currentTimeMillis());
                if ( completion != null )
                    intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT", completion);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev735643.app841983.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each started download adds one here. Its DOWNLOADED, CANCELLED or ERROR result,
                // or an updater result, takes one away.
                activeDownloads++;
                // Started as well as bound, so that unbinding does not end it while downloads run
                startService(new Intent("com.mivorio.dev735643.app841983.AudioCache.action.START", null, this, AudioCacheService.class));
                // Shares its id with the progress notifications, which replace it as updates
                // arrive.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // From here on, a second request for this key returns true at the top of this
                // method without starting another download.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only queued or downloading keys get a CANCEL request. The download count is released later
     * by the downloader's CANCELLED broadcast, not here.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev735643.app841983.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached and caching is on, even if the path is empty or the
     * file is already gone; otherwise returns false. An existing file is removed on a FileDeleter
     * worker. The map captured before the worker starts is the one updated, even if setCurrent
     * switches maps in the meantime.
     */
    public final boolean deleteCache(final String key) {

        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && cacheMap.isCached(key)) {
            final String path = cacheMap.getCachePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final AudioCacheMap map = cacheMap;
                    FileDeleter worker = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    worker.execute(path);
                    return true;
                } else {
                    // File already missing: the flag and status are reset at once, and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
