package org.midaza.lib;

import java.io.IOException;

/**
 * Handles the requests read from an accepted connection, one at a time.
 */
public interface HTTPRequestHandler {

    /**
     * Writes the whole response to the request, using the HTTPContext the handler was made with.
     */
    public void processRequest(HTTPRequest httpRequest) throws IOException;

    /**
     * Closes the connection the request came from, at once if a response is being written.
     */
    public void closeSocket(HTTPRequest httpRequest);
}
