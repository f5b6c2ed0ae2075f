/*
 * Streams an HTTP response into a sibling ".part" file and renames it onto the target, so the
 * target only appears once the whole body has arrived. Before reading, download rejects non-2xx
 * codes and listed MIME types, then gives the callback the announced length. It calls onProgress
 * each time the byte count passes the next threshold, and a true return deletes the partial file.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a {@link ProgressCallback}.
 */
public final class Downloader {

    public interface ProgressCallback {
        /** Bytes that must arrive between two calls of {@link #onProgress(long)}. */
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /**
         * Gets getContentLengthLong, which is -1 when the server sends no length.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped before the check: "text/html; charset=utf-8" is compared as
            // "text/html".
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            if (callback != null) callback.setTotalBytes(connection.getContentLengthLong());
            File partFile = new File(toFile.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Without a callback this is Long.MAX_VALUE, so the report branch never runs and
                // callback is never dereferenced.
                long nextReport = callback == null ? Long.MAX_VALUE : callback.getUpdateThreshold();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    if (progress >= nextReport) {
                        // The next threshold counts from the actual progress: with threshold 10000
                        // and 8192-byte reads, reports come at 16384, then at 32768, since 26384
                        // is not reached until then.
                        nextReport = progress + callback.getUpdateThreshold();
                        if (callback.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            if (stopped) {
                partFile.delete();
            } else if (!partFile.renameTo(toFile)) {
                toFile.delete();
                if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
