/*
 * Serves HTTP on the loopback address from one handler: paths under /files/ stream a stored file
 * lying directly in the folder, and any other request needs a non-empty token query parameter. The
 * request is then dispatched, under a lock on the server, to the endpoint methods. Uploads are cut
 * from the multipart body by its boundary and written under a numbered name. Annexes are kept per
 * class in memory, and job drafts are kept under a classTaskId/taskId/userId/userType key. Missing
 * fields or malformed JSON raise runtime errors, which come back as errCode 10001 with HTTP 200.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Working replacement for the school server that the plug-ins talk to (it cannot be had here),
 * on the loopback address, with the endpoints the plug-ins call. Uploaded files are stored in a
 * folder and served back under /files/; annexes and job drafts are kept in memory. Every other
 * answer is JSON: an upload lists the files it stored, the rest carry state.errCode (10000 on
 * success); a request without a token is refused (HTTP 401).
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.server.SchoolServer -Dexec.args="8765 /tmp/files"
 */
public class SchoolServer {

    private static final int OK = 10000;
    private static final int BAD_REQUEST = 10001;
    private static final int NOT_FOUND = 10004;

    private final HttpServer server;
    private final File folder;
    private final String address;
    private final Map<String, List<JsonObject>> annexes = new LinkedHashMap<>();
    private final Map<String, JsonObject> drafts = new HashMap<>();
    private int nextAnnexId = 1;
    private int nextFile = 1;

    public SchoolServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SchoolServer server = new SchoolServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("school server at " + server.getAddress() + ", files in " + args[1]);
    }

    /** The base URL that a page passes as "host". */
    public String getAddress() {
        return address;
    }

    public void stop() {
        server.stop(0);
    }

    /** The annexes of a class, in their order. */
    public synchronized List<JsonObject> annexes(String classId) {
        return new ArrayList<>(annexes.getOrDefault(classId, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring("/files/".length()));
                if (!file.isFile() || !file.getParentFile().equals(folder)) {
                    send(exchange, 404, state(NOT_FOUND, "no such file"));
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
                return;
            }
            String token = query(exchange).get("token");
            if (token == null || token.isEmpty()) {
                send(exchange, 401, state(401, "token required"));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonElement answer;
            synchronized (this) {
                answer = answer(exchange, path, body);
            }
            System.out.println("school server: " + path + " -> " + answer);
            send(exchange, answer == null ? 404 : 200, answer == null ? state(NOT_FOUND, "no such endpoint") : answer);
        } catch (RuntimeException e) {
            send(exchange, 200, state(BAD_REQUEST, String.valueOf(e.getMessage())));
        }
    }

    private JsonElement answer(HttpExchange exchange, String path, byte[] body) throws IOException {
        switch (path) {
            case "/user/upload/image":
            case "/user/upload/video":
                return upload(exchange, body);
            case "/api/class/annex/save":
                return saveAnnexes(json(body).getAsJsonArray());
            case "/api/class/annex/update":
                return updateAnnexes(json(body).getAsJsonArray());
            case "/api/class/annex/delete":
                return deleteAnnexes(json(body).getAsJsonArray());
            case "/api/task/save":
                return saveTask(json(body).getAsJsonObject());
        }
        if (path.startsWith("/api/task/draft/") && path.split("/").length == 8) {
            JsonObject draft = drafts.get(path.substring("/api/task/draft/".length()));
            if (draft == null) {
                return state(NOT_FOUND, "no draft");
            }
            JsonObject answer = state(OK, "ok");
            answer.add("body", draft);
            return answer;
        }
        return null;
    }

    /** Stores each file part; the answer lists them as {url, suffix, filename, size}. */
    private JsonElement upload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return state(BAD_REQUEST, "multipart body required");
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        JsonArray stored = new JsonArray();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("filename=\"");
            if (nameAt >= 0) {
                String filename = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = (nextFile++) + "-" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(new File(folder, name).toPath(), content);
                JsonObject file = new JsonObject();
                file.addProperty("url", address + "/files/" + name);
                file.addProperty("suffix", filename.substring(filename.lastIndexOf('.') + 1));
                file.addProperty("filename", filename);
                file.addProperty("size", content.length);
                stored.add(file);
            }
            start = next;
        }
        if (stored.size() == 0) {
            return state(BAD_REQUEST, "no file");
        }
        return stored;
    }

    /** Adds annexes to their classes; the answer's body lists them as a page gets them. */
    private JsonObject saveAnnexes(JsonArray items) {
        JsonArray saved = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            require(item, "classId", "fileType", "url");
            List<JsonObject> list = annexes.computeIfAbsent(item.get("classId").getAsString(), k -> new ArrayList<>());
            JsonObject annex = new JsonObject();
            annex.addProperty("attenId", String.valueOf(nextAnnexId++));
            annex.addProperty("order", String.valueOf(list.size() + 1));
            copy(item, annex);
            list.add(annex);
            saved.add(annex);
        }
        JsonObject answer = state(OK, "ok");
        answer.add("body", saved);
        return answer;
    }

    private JsonObject updateAnnexes(JsonArray items) {
        for (JsonElement element : items) {
            find(element.getAsJsonObject());
        }
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject annex = find(item);
            copy(item, annex);
            annex.addProperty("order", item.get("order").getAsString());
        }
        for (List<JsonObject> list : annexes.values()) {
            list.sort((a, b) -> Integer.compare(a.get("order").getAsInt(), b.get("order").getAsInt()));
        }
        return state(OK, "ok");
    }

    private JsonObject deleteAnnexes(JsonArray items) {
        if (items.size() == 0) {
            return state(BAD_REQUEST, "nothing to delete");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : items) {
            found.add(find(element.getAsJsonObject()));
        }
        for (List<JsonObject> list : annexes.values()) {
            list.removeAll(found);
        }
        return state(OK, "ok");
    }

    /** Keeps the job as the draft of (classTaskId, taskId, userId, userType). */
    private JsonObject saveTask(JsonObject job) {
        require(job, "classTaskId", "taskId", "userId", "userType", "title", "action");
        JsonObject draft = new JsonObject();
        draft.addProperty("taskName", job.get("title").getAsString());
        draft.addProperty("taskContent", job.has("content") ? job.get("content").getAsString() : "");
        draft.addProperty("action", job.get("action").getAsInt());
        draft.add("attachList", job.has("attachList") ? job.get("attachList") : new JsonArray());
        drafts.put(job.get("classTaskId").getAsString() + "/" + job.get("taskId").getAsString() + "/"
                + job.get("userId").getAsString() + "/" + job.get("userType").getAsString(), draft);
        return state(OK, "ok");
    }

    /** The stored annex that an item names by annexId, or a refusal. */
    private JsonObject find(JsonObject item) {
        require(item, "annexId");
        String id = item.get("annexId").getAsString();
        for (List<JsonObject> list : annexes.values()) {
            for (JsonObject annex : list) {
                if (annex.get("attenId").getAsString().equals(id)) {
                    return annex;
                }
            }
        }
        throw new IllegalArgumentException("no annex " + id);
    }

    /** The annex fields of a save or update item, under the keys a page reads. */
    private void copy(JsonObject item, JsonObject annex) {
        String[][] keys = {{"bType", "attenBType"}, {"fileType", "attenFType"}, {"format", "attenMode"},
                {"name", "attenName"}, {"url", "attenUrl"}, {"size", "size"}, {"videoCoverUrl", "videoCoverUrl"}};
        for (String[] key : keys) {
            if (item.has(key[0]) && !item.get(key[0]).isJsonNull()) {
                annex.addProperty(key[1], item.get(key[0]).getAsString());
            }
        }
    }

    private void require(JsonObject item, String... keys) {
        for (String key : keys) {
            if (!item.has(key) || item.get(key).isJsonNull()) {
                throw new IllegalArgumentException(key + " required");
            }
        }
    }

    private JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static JsonObject state(int errCode, String errMsg) {
        JsonObject state = new JsonObject();
        state.addProperty("errCode", errCode);
        state.addProperty("errMsg", errMsg);
        JsonObject answer = new JsonObject();
        answer.add("state", state);
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
