// Stand-in for the app's API server (the real one cannot be had): an in-memory HTTP server on the
// loopback interface that does the work of every endpoint of api/CitbApi.java under /v1/: users
// with issued tokens, user resources, bundled app info / wizard / resources read from the app's
// assets, responses with numbered revisions, and PDF reports (made with Apache PDFBox).
package com.cytavex.cdmwizard.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ApiServer {
    private static final String BASE = "/v1/";
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final File assetsDir;

    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Map<String, Resource>> userResources = new HashMap<>();
    private final Map<Integer, JsonObject> responses = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> revisions = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> passwordRecoveries = Collections.synchronizedList(new ArrayList<>());
    private int nextUserId = 1;
    private int nextResponseId = 1;
    private int nextRevisionId = 1;
    private String failRequest;
    private int failStatus;

    private static final class Session {
        final int userId;
        final JsonObject token;

        Session(int userId, JsonObject token) {
            this.userId = userId;
            this.token = token;
        }
    }

    private static final class Resource {
        final byte[] data;
        final String contentType;

        Resource(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** Ends a request with the given status and an errors body. */
    private static final class Fail extends RuntimeException {
        final int status;
        final JsonArray errors = new JsonArray();

        Fail(int status, String message, String context) {
            super(message);
            this.status = status;
            add(message, context);
        }

        Fail add(String message, String context) {
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            if (context != null) {
                error.addProperty("context", context);
            }
            errors.add(error);
            return this;
        }
    }

    private ApiServer(int port, File assetsDir) throws IOException {
        this.assetsDir = assetsDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        http.createContext(BASE, this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. assetsDir is the app's assets folder. */
    public static ApiServer start(int port, File assetsDir) {
        try {
            return new ApiServer(port, assetsDir);
        } catch (IOException e) {
            throw new IllegalStateException("API server could not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    /**
     * Test hook: the next request to this method and path (e.g. "GET /v1/users", query aside)
     * answers this status with an errors body.
     */
    public synchronized void failNext(String request, int status) {
        failRequest = request;
        failStatus = status;
    }

    /** Test hook: every request received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test hook: the emails for which a password recovery was accepted. */
    public List<String> passwordRecoveries() {
        synchronized (passwordRecoveries) {
            return new ArrayList<>(passwordRecoveries);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            if ((ex.getRequestMethod() + " " + ex.getRequestURI().getPath()).equals(failRequest)) {
                failRequest = null;
                throw new Fail(failStatus, "Simulated failure", null);
            }
            String[] p = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
            switch (p[0]) {
                case "users":
                    users(ex, p);
                    break;
                case "resources":
                    expect(ex, "GET", p.length == 2);
                    File file = new File(assetsDir, "bundled_resources_release/" + p[1]);
                    if (!file.isFile()) {
                        throw new Fail(404, "No such resource", null);
                    }
                    send(ex, 200, contentTypeOf(p[1]), Files.readAllBytes(file.toPath()));
                    break;
                case "apps":
                    bundled(ex, p, "app_info.json");
                    break;
                case "wizards":
                    bundled(ex, p, "wizard.json");
                    break;
                case "responses":
                    responses(ex, p);
                    break;
                default:
                    throw new Fail(404, "Not found", null);
            }
        } catch (Fail f) {
            sendErrors(ex, f);
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException e) {
            sendErrors(ex, new Fail(400, "Malformed request: " + e.getMessage(), null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendErrors(ex, new Fail(500, "Internal error: " + e, null));
        } finally {
            ex.close();
        }
    }

    // ---- users ----

    private void users(HttpExchange ex, String[] p) throws IOException {
        String method = ex.getRequestMethod();
        if (p.length == 1 && method.equals("POST")) {
            register(ex, body(ex));
        } else if (p.length == 1 && method.equals("GET")) {
            Session session = session(ex);
            sendJson(ex, 200, userJson(users.get(session.userId), session.token));
        } else if (p.length == 1 && method.equals("PUT")) {
            Session session = session(ex);
            sendJson(ex, 200, userJson(updateUser(session.userId, body(ex)), session.token));
        } else if (p.length == 2 && p[1].equals("auth")) {
            expect(ex, "POST", true);
            Map<String, String> form = form(ex);
            JsonObject user = userByEmail(form.get("email"));
            if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                throw new Fail(401, "Wrong email or password", null);
            }
            sendJson(ex, 200, userJson(user, issueToken(user.get("id").getAsInt())));
        } else if (p.length == 2 && p[1].equals("type")) {
            expect(ex, "POST", true);
            Session session = session(ex);
            String type = string(body(ex), "type");
            int typeId = "Free".equals(type) ? 1 : "Premium".equals(type) ? 2 : 0;
            if (typeId == 0) {
                throw new Fail(422, "is unknown", "type");
            }
            JsonObject user = users.get(session.userId);
            user.add("user_type", userType(typeId, type));
            sendJson(ex, 200, userJson(user, session.token));
        } else if (p.length == 2 && p[1].equals("forgot")) {
            expect(ex, "POST", true);
            String email = string(body(ex), "email");
            if (userByEmail(email) == null) {
                throw new Fail(422, "is not registered", "email");
            }
            passwordRecoveries.add(email);
            JsonObject answer = new JsonObject();
            answer.addProperty("email", email);
            sendJson(ex, 200, answer);
        } else if (p.length == 3 && p[1].equals("resources")) {
            userResource(ex, session(ex).userId, p[2]);
        } else {
            throw new Fail(404, "Not found", null);
        }
    }

    private void register(HttpExchange ex, JsonObject in) throws IOException {
        String email = string(in, "email");
        String password = string(in, "password");
        Fail fail = null;
        if (email == null || email.trim().isEmpty()) {
            fail = new Fail(422, "is required", "email");
        } else if (userByEmail(email) != null) {
            fail = new Fail(422, "is already registered", "email");
        }
        if (password == null || password.isEmpty()) {
            fail = fail == null ? new Fail(422, "is required", "password") : fail.add("is required", "password");
        }
        if (fail != null) {
            throw fail;
        }
        int id = nextUserId++;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", string(in, "name"));
        user.addProperty("email", email.trim());
        user.addProperty("password", password);
        user.add("organisation", in.get("organisation"));
        user.add("app_id", in.get("app_id"));
        user.addProperty("communications_opt_in", in.has("communications_opt_in") && in.get("communications_opt_in").getAsBoolean());
        user.add("user_type", userType(1, "Free"));
        users.put(id, user);
        sendJson(ex, 200, userJson(user, issueToken(id)));
    }

    private JsonObject updateUser(int id, JsonObject in) {
        JsonObject user = users.get(id);
        String email = string(in, "email");
        if (email != null) {
            JsonObject owner = userByEmail(email);
            if (email.trim().isEmpty()) {
                throw new Fail(422, "is required", "email");
            } else if (owner != null && owner != user) {
                throw new Fail(422, "is already registered", "email");
            }
            user.addProperty("email", email.trim());
        }
        String password = string(in, "password");
        if (password != null && !password.isEmpty()) {
            user.addProperty("password", password);
        }
        for (String key : new String[]{"name", "organisation", "communications_opt_in"}) {
            if (in.has(key)) {
                user.add(key, in.get(key));
            }
        }
        return user;
    }

    private void userResource(HttpExchange ex, int userId, String tag) throws IOException {
        Map<String, Resource> stored = userResources.computeIfAbsent(userId, k -> new HashMap<>());
        String method = ex.getRequestMethod();
        if (method.equals("POST")) {
            Resource resource = multipartPart(ex, "resource");
            stored.put(tag, resource);
            JsonObject answer = new JsonObject();
            answer.addProperty("tag", tag);
            answer.addProperty("size", resource.data.length);
            sendJson(ex, 200, answer);
            return;
        }
        Resource resource = stored.get(tag);
        if (resource == null) {
            throw new Fail(404, "No such user resource", null);
        }
        if (method.equals("GET")) {
            send(ex, 200, resource.contentType, resource.data);
        } else if (method.equals("DELETE")) {
            stored.remove(tag);
            sendJson(ex, 200, new JsonObject());
        } else {
            throw new Fail(405, "Method not allowed", null);
        }
    }

    private JsonObject issueToken(int userId) {
        JsonObject token = new JsonObject();
        token.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        token.addProperty("expires", nowSeconds() + TOKEN_LIFETIME_SECONDS);
        sessions.put(token.get("token").getAsString(), new Session(userId, token));
        return token;
    }

    /** The session of the user token sent as the Authorization value, or 401. */
    private Session session(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        Session session = authorization == null ? null : sessions.get(authorization);
        if (session == null || session.token.get("expires").getAsLong() <= nowSeconds() || !users.containsKey(session.userId)) {
            throw new Fail(401, "Invalid or expired user token", null);
        }
        return session;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (email != null && user.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject userJson(JsonObject stored, JsonObject token) {
        JsonObject out = stored.deepCopy();
        out.remove("password");
        out.add("user_token", token);
        return out;
    }

    private static JsonObject userType(int id, String label) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("label", label);
        return type;
    }

    // ---- app info and wizard ----

    private void bundled(HttpExchange ex, String[] p, String fileName) throws IOException {
        expect(ex, "GET", p.length == 2);
        JsonObject bundled = bundledJson(fileName);
        if (bundled == null || bundled.get("id").getAsInt() != Integer.parseInt(p[1])) {
            throw new Fail(404, "Not found", null);
        }
        sendJson(ex, 200, bundled);
    }

    private JsonObject bundledJson(String fileName) throws IOException {
        File file = new File(assetsDir, "bundled_info_release/" + fileName);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    // ---- responses ----

    private void responses(HttpExchange ex, String[] p) throws IOException {
        int userId = session(ex).userId;
        String method = ex.getRequestMethod();
        if (p.length == 1 && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject response : responses.values()) {
                if (response.get("user_id").getAsInt() == userId) {
                    list.add(responseJson(response));
                }
            }
            sendJson(ex, 200, list);
        } else if (p.length == 1 && method.equals("POST")) {
            JsonObject in = wrapper(ex);
            JsonObject response = new JsonObject();
            response.addProperty("id", nextResponseId++);
            response.addProperty("user_id", userId);
            response.add("wizard_id", in.get("wizard_id"));
            response.addProperty("created", nowSeconds());
            response.add("response_revisions", new JsonArray());
            responses.put(response.get("id").getAsInt(), response);
            sendJson(ex, 200, responseJson(addRevision(response, in)));
        } else if (p.length >= 3 && p[1].equals("revisions")) {
            JsonObject revision = revisions.get(Integer.parseInt(p[2]));
            if (revision == null || ownResponse(revision.get("response_id").getAsInt(), userId) == null) {
                throw new Fail(404, "No such revision", null);
            }
            if (p.length == 3) {
                expect(ex, "GET", true);
                sendJson(ex, 200, revision);
            } else {
                expect(ex, "GET", p.length == 4 && p[3].equals("report"));
                byte[] pdf = report(revision);
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report_" + p[2] + ".pdf\"");
                send(ex, 200, "application/pdf", pdf);
            }
        } else if (p.length == 2) {
            JsonObject response = ownResponse(Integer.parseInt(p[1]), userId);
            if (response == null) {
                throw new Fail(404, "No such response", null);
            }
            if (method.equals("GET")) {
                sendJson(ex, 200, responseJson(response));
            } else if (method.equals("PUT")) {
                sendJson(ex, 200, responseJson(addRevision(response, wrapper(ex))));
            } else if (method.equals("DELETE")) {
                for (JsonElement revision : response.getAsJsonArray("response_revisions")) {
                    revisions.remove(revision.getAsInt());
                }
                responses.remove(response.get("id").getAsInt());
                sendJson(ex, 200, new JsonObject());
            } else {
                throw new Fail(405, "Method not allowed", null);
            }
        } else {
            throw new Fail(404, "Not found", null);
        }
    }

    private JsonObject wrapper(HttpExchange ex) throws IOException {
        JsonObject in = body(ex);
        Fail fail = null;
        if (!in.has("wizard_id") || in.get("wizard_id").isJsonNull()) {
            fail = new Fail(422, "is required", "wizard_id");
        }
        if (!in.has("question_responses") || !in.get("question_responses").isJsonArray()) {
            fail = fail == null ? new Fail(422, "is required", "question_responses") : fail.add("is required", "question_responses");
        }
        if (fail != null) {
            throw fail;
        }
        return in;
    }

    private JsonObject ownResponse(int id, int userId) {
        JsonObject response = responses.get(id);
        return response != null && response.get("user_id").getAsInt() == userId ? response : null;
    }

    /** Adds a revision; its modified time is kept after the previous one so the newest sorts last. */
    private JsonObject addRevision(JsonObject response, JsonObject in) throws IOException {
        JsonArray ids = response.getAsJsonArray("response_revisions");
        long modified = nowSeconds();
        if (ids.size() > 0) {
            modified = Math.max(modified, revisions.get(ids.get(ids.size() - 1).getAsInt()).get("modified").getAsLong() + 1);
        }
        JsonObject revision = new JsonObject();
        revision.addProperty("id", nextRevisionId++);
        revision.add("wizard_revision", in.get("wizard_revision"));
        revision.add("response_id", response.get("id"));
        revision.addProperty("created", modified);
        revision.addProperty("modified", modified);
        revision.add("question_responses", in.get("question_responses"));
        revisions.put(revision.get("id").getAsInt(), revision);
        ids.add(revision.get("id"));
        response.addProperty("modified", modified);
        response.addProperty("name", responseName(revision.getAsJsonArray("question_responses")));
        return response;
    }

    /** The name is the answer to the question whose ref the wizard's "name" gives, as the app titles drafts. */
    private String responseName(JsonArray answers) throws IOException {
        JsonObject wizard = bundledJson("wizard.json");
        String nameRef = wizard == null ? null : string(wizard, "name");
        for (JsonElement answer : answers) {
            JsonObject response = answer.getAsJsonObject();
            JsonArray contents = response.getAsJsonArray("responses");
            if (nameRef != null && nameRef.equals(string(response, "ref")) && contents != null && contents.size() > 0) {
                return string(contents.get(0).getAsJsonObject(), "value");
            }
        }
        return null;
    }

    private JsonObject responseJson(JsonObject response) {
        JsonObject out = response.deepCopy();
        JsonArray summaries = new JsonArray();
        for (JsonElement id : response.getAsJsonArray("response_revisions")) {
            JsonObject summary = revisions.get(id.getAsInt()).deepCopy();
            summary.remove("question_responses");
            summaries.add(summary);
        }
        out.add("response_revisions", summaries);
        return out;
    }

    // ---- report ----

    private byte[] report(JsonObject revision) throws IOException {
        JsonObject response = responses.get(revision.get("response_id").getAsInt());
        String name = responseName(revision.getAsJsonArray("question_responses"));
        List<String> lines = new ArrayList<>();
        lines.add("Report " + revision.get("id").getAsInt() + (name != null ? ": " + name : ""));
        lines.add("Wizard " + string(response, "wizard_id") + " revision " + string(revision, "wizard_revision")
                + ", saved " + formatDate(revision.get("modified").getAsLong()));
        lines.add("");
        for (JsonElement element : revision.getAsJsonArray("question_responses")) {
            JsonObject answer = element.getAsJsonObject();
            lines.add(string(answer, "ref") + ":");
            JsonArray contents = answer.getAsJsonArray("responses");
            for (int i = 0; contents != null && i < contents.size(); i++) {
                lines.add("    " + contentText(contents.get(i).getAsJsonObject()));
            }
        }
        if (System.getProperty("pdfbox.fontcache") == null) {
            // PDFBox caches its font scan; keep that cache out of the user's home folder.
            System.setProperty("pdfbox.fontcache", System.getProperty("java.io.tmpdir"));
        }
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = PDType1Font.HELVETICA;
            PDPageContentStream stream = null;
            float y = 0;
            for (String line : wrap(lines, 95)) {
                if (stream == null || y < 50) {
                    if (stream != null) {
                        stream.endText();
                        stream.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    stream = new PDPageContentStream(document, page);
                    stream.beginText();
                    stream.setFont(font, 11);
                    stream.setLeading(14);
                    y = page.getMediaBox().getHeight() - 50;
                    stream.newLineAtOffset(50, y);
                }
                stream.showText(encodable(font, line));
                stream.newLine();
                y -= 14;
            }
            stream.endText();
            stream.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** One answer as text: "label: value", the label, the value, or the table rows. */
    private static String contentText(JsonObject content) {
        String type = string(content, "type");
        boolean date = "Date".equals(type) || "MultipleLabelDate".equals(type);
        String value = null;
        if (content.has("value")) {
            JsonElement v = content.get("value");
            value = v.isJsonNull() ? "unknown" : date ? formatDate(v.getAsLong()) : v.getAsString();
        }
        String label = string(content, "label");
        if (content.has("fields")) {
            List<String> rows = new ArrayList<>();
            for (JsonElement row : content.getAsJsonArray("fields")) {
                List<String> cells = new ArrayList<>();
                for (Map.Entry<String, JsonElement> cell : row.getAsJsonObject().entrySet()) {
                    cells.add(cell.getKey() + ": " + (cell.getValue().isJsonNull() ? "" : cell.getValue().getAsString()));
                }
                rows.add(String.join(", ", cells));
            }
            return String.join(" | ", rows);
        }
        if (label != null && value != null) {
            return label + ": " + value;
        }
        return label != null ? label : value != null ? value : "";
    }

    private static List<String> wrap(List<String> lines, int width) {
        List<String> out = new ArrayList<>();
        for (String text : lines) {
            String indent = text.startsWith(" ") ? "    " : "";
            for (String line : text.trim().split("\r?\n", -1)) {
                line = indent + line;
                while (line.length() > width) {
                    int cut = line.lastIndexOf(' ', width);
                    cut = cut <= indent.length() ? width : cut;
                    out.add(line.substring(0, cut));
                    line = indent + "    " + line.substring(cut).trim();
                }
                out.add(line);
            }
        }
        return out;
    }

    /** Characters the standard font cannot show become '?'. */
    private static String encodable(PDType1Font font, String line) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            String c = String.valueOf(line.charAt(i));
            try {
                font.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static String formatDate(long unixSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(unixSeconds * 1000));
    }

    // ---- HTTP helpers ----

    private static void expect(HttpExchange ex, String method, boolean pathMatches) {
        if (!pathMatches) {
            throw new Fail(404, "Not found", null);
        }
        if (!ex.getRequestMethod().equals(method)) {
            throw new Fail(405, "Method not allowed", null);
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        JsonObject body = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null) {
            throw new Fail(400, "A JSON object body is required", null);
        }
        return body;
    }

    private static String string(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                form.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The named part of a multipart/form-data body, or 422 when it is absent. */
    private static Resource multipartPart(HttpExchange ex, String name) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || b < 0) {
            throw new Fail(400, "A multipart body is required", null);
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        // Prefixing CRLF lets the first delimiter match the same way as the later ones.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase(Locale.US).contains("name=\"" + name + "\"")) {
                String partType = "application/octet-stream";
                for (String header : headers.split("\r\n")) {
                    if (header.toLowerCase(Locale.US).startsWith("content-type:")) {
                        partType = header.substring(13).trim();
                    }
                }
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(data, headersEnd + 4, content, 0, content.length);
                return new Resource(content, partType);
            }
            at = next;
        }
        throw new Fail(422, "is required", name);
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String contentTypeOf(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }

    private static void sendErrors(HttpExchange ex, Fail fail) throws IOException {
        JsonObject body = new JsonObject();
        body.add("errors", fail.errors);
        sendJson(ex, fail.status, body);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
