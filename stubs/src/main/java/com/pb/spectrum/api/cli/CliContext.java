// Stand-in for the host's CLI API (outside code): the shell's session, a Spring bean that hands
// the commands their connection to the platform server.
package com.pb.spectrum.api.cli;

public class CliContext {

    /** The system property that names the server; read on every call, so it may change at run time. */
    public static final String SERVER_URL_PROPERTY = "cli.server.url";

    public RESTConnection getConnection() {
        return new RESTConnection(System.getProperty(SERVER_URL_PROPERTY, "http://localhost:8080"));
    }
}
