package org.midaza.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.midaza.Log;

/**
 * Serves a request by fetching the resource at targetURLPrefix + request path
 * and writing its data to the requesting socket.
 */
public class ProxyRequestHandler implements HTTPRequestHandler {
    private HTTPContext http;
    private String targetURLPrefix;
    private String userAgent;
    private Log log;

    private volatile HTTPRequest httpRequest;  // request currently being processed, null when idle
    private volatile boolean writing;           // true while data is being written to the socket


    public ProxyRequestHandler(HTTPContext http, String targetURLPrefix, String userAgent, Log log) {
        this.http = http;
        this.targetURLPrefix = targetURLPrefix;
        this.userAgent = userAgent;
        this.log = log;
    }


    /**
     * Process a HTTPRequest by fetching the target resource and sending it as the response.
     */
    @Override
    public void processRequest(HTTPRequest httpRequest) throws IOException {
        // Only one request is handled at a time. A request that arrives while another is in
        // progress gets a 403, and the request in progress is left alone. The check and the set
        // are made under one lock, and the finally below clears the field, even on the early
        // error returns.
        synchronized (this) {
            if (this.httpRequest != null) {
                http.errorResponse(httpRequest, "HTTP/1.1 403 Forbidden\r\n", "Multiple requests not allowed");
                return;
            }
            this.httpRequest = httpRequest;
        }

        try {
            // build target URL

            String resource = httpRequest.getPath();
            final String targetURL = targetURLPrefix + resource;

            URL url;

            try {
                // Any failure to build the URI or URL, including a malformed request path, is
                // reported as 404.
                url = new URI(targetURL).toURL();
            } catch (Exception e) {
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "Incorrect URL specification");
                return;
            }

            // build URLConnection

            URLConnection connection;

            try {
                connection = url.openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
            } catch (IOException e) {
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "URL resource not available");
                return;
            }

            // validate that resource available

            int contentLength = connection.getContentLength();
            log.debug("ProxyRequestHandler: resource length is " + contentLength);
            // The length is unknown (-1) or zero, and both are refused because the header below
            // needs a positive Content-Length.
            if (contentLength <= 0) {
                try { connection.getInputStream().close(); } catch (IOException e) { }
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "URL resource contains no data");
                return;
            }

            // read data from URL and write to the socket

            InputStream inputStream;

            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n", "Unable to read data from URL resource");
                return;
            }

            try {
                inputStream = new BufferedInputStream(inputStream);

                 // send response header

                String header = "" +
                        http.dateHeader() +
                        "Content-Length: " + contentLength + "\r\n" +
                        "Content-Type: application/octet-stream\r\n" +
                        "Connection: " + (httpRequest.getKeepAlive() ? "keep-alive" : "close") + "\r\n";

                // This is checked before the status line goes out, so an interrupted thread
                // returns without writing anything to the socket.
                if (Thread.currentThread().isInterrupted()) {
                    log.debug("ProxyRequestHandler: thread interrupted");
                    return;
                }

                http.okResponse(httpRequest, "HTTP/1.1 200 OK\r\n", header);

                // HEAD gets the same headers, including Content-Length, but no body.
                if ("HEAD".equals(httpRequest.getMethod())) return;  // we only need to send the headers

                // write data to the socket

                log.debug("ProxyRequestHandler: writing data: total=" + contentLength + " from URL " + url);

                BufferedOutputStream outputStream = new BufferedOutputStream(httpRequest.getOutStr());
                byte buffer[] = new byte[8000];
                long bytesRead = 0;

                while (bytesRead < contentLength) {
                    // Each read is capped so that no more than contentLength bytes are copied. For
                    // example, a contentLength of 20000 gives reads of at most 8000, 8000 and then
                    // 4000.
                    int bytesToRead = bytesRead + buffer.length > contentLength ? (int) (contentLength - bytesRead) : buffer.length;
                    int bytesToWrite = inputStream.read(buffer, 0, bytesToRead);
                    // A resource that ends before its Content-Length ends the request as a failed one.
                    if (bytesToWrite < 0) throw new EOFException("resource ended after " + bytesRead + " of " + contentLength + " bytes");
                    // The flag is set under the same lock that closeSocket holds, so a close that
                    // arrives mid-copy sees writing as true and forces a reset.
                    synchronized (this) {
                        writing = true;
                    }

                    if (bytesRead < 240000L) log.trace("writing " + bytesToWrite + " bytes: total=" + contentLength);
                    outputStream.write(buffer, 0, bytesToWrite);  // can throw IOException for closed socket

                    bytesRead += bytesToWrite;

                    writing = false;
                }

                // BufferedOutputStream may still hold the last partial chunk, and this flush is
                // what sends it.
                outputStream.flush();
                log.debug("ProxyRequestHandler: completed writing " + contentLength + " bytes from URL " + url);
            } finally {
                writing = false;
                // Close failures are ignored so they don't replace the outcome of the copy.
                try { inputStream.close(); } catch (IOException e) { }
            }
        } finally {
            this.httpRequest = null;
        }
    }


    /**
     * Closes the socket used by the request, forcing an immediate close if data is being written.
     */
    @Override
    public synchronized void closeSocket(HTTPRequest httpRequest) {
        // This method is synchronized so it reads writing consistently with the flag set in
        // processRequest.
        Socket socket = httpRequest.getSocket();
        try {
            if (writing) {
                log.debug("ProxyRequestHandler: forced socket close: " + socket);
                // A linger of zero makes close reset the connection instead of waiting for pending
                // data to drain.
                socket.setSoLinger(true, 0);
            } else {
                log.debug("ProxyRequestHandler: closing " + socket);
            }

            socket.close();
        } catch (IOException e) {
            log.debug("ProxyRequestHandler: socket close exception: " + e);
        }
    }

}
