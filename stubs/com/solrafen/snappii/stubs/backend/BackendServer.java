// Stand-in for the app's backend server (RequestProcessor.ashx, the files it serves) and, on the same loopback port,
// for the Google hosts the app calls; AWS (S3, STS, DynamoDB) answers on the next port (8643).
// Started in-process: BackendServer.start(8642), or its main().
// Requests: POST /RequestProcessor.ashx with a multipart body whose `request` field is the Encryptor ciphertext of
// the query (answered URL-encoded and encrypted), file parts kept; or a plain GET (registerForNotification, coupon
// scan URLs). Errors: non-200 with <error><code>N</code><message>text</message></error>.
package com.solrafen.snappii.stubs.backend;

import com.google.common.io.ByteStreams;
import com.solrafen.snappii.stubs.backend.BackendCommands.BackendError;
import com.solrafen.snappii.stubs.backend.BackendCommands.Upload;
import com.solrafen.snappii.utils.Encryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

public class BackendServer {

    public static final int DEFAULT_PORT = 8642;

    private static HttpServer server;

    /** An answer: status, content type, body and extra headers. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port) and its AWS endpoint on the port after it, seeded
     * from stubs/backend/data (or the directory named by the system property snappii.backend.data), and returns the
     * bound port. Starting it again returns the port of the running one, also when that one was started by another
     * class loader of this JVM (each Robolectric sandbox loads its own copy of this class).
     */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            File dataDir = new File(System.getProperty("snappii.backend.data", "stubs/backend/data"));
            final BackendStore store = new BackendStore(dataDir);
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (answersAsStandIn(port)) {
                    return port;
                }
                throw e;
            }
            final ServerSocket aws;
            try {
                aws = new ServerSocket(http.getAddress().getPort() + 1, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                http.stop(0);
                throw e;
            }
            String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
            final BackendCommands commands = new BackendCommands(store, baseUrl);
            final OutsideHosts outside = new OutsideHosts(store);
            http.createContext("/RequestProcessor.ashx", new Handler(store) {
                @Override
                Reply answer(HttpExchange exchange, byte[] body) throws IOException {
                    return processRequest(commands, exchange, body);
                }
            });
            http.createContext("/files/", new Handler(store) {
                @Override
                Reply answer(HttpExchange exchange, byte[] body) throws IOException {
                    BackendStore.StoredFile file = store.file(exchange.getRequestURI().getPath().substring(7));
                    return file == null ? text(404, "No such file") : new Reply(200, file.contentType, file.data);
                }
            });
            http.createContext("/oauth/authorize", new Handler(store) {
                @Override
                Reply answer(HttpExchange exchange, byte[] body) {
                    try {
                        String page = commands.authorize(query(exchange).get("state"));
                        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(BackendStore.UTF_8));
                    } catch (BackendError e) {
                        return text(e.httpCode, e.getMessage());
                    }
                }
            });
            http.createContext("/maps/api/", new Handler(store) {
                @Override
                Reply answer(HttpExchange exchange, byte[] body) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/maps/api/place/nearbysearch/json")) {
                        return outside.nearbySearch(query(exchange));
                    } else if (path.equals("/maps/api/place/details/json")) {
                        return outside.placeDetails(query(exchange));
                    } else if (path.equals("/maps/api/staticmap")) {
                        return outside.staticMap(query(exchange));
                    }
                    return text(404, "Not found");
                }
            });
            http.createContext("/ajax/services/search/web", new Handler(store) {
                @Override
                Reply answer(HttpExchange exchange, byte[] body) {
                    return outside.webSearch(query(exchange));
                }
            });
            http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return daemon("backend-stand-in", runnable);
                }
            }));
            http.start();
            server = http;
            daemon("backend-stand-in-aws", new Runnable() {
                @Override
                public void run() {
                    acceptAws(aws, store, outside);
                }
            }).start();
        }
        return server.getAddress().getPort();
    }

    /** Whether the port answers a RequestProcessor.ashx call without cmd as the stand-in does. */
    private static boolean answersAsStandIn(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/RequestProcessor.ashx").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            if (connection.getResponseCode() != 400) {
                return false;
            }
            String body = new String(ByteStreams.toByteArray(connection.getErrorStream()), BackendStore.UTF_8);
            return body.contains("<error><code>" + BackendCommands.MISSING_PARAMETER + "</code>");
        } catch (IOException e) {
            return false;
        }
    }

    private static Thread daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * The AWS endpoint (the port after the backend's): a plain HTTP/1.1 loop, since the S3 client reads the header
     * name "ETag" exactly as AWS writes it and com.sun.net.httpserver rewrites header names ("Etag").
     */
    private static void acceptAws(ServerSocket aws, final Object lock, final OutsideHosts outside) {
        while (true) {
            final Socket socket;
            try {
                socket = aws.accept();
            } catch (IOException e) {
                return;
            }
            daemon("backend-stand-in-aws-connection", new Runnable() {
                @Override
                public void run() {
                    try {
                        serveAws(socket, lock, outside);
                    } catch (IOException e) {
                        // the client went away
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                            // closed already
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * One plain HTTP port answers S3, STS and DynamoDB alike, with outside.aws choosing by method
     * and path, whereas AWS serves each of these over HTTPS on a host of its own.
     */
    private static void serveAws(Socket socket, Object lock, OutsideHosts outside) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        String requestLine;
        while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(BackendStore.UTF_8));
                out.flush();
            }
            byte[] body = new byte[headers.containsKey("content-length")
                    ? Integer.parseInt(headers.get("content-length")) : 0];
            ByteStreams.readFully(in, body);
            // The query string is cut off before outside.aws sees the request, so S3 sub-resource
            // and listing parameters such as ?uploads or ?list-type=2 are ignored here, unlike S3,
            // which acts on them.
            String path = parts[1].contains("?") ? parts[1].substring(0, parts[1].indexOf('?')) : parts[1];
            Reply reply;
            try {
                synchronized (lock) {
                    reply = outside.aws(parts[0], path, headers, body);
                }
            } catch (RuntimeException e) {
                reply = text(500, "The server failed: " + e);
            }
            StringBuilder status = new StringBuilder("HTTP/1.1 ").append(reply.status).append(" ")
                    .append(reply.status < 300 ? "OK" : "Error").append("\r\nContent-Type: ")
                    .append(reply.contentType).append("\r\nContent-Length: ").append(reply.body.length).append("\r\n");
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                status.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(status.append("\r\n").toString().getBytes(BackendStore.UTF_8));
            if (!"HEAD".equals(parts[0])) {
                out.write(reply.body);
            }
            out.flush();
            if ("close".equalsIgnoreCase(headers.get("connection"))) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /** The start command: java ... com.solrafen.snappii.stubs.backend.BackendServer [port]. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port);
    }

    /** Reads the body, answers under the store's lock, writes the reply. */
    private abstract static class Handler implements HttpHandler {
        private final Object lock;

        Handler(Object lock) {
            this.lock = lock;
        }

        abstract Reply answer(HttpExchange exchange, byte[] body) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
                Reply reply;
                try {
                    synchronized (lock) {
                        reply = answer(exchange, body);
                    }
                } catch (RuntimeException e) {
                    reply = errorXml(new BackendError(500, 500, "The server failed: " + e));
                }
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
                for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                    exchange.getResponseHeaders().set(header.getKey(), header.getValue());
                }
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
                if (!head && reply.body.length > 0) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply.body);
                    out.close();
                }
            } finally {
                exchange.close();
            }
        }
    }

    /**
     * The params of a RequestProcessor.ashx call: the URL query, the text parts of a multipart (or urlencoded) body,
     * and the decrypted `request` field; answered encrypted when the request came encrypted.
     */
    private static Reply processRequest(BackendCommands commands, HttpExchange exchange, byte[] body)
            throws IOException {
        Map<String, String> params = query(exchange);
        Map<String, Upload> uploads = new HashMap<String, Upload>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, params, uploads);
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseQuery(new String(body, BackendStore.UTF_8)));
        }
        boolean encrypted = params.containsKey("request");
        try {
            if (encrypted) {
                String query;
                try {
                    query = Encryptor.decryptToString(params.remove("request"));
                } catch (IllegalArgumentException e) {
                    throw new BackendError(400, BackendCommands.BAD_REQUEST, "The request cannot be read");
                }
                params.putAll(parseQuery(query));
            }
            String answer = commands.run(params, uploads);
            if (!encrypted) {
                return new Reply(200, "text/plain; charset=UTF-8", answer.getBytes(BackendStore.UTF_8));
            }
            String sealed;
            if ("true".equals(params.get("useCompression"))) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write(answer.getBytes(BackendStore.UTF_8));
                gzip.close();
                sealed = Encryptor.encrypt(zipped.toByteArray());
            } else {
                sealed = Encryptor.Encrypt(answer);
            }
            return new Reply(200, "text/plain; charset=UTF-8", URLEncoder.encode(sealed, "UTF-8")
                    .getBytes(BackendStore.UTF_8));
        } catch (BackendError e) {
            return errorXml(e);
        }
    }

    private static Reply errorXml(BackendError e) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><error><code>" + e.code + "</code><message>"
                + BackendCommands.escape(e.getMessage()) + "</message></error>";
        return new Reply(e.httpCode, "text/xml; charset=utf-8", xml.getBytes(BackendStore.UTF_8));
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(BackendStore.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw == null ? new LinkedHashMap<String, String>() : parseQuery(raw);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                params.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    /** multipart/form-data: parts with a filename become uploads, the others text params. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
            Map<String, Upload> uploads) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            if (part.trim().startsWith("boundary=")) {
                boundary = part.trim().substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(BackendStore.UTF_8);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(BackendStore.UTF_8), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, BackendStore.UTF_8);
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName != null) {
                uploads.put(name, new Upload(fileName, content));
            } else if (name != null) {
                String charset = "UTF-8";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.US).startsWith("content-type:") && line.contains("charset=")) {
                        charset = line.substring(line.indexOf("charset=") + 8).trim();
                    }
                }
                params.put(name, new String(content, Charset.forName(charset)));
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                for (String part : line.split(";")) {
                    String trimmed = part.trim();
                    if (trimmed.startsWith(name + "=")) {
                        return trimmed.substring(name.length() + 1).replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
