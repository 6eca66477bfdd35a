package org.midaza.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.midaza.Log;

/**
 * Writes the responses of the request handlers. Status strings and header strings are whole
 * lines, each ending in "\r\n".
 */
public class HTTPContext {
    /**
     * Locale.US keeps day and month names in English whatever the default locale. The 'GMT'
     * literal holds because dateHeader formats in UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private Log log;


    public HTTPContext(Log log) {
        this.log = log;
    }


    /**
     * Writes the status line, the handler's headers and the blank line that ends them. The body,
     * if any, is written by the handler.
     */
    public void okResponse(HTTPRequest httpRequest, String status, String headers) throws IOException {
        log.debug("HTTPContext: response " + status.trim() + " to " + httpRequest.getMethod() + " " + httpRequest.getPath());
        // ISO-8859-1 writes each char as one byte. The status and the headers must each already
        // end in "\r\n"; the "\r\n" added here is the blank line.
        write(httpRequest.getOutStr(), (status + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Writes a whole response whose body is the message as plain text. A HEAD request gets the
     * same headers without the body.
     */
    public void errorResponse(HTTPRequest httpRequest, String status, String message) throws IOException {
        log.debug("HTTPContext: response " + status.trim() + " (" + message + ") to " + httpRequest.getMethod() + " " + httpRequest.getPath());
        // Content-Length counts UTF-8 bytes, not chars: "é" adds 2.
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        String header = status +
                dateHeader() +
                "Content-Length: " + body.length + "\r\n" +
                "Content-Type: text/plain; charset=UTF-8\r\n" +
                "Connection: " + (httpRequest.getKeepAlive() ? "keep-alive" : "close") + "\r\n" +
                "\r\n";
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.writeBytes(header.getBytes(StandardCharsets.ISO_8859_1));
        // A HEAD response keeps the Content-Length of the body it leaves out.
        if (!"HEAD".equals(httpRequest.getMethod())) response.writeBytes(body);
        // Header and body go out in one write and one flush.
        write(httpRequest.getOutStr(), response.toByteArray());
    }


    /**
     * Returns a whole Date header line for the current time, e.g.
     * "Date: Tue, 03 Jun 2008 11:05:30 GMT\r\n".
     */
    public static String dateHeader() {
        return "Date: " + DATE_FORMAT.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n";
    }

    /**
     * Decodes each escape character followed by two hex digits into that byte, reading runs of
     * such bytes as UTF-8. An escape character not followed by two hex digits is kept as it is,
     * and so is "+".
     */
    public static String urlDecode(String text, char escape) {
        StringBuilder out = new StringBuilder(text.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int n = 0;
        while (n < text.length()) {
            char c = text.charAt(n);
            // "%4" at the end of the text, or "%zz", is copied as it stands.
            if (c == escape && hex(text, n + 1) >= 0 && hex(text, n + 2) >= 0) {
                // Bytes are gathered so that a character spread over several escapes decodes
                // whole: "%C3%A9" becomes "é". Bytes that aren't valid UTF-8 decode as U+FFFD.
                bytes.write(hex(text, n + 1) * 16 + hex(text, n + 2));
                n += 3;
            } else {
                if (bytes.size() > 0) {
                    out.append(bytes.toString(StandardCharsets.UTF_8));
                    bytes.reset();
                }
                out.append(c);
                ++n;
            }
        }
        if (bytes.size() > 0) out.append(bytes.toString(StandardCharsets.UTF_8));
        return out.toString();
    }


    // value of the ASCII hex digit at index, or -1 if there is none
    private static int hex(String text, int index) {
        if (index >= text.length()) return -1;
        char c = text.charAt(index);
        // Character.digit also accepts non-ASCII digits, such as fullwidth ones, which must not
        // count as hex here.
        return c < 128 ? Character.digit(c, 16) : -1;
    }

    private static void write(OutputStream outStr, byte[] data) throws IOException {
        outStr.write(data);
        outStr.flush();
    }
}
