/*
 * Fetches a stream server's status page on a background call, decodes it as UTF-8, strips its HTML
 * and splits it into a LookupResult. The result, or null on any failure, is passed to the handler
 * in onPostExecute.
 */
package com.galvotor.djbadliar;

import android.support.v4.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page of a live stream's server. The page is at the server's
 * root: the stream "http://host:8000/stream" has it at "http://host:8000/7.html". Its body is one
 * line of seven comma-separated values, the last one the song title, which may hold commas.
 * Execute with the stream URI; the handler gets null when the page cannot be read or is not such
 * a line.
 */
public class MetadataLoadTask extends TrackInfoLoader<String, LookupResult> {
    private final TrackInfoLoadHandler handler;

    public MetadataLoadTask(TrackInfoLoadHandler handler) {
        this.handler = handler;
    }

    @Override
    protected LookupResult doInBackground(String... uris) {
        try {
            // Resolving the absolute path "/7.html" against the stream URL keeps the scheme, host
            // and port but replaces the path and drops any query.
            URL url = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A SHOUTcast v1 server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // read() closes the input stream, and the finally block then disconnects, so both
                // are released even when parsing fails.
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Network errors, including a malformed stream URI, end here, and the handler then
            // receives null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        // The handler receives every result, including null, so it must handle failure itself.
        handler.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reads to the end of the stream into memory and then decodes the bytes as UTF-8 in
            // one step.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's text without its tags (entities decoded), as a result; null if it is no status line. */
    private static LookupResult parse(String html) {
        // The tags are removed before splitting. For example, "<body>3,1,10,100,2,128,Song, Part
        // 2</body>" gives values[0] "3" and values[6] "Song, Part 2", because a limit of 7 leaves
        // later commas in the title.
        String[] values = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                .trim().split(",", 7);
        // A page with fewer than six commas is not a status line, so it yields null.
        if (values.length < 7) {
            return null;
        }
        try {
            return new LookupResult(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
