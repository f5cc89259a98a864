package com.bririrex.app.sdk.bz.usermgr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * One HTTP server on 127.0.0.1 for the tests of the server APIs. Started once, it points every
 * server prefix of ServerApiConfig at itself (the setting the app reads from its config file), so
 * it must start before ServerUrls builds its URLs. Answers are set per path; the last request's
 * method, path and body are kept.
 */
public final class LocalApiServer {
    private static LocalApiServer instance;

    private final HttpServer server;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String[]> headers = new ConcurrentHashMap<>();
    public volatile String lastMethod, lastPath, lastBody, lastCookie;

    private LocalApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String pre = "http://127.0.0.1:" + server.getAddress().getPort();
        ServerApiConfig.setServerPre(pre, pre, pre, pre, pre, pre, pre, pre, false, false);
        // the remote cameras' message broker too: no test reaches the broker the code names
        ServerApiConfig.mqttBrokerUrl = "tcp://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized LocalApiServer start() throws IOException {
        if (instance == null) {
            instance = new LocalApiServer();
        }
        return instance;
    }

    /** Answers requests to path with the given status and body. */
    public void answer(String path, int status, String body) {
        answers.put(path, new String[]{String.valueOf(status), body});
    }

    /** Adds a response header to every answer at path. */
    public void answerHeader(String path, String name, String value) {
        headers.put(path, new String[]{name, value});
    }

    /** Serves a file's bytes at path. */
    public void answerBytes(String path, byte[] data) {
        files.put(path, data);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        lastMethod = ex.getRequestMethod();
        lastPath = ex.getRequestURI().getPath();
        lastCookie = ex.getRequestHeaders().getFirst("Cookie");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        lastBody = bos.toString("UTF-8");
        String[] a = answers.get(lastPath);
        byte[] out = files.containsKey(lastPath) ? files.get(lastPath)
                : (a == null ? "" : a[1]).getBytes(StandardCharsets.UTF_8);
        int status = files.containsKey(lastPath) ? 200 : a == null ? 404 : Integer.parseInt(a[0]);
        String[] h = headers.get(lastPath);
        if (h != null) ex.getResponseHeaders().add(h[0], h[1]);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
