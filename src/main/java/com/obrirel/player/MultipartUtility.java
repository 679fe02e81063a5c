/*
 * Builds a multipart/form-data POST by writing straight to the connection's output stream. The
 * constructor opens the connection and sets the headers, and each addFormField or addFilePart call
 * appends one part that starts with the boundary line. finish writes the closing boundary, closes
 * the stream and reads the answer. Calls must come in that order, and no part can be added after
 * finish.
 */
package com.obrirel.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Posts a multipart/form-data request: text fields and files, then finish() returns the server's
 * answer, or throws when the server does not answer 200.
 */
public class MultipartUtility {

    private static final String LINE = "\r\n";
    /**
     * The boundary is dashes followed by the creation time in epoch milliseconds, fixed for this
     * instance; it must not occur inside any part's content.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream starts the request, so every request property has to be set
        // before this line.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
                + "Content-Type: text/plain; charset=" + charset + LINE + LINE + value + LINE);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + uploadFile.getName() + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE);
        // The whole file is read into memory and then written as the part's raw bytes.
        out.write(Files.readAllBytes(uploadFile.toPath()));
        write(LINE);
    }

    public String finish() throws IOException {
        // The boundary followed by "--" marks the end of the body for the server.
        write("--" + boundary + "--" + LINE);
        out.close();
        // This waits for the server's response; any status other than 200 discards the connection
        // and throws.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        // The body is decoded with the same charset used to write the request.
        try (InputStream in = connection.getInputStream()) {
            return new String(Util.readAll(in), charset);
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
