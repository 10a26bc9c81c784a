// Test helper: boots the shell as Bootstrap does, against the stand-in server started in-process,
// and types commands into it.
package stubserver;

import com.pb.spectrum.api.cli.CliContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.CommandResult;
import org.springframework.shell.core.JLineShellComponent;

public final class Shell {

    private static JLineShellComponent shell;
    private static final List<String> warnings = new ArrayList<>();

    private Shell() {
    }

    private static synchronized JLineShellComponent shell() {
        if (shell == null) {
            try {
                PlatformStubServer server = PlatformStubServer.start(0);
                System.setProperty(CliContext.SERVER_URL_PROPERTY, "http://localhost:" + server.getPort());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Logger.getLogger("").addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                        warnings.add(record.getMessage());
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            shell = new Bootstrap().getJLineShellComponent();
        }
        return shell;
    }

    /** Types a command line; gives what the command returned, or null. */
    public static String run(String command) {
        JLineShellComponent component = shell();
        warnings.clear();
        CommandResult result = component.executeCommand(command);
        if (!result.isSuccess()) {
            throw new AssertionError("command failed: " + command, result.getException());
        }
        return result.getResult() == null ? null : String.valueOf(result.getResult());
    }

    /** The warnings and errors logged while the last command ran, one a line. */
    public static String log() {
        return String.join("\n", warnings);
    }
}
