/*
 * Opens a connection that follows redirects, rejects non-2xx statuses and listed MIME types, then
 * copies the body in 8 KB reads into the ".part" file. The listener gets the total size first,
 * then a progress call each time at least getChunkSize() new bytes have arrived, plus a final call
 * for any remainder; a true return stops the copy. The connection is disconnected on every exit,
 * and an IOException during the copy, a cancel or a failed rename deletes the temporary file.
 */
package com.mivorio.dev897117.app1034306;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET. The data goes to the file's path plus ".part" and is renamed to
 * the file once it is complete, so a cancelled or failed download never leaves a partial file under the real name.
 */
final class HttpDownloader {

    interface DownloadListener {
        int getChunkSize();

        void setTotalBytes(long value);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Returns the file, or null when the listener cancelled the download.
     */
    static File download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener l) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; any code outside 200 to 299, such as 304 or 404,
            // ends the download with an IOException.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the type is lower-cased, so "Text/HTML;
                // charset=utf-8" is checked as "text/html"; entries in the collection must be
                // lower-case to match.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            l.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int chunkSize = l.getChunkSize();

            final File tempFile = new File(file.getPath() + ".part");
            long progressBytes = 0;
            long reportedBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With a chunk size of 65536 and full 8192-byte reads, progress is reported
                    // every eighth read; a chunk size of 0 or less reports after every read.
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        cancelled = l.onProgress(progressBytes);
                    }
                }
            } catch (IOException e) {
                tempFile.delete();
                throw e;
            }
            // A remainder of, say, 1000 bytes past the last report still gets one final call, and
            // that call can also cancel.
            if (!cancelled && reportedBytes != progressBytes) {
                cancelled = l.onProgress(progressBytes);
            }
            if (cancelled) {
                tempFile.delete();
                return null;
            }
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("Unable to write " + file);
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
