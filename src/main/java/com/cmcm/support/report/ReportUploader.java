/*
 * Sends one batch of cached record files to a URL and reports the outcome to a ReportListener.
 * upload puts the product values in an encoded query string, writes format, header and every file
 * as one UTF-8 body, and deletes the files only after a 200 answer. readLines is the shared text
 * reader, also used for class-path resources.
 */
package com.cmcm.support.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts cached record files to a collection server: the format, the public data header and the
 * record lines, one POST for all the files.
 */
public class ReportUploader {
    private final int timeout;
    private final ReportListener listener;

    public ReportUploader(int timeout, ReportListener listener) {
        this.timeout = timeout;
        this.listener = listener;
    }

    /**
     * Returns the number of files sent, which are deleted, or -1 when the server did not answer
     * 200; the files then stay.
     */
    public int upload(String url, File[] files, String format, String header, String productId,
                      String appVersion, String channelId, String productKey) {
        HttpURLConnection conn = null;
        try {
            // URLEncoder uses form encoding: a space becomes '+', and '&' or '=' inside a value is
            // escaped.
            String query = "?productId=" + URLEncoder.encode(productId, "UTF-8")
                    + "&appVersion=" + URLEncoder.encode(appVersion, "UTF-8")
                    + "&channelId=" + URLEncoder.encode(channelId, "UTF-8")
                    + "&productKey=" + URLEncoder.encode(productKey, "UTF-8");
            conn = (HttpURLConnection) new URL(url + query).openConnection();
            // The same timeout, in ms, bounds the connect and each read; 0 means no limit.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (Writer out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                // The format text ends in '\n', as readLines returns it, so the header starts its
                // own line and the record lines follow.
                out.write(format);
                out.write(header + "\n");
                for (File file : files) {
                    out.write(readLines(new FileInputStream(file)));
                }
            }
            int status = conn.getResponseCode();
            // Any other status, including other 2xx codes, counts as a failure and leaves every
            // file cached.
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onFail(new ReportFailure(status, "server answered " + status));
                return -1;
            }
            // Files are deleted only after the whole body has been accepted.
            for (File file : files) {
                file.delete();
            }
            listener.onSuccess(files.length, null);
            return files.length;
        } catch (IOException e) {
            // A failure to connect, write, read a file or get a status ends here with status -1,
            // and the files stay.
            listener.onFail(new ReportFailure(-1, e.toString()));
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The stream's text, each line ending with '\n'. Closes the stream.
     */
    public static String readLines(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            // readLine drops the line ending and one '\n' is added back, so "\r\n" endings become
            // '\n', a last line without a newline gains one, and an empty stream gives "".
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
