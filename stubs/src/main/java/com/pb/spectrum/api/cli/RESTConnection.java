// Stand-in for the host's CLI API (outside code): plain HTTP calls to the platform server.
package com.pb.spectrum.api.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class RESTConnection {

    private final String serverUrl;

    public RESTConnection(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String get(String url, MediaType accept) throws CliException {
        return call("GET", url, null, null, accept);
    }

    public String post(String url, String body, MediaType contentType, MediaType accept) throws CliException {
        return call("POST", url, body, contentType, accept);
    }

    /**
     * Sends the body's text form, as for a JSONObject, with the given type both ways.
     */
    public String post(String url, Object body, MediaType type) throws CliException {
        return call("POST", url, String.valueOf(body), type, type);
    }

    public String put(String url, String body, MediaType contentType, MediaType accept) throws CliException {
        return call("PUT", url, body, contentType, accept);
    }

    public String delete(String url) throws CliException {
        return call("DELETE", url, null, null, null);
    }

    private String call(String method, String url, String body, MediaType contentType, MediaType accept)
            throws CliException {
        try {
            // Product names hold spaces, which a URL can't carry as they are.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + url.replace(" ", "%20")).openConnection();
            connection.setRequestMethod(method);
            if (accept != null) {
                connection.setRequestProperty("Accept", header(accept));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", header(contentType));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status > 299) {
                throw new CliRESTException(status, reply);
            }
            return reply;
        } catch (IOException e) {
            throw new CliException(e);
        }
    }

    /**
     * MediaType.toString() needs a JAX-RS runtime, so the header is written from its parts.
     */
    private static String header(MediaType type) {
        StringBuilder header = new StringBuilder(type.getType()).append('/').append(type.getSubtype());
        for (Map.Entry<String, String> parameter : type.getParameters().entrySet()) {
            header.append(';').append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return header.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
