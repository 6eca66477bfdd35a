/*
 * Serves HTTP GET and HEAD requests by passing them to a ProxyRequestHandler built with
 * targetURLPrefix. run loops on accept and starts a daemon thread for each connection. serve reads
 * one request after another on that connection while the client keeps it alive, and answers any
 * other method with 501. All connections share one HTTPContext, while each connection gets its own
 * handler. main builds the log and the server from two arguments and runs the accept loop on its
 * own thread.
 */
package org.midaza.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.midaza.Log;
import org.midaza.core.LogImpl;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;
import org.midaza.lib.ProxyRequestHandler;

/**
 * Example: serves what is under a URL prefix over HTTP on a loopback port, one
 * ProxyRequestHandler per connection.
 *
 * Usage: ProxyServer <port, 0 for any free one> <URL prefix, e.g. file:/some/folder/>
 */
public class ProxyServer implements Runnable {
    private static final String USER_AGENT = "midaZa-ProxyServer";
    private static final int IDLE_TIMEOUT = 30000;  // ms a kept-alive connection may wait for a request

    private ServerSocket serverSocket;
    private String targetURLPrefix;
    private HTTPContext http;
    private Log log;


    public ProxyServer(int port, String targetURLPrefix, Log log) throws IOException {
        // Backlog of 50, bound to the loopback address, so only local clients can connect; with
        // port 0 the system picks a port, which getPort then reports.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.targetURLPrefix = targetURLPrefix;
        this.http = new HTTPContext(log);
        this.log = log;
    }


    public int getPort() {
        return serverSocket.getLocalPort();
    }

    // accepts connections until closed, serving each on its own thread
    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Daemon threads keep open connections from holding the JVM alive on their own.
                Thread thread = new Thread(() -> serve(socket), "ProxyServer " + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // close makes accept throw; the isClosed check keeps that expected exception out
                // of the debug log, and the loop then ends.
                if (!serverSocket.isClosed()) log.debug("ProxyServer: accept failed: " + e);
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }


    private void serve(Socket socket) {
        HTTPRequestHandler handler = new ProxyRequestHandler(http, targetURLPrefix, USER_AGENT, log);
        HTTPRequest request = null;
        try {
            // A kept-alive connection that stays idle for more than 30 seconds makes the next read
            // throw, which ends the loop through the IOException catch.
            socket.setSoTimeout(IDLE_TIMEOUT);
            // Reads at least one request, and repeats only while the request just handled asked to
            // keep the connection open.
            do {
                request = new HTTPRequest(socket);
                String method = request.getMethod();
                if (method.equals("GET") || method.equals("HEAD")) {
                    handler.processRequest(request);
                } else {
                    http.errorResponse(request, "HTTP/1.1 501 Not Implemented\r\n", "Method not supported");
                }
            } while (request.getKeepAlive());
        } catch (IOException e) {
            // the client closed the connection, went idle or sent a malformed request
            log.debug("ProxyServer: connection ended: " + e);
        } finally {
            // Once a request has been read, the handler closes the connection through it; if the
            // very first read failed, the raw socket is closed directly and any error is ignored.
            if (request != null) {
                handler.closeSocket(request);
            } else {
                try { socket.close(); } catch (IOException e) { }
            }
        }
    }


    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ProxyServer <port> <URL prefix>");
            System.exit(2);
        }
        LogImpl log = new LogImpl();
        log.setConsoleOutput(System.out);
        ProxyServer server = new ProxyServer(Integer.parseInt(args[0]), args[1], log);
        System.out.println("ProxyServer listening on 127.0.0.1:" + server.getPort());
        // run blocks here until the server socket is closed, and main never closes it.
        server.run();
    }
}
