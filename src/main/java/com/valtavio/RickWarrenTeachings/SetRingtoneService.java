/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, an optional
 * asset folder and the ringtone type, then picks the public folder for that type and builds a file
 * name and a media-store row. It copies the audio in through open and copy and sets the result as
 * the default sound for the type. Any IOException or RuntimeException along the way turns the
 * result into an ERROR broadcast carrying the exception text. The result always goes out locally
 * with the default category, so receivers need a filter that includes it.
 */
package com.valtavio.RickWarrenTeachings;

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
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the ringtones, notifications or alarms folder, registers it with the media
 * store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sources are tried in this order: a bundled asset (under folder when one is given), then a
     * cached download whose file is still on disk, then a local path, and last a plain HTTP fetch
     * with 15-second connect and read timeouts.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The existence check covers a cache entry still marked downloaded after its file is gone;
        // such an item falls through to the later sources.
        if (cache != null && cache.isDownloaded(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        if (item.isLocalFile()) {
            // A file: URI is reduced to its path; a bare path is opened as given.
            return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        // Both streams are closed on return, also when a read or write throws, so callers hand
        // over ownership of both.
        try (InputStream in = source; OutputStream out = target) {
            byte[] buffer = new byte[16384];
            // The loop stops on the first read that returns no bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without broadcasting anything.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("com.valtavio.RickWarrenTeachings.SetRingtoneService.RINGTONE_SET");
        try {
            // Notification and alarm get their own folders; every other type, including the
            // default TYPE_RINGTONE, goes to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String path = item.url.replaceAll("[?#].*$", "");
            String ext = (path.lastIndexOf('.') > path.lastIndexOf('/')) ? path.substring(path.lastIndexOf('.')) : ".mp3";
            // An empty title is saved under the name sound.
            String title = (item.title.length() > 0) ? item.title : "sound";
            // Characters other than letters, digits, space, underscore and hyphen become
            // underscores, so the title "A/B: C" with .mp3 gives "A_B_ C.mp3".
            String name = title.replaceAll("[^A-Za-z0-9 _-]", "_") + ext;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            // The extension is looked up lowercased and without its dot; an unknown one falls back
            // to audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // For the three known types exactly one of these flags is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file, and the track is copied into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Unable to register " + name);
                }
                // The stream from openOutputStream is handed to copy, which closes it together
                // with the source.
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder is fine here; if it still cannot be made, the
                // FileOutputStream below throws and the result becomes ERROR.
                dir.mkdirs();
                // The same title gives the same name, so a later copy overwrites the earlier file,
                // which is why the old row is removed below.
                File target = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(target));
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
                // A row left from an earlier copy of the same file is replaced.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {target.getAbsolutePath()});
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Unable to register " + target);
                }
            }
            // Reached only with a registered row uri, which becomes the system default for the
            // chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent("com.valtavio.RickWarrenTeachings.SetRingtoneService.ERROR");
            result.putExtra("com.valtavio.RickWarrenTeachings.extra.ERROR_MESSAGE", e.toString());
        }
        // Both the success and the error intent get the category, matching filters built with
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
