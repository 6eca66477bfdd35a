package org.midaza.lib;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A request read from an accepted socket: its method, its path and whether the connection is to
 * be kept open after the response.
 *
 * The socket's input stream is read a byte at a time, so nothing past the end of this request is
 * consumed and the next request on a kept-alive connection can be read with a new HTTPRequest.
 */
public class HTTPRequest {
    /**
     * Applies to the request line and to each header line: 8192 bytes before the LF, any CR
     * included.
     */
    private static final int MAX_LINE = 8192;
    /**
     * Exactly 100 header lines are accepted. The check runs after the blank-line test, so only a
     * 101st header throws.
     */
    private static final int MAX_HEADERS = 100;

    private Socket socket;
    private OutputStream outStr;
    private String method;
    private String path;
    private boolean keepAlive;


    /**
     * Reads the request line and the headers of the next request on the socket. Any body announced
     * by Content-Length is read and dropped.
     *
     * @throws EOFException       the connection ended before a request started
     * @throws ProtocolException  the request is malformed
     */
    public HTTPRequest(Socket socket) throws IOException {
        this.socket = socket;
        InputStream in = socket.getInputStream();
        outStr = socket.getOutputStream();

        // Empty lines before a request line are allowed (RFC 7230 3.5).
        String line;
        do {
            line = readLine(in);
            if (line == null) throw new EOFException("Connection closed");
        } while (line.isEmpty());

        // The -1 keeps empty parts, so "GET  / HTTP/1.1" splits into four parts and is rejected,
        // as is a line with a trailing space.
        String[] parts = line.split(" ", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || !parts[2].startsWith("HTTP/1.")) {
            throw new ProtocolException("Malformed request line: " + line);
        }
        method = parts[0];
        path = pathOf(parts[1]);

        // HTTP/1.1 keeps the connection unless told to close; HTTP/1.0 closes it unless told to
        // keep it.
        boolean http11 = !parts[2].equals("HTTP/1.0");
        boolean close = false;
        boolean keep = false;
        long contentLength = 0;

        for (int n = 0; ; ++n) {
            line = readLine(in);
            if (line == null) throw new EOFException("Connection closed in request headers");
            if (line.isEmpty()) break;
            if (n == MAX_HEADERS) throw new ProtocolException("Too many request headers");
            int colon = line.indexOf(':');
            // Rejects a line without a colon, and one with an empty name such as ": x".
            if (colon <= 0) throw new ProtocolException("Malformed request header: " + line);
            // Locale.ROOT keeps the default locale from changing the comparison, as a Turkish
            // locale does with "I".
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("connection")) {
                // "keep-alive, close" sets both flags, and close wins below.
                for (String token : value.split(",")) {
                    token = token.trim();
                    if (token.equalsIgnoreCase("close")) close = true;
                    else if (token.equalsIgnoreCase("keep-alive")) keep = true;
                }
            } else if (name.equals("content-length")) {
                try {
                    // A repeated Content-Length overwrites the earlier one, so the last is used.
                    contentLength = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    throw new ProtocolException("Malformed Content-Length: " + value);
                }
                if (contentLength < 0) throw new ProtocolException("Malformed Content-Length: " + value);
            } else if (name.equals("transfer-encoding")) {
                // a chunked body can't be skipped here, so the connection can't be reused
                close = true;
            }
        }

        keepAlive = !close && (http11 || keep);

        // The whole body is dropped before the constructor returns, so the next request starts
        // right after it.
        while (contentLength > 0) {
            long skipped = in.skip(contentLength);
            // skip may return 0 before the end of the stream; one read tells the end apart from a
            // pause.
            if (skipped <= 0) {
                if (in.read() == -1) throw new EOFException("Connection closed in request body");
                skipped = 1;
            }
            contentLength -= skipped;
        }
    }


    public String getMethod() {
        return method;
    }

    /**
     * The request target without its leading "/", still URL-encoded; for an absolute target
     * ("http://host/a") the part after the host.
     */
    public String getPath() {
        return path;
    }

    public boolean getKeepAlive() {
        return keepAlive;
    }

    public OutputStream getOutStr() {
        return outStr;
    }

    public Socket getSocket() {
        return socket;
    }


    private static String pathOf(String target) {
        int scheme = target.indexOf("://");
        if (scheme > 0 && target.indexOf('/') > scheme) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash == -1 ? "" : target.substring(slash);
        }
        // "/index.html" gives "index.html"; a target such as "*" is kept as it is.
        return target.startsWith("/") ? target.substring(1) : target;
    }

    // Reads a line ended by LF (an optional CR before it is dropped); null at the end of the
    // stream when no byte of the line was read.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                // Null only when the stream ends before any byte; the constructor turns it into an
                // EOFException.
                if (line.size() == 0) return null;
                throw new EOFException("Connection closed in request line");
            }
            // Checked before writing, so a line of exactly MAX_LINE bytes passes.
            if (line.size() == MAX_LINE) throw new ProtocolException("Request line too long");
            line.write(b);
        }
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes.
        String s = line.toString(StandardCharsets.ISO_8859_1);
        // Only one CR is removed, and a bare LF also ends a line.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
