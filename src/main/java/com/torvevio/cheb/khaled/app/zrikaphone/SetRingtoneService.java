package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * An {@link IntentService} that makes a track the default sound of a {@link RingtoneManager}
 * type: it copies the track into the public Ringtones, Notifications or Alarms folder, adds the
 * copy to MediaStore as that kind of sound and sets it as the default. It answers with the local
 * broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file;
            if (item.isWebUrl()) {
                file = new File(dir, URLUtil.guessFileName(item.uri, null, null));
                Downloader.download(item.uri, file, null, null, null);
            } else {
                String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
                // Asset paths are relative to the playlist folder when one is set.
                if (item.isAsset() && folder != null && folder.length() > 0) path = folder + "/" + path;
                file = new File(dir, new File(path).getName());
                copy(item.isAsset() ? getAssets().open(path) : new FileInputStream(path), file);
            }
            String filePath = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A row left by an earlier copy to the same path would make the insert fail.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });
            Uri soundUri = getContentResolver().insert(table, values);
            if (soundUri == null) throw new IOException("MediaStore did not take " + filePath);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = "com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private static void copy(InputStream from, File to) throws IOException {
        try (InputStream in = from; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
