/*
 * Runs on the IntentService worker thread and handles one request at a time, so reading a map file
 * never blocks the main thread.
 */
package com.mivorio.dev735643.app841983;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file FILENAME, registers the map with AudioCacheService under that name and then
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The request's extras (MERGE_AND_DELETE) come back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader"); //NON-NLS
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.FILENAME");
        String result = "LOADED"; //NON-NLS
        // FileNotFoundException is caught before IOException, its superclass, because the other
        // order would not compile.
        try {
            // registerMap runs only after read returns, so a read that throws partway never
            // registers a partial map.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND"; //NON-NLS
        } catch (IOException e) {
            result = "ERROR"; //NON-NLS
        }
        // The result word ends the action, e.g. a missing file sends
        // com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast.FILE_NOT_FOUND, and receivers
        // filter on these full actions.
        Intent broadcast = new Intent("com.mivorio.dev735643.app841983.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME comes back with the other extras, so a receiver can tell which file the result
        // is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
