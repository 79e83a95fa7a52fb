/*
 * Handles requests the same way as the saver, but updates one record before writing, so a finished
 * download is recorded even when no screen has registered the map. Notification id 2 keeps its
 * foreground notification apart from the saver's.
 */
package com.mivorio.dev735643.app841983;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the map of the file AUDIO_CACHE_FILENAME
 * (the registered map if there is one, else the file's, else a new one) and writes that file. It
 * broadcasts SAVED or ERROR with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 2); //NON-NLS
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED"; //NON-NLS
        try {
            // A registered map is changed in place, so its users see the new record; a map read
            // from the file or made new is dropped after the write.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if ( map == null )
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra("com.mivorio.dev735643.app841983.extra.PATH"));
            map.setDownloaded(key, true);
            // Only a registered map can have a callback to tell, since a map read from the file or
            // made new has none.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            result = "ERROR"; //NON-NLS
        }
        broadcast("com.mivorio.dev735643.app841983.AudioCacheUpdater.broadcast." + result, intent);
    }
}
