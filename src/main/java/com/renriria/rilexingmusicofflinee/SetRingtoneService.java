/*
 * Copies an audio item into the public ringtone, notification or alarm folder through the media
 * store, then makes it the device default for that type. onHandleIntent reads the item, asset
 * folder and type from extras on the worker thread, runs setRingtone, and broadcasts RINGTONE_SET,
 * or ERROR if it throws an IOException or RuntimeException. setRingtone picks the folder and media
 * flag from the type, opens the source from assets or the temp cache path, adds a media-store row
 * and copies the bytes into it.
 */
package com.renriria.rilexingmusicofflinee;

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

public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE, and any type other than notification or alarm is
        // treated as a ringtone below.
        int ringtoneType = intent.getIntExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_SET";
        try {
            setRingtone(item, folder, ringtoneType);
        } catch (IOException | RuntimeException e) {
            action = "com.renriria.rilexingmusicofflinee.SetRingtoneService.ERROR";
        }
        // The result carries no extras; receivers learn only success or failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setRingtone(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        String flag;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        // The text after the last '/', e.g. "sounds/bell.mp3" gives "bell.mp3"; with no '/' the
        // whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        InputStream in;
        // Assets open under the optional folder, e.g. folder "audio" and uri "bell.mp3" open
        // "audio/bell.mp3"; other items read their temp cache path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new FileInputStream(AudioCacheMap.EMPTY.getTempPath(item.uri));
        }
        // The MIME type is guessed from the name's extension; an unknown one falls back to
        // audio/mpeg, and an empty title falls back to the name.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(flag, true);
        Uri uri;
        OutputStream out;
        try {
            // From Android 10 the row is placed by RELATIVE_PATH and written through the content
            // resolver; earlier versions create the folder and file directly and record the
            // absolute path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store places the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // The file is only opened after the media-store insert has succeeded.
                out = uri != null ? new FileOutputStream(file) : null;
            }
            // A refused insert or an unopened stream stops before copying and ends in the ERROR
            // broadcast.
            if (uri == null || out == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            // The inner finally closes the output; the outer one closes the input on every path,
            // including a failed insert.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Runs only after both streams are closed, so the default points at the fully copied file.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
    }
}
