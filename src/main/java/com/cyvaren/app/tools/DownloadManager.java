/*
 * Downloads a URL into a file on a new thread and sends percent progress and the final outcome to
 * the caller's main thread through a Handler. A non-200 response or any exception ends the
 * download and reaches onError instead of onDownloadCompleted.
 */
package com.cyvaren.app.tools;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    public interface DownloadListener {
        void onDownloadCompleted(File file);

        void onError(Exception e);
    }

    /** Fetches url into file off the main thread; progress and the result reach the main thread. */
    public void downloadFile(String url, File file, Context context, DownloadListener listener, ProgressBar progressBar) {
        Handler handler = new Handler(context.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                // This is -1 when the server sends no length, and progress then stays 0.
                // Otherwise, 8192 of 20000 bytes gives 8192*100/20000 = 40; the sum is done in
                // long so large files don't overflow.
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        total += count;
                        int progress = length > 0 ? (int) (total * 100 / length) : 0;
                        handler.post(() -> progressBar.setProgress(progress));
                    }
                }
                // Posted after both streams close, so the file is fully written by the time the
                // listener sees it.
                handler.post(() -> listener.onDownloadCompleted(file));
            } catch (Exception e) {
                handler.post(() -> listener.onError(e));
            }
        }).start();
    }
}
