// Stand-in for the host's CLI API (outside code): a reply of the server with a non-2xx status.
package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response;

public class CliRESTException extends CliException {

    private final int statusCode;
    private final String serverMessage;

    public CliRESTException(int statusCode, String serverMessage) {
        super("HTTP " + statusCode + ": " + serverMessage);
        this.statusCode = statusCode;
        this.serverMessage = serverMessage;
    }

    /**
     * The reply's status, or null for a code that Response.Status does not name.
     */
    public Response.Status getStatus() {
        return Response.Status.fromStatusCode(statusCode);
    }

    /**
     * The body the server sent with the status.
     */
    public String getServerMessage() {
        return serverMessage;
    }
}
