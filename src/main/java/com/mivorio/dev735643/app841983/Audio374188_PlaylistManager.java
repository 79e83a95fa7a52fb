/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with an action intent, and
 * onHandleIntent either calls loadPlaylist or savePlaylist or expands the static currentPlaylist
 * from four string-array resources. Every status change goes through setStatus, which writes it to
 * the volatile field and to private SharedPreferences, so the static getStatus helpers can read it
 * from any context. Cancel intents skip the queue in onStartCommand and mark the running loader or
 * builder through volatile fields, which the worker checks after its call returns.
 */
package com.mivorio.dev735643.app841983;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio374188_PlaylistManager extends IntentService
{
   /**
    * Prefixes every action this service accepts and every broadcast it sends, so a receiver must
    * match the prefix plus the broadcast suffix.
    */
   private static final String sIntentActionPrefix = "com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.";
   private static final String sPreferencesName = "com.mivorio.dev735643.app841983.Audio374188.PlaylistManager";

   private static final String ACTION_LOAD = sIntentActionPrefix + "action.LOAD";
   private static final String ACTION_EXPAND = sIntentActionPrefix + "action.EXPAND";
   private static final String ACTION_SAVE = sIntentActionPrefix + "action.SAVE";
   private static final String ACTION_CANCEL = sIntentActionPrefix + "action.CANCEL";

   /**
    * These suffixes are sent only after the action prefix is added, giving an action string such
    * as the prefix followed by "broadcast.ERROR".
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "broadcast.ERROR";

   private static final String EXTRA_FILENAME = "com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev735643.app841983.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev735643.app841983.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev735643.app841983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000. A load intent that has no max-age extra uses this value.
    */
   private static final long MillisInOneDay = 86400000L;

   /**
    * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
    * by onHandleIntent on the worker thread, so a cancel becomes visible to the worker without
    * locking.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelled;
   /**
    * Static, so the playlist outlives any single service instance. The load and expand handlers
    * replace it, and the save handler writes it out.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;

   public Audio374188_PlaylistManager()
   {
      // IntentService uses this string to name its worker thread.
      super("Audio374188_PlaylistManager");
   }

   static Intent createLoadIntent(Context inContext, String inFilename)
   {
      Intent sIntent = new Intent(ACTION_LOAD, null, inContext, Audio374188_PlaylistManager.class);
      sIntent.putExtra(EXTRA_FILENAME, inFilename);
      // A max age of 0 makes loadPlaylist accept a saved playlist of any age. Without this extra
      // the handler would use one day instead.
      sIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return sIntent;
   }

   /**
    * Returns the playlist only when it was read as FRESH. Otherwise it returns null, and status
    * tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING left unchanged after a cancel.
    */
   private Playlist loadPlaylist(String inFilename, long inMaxAgeMillis)
   {
      Playlist result = null;
      // Stored in the field rather than a local so onStartCommand can mark this load as cancelled
      // while it runs.
      loader = new Playlist.PlaylistLoader();

      if(null != loader)
      {
         try
         {
            long sStartTimeMillis = System.currentTimeMillis();
            loader.load(this, inFilename);

            // A cancelled load returns null without touching status, so it stays LOADING until the
            // caller checks for cancellation. A failed load is ERROR_LOADING.
            if(!loader.isCancelled())
            {
               if(!loader.hasFailed())
               {
                  long sLoadedAtMillis = loader.timestamp;
                  // Example: a start time of 1,000,000 and a saved timestamp of 400,000 give an
                  // age of 600,000 ms, which is within the default 86,400,000. A timestamp later
                  // than the start time gives a negative age, which counts as STALE whenever a
                  // positive maximum is set.
                  long sAgeMillis = sStartTimeMillis - sLoadedAtMillis;

                  // A non-positive maximum age accepts a saved playlist of any age
                  if((inMaxAgeMillis <= 0) || ((sAgeMillis >= 0) && (sAgeMillis <= inMaxAgeMillis)))
                  {
                     result = loader.readPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(result);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.STALE);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            }
         }
         catch(FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   public static String getActionPrefix()
   {
      return sIntentActionPrefix;
   }

   /**
    * Reads the status last persisted by setStatus and returns UNKNOWN when no status has been
    * stored yet. Any process-local context gives the same result because the preferences file name
    * is fixed.
    */
   static PlaylistStatus getStatus(ContextWrapper inContextWrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences sPreferences = inContextWrapper.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);

      if(null != sPreferences)
      {
         if(sPreferences.contains("STATUS"))
         {
            result = PlaylistStatus.valueOf(sPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper inContextWrapper)
   {
      return (getStatus(inContextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper inContextWrapper)
   {
      PlaylistStatus sStatus = getStatus(inContextWrapper);

      return ((sStatus == PlaylistStatus.LOADING) || (sStatus == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper inContextWrapper)
   {
      PlaylistStatus sStatus = getStatus(inContextWrapper);

      return ((sStatus == PlaylistStatus.SAVING) || (sStatus == PlaylistStatus.EXPANDING));
   }

   static void setCurrentPlaylist(Playlist inPlaylist)
   {
      currentPlaylist = inPlaylist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * A null or empty filename, or no playlist, is reported as ERROR_SAVING at once, without
    * touching the loader.
    */
   private void savePlaylist(Playlist inPlaylist, String inFilename)
   {
      if((null == inPlaylist) || (null == inFilename) || "".equals(inFilename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(inFilename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces any earlier loader, so a cancel that arrives during the save marks this save
         // loader.
         loader = new Playlist.PlaylistLoader(inPlaylist);

         if(null != loader)
         {
            try
            {
               loader.save(this, inFilename);
               setStatus(PlaylistStatus.SAVED);
               Intent sBroadcastIntent = new Intent();
               sBroadcastIntent.setAction(sIntentActionPrefix+BROADCAST_PLAYLIST_SAVED);
               sBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               sBroadcastIntent.putExtra(EXTRA_FILENAME, inFilename);
               // The saved broadcast carries only the filename, not a playlist id.
               broadcastManager.sendBroadcast(sBroadcastIntent);
            }
            catch(IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(inFilename, null);
            }
         }
      }
   }

   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader is not marked cancelled while status is SAVING, so a save already under way is left
    * alone when the service is destroyed.
    */
   public void onDestroy()
   {
      if(status != PlaylistStatus.SAVING)
      {
         if(null != loader)
         {
            if(loader.isLoading() || loader.isSaving())
            {
               loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
         }
      }

      if(null != expander)
      {
         if(expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   private void setStatus(PlaylistStatus inStatus)
   {
      // The in-memory status is set first because broadcastError reads it from the field.
      status = inStatus;
      SharedPreferences sPreferences = getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);

      if(null != sPreferences)
      {
         SharedPreferences.Editor sEditor = sPreferences.edit();

         if(sEditor != null)
         {
            sEditor.putString("STATUS", inStatus.name());
            // commit writes synchronously, so the new status is on disk before any broadcast that
            // follows it is sent.
            sEditor.commit();
         }
      }
   }

   /**
    * Sends the current status name. Callers must call setStatus before this, or receivers get the
    * previous state.
    */
   private void broadcastError(String inFilename, String inPlaylistId)
   {
      Intent sBroadcastIntent = new Intent();
      sBroadcastIntent.setAction(sIntentActionPrefix+BROADCAST_ERROR);
      sBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      sBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

      if(null!= inFilename)
      {
         sBroadcastIntent.putExtra(EXTRA_FILENAME, inFilename);
      }

      if(null != inPlaylistId)
      {
         sBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
      }

      broadcastManager.sendBroadcast(sBroadcastIntent);
   }

   protected void onHandleIntent(Intent inIntent)
   {
      if(inIntent != null)
      {
         final String sAction = inIntent.getAction();

         if(ACTION_LOAD.equals(sAction))
         {
            // Persisted before the filename is checked, so isLoadingOrExpanding reports true as
            // soon as a load intent starts.
            setStatus(PlaylistStatus.LOADING);
            String sFilename = inIntent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, a saved playlist older than one day is treated as STALE.
            long sMaxAgeMillis = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MillisInOneDay);

            if((null == sFilename) || ("".equals(sFilename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(sFilename, null);
            }
            else
            {
               Playlist sPlaylist = loadPlaylist(sFilename, sMaxAgeMillis);

               // Checked before the result. A cancelled loader makes loadPlaylist return null with
               // status still LOADING, and this turns that into CANCELLED_LOADING. The cancelled
               // flag is never cleared, so every later load on this instance ends here.
               if(cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(sFilename, null);
               }
               else if(null != sPlaylist)
               {
                  if(null != sPlaylist)
                  {
                     Intent sBroadcastIntent = new Intent();
                     sBroadcastIntent.setAction(sIntentActionPrefix+BROADCAST_PLAYLIST_LOADED);
                     sBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast goes out, so a receiver that calls
                     // getCurrentPlaylist sees the new playlist.
                     currentPlaylist = sPlaylist;
                     sBroadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
                     sBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sPlaylist.id);
                     broadcastManager.sendBroadcast(sBroadcastIntent);
                  }
               }
               else
               {
                  Intent sBroadcastIntent = new Intent();
                  sBroadcastIntent.setAction(sIntentActionPrefix+BROADCAST_PLAYLIST_NOT_LOADED);
                  sBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why nothing was loaded, for example STALE or
                  // NOT_FOUND.
                  sBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  sBroadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
                  broadcastManager.sendBroadcast(sBroadcastIntent);
               }
            }
         }
         else if(ACTION_EXPAND.equals(sAction))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist already loaded or expanded. Without one the handler falls
            // through to ERROR_EXPANDING with no id.
            Playlist sPlaylist = currentPlaylist;
            Playlist sNewPlaylist = null;

            if(null != sPlaylist)
            {
               String sPlaylistId = sPlaylist.id;
               // All four array ids must be supplied. The default 0 is not a valid resource id,
               // and getStringArray throws Resources.NotFoundException for it.
               int sFilesResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int sTitlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int sDescriptionsResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int sTrackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String sFilename = inIntent.getStringExtra(EXTRA_FILENAME);
               // A null filename still passes the empty-string test, so a save request with no
               // filename reaches savePlaylist and ends as ERROR_SAVING.
               boolean sSaveAfterExpanding = (!("".equals(sFilename)) && (inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sPlaylist.id);
               }
               else if(null != sPlaylist)
               {
                  Resources sResources = getResources();

                  if(null != sResources)
                  {
                     // Stored in the field so a cancel can reach this builder. It gets the current
                     // playlist's id and name, and the lines below copy its other metadata before
                     // the resource tracks are added.
                     expander = new Playlist.PlaylistBuilder(sPlaylist.id, sPlaylist.name);

                     if(null != expander)
                     {
                        String[] sFiles = sResources.getStringArray(sFilesResId);
                        String[] sTitles = sResources.getStringArray(sTitlesResId);
                        String[] sDescriptions = sResources.getStringArray(sDescriptionsResId);
                        String[] sTrackTypes = sResources.getStringArray(sTrackTypesResId);
                        expander.description = sPlaylist.description;
                        expander.album = sPlaylist.album;
                        expander.author = sPlaylist.author;
                        expander.artwork = sPlaylist.artwork;
                        expander.shuffleMode = sPlaylist.shuffleMode;
                        sNewPlaylist = expander.addTracks(sFiles, sTitles, sDescriptions, sTrackTypes).build();
                     }
                  }
               }

               // A builder cancelled during build takes priority over a built result and is
               // reported as CANCELLED_EXPANDING.
               if((null != expander) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sPlaylistId);
               }
               else if(null != sNewPlaylist)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is notified before currentPlaylist is replaced and before
                  // receivers get the broadcast.
                  AudioService.onPlaylistExpanded(sNewPlaylist);

                  if(null != sNewPlaylist)
                  {
                     Intent sBroadcastIntent = new Intent();
                     sBroadcastIntent.setAction(sIntentActionPrefix+BROADCAST_PLAYLIST_EXPANDED);
                     sBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = sNewPlaylist;
                     sBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sNewPlaylist.id);
                     broadcastManager.sendBroadcast(sBroadcastIntent);
                  }

                  // The save runs on this same worker call, so status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if(sSaveAfterExpanding)
                  {
                     savePlaylist(sNewPlaylist, sFilename);
                  }
               }
               else if(!cancelled)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, sPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if(ACTION_SAVE.equals(sAction))
         {
            // Saves whatever is currently in currentPlaylist. When none is held, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String sFilename = inIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, sFilename);
         }
         else if(ACTION_CANCEL.equals(sAction))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while an
    * earlier request is still being handled on the worker thread.
    */
   @Override
   public int onStartCommand(Intent inIntent, int inFlags, int inStartId)
   {
      if(null != inIntent)
      {
         String sAction = inIntent.getAction();

         if(ACTION_CANCEL.equals(sAction))
         {
            cancelled = true;

            if(null != loader)
            {
               // The loader's state is set directly. loadPlaylist and onHandleIntent detect it
               // through isCancelled once the current load call returns.
               loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(null != expander)
            {
               expander.cancel();
            }

            // Stops the service once the current intent finishes. The cancel intent is still
            // passed to super below and queued, where onHandleIntent ignores it.
            stopSelf();
         }
      }

      return super.onStartCommand(inIntent, inFlags, inStartId);
   }
}
