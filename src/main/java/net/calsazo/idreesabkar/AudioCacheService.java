/*
 * Tracks cached audio downloads for one named cache file at a time and runs the download, save and
 * load work by starting separate services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their results come back as local broadcasts, which four inner receivers
 * handle; onCreate registers them and onDestroy unregisters them. The receivers update the current
 * AudioCacheMap and rebroadcast AudioCache events to the app. A static registry maps file names to
 * AudioCacheMap instances so the helper services can reach a map by name. Foreground-notification
 * state, the pending-download set and the save and change timestamps are shared by the public
 * calls and the receivers, so replies must be matched against them.
 */
package net.calsazo.idreesabkar;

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

/**
 * Implements AudioCache by delegating to the map held in cache. When no map is set, most getters
 * fall back to -1, an empty string, CacheStatus.NONE or CacheItem.empty(), and the setters do
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCache {

  /**
   * Name of the cache file the current map belongs to. It is empty until setCurrentFile runs. Each
   * download carries it, so FileDownloader replies can be told apart from replies for other files.
   */
  private String currentFileName = "";
  /**
   * When non-empty, it names a file to load once the running save replies with saved, cancelled or
   * error. loadFile clears it when it starts that file's load.
   */
  private String pendingFileName = "";
  private AudioCacheMap cache = null;
  /**
   * URIs whose downloads this service started or saw begin. Every removal sets the field back to
   * null once the set is empty, so readers must handle null, as isPendingDownload does.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Set in onCreate; every broadcast helper goes through it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * There are unsaved changes only while lastChangeTime is later than lastSaveTime. Status changes
   * and loads move lastChangeTime; only a SAVED reply moves lastSaveTime, to the time its save
   * started, so a change made while the save runs still counts.
   */
  private long lastSaveTime;
  /**
   * Wall-clock time at which startSaving launched the current save. The SAVED reply copies it into
   * lastSaveTime.
   */
  private long saveStartTime;
  private long lastChangeTime;
  /**
   * Number of downloads holding the foreground notification. Each startForegroundNotification call
   * adds one, and each terminal reply for a pending download takes one away; reaching zero saves
   * if changed and drops the notification.
   */
  private int activeDownloads;
  /**
   * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Used by loadFile to ignore a repeat request for the same file while its load runs. Every
   * loader reply for the file resets it to empty, except a stale LOADED reply.
   */
  private String loadingFileName; // File currently being loaded.
  /**
   * Used by startSaving to ignore a second save of the same file while one runs. The saver
   * receiver matches replies against it before acting.
   */
  private String savingFileName;  // File currently being saved.
  /**
   * Static so it outlives any one service instance. It is created lazily as a ConcurrentHashMap
   * because the helper services fetch maps from it by file name.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps;
  /**
   * Optional extra listener, told about each status change after the local broadcast, if it is not
   * null.
   */
  private StatusListener statusListener;

  /**
   * Capacity passed to every AudioCacheMap this service creates.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Reposts under the same notification id each time, so several downloads share one foreground
   * notification while the counter records how many are holding it.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * With a live instance, saves directly. Otherwise it starts the service with SAVE_CACHE and
   * ONLY_IF_CHANGED set, so onStartCommand saves only when hasUnsavedChanges is true.
   */
  static void saveCacheIfChanged(Context context, AudioCacheService audioCacheService) {
    if (audioCacheService != null) {
      audioCacheService.saveIfChanged();
    } else {
      Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.SAVE_CACHE", null,
          context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("net.calsazo.idreesabkar.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Ignores a null or empty name. A null cache removes the entry, and any other map replaces what
   * was registered under that name.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap cache) {
    if (fileName != null && fileName.length()>0) {
      if (audioCacheMaps==null) audioCacheMaps = new ConcurrentHashMap<>();
      if (audioCacheMaps == null) return;
      if (cache!=null) {
        audioCacheMaps.put(fileName, cache);
      } else {
        audioCacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Persists a "notfound_" flag for the file in the private "AudioCacheService" preferences. apply
   * writes it asynchronously. isNotFound reads the flag back, so mergeAndDelete skips files
   * already merged or missing.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length()>0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_"+fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map before starting the saver, so AudioCacheSaver can fetch it by name through
   * getCacheMap. saveStartTime is recorded before the start, which means changes made during the
   * save stay newer than the lastSaveTime the reply sets.
   */
  private void startSaving(String fileName, AudioCacheMap cache) {
    if (fileName!=null && fileName.length()>0 && cache!=null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, cache);
      intent.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
      savingFileName = fileName;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * When nothing is registered under the name, a fresh empty map is created and registered, and a
   * load is started; the LOADED reply later calls this again and finds the registered map. When a
   * map is already registered, it gets this service's listeners back, and with mergeCache the
   * previous in-memory items are merged into it before it becomes current.
   */
  private void switchToFile(String fileName, boolean mergeCache) {
    AudioCacheMap newCache = getCacheMap(fileName);
    if (newCache == null) {
      // In this branch mergeCache is not used, so items in the previous map are not carried into
      // the new one.
      cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cache.statusListener = statusBroadcaster;
      registerCacheMap(fileName, cache);
      loadFile(fileName);
    } else { // Previously loaded
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusBroadcaster;
      if (mergeCache && cache != null && newCache != cache) {
        newCache.mergeFrom(cache);
      }
      cache = newCache;
    }
    currentFileName = fileName;
  }

  /**
   * Reads the flag written by markNotFound; it is false for a null or empty name or a missing
   * preference.
   */
  private static boolean isNotFound(Context context, String fileName) {
    boolean retVal = false;
    if (fileName != null && fileName.length()>0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        retVal = preferences.getBoolean("notfound_"+fileName, false);
      }
    }
    return retVal;
  }

  // -------------------------------------------------------------------------------------------------------------------------------

  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap retVal = null;
    if (fileName != null && fileName.length()>0 && audioCacheMaps!=null) {
      retVal = audioCacheMaps.get(fileName);
    }
    return retVal;
  }

  // -------------------------------------------------------------------------------------------------------------------------------

  private void saveIfChanged() {

    // Saves the current map under currentFileName only when a status change or load is newer than
    // the last completed save.
    if(hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSaving(currentFileName, cache);
    }
  }

  /**
   * Sent in place of a download when the item is already on disk, so listeners get the existing
   * path.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", fromUri);
    intent.putExtra("net.calsazo.idreesabkar.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Re-registers the current map under its name before saving, so the saver reads this map and not
   * an older one. setCurrentFile calls it before switching away.
   */
  private void saveCurrent() {
    registerCacheMap(currentFileName, cache);
    saveFile(currentFileName);
  }

  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so later calls only change its text and progress. The "audio_cache"
   * channel it names is created in onCreate on Android O and later.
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
   * Always saves the current map, whatever name is given. A SAVE_CACHE intent naming another file
   * therefore writes the current items under that name.
   */
  private void saveFile(String fileName) {
    startSaving(fileName, cache);
  }

  /**
   * The set ignores a URI that is already present, so a repeated DOWNLOADING reply adds nothing.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads==null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // Cache item state and downloads
  // -------------------------------------------------------------------------------------------------------------------------------

  @Override
  public final int getProgress(String fromUri) { return cache!=null ? cache.getProgress(fromUri) : -1; }

  /**
   * Progress and status setters act on the current map and do nothing when there is none.
   */
  public final void setProgress(String fromUri, int progress) {
    if (cache!=null) {
      cache.setProgress(fromUri, progress);
    }
  }

  public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
    if (cache != null) {
      cache.setProgressAndStatus(fromUri, progress, status);
    }
  }

  public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
    if (cache!=null) {
      cache.setStatus(fromUri, status);
    }
  }

  /**
   * Plain download: no overwrite and no autoplay PendingIntent.
   */
  public final boolean download(String fromUri, boolean autoplay) {
    return downloadWithOptions(fromUri, false, autoplay, null);
  }

  /**
   * Returns true when the URI is already pending, already on disk, or a download was started. It
   * returns false for no map, a null or empty URI, or when StorageUtils forbids downloads. The
   * pending check comes first, so a repeated request neither restarts the download nor adds a
   * second count to activeDownloads.
   */
  public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPendingDownload(fromUri)) {
      return true;
    }
    if (cache!=null && (fromUri != null) && (fromUri.length() > 0)) {
      // A cached entry counts only if its file still exists; when the file is gone, it falls
      // through and downloads again.
      if (!overwrite && cache.hasFile(fromUri)) {
        String filePath = cache.getCachedPath(fromUri);
        if (new File(filePath).exists()) {
          cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
          broadcastAlreadyInCache(fromUri, filePath);
          return true;
        }
      }
      if (StorageUtils.isDownloadAllowed()) {
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        String cacheDirectory = cache.getCacheDirectory();

        File fCacheDir = new File(cacheDirectory);
        // The directory is created before the downloader runs so it can write there; mkdirs
        // returning false is not checked.
        fCacheDir.mkdirs();

        // The temp path is stored in the item before the download starts.
        String tempPath = cache.getTempPath(fromUri);
        cache.setTempPath(fromUri, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", fromUri);
        intent.putExtra("net.calsazo.idreesabkar.extra.TO_PATH", cache.getCachedPath(fromUri));
        intent.putExtra("net.calsazo.idreesabkar.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", autoplay);
        // Lets FileDownloaderReceiver compare the reply's file name with currentFileName, even if
        // the current file changes mid-download.
        intent.putExtra("net.calsazo.idreesabkar.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("net.calsazo.idreesabkar.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("net.calsazo.idreesabkar.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("net.calsazo.idreesabkar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // The shared builder's text is reset to empty because PROGRESS replies set it to the last
        // file's name. This call also counts the download in activeDownloads.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
        startService(intent);
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------------------

  public final String getCacheDirectory() {
    if (cache!=null) return cache.getCacheDirectory();
    return "";
  }

  @Override
  public final CacheItem.CacheStatus getStatus(String uri) {
    return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
  }

  /**
   * Reports a deleted file with its source URI and the path that was removed.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", fromUri);
    intent.putExtra("net.calsazo.idreesabkar.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sets the item's completion flag in the current map, if there is one.
   */
  public final void markComplete(String uri, boolean complete) {
    if (cache != null) {
      cache.setComplete(uri, complete);
    }
  }

  /**
   * Generic error with an empty FILE extra and no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A repeat request for the file already loading is ignored until a loader reply clears
   * loadingFileName. If this file was waiting in pendingFileName, it is dropped from there because
   * its load is now started.
   */
  final void loadFile(String fileName) {
    if (fileName != null && fileName.length()>0 && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingFileName)) pendingFileName = "";
    }
  }

  /**
   * The FILE extra holds whatever name is passed; deleteCachedFile passes the item URI there.
   */
  final void broadcastErrorMessage(String fileName, String message) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE", message);
    intent.putExtra("net.calsazo.idreesabkar.extra.FILE", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Loads another cache file in merge mode; the loader's reply carries MERGE_AND_DELETE back to
   * AudioCacheLoaderReceiver. It skips files flagged not found, which includes files already
   * merged, and skips the current file.
   */
  public final void mergeAndDelete(String mergeFileName) {
    if (mergeFileName.length()>0 && !isNotFound(this, mergeFileName) && !mergeFileName.equals(currentFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("net.calsazo.idreesabkar.extra.FILENAME", mergeFileName);
      intent.putExtra("net.calsazo.idreesabkar.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // <Cache content functions
  // -------------------------------------------------------------------------------------------------------------------------------

  public final boolean isInCache(String key) { return cache!=null && cache.isInCache(key); }

  /**
   * Key, path and file checks go through the current map and return false or an empty string
   * without one.
   */
  public final boolean hasCachedFile(String uri) { return cache!=null && cache.hasFile(uri); }

  public final String getCachedPath(String uri) { return cache!=null ? cache.getCachedPath(uri) : ""; }

  public final String getCacheKey(String uri) { return cache!=null ? cache.getCacheKey(uri) : ""; }

  // -------------------------------------------------------------------------------------------------------------------------------

  public final void setCurrentFile(String fileName) {
    if(fileName.length()>0) {
      if (cache!=null) {
        if (fileName.equals(currentFileName)) return;
        if (currentFileName == null || currentFileName.length()<=0) {
          switchToFile(fileName, true);
          return;
        }
        saveCurrent();
      }
      switchToFile(fileName, false);
    }
  }

  /**
   * Returns false for a null URI and while the set is null.
   */
  final boolean isPendingDownload(String fromUri) {
    return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
  }

  /**
   * Only queued or downloading items are cancelled. FileDownloader's CANCELLED reply then updates
   * the status and releases the foreground slot.
   */
  public final void cancelDownload(String uri) {
    if (cache!=null && (uri != null) && (uri.length() > 0)) {
      CacheItem.CacheStatus status = cache.getStatus(uri);
      if (status==CacheItem.CacheStatus.QUEUED || status==CacheItem.CacheStatus.DOWNLOADING) {
        Intent intent = new Intent("net.calsazo.idreesabkar.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", uri);
        intent.putExtra("net.calsazo.idreesabkar.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("net.calsazo.idreesabkar.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true once the request is accepted, even though a file that exists is deleted
   * asynchronously and may still fail. On success, or when the file is already missing, the item
   * becomes incomplete with status READY. Only the asynchronous path broadcasts DELETED or an
   * error message.
   */
  public final boolean deleteCachedFile(String fromUri) {
    if (cache !=null && (fromUri!=null) && (fromUri.length()>0) && StorageUtils.isDownloadAllowed()
        && cache.hasFile(fromUri)) {
      String filePath = cache.getCachedPath(fromUri);
      if (filePath!=null && filePath.length()>0) {
        if (new File(filePath).exists()) {
          FileDeleter fileDeleter = new FileDeleter(success -> {
            if (success) {
              cache.setComplete(fromUri, false);
              cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
              broadcastDeleted(fromUri, filePath);
            } else {
              broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
          });
          fileDeleter.execute(filePath);
        } else {
          cache.setComplete(fromUri, false);
          cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() when no map is set.
   */
  public final CacheItem getCacheItem(String uri) {
    CacheItem item;
    if (cache!=null) item = cache.getCacheItem(uri);
    else item = CacheItem.empty();
    return item;
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // Call-backs
  // -------------------------------------------------------------------------------------------------------------------------------

  private AudioCacheMap.DeleteListener deleteListener = (fromUri, path, success) -> {
    if (success) {
      broadcastDeleted(fromUri, path);
    } else {
      broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Installed on every map this service makes current. Because each status change stamps
   * lastChangeTime, hasUnsavedChanges stays true until a save that started after this change
   * completes.
   */
  private StatusListener statusBroadcaster = (key, status) -> {
    lastChangeTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.STATUS", status.name());
    intent.putExtra("net.calsazo.idreesabkar.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
    if (statusListener!=null) {
      statusListener.onStatusChanged(key, status);
    }
  };

  /**
   * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
   * finished for a file other than the current one. SAVED runs the autoplay intent and
   * rebroadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each release the download's slot only if
   * the URI is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.KEY");
        if (fromUri!=null && fromUri.length()>0) {
          String toPath = intent.getStringExtra("net.calsazo.idreesabkar.extra.PATH");
          boolean autoPlay = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
          if (autoPlay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              // Starts playback as requested with the download. A PendingIntent cancelled by its
              // owner is skipped.
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ce) {
                // Intent already cancelled.
              }
            }
          }
          // A non-pending URI was not counted in activeDownloads, so only listeners are told about
          // it.
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads!=null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            activeDownloads--;
            // Clamping at zero keeps extra replies from driving the counter negative. The last
            // download to finish triggers a save if anything changed and removes the foreground
            // notification.
            if (activeDownloads<=0) {
              activeDownloads=0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.KEY");
        if (fromUri!=null && fromUri.length()>0 && isPendingDownload(fromUri)) {
          if (pendingDownloads!=null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads<=0) {
            activeDownloads=0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.KEY");
        if (fromUri!=null && fromUri.length()>0 && isPendingDownload(fromUri)) {
          if (pendingDownloads!=null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads<=0) {
            activeDownloads=0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader replies. A reply is applied to the current map when it was started for
   * the current file or its URI is in the current map. The action checks are separate ifs, but
   * each intent has one action, so only one block runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.AUDIO_CACHE_FILENAME");
      // False for replies started under another cache file name, including ones sent before a
      // setCurrentFile switch.
      boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
      if ("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
        // Marks the URI pending, so repeated download requests return early and its later terminal
        // reply is matched.
        if (fromUri != null && fromUri.length()>0 && (isCurrent || cache.isInCache(fromUri))) {
          String toPath = intent.getStringExtra("net.calsazo.idreesabkar.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0) {
          if (isCurrent || cache.isInCache(fromUri)) {
            String toPath = intent.getStringExtra("net.calsazo.idreesabkar.extra.TO_PATH");
            cache.setComplete(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
            if (autoPlay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                  // Intent already cancelled.
                }
              }
            }
            // Read before the URI is removed, so it reflects whether this download was counted.
            // Replies for the current file count as pending even if the set was cleared.
            boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
            if (pendingDownloads!=null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            if (isPendingDownload) {
              activeDownloads--;
              if (activeDownloads<=0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download finished for another cache file is handed to AudioCacheUpdater as a
          // foreground service with all original extras, so that file's stored entry can be
          // updated. Its reply comes back to AudioCacheUpdaterReceiver. This can run in addition
          // to the block above when the URI is also in the current map.
          if (!isCurrent) {
            String toPath = intent.getStringExtra("net.calsazo.idreesabkar.extra.TO_PATH");
            if (fileName!=null && !fileName.isEmpty() && fromUri!=null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              Intent actionIntent = new Intent("net.calsazo.idreesabkar.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                actionIntent.putExtras(intent.getExtras());
              }
              actionIntent.putExtra("net.calsazo.idreesabkar.extra.AUDIO_CACHE_FILENAME", fileName);
              actionIntent.putExtra("net.calsazo.idreesabkar.extra.KEY", fromUri);
              actionIntent.putExtra("net.calsazo.idreesabkar.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, actionIntent);
            }
          }
        }
      } // Downloaded

      // Only updates the shared foreground notification; item status is not changed here.
      if ("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0 && (isCurrent || cache.isInCache(fromUri))) {
          long progress = intent.getLongExtra("net.calsazo.idreesabkar.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("net.calsazo.idreesabkar.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("net.calsazo.idreesabkar.extra.TO_PATH");
          String displayName = "";
          if (toPath != null) {
            // Shows the last path segment, split on '/' or else '\\'. For example,
            // "/x/cache/track.mp3" shows "track.mp3", and a path with no separator is shown whole.
            int pos = toPath.lastIndexOf('/');
            if (pos < 0) pos = toPath.lastIndexOf('\\');
            if (pos >= 0) { displayName = toPath.substring(pos + 1); }
            else { displayName = toPath; }
          }
          Notification notification = getNotificationBuilder()
              .setContentText(displayName)
              .setProgress((int) total, (int) progress, false)
              .build();
          // Uses the same id as startForeground, so this replaces the foreground notification
          // instead of adding another.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }  // Progress

      // Sets CANCELLED on the item and releases the slot for current-file or pending downloads.
      if ("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0 && (isCurrent || cache.isInCache(fromUri))) {
          cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          if (isCurrent || isPendingDownload(fromUri)) {
            if (pendingDownloads!=null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads<=0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }  // Cancelled

      // With a message, sends ERROR with both FILE and FROM_URI set to the URI; without one, sends
      // the generic error. The slot is then released as for other terminal replies.
      if ("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
        if (fromUri != null && fromUri.length()>0  && (isCurrent || cache.isInCache(fromUri))) {
          cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
          String error = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
          if (error!=null && error.length()>0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE", error);
            errorIntent.putExtra("net.calsazo.idreesabkar.extra.FILE", fromUri);
            errorIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", fromUri);
            broadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          if (isCurrent || isPendingDownload(fromUri)) {
            if (pendingDownloads!=null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads<=0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }  // Error
    }
  }

  /**
   * Acts only on replies for the file in savingFileName; replies for any other file are ignored.
   * Each of SAVED, CANCELLED and ERROR clears savingFileName and then starts any load waiting in
   * pendingFileName, so that load never overlaps the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.calsazo.idreesabkar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // Moves lastSaveTime to the save's start, not the reply's arrival, so changes made
          // during the save stay unsaved.
          lastSaveTime = saveStartTime;
          broadcastSaved(fileName);
          savingFileName = "";
          if (pendingFileName!=null && pendingFileName.length()>0) {
            loadFile(pendingFileName);
            pendingFileName="";
          }
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFileName!=null && pendingFileName.length()>0) {
            loadFile(pendingFileName);
            pendingFileName="";
          }
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName= "";
          if (pendingFileName!=null && pendingFileName.length()>0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  final void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", fromUri);
    intent.putExtra("net.calsazo.idreesabkar.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", fromUri);
    intent.putExtra("net.calsazo.idreesabkar.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles AudioCacheLoader replies. A normal LOADED reply for the current file makes the loaded
   * map current. In merge mode, the loaded file's map takes over as the current map and the merged
   * file is then deleted. Cancelled, not-found and error replies only clear loadingFileName,
   * except for merge requests.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        if (fileName != null && fileName.length()>0) {
          boolean mergeAndDelete = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean merged = false;
            // Merge mode expects the loader to have registered the loaded map under fileName. For
            // example, with "b" current and "a" merged, "a"'s map receives "b"'s items and is
            // registered under "b". Then file "a" is deleted, flagged not found and unregistered,
            // so a later mergeAndDelete("a") is skipped.
            if(fileName.length()>0 && !fileName.equals(currentFileName)) {
              AudioCacheMap newCache = getCacheMap(fileName);
              if (newCache!=null) {
                if (newCache != null) {
                  newCache.deleteListener = deleteListener;
                  newCache.statusListener = statusBroadcaster;
                  if (newCache != cache && cache!=null) {
                    newCache.mergeFrom(cache);
                  }
                  cache = newCache;
                  registerCacheMap(currentFileName, cache);
                }
                // getFileStreamPath resolves the name in the app's private files directory, where
                // the cache file is stored. The deletion result is not used.
                File cacheFile = getFileStreamPath(fileName);
                String filePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                  FileDeleter fileDeleter = new FileDeleter(success -> {});
                  fileDeleter.execute(filePath);
                }
                markNotFound(AudioCacheService.this, fileName);
                if(fileName.length()>0 && audioCacheMaps!=null) audioCacheMaps.remove(fileName);
                merged = true;
              }
            }
            // Stamping a change makes the next save-if-changed write the merged items under the
            // current name.
            if (merged) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else {
            // A load that finishes after the current file has changed is ignored here. Merging in
            // switchToFile folds any items collected while loading into the loaded map.
            if(fileName.equals(currentFileName)) {
              switchToFile(fileName, true);
              if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        if (fileName!=null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete && fileName!=null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Shared by saver and loader cancellations; FILENAME says which file.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent after a normal load and after a merge.
   */
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // Life cycle methods
  // -------------------------------------------------------------------------------------------------------------------------------

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Saving and loading use the current file when no FILENAME extra is given. START and SET_ITEM
    // only ensure the service is created. START_NOT_STICKY means the system does not restart the
    // service after killing it.
    String action = intent.getAction();
    if (action.equals("net.calsazo.idreesabkar.AudioCache.action.START")) {

    } else if (action.equals("net.calsazo.idreesabkar.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
      fileName = ((fileName == null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0) ? currentFileName : fileName;
      if (!intent.getBooleanExtra("net.calsazo.idreesabkar.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
        saveFile(fileName);
      }
    } else if (action.equals("net.calsazo.idreesabkar.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
      fileName = ((fileName == null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0) ? currentFileName : fileName;
      loadFile(fileName);
    } else if (action.equals("net.calsazo.idreesabkar.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT");
      downloadWithOptions(uri, overwrite, autoPlay, pendingIntent);
    } else if (action.equals("net.calsazo.idreesabkar.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
      deleteCachedFile(uri);
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }


  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
     super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Receivers go first, so no replies reach a service that is shutting down. A save started here
   * therefore finishes without this instance seeing its reply. The map's listeners are cleared
   * because the map can stay in the static registry after this service is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver!=null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver!=null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver=null;
      savingFileName="";
    }
    if (loaderReceiver!=null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver=null;
      loadingFileName = "";
    }
    if (updaterReceiver!=null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver=null;
    }
    saveIfChanged();
    if (cache!=null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  /**
   * Creates the notification channel before any download can post to it; that is needed on Android
   * O and later. The LOW importance and SECRET lock-screen setting keep download progress quiet.
   * Each receiver's filter includes CATEGORY_DEFAULT, which every broadcast built in this class
   * also adds.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel audioChannel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      audioChannel.setShowBadge(false);
      audioChannel.enableLights(false);
      audioChannel.enableVibration(false);
      notificationManager.createNotificationChannel(audioChannel);
    }

    // A fresh instance starts with an unregistered default map. It gets a file name and registry
    // entry only when setCurrentFile runs.
    if (cache==null || cache==AudioCacheMap.EMPTY ) {
      cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    cache.statusListener = statusBroadcaster;

    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS");
      filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED");
      filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) broadcastManager.registerReceiver(saverReceiver, filter);
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

} // Class end
