/*
 * Downloads an HTTP resource into a local file on the IntentService worker thread, one queued
 * request after another, and reports each outcome as a broadcast limited to this app.
 * onStartCommand runs before a request is queued and marks a cancelled URI in the shared
 * synchronized set. onHandleIntent checks that mark before it connects and again after every read.
 * The three broadcast helpers build every outgoing intent, so all of them carry FROM_URI and the
 * app's package.
 */
package com.pelvodor.atha;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action is seen in onStartCommand, while the worker
 * thread may still be busy with the download it is meant to stop.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.pelvodor.atha.FileDownloader.action.CANCEL";

    // URIs whose downloads, running or queued before the CANCEL, are to stop. The CANCEL request
    // itself reaches onHandleIntent after them and clears its URI again.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check guards against a missing intent. Adding the mark here, before super
        // queues the CANCEL, lets a download already running on the worker thread see it at its
        // next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark means a new request for the same URI, queued after this CANCEL,
            // downloads normally.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.pelvodor.atha.extra.TO_PATH");
        // Both extras must be non-empty; fromUri may still be null in the resulting ERROR
        // broadcast.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, "No source or target for the download");
            return;
        }
        // A request queued before the CANCEL is refused here without connecting.
        if (cancelled.contains(fromUri)) {
            broadcast("CANCELLED", fromUri);
            return;
        }

        Intent downloading = broadcastIntent("DOWNLOADING", fromUri);
        // DOWNLOADING carries the target path so receivers can note where the file will be
        // written.
        downloading.putExtra("com.pelvodor.atha.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        File outFile = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout surfaces as an IOException and ends in the catch below as an ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.pelvodor.atha.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails. A 404, for example, gives "HTTP 404" followed by
            // the server's reason phrase.
            if (code < 200 || code >= 300) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.pelvodor.atha.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Parameters are dropped before the comparison, so "audio/mpeg; charset=x" is
                // matched as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(fromUri, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            File folder = outFile.getParentFile();
            // mkdirs runs only when the folder is missing, so an existing folder never causes an
            // error.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                broadcastError(fromUri, "Cannot create folder " + folder);
                return;
            }

            boolean complete = true;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(outFile);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read of up to 16384 bytes, so a cancel takes effect
                        // within one buffer.
                        if (cancelled.contains(fromUri)) {
                            complete = false;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            if (!complete) {
                // The partial file is removed so no truncated download is left at the target path.
                outFile.delete();
                broadcast("CANCELLED", fromUri);
                return;
            }
            Intent downloaded = broadcastIntent("DOWNLOADED", fromUri);
            downloaded.putExtra("com.pelvodor.atha.extra.TO_PATH", toPath);
            // AUTOPLAY is copied from the request so the receiver can decide whether to play.
            downloaded.putExtra("com.pelvodor.atha.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.pelvodor.atha.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);

        } catch (IOException | RuntimeException e) {
            // Removes whatever was written; the file may not exist if the failure came before
            // writing.
            outFile.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            // Runs on every path, including the early returns after the connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(String name, String fromUri) {
        Intent intent = new Intent("com.pelvodor.atha.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        return intent;
    }

    private void broadcast(String name, String fromUri) {
        sendBroadcast(broadcastIntent(name, fromUri));
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = broadcastIntent("ERROR", fromUri);
        intent.putExtra("com.pelvodor.atha.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
