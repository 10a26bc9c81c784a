// Stand-in for the host's CLI API (outside code): the checked exception its calls throw.
package com.pb.spectrum.api.cli;

public class CliException extends Exception {

    public CliException(String message) {
        super(message);
    }

    public CliException(Throwable cause) {
        super(cause);
    }
}
