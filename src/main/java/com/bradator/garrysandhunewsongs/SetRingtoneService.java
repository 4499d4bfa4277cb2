/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the item, folder
 * and sound-type extras and passes them to setSound, which copies the track, registers the copy
 * and makes it the default sound, in that order. Each step throws IOException when it cannot
 * finish, and the copy's content uri is returned only after the system reports it as the default.
 * Every request, successful or not, ends in exactly one local broadcast that carries the sound
 * type, plus the content uri on success.
 */
package com.bradator.garrysandhunewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to shared storage,
 * registers it with MediaStore and sets it as the default ringtone, notification or alarm sound.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM = "com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.bradator.garrysandhunewsongs.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_URI";
    public static final String BROADCAST_RINGTONE_SET = "com.bradator.garrysandhunewsongs.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.bradator.garrysandhunewsongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request without a type sets the ringtone; the type is echoed in both broadcasts so
        // receivers know which sound was handled.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            Uri ringtoneUri = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
        } catch (Exception e) {
            // Any exception, including a missing item, becomes an ERROR broadcast instead of
            // ending the service.
            Log.w(TAG, "Could not set sound", e);
            result = new Intent(BROADCAST_ERROR);
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // Receivers must list CATEGORY_DEFAULT in their intent filters, since a filter lacking an
        // intent's category does not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null) {
            throw new IOException("No audio item");
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage not mounted");
        }
        // The copy is named after the uri's last segment, e.g. songs/track.mp3 gives track.mp3,
        // and replaces any file of that name in the target directory.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        // Only the notification and alarm types get their own directories; every other value goes
        // to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        File file = new File(dir, fileName);

        // copy the track
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Asset paths are relative to the folder when one is given, e.g. folder garry and uri
            // a.mp3 open garry/a.mp3.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Connect and read time limits are 15 and 30 seconds.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Streams close and the connection drops whether or not the copy finished.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // register the file with MediaStore, replacing an older row for the same file
        String path = file.getAbsolutePath();
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An untitled track is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true and the copy is never
        // listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the external or internal audio table from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        // A null insert result means no row was created, so there is no uri to set as the default.
        if (ringtoneUri == null) {
            throw new IOException("MediaStore insert failed for " + path);
        }

        // from API 34 a uri without an audio MIME type is ignored without an error: check it took
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        // Reading the default back confirms the system actually took the new uri before success is
        // reported.
        if (!ringtoneUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("Default sound not set to " + ringtoneUri);
        }
        return ringtoneUri;
    }
}
