/*
 * Starts the example proxy server on a free loopback port, serving a temporary folder, and speaks
 * raw HTTP over one socket per test, so keep-alive or close shows up in the next read. The head is
 * read byte by byte up to the blank line, which leaves the body in the stream for readBytes. One
 * test drives ProxyRequestHandler directly against an upstream that sends a short body.
 */
package org.midaza.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.midaza.core.LogImpl;
import org.midaza.example.ProxyServer;

/**
 * HTTPRequest, HTTPContext and ProxyRequestHandler through the example server on loopback.
 */
public class HTTPHandlerTest {
    /**
     * Matches a date line with an abbreviated day name, a two-digit day, an abbreviated month, a
     * four-digit year, the time and GMT.
     */
    private static final String DATE = "Date: \\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProxyServer server;
    private Socket socket;
    private byte[] data;

    @Before
    public void setUp() throws IOException {
        // Seeded with 7, so every run serves the same bytes.
        data = new byte[20000];  // more than two of the handler's 8000-byte blocks
        new Random(7).nextBytes(data);
        Files.write(new File(folder.getRoot(), "data.bin").toPath(), data);
        // Port 0 lets the server pick a free port, which getPort reads back.
        server = new ProxyServer(0, folder.getRoot().toURI().toString(), new LogImpl());
        Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
        socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
        // A response that never comes fails the read after ten seconds instead of hanging the
        // test.
        socket.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws IOException {
        socket.close();
        server.close();
    }

    @Test
    public void getSendsFileAndKeepsConnectionPerVersion() throws IOException {
        send("GET /data.bin HTTP/1.1\r\nHost: localhost\r\n\r\n");
        List<String> head = readHead();
        assertEquals("HTTP/1.1 200 OK", head.get(0));
        assertOkHeaders(head, "keep-alive");
        assertArrayEquals(data, readBytes(data.length));

        // HTTP/1.0 without a Connection header closes after the response
        send("GET /data.bin HTTP/1.0\r\n\r\n");
        head = readHead();
        assertOkHeaders(head, "close");
        assertArrayEquals(data, readBytes(data.length));
        // A read of -1 means the server closed the connection after the HTTP/1.0 response.
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    public void headSendsHeadersOnly() throws IOException {
        send("HEAD /data.bin HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n");
        List<String> head = readHead();
        assertEquals("HTTP/1.1 200 OK", head.get(0));
        assertOkHeaders(head, "keep-alive");
        // the next bytes are the next response, so no body was sent
        send("HEAD /data.bin HTTP/1.1\r\nConnection: close\r\n\r\n");
        head = readHead();
        assertOkHeaders(head, "close");
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    public void missingFileIsNotFound() throws IOException {
        assertError("GET /none.bin HTTP/1.1\r\n\r\n", "URL resource not available", "keep-alive");
    }

    @Test
    public void emptyFileIsNotFound() throws IOException {
        folder.newFile("empty.bin");
        assertError("GET /empty.bin HTTP/1.0\r\n\r\n", "URL resource contains no data", "close");
    }

    @Test
    public void resourceEndingBeforeItsLengthFailsTheRequest() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket upstream = new ServerSocket(0, 1, loopback);
             ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, listener.getLocalPort());
             Socket accepted = listener.accept()) {
            // Reads the proxied request once before answering, then announces 100 bytes, sends 10
            // and closes the socket when the try block ends.
            Thread answer = new Thread(() -> {
                try (Socket s = upstream.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789"
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                }
            });
            answer.setDaemon(true);
            answer.start();
            client.getOutputStream().write("GET /short.bin HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // The listener and client pair give HTTPRequest a real accepted socket that carries
            // the GET.
            HTTPRequest request = new HTTPRequest(accepted);
            ProxyRequestHandler handler = new ProxyRequestHandler(new HTTPContext(new LogImpl()),
                    "http://" + loopback.getHostAddress() + ":" + upstream.getLocalPort() + "/", "test", new LogImpl());
            // The body ends after 10 of the 100 announced bytes, which processRequest must report
            // as an IOException.
            assertThrows(IOException.class, () -> handler.processRequest(request));
        }
    }

    @Test
    public void urlDecodeReadsEscapesAsUtf8() {
        // %20, %2f and the UTF-8 pair %C3%A9 decode to a space, a slash and é; a plus sign stays
        // as it is.
        assertEquals("a b/c\u00e9+", HTTPContext.urlDecode("a%20b%2fc%C3%A9+", '%'));
        // A percent sign with no digits after it and an escape with non-hex digits are both kept
        // as written.
        assertEquals("100% %zz", HTTPContext.urlDecode("100% %zz", '%'));
    }


    private void assertOkHeaders(List<String> head, String connection) {
        assertTrue(head.contains("Content-Length: " + data.length));
        assertTrue(head.contains("Content-Type: application/octet-stream"));
        assertTrue(head.contains("Connection: " + connection));
        // Date must be the second line; with a size of 5, the head is the status line, Date and
        // the three headers checked above.
        assertTrue(head.get(1).matches(DATE));
        assertEquals(5, head.size());
    }

    private void assertError(String request, String message, String connection) throws IOException {
        send(request);
        List<String> head = readHead();
        assertEquals("HTTP/1.1 404 Not Found", head.get(0));
        assertTrue(head.get(1).matches(DATE));
        // A count in chars matches the count in bytes only because the messages are ASCII.
        assertTrue(head.contains("Content-Length: " + message.length()));
        assertTrue(head.contains("Connection: " + connection));
        // Content-Type must be the fourth line.
        assertTrue(head.get(3).startsWith("Content-Type: text/plain"));
        assertEquals(message, new String(readBytes(message.length()), StandardCharsets.UTF_8));
    }

    private void send(String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
    }

    private List<String> readHead() throws IOException {
        InputStream in = socket.getInputStream();
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int prev = 0, b;
        while ((b = in.read()) != -1) {
            // The '\r' was already written into the line, so it is cut off below; a bare '\n' is
            // kept as data.
            if (prev == '\r' && b == '\n') {
                String s = line.toString(StandardCharsets.ISO_8859_1);
                s = s.substring(0, s.length() - 1);
                // An empty line ends the head, and the body is left unread.
                if (s.isEmpty()) return lines;
                lines.add(s);
                line.reset();
            } else {
                line.write(b);
            }
            prev = b;
        }
        // Reached when the stream ends before the blank line.
        throw new IOException("connection closed in headers: " + lines);
    }

    private byte[] readBytes(int length) throws IOException {
        // readNBytes returns fewer bytes if the stream ends first, and the array comparison then
        // catches that.
        return socket.getInputStream().readNBytes(length);
    }
}
