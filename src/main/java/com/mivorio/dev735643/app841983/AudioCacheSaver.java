/*
 * Saves a registered cache map on the IntentService worker thread and reports the outcome as a
 * local broadcast that carries the request's extras. AudioCacheUpdater reuses the foreground start
 * and the broadcast helper, with its own name and notification id. Requests run one after another,
 * so two saves in this service never overlap.
 */
package com.mivorio.dev735643.app841983;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and broadcasts
 * SAVED (with the TIMESTAMP the write began), CANCELLED when no map is registered, or ERROR. It
 * runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * 3 here and 2 for the updater, so the two foreground notifications stay apart.
     */
    private final int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 3); //NON-NLS
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        // startForeground is called on every start, before the intent is queued, because a service
        // started with startForegroundService has to call it promptly or the system stops it.
        return super.onStartCommand(intent, flags, startId);
    }

    final void broadcast(String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the given intent, here the request, so FILENAME and the added
        // TIMESTAMP go back to the receiver.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        // Set before the write begins and put into the request, so it comes back with the extras
        // even on CANCELLED or ERROR.
        intent.putExtra("com.mivorio.dev735643.app841983.extra.TIMESTAMP", System.currentTimeMillis());
        String result = "SAVED"; //NON-NLS
        try {
            if ( map == null )
                result = "CANCELLED"; //NON-NLS
            else
                map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            result = "ERROR"; //NON-NLS
        }
        // For example, saving a file that has no registered map sends
        // com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast.CANCELLED.
        broadcast("com.mivorio.dev735643.app841983.AudioCacheSaver.broadcast." + result, intent);
    }
}
