/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and type from the extras, open picks the source stream, and copy writes it into a
 * new public file whose MediaStore row carries the type's flag. RingtoneManager then makes that
 * row the default. Every request ends in exactly one local broadcast, RINGTONE_SET or ERROR, with
 * the DEFAULT category.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (a RingtoneManager type): copies the asset
 * (under AUDIO_FOLDER), cached file or local file to the public Ringtones, Notifications or Alarms
 * directory, listed in MediaStore with the matching flag, and sets it as the default. Replies
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and of both reply actions.
     */
    private static final String PREFIX = "net.calsazo.idreesabkar.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Alarm and notification get their own directories; any other type, TYPE_ALL included,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Stays ERROR unless every step through setActualDefaultRingtoneUri succeeds.
        String reply = "ERROR";
        // try-with-resources closes the source on every path, failures included.
        try (InputStream in = open(item, folder)) {
            // The stored file keeps the source's last path segment; for example, "sounds/bell.mp3"
            // becomes "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // Falls back to the file name when the item has no title.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type comes from the name's extension; for example, "mp3" gives audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // Each flag is true only for its own type, so a type outside the three sets none of
            // them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // The row is inserted before writing because openOutputStream needs its uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public directory.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                // Before Q the file is written first and only then listed with its DATA path, so
                // the row points at a complete file.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the directory cannot be made, FileOutputStream throws and the reply is ERROR.
                dir.mkdirs();
                // A file of the same name in that directory is overwritten.
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Runs last, so the default changes only after the copy and the insert have finished.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Reached on an IOException or any RuntimeException, and the reply stays ERROR.
            e.printStackTrace();
        }
        // Sent after the try on every path, so a listener hears back once per request.
        Intent result = new Intent(PREFIX + reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The asset (under folder), the cached copy of a remote item, or the file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // folder prefixes the asset path: folder "sounds" and uri "bell.mp3" open
            // "sounds/bell.mp3". Without a folder, the uri itself is the asset path.
            return getAssets().open(folder != null ? folder + "/" + item.uri : item.uri);
        }
        // A remote item uses its cached copy only when the shared map exists and holds a file for
        // it.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isRemote() && cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getCachedPath(item.uri));
        }
        // Anything else is opened as a local path. A remote item without a cached file fails here
        // with FileNotFoundException, giving ERROR.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read may fill only part of the buffer, so just n bytes are written; -1 marks the end of
        // the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
