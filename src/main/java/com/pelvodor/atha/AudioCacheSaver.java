/*
 * Runs on the IntentService worker thread and writes the map with AudioCacheMap.writeTo into a
 * file under getFilesDir(). It then broadcasts SAVED or ERROR, limited to this app's package,
 * carrying back the filename it was given.
 */
package com.pelvodor.atha;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given (extra AUDIO_CACHE) to the named file (extra FILENAME)
 * in the app's files folder, and answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.pelvodor.atha.extra.AUDIO_CACHE");

        boolean saved = false;
        // A missing or empty filename, or no map, skips the write and answers ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            try {
                // FileOutputStream replaces any existing file of that name.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(getFilesDir(), filename))));
                try {
                    map.writeTo(out);
                } finally {
                    // Closing also flushes the buffer; if close throws, saved stays false.
                    out.close();
                }
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }

        Intent reply = new Intent(saved ? "com.pelvodor.atha.AudioCacheSaver.broadcast.SAVED"
                : "com.pelvodor.atha.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelvodor.atha.extra.FILENAME", filename);
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }
}
