/*
 * Each request runs on the IntentService's worker thread. onHandleIntent reads the track, type and
 * asset folder from the intent, and saveTrack uses openTrack to copy the audio into a media store
 * entry. That entry's content uri becomes the system default for the type. Any IOException or
 * RuntimeException along the way becomes the error broadcast, and both broadcasts carry the type
 * back so the receiver knows which sound was meant.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4):
 * the track is copied into the shared storage folder for that sound type, entered in the media
 * store and set with RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Talvirex.duetrhomairamaoffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, so nothing is done and no broadcast is sent.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra the type defaults to ringtone. Any other int is passed on unchanged,
        // so saveTrack files an unexpected value such as 3 in the ringtones folder with all three
        // IS_ flags false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, saveTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // An intent's categories must all appear in a receiver's filter, so only receivers whose
        // filter lists CATEGORY_DEFAULT get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** An asset is read from the audio folder, a URL (http or file) from its address, else a path. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // With a folder, the asset path is relative to it: folder "tones" and uri "bell.mp3" open
        // "tones/bell.mp3".
        if (item.isAsset()) return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        // Any scheme written with "://", not only http, goes through URL.openStream; anything else
        // is opened as a local file path.
        if (item.uri.contains("://")) return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    /**
     * Copies the track into the shared folder for the sound type and returns its media store
     * entry; the entry of an earlier copy is reused. From Android 10 on the media store writes the
     * file; before, it is written at its path.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        try {
            // Type 2 goes to the notifications folder, 4 to alarms, and every other value to
            // ringtones.
            String dirType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The stored name is the last path segment of the item's uri. Two tracks with the same
            // file name from different sources therefore match the same entry, and the later copy
            // overwrites the earlier.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For types 1, 2 and 4 exactly one IS_ flag is true, and IS_MUSIC is always cleared
            // for the copy.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            String selection;
            String[] selectionArgs;
            File file = null;
            // From Android 10 the entry is matched by display name inside the type's relative
            // folder; earlier versions match it by the absolute file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType + "/");
                selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                selectionArgs = new String[]{name, dirType + "/"};
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirType);
                // When the folder is missing and cannot be created, the copy ends before the media
                // store is touched.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[]{file.getAbsolutePath()};
            }
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            // Looking up an existing entry first keeps repeated calls for the same name from
            // adding duplicate rows; only the first match is used.
            Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                cursor.close();
            }
            if (uri != null) {
                // The update rewrites title, MIME type and flags of the earlier entry. A file
                // first set as an alarm and now set as a ringtone gets IS_ALARM cleared and
                // IS_RINGTONE set.
                getContentResolver().update(uri, values, null, null);
            } else {
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) throw new IOException("Unable to add " + name + " to the media store");
            }
            // Mode "wt" truncates the existing content, so a shorter new track leaves no tail of
            // the old one. Before Android 10 the FileOutputStream truncates the file at its path
            // in the same way.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri, "wt");
            try {
                byte[] buffer = new byte[8192];
                // The loop stops at end of stream (-1); a zero-length read cannot occur with this
                // non-empty buffer.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } finally {
                // out is closed before the uri is returned, so the copy is complete when
                // RingtoneManager is pointed at it.
                out.close();
            }
            return uri;
        } finally {
            // The source stream is closed even when the media store steps or the copy throw.
            in.close();
        }
    }
}
