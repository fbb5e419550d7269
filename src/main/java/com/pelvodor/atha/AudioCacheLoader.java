package com.pelvodor.atha;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the named file (extra FILENAME) in the app's files folder and
 * answers LOADED with FILENAME and the map (AUDIO_CACHE), or ERROR with FILENAME. A file that does
 * not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            File file = new File(getFilesDir(), filename);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    map = null;
                }
            }
        }

        Intent reply = new Intent(map != null ? "com.pelvodor.atha.AudioCacheLoader.broadcast.LOADED"
                : "com.pelvodor.atha.AudioCacheLoader.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelvodor.atha.extra.FILENAME", filename);
        if (map != null) {
            reply.putExtra("com.pelvodor.atha.extra.AUDIO_CACHE", map);
        }
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }
}
