/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every stage change goes through setStatus,
 * which keeps the volatile status field and also commits it to private SharedPreferences, so other
 * components can poll it with readStatus and the is-helpers without a service instance. The static
 * currentPlaylist links the actions: a successful LOAD sets it, EXPAND reads it and replaces it
 * with the expanded copy, and SAVE writes whatever it holds. CANCEL is caught in onStartCommand on
 * the main thread, where it flags the service, cancels the active storage and expander and stops
 * the service.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578545213_653503160a_9d8de6a7e0_PlaylistManager extends IntentService {
   /**
    * Created in onCreate; every broadcast below depends on it.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Expander and storage of the job in progress, replaced per job and read from the main thread
    * so CANCEL and onDestroy can stop them.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistStorage storage;
   /**
    * Set only by CANCEL in onStartCommand; LOAD and EXPAND check it before reporting a result.
    */
   private volatile boolean cancelled;
   /**
    * Shared across service instances; the input for EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;

   public Audioplayer_1578545213_653503160a_9d8de6a7e0_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Audioplayer_1578545213_653503160a_9d8de6a7e0_PlaylistManager");
   }

   /**
    * Max age 0 turns off the staleness check in loadPlaylist, so the stored playlist is accepted
    * however old it is; without this extra onHandleIntent would default to one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.action.LOAD", null, context, Audioplayer_1578545213_653503160a_9d8de6a7e0_PlaylistManager.class);
      intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the built playlist only when the stored copy loads and is fresh enough; every other
    * path returns null and leaves a status explaining why.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.storage = new Playlist.PlaylistStorage();
      if(this.storage != null) {
         try {
            // Taken before loading so time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            this.storage.load(this, filename);
            // A cancelled or failed load falls through to return null without changing status,
            // which stays LOADING from the caller.
            if(!this.storage.isCancelled() && !this.storage.isFailed()) {
               long age = now - this.storage.timestamp;
               // With maxAgeMillis = 86400000 and a file stamped two days ago, age is 172800000,
               // above the limit, so the result is STALE; a timestamp later than now gives a
               // negative age and is STALE too.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.storage.buildPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService hears of the new playlist before the caller broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
            return playlist;
         }
      }

      return playlist;
   }

   /**
    * commit() writes synchronously, so a readStatus call right after sees the new value.
    */
   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
   }

   public static String getPrefix() {
      return "com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.";
   }

   /**
    * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
    * if the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes a non-null playlist to a non-empty filename, ending in SAVED plus a PLAYLIST_SAVED
    * broadcast, or ERROR_SAVING plus an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.storage = new Playlist.PlaylistStorage(playlist);
         if(this.storage == null) {
            return;
         }

         try {
            this.storage.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached for a null playlist, a null or empty filename, or an IOException while saving.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Single place that changes status, keeping the field and the persisted copy in step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", this.status);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Carries the current status name so receivers can tell which stage failed; filename and
    * playlist id are added only when known.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Like the two helpers below, this reads the persisted status, not the field.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // IntentService calls onCreate before any intent reaches onHandleIntent, so the manager
      // exists before the first broadcast.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While status is SAVING the storage is left alone, so a save under way is not marked
      // cancelled.
      if(this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
         this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one queued intent at a time; each branch sets a starting status
    * and ends with exactly one outcome broadcast or error.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent == null) {
         return;
      }

      String action = intent.getAction();
      if("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.action.LOAD".equals(action)) {
         // LOADING is recorded before the filename is checked, so a bad request still passes
         // through it.
         this.setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME");
         // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
         long maxAgeMillis = intent.getLongExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
         if(filename != null && !"".equals(filename)) {
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // A CANCEL flag on the service, storage or expander turns any result into
            // CANCELLED_LOADING.
            if(!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(playlist != null) {
                  Intent loaded = new Intent();
                  loaded.setAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                  // playlist.
                  currentPlaylist = playlist;
                  loaded.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
                  loaded.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loaded);
                  return;
               }

               // Not cancelled but no playlist: NOT_FOUND, STALE, ERROR_LOADING or a failed load
               // still in LOADING, passed on as the status extra.
               Intent notLoaded = new Intent();
               notLoaded.setAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               notLoaded.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS", this.status.name());
               notLoaded.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(notLoaded);
               return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         // Missing or empty filename.
         this.setStatus(PlaylistStatus.ERROR_LOADING);
         this.broadcastError(filename, null);
         return;
      }

      if("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.action.EXPAND".equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);
         // Snapshot, so the expansion works on one playlist even if the static field changes.
         Playlist source = currentPlaylist;
         if(source == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         // Captured from the source so error broadcasts name the playlist even when expansion
         // yields nothing.
         String playlistId = source.id;
         // The four extras name string-array resources read below; each defaults to 0 when absent.
         int filesResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID", 0);
         int titlesResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID", 0);
         int descriptionsResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
         int trackTypesResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
         String filename = intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME");
         boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
         Playlist expanded = null;
         if(this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, source.id);
         } else {
            Resources resources = this.getResources();
            if(resources != null) {
               // Stored in the field before expanding so CANCEL or onDestroy can cancel it
               // mid-run.
               this.expander = new Playlist.PlaylistExpander(source.id, source.activityClassName);
               if(this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander currentExpander = this.expander;
                  // The expanded playlist keeps the source's asset folder, source, shuffle mode
                  // and repeat mode.
                  currentExpander.assetFolder = source.assetFolder;
                  currentExpander.source = source.source;
                  currentExpander.shuffleMode = source.shuffleMode;
                  currentExpander.repeatMode = source.repeatMode;
                  expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
               }
            }
         }

         // Cancellation during expansion wins over any result.
         if(this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         if(expanded != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the pre-expansion playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(source);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // Saving follows the broadcast, so status moves EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING.
            if(saveAfterExpanding) {
               this.savePlaylist(expanded, filename);
            }
         } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
         }

         return;
      }

      if("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.action.SAVE".equals(action)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and reports
         // the outcome.
         this.savePlaylist(currentPlaylist, intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME"));
         return;
      }

      // CANCEL gets here too because onStartCommand passes it on; its work is already done.
      if("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.action.CANCEL".equals(action)) {
         // cancellation is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits its
    * turn, so CANCEL reaches a job already running.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.renriria.rilexingmusicofflinee.Audioplayer_1578545213_653503160a_9d8de6a7e0.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.storage != null) {
               this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy.
            this.stopSelf();
         }
      }

      // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

}
