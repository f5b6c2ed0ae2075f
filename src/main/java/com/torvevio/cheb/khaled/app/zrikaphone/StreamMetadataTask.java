package com.torvevio.cheb.khaled.app.zrikaphone;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's {@link StreamInfo} from its server's status page, {@code /7.html} at the
 * stream's host and port.
 */
public class StreamMetadataTask extends MetadataLoadTask<String> {

    public StreamMetadataTask(TaskListener listener) {
        super(listener);
    }

    /**
     * The page's text holds, comma-separated: current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate and the song title, which may hold commas itself.
     * Example: "12,1,30,100,9,128,Song A".
     */
    @Override
    protected StreamInfo load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        String body;
        try {
            // The server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            connection.disconnect();
        }
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length < 7) throw new IOException("Unreadable status page " + page + ": " + body);
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Unreadable status page " + page + ": " + body, e);
        }
        info.streamTitle = fields[6];
        return info;
    }
}
