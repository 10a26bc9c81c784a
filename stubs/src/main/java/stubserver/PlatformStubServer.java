// Stand-in for the platform server (outside code): a plain HTTP server on this machine that keeps
// its state in memory and serves the REST calls that the command plug-ins make.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PlatformStubServer {

    private final HttpServer server;

    private PlatformStubServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server with fresh state from the seed file on the loopback address; port 0 takes a
     * free one.
     */
    public static PlatformStubServer start(int port) throws IOException {
        JSONObject seed = loadSeed();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        DbResourceHandler dbResources = new DbResourceHandler(seed);
        server.createContext("/productapi/PlatformConfiguration", dbResources);
        server.createContext("/managers/InternationalGeocoderGLOBALRuntime", dbResources);
        server.createContext("/managers/GlobalGeocodeConfiguration", dbResources);
        server.createContext(HubHandler.PREFIX, new HubHandler());
        server.createContext(IemHandler.PREFIX, new IemHandler());
        server.createContext(ModelStoreHandler.PREFIX, new ModelStoreHandler(seed));
        server.createContext(SearchIndexHandler.PREFIX, new SearchIndexHandler(seed));
        // No executor: one thread answers every call in turn, so the handlers share no state.
        server.start();
        return new PlatformStubServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject loadSeed() throws IOException {
        try (InputStream in = PlatformStubServer.class.getResourceAsStream("seed.json")) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PlatformStubServer server = start(port);
        System.out.println("Stand-in platform server listening on http://localhost:" + server.getPort());
    }
}
