package com.mivorio.dev897117.app1034306;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page 7.html of a live stream's server and hands the status to its listener.
 * Takes Object params: screens also start it through the raw TrackInfoTask type, which passes an Object[].
 */
final class StreamInfoTask extends TrackInfoTask<Object, TrackInfo2> {

    /** Receives the result on the UI thread. */
    interface ItemListener {

        /** info is null when the status could not be had; onError was called just before. */
        void onLoaded(TrackInfo2 info);

        /** url = the stream URI given to execute; code -1 = page not fetched, -3 = page not understood. */
        default void onError(String url, int code) {
        }
    }

    private final ItemListener listener;
    private String url;
    private int error;

    StreamInfoTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(Object... uris) {
        url = (String) uris[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // One line: current listeners, status, peak, max, unique listeners, bitrate, song title (may hold commas)
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            error = -3;
            return null;
        }
        try {
            return new TrackInfo2(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            error = -3;
            return null;
        }
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast servers send the status page only to browsers; a stalled server must not hold up later tasks.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onLoaded(info);
    }
}
