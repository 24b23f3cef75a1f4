/*
 * Stands in for the Google Drive v3 server, which can't be had here. It serves, over HTTP on
 * 127.0.0.1, the calls that the real Drive client (google-api-services-drive) makes for the app's
 * cloud sync: list files with a query (q, spaces, orderBy, pageSize), create a folder or a file
 * with its content (resumable upload), download a file's content (alt=media) and delete a file.
 * Files are held in memory for as long as the server runs. The client is pointed at it by the
 * system property comicscreen.drive.rootUrl, set to rootUrl().
 */
package drive;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    static final String APP_DATA = "appDataFolder";
    static final String FOLDER = "application/vnd.google-apps.folder";

    /** A file or folder as Drive keeps it. */
    static final class Entry {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        long createdTime;
        long modifiedTime;
        boolean trashed;
        String space;
        byte[] content = new byte[0];
    }

    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private int nextId = 1;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL for the Drive client, ending in a slash. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    list(exchange, params);
                } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                    Entry entry = create(body(exchange), new byte[0]);
                    send(exchange, 200, json(entry));
                } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                    startUpload(exchange);
                } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
                    finishUpload(exchange, params);
                } else if (path.startsWith("/drive/v3/files/")) {
                    file(exchange, path.substring("/drive/v3/files/".length()), params, method);
                } else {
                    error(exchange, 404, "Not found: " + method + " " + path);
                }
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> params) throws IOException {
        String spaces = params.getOrDefault("spaces", "drive");
        Query q = new Query(params.getOrDefault("q", ""));
        List<Entry> found = new ArrayList<>();
        for (Entry entry : files.values()) {
            if (spaces.contains(entry.space) && q.matches(entry)) {
                found.add(entry);
            }
        }
        String orderBy = params.get("orderBy");
        if (orderBy != null) {
            // Only the first key decides: any orderBy not starting with modifiedTime sorts by
            // name, while Drive takes a comma-separated list of keys such as folder or
            // createdTime.
            Comparator<Entry> order = orderBy.startsWith("modifiedTime")
                    ? Comparator.comparingLong(e -> e.modifiedTime)
                    : Comparator.comparing(e -> e.name);
            found.sort(orderBy.endsWith(" desc") ? order.reversed() : order);
        }
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "100"));
        JsonArray array = new JsonArray();
        // The first pageSize matches go out with no nextPageToken, so a caller can never reach the
        // rest, unlike Drive, which pages on with a token.
        for (Entry entry : found.subList(0, Math.min(pageSize, found.size()))) {
            array.add(json(entry));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", array);
        send(exchange, 200, result);
    }

    /**
     * uploadType is never read, so any POST here opens a resumable session, while Drive also takes
     * media and multipart uploads in a single request.
     */
    private void startUpload(HttpExchange exchange) throws IOException {
        String uploadId = "u" + nextId++;
        uploads.put(uploadId, body(exchange));
        exchange.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    private void finishUpload(HttpExchange exchange, Map<String, String> params) throws IOException {
        byte[] metadata = uploads.remove(params.get("upload_id"));
        if (metadata == null) {
            error(exchange, 404, "No such upload");
            return;
        }
        Entry entry = create(metadata, body(exchange));
        send(exchange, 200, json(entry));
    }

    private void file(HttpExchange exchange, String id, Map<String, String> params, String method) throws IOException {
        Entry entry = files.get(id);
        if (entry == null) {
            error(exchange, 404, "File not found: " + id);
        } else if (method.equals("DELETE")) {
            // Only this entry is removed; its children keep the deleted parent id and stay listed,
            // while Drive also deletes a deleted folder's descendants.
            files.remove(id);
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("GET") && "media".equals(params.get("alt"))) {
            exchange.sendResponseHeaders(200, entry.content.length == 0 ? -1 : entry.content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(entry.content);
            }
        } else if (method.equals("GET")) {
            send(exchange, 200, json(entry));
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    /** Makes a file from its JSON metadata; a parent in the app data folder puts it in that space. */
    private Entry create(byte[] metadata, byte[] content) {
        JsonObject meta = gson.fromJson(new String(metadata, StandardCharsets.UTF_8), JsonObject.class);
        Entry entry = new Entry();
        entry.id = "f" + nextId++;
        entry.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        entry.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
        entry.space = "drive";
        if (meta.has("parents")) {
            for (JsonElement parent : meta.getAsJsonArray("parents")) {
                String parentId = parent.getAsString();
                Entry folder = files.get(parentId);
                if (!parentId.equals(APP_DATA) && (folder == null || !FOLDER.equals(folder.mimeType))) {
                    // Through handle's catch this becomes a 400, where Drive answers a missing
                    // parent with 404.
                    throw new IllegalArgumentException("File not found: " + parentId);
                }
                if (parentId.equals(APP_DATA) || folder.space.equals(APP_DATA)) {
                    entry.space = APP_DATA;
                }
                entry.parents.add(parentId);
            }
        }
        entry.createdTime = System.currentTimeMillis();
        entry.modifiedTime = meta.has("modifiedTime")
                ? DateTime.parseRfc3339(meta.get("modifiedTime").getAsString()).getValue()
                : entry.createdTime;
        entry.content = content;
        files.put(entry.id, entry);
        return entry;
    }

    /**
     * The fields parameter is never read, so every response carries all of these, while Drive v3
     * returns only kind, id, name and mimeType unless fields asks for more.
     */
    private JsonObject json(Entry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("kind", "drive#file");
        object.addProperty("id", entry.id);
        object.addProperty("name", entry.name);
        object.addProperty("mimeType", entry.mimeType);
        JsonArray parents = new JsonArray();
        entry.parents.forEach(parents::add);
        object.add("parents", parents);
        object.addProperty("createdTime", new DateTime(entry.createdTime).toStringRfc3339());
        object.addProperty("modifiedTime", new DateTime(entry.modifiedTime).toStringRfc3339());
        object.addProperty("size", String.valueOf(entry.content.length));
        object.addProperty("trashed", entry.trashed);
        return object;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void send(HttpExchange exchange, int status, JsonObject object) throws IOException {
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", status);
        detail.addProperty("message", message);
        JsonObject object = new JsonObject();
        object.add("error", detail);
        send(exchange, status, object);
    }
}
