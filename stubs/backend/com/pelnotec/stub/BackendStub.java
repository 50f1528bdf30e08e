/*
 * Stand-in for the PelnoTec backend, which can't be had here: a small HTTP server that does the
 * work of its object, user, file and notification managers in memory, for the calls the SDK
 * makes. Every API reply is HTTP 200 with the outcome as {"response": {"code", "message"}}, using
 * the codes of PelnoTecStatus (1000 is success). Start it with a port as its argument; it listens
 * on 127.0.0.1.
 */
package com.pelnotec.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    static final int OKAY = 1000;
    static final int APP_ID_DOESNT_EXIST = 1404;
    static final int ERROR_WRITING_OBJECT = 1020;
    static final int OBJECT_DOESNT_EXIST = 1024;
    static final int NO_FILES_UPLOADED = 4005;
    static final int NULL_PARAM = 10;

    /** Tables the backend always has; they hold its own records. */
    static final String[] SYSTEM_TABLES = {"user", "role", "permission"};

    static class Table {
        String id = newId();
        String name;
        JsonArray columns = new JsonArray();
        Map<String, JsonObject> rows = new LinkedHashMap<String, JsonObject>();
    }

    static class User {
        String objectId = newId();
        String userId;
        String email;
        String password;
        JsonArray profile = new JsonArray();
    }

    static class Team {
        String objectId = newId();
        String teamName;
        String owner;
        Set<String> members = new LinkedHashSet<String>();
    }

    static class StoredFile {
        String name;
        byte[] bytes;
        String description;
    }

    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new LinkedHashMap<String, String>();
    private final Map<String, Team> teams = new LinkedHashMap<String, Team>();
    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private final Map<String, String> devices = new LinkedHashMap<String, String>();
    private final List<String> alerts = new ArrayList<String>();
    private final List<String> passwordResets = new ArrayList<String>();
    private int requests;

    private HttpServer server;

    /** Starts a stand-in on 127.0.0.1; port 0 takes a free one. */
    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + stub.url());
    }

    /** The base url to give the SDK as the system property pelnotec.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // What the stand-in holds, for a look from outside.
    public synchronized Set<String> devices() {
        return new LinkedHashSet<String>(devices.keySet());
    }

    public synchronized List<String> alerts() {
        return new ArrayList<String>(alerts);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(passwordResets);
    }

    public synchronized JsonObject table(String name) {
        Table table = tables.get(name);
        return table == null ? null : describe(table);
    }

    /** Forgets everything it holds. */
    public synchronized void reset() {
        tables.clear();
        users.clear();
        sessions.clear();
        teams.clear();
        files.clear();
        devices.clear();
        alerts.clear();
        passwordResets.clear();
    }

    /** How many requests have reached the stand-in. */
    public synchronized int requests() {
        return requests;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8").substring(1);
        byte[] body = read(exchange.getRequestBody());
        if (path.startsWith("filemanager/files/")) {
            serveFile(exchange, path.substring("filemanager/files/".length()));
            return;
        }
        JsonObject reply;
        if (isEmpty(exchange.getRequestHeaders().getFirst("X-Pelnotec-Application-Key"))
                || isEmpty(exchange.getRequestHeaders().getFirst("X-Pelnotec-Environment-Key"))) {
            reply = status(APP_ID_DOESNT_EXIST, "Application or environment key missing.");
        } else {
            String session = exchange.getRequestHeaders().getFirst("X-Pelnotec-SessionToken-Key");
            User user = session == null ? null : users.get(sessions.get(session));
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonObject params = new JsonObject();
            if (body.length > 0 && contentType != null && contentType.startsWith("application/json")) {
                params = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            try {
                reply = route(exchange, path, params, user, body, contentType);
            } catch (RuntimeException e) {
                reply = status(ERROR_WRITING_OBJECT, "Bad request: " + e);
            }
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject route(HttpExchange exchange, String path, JsonObject params, User user,
            byte[] body, String contentType) {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");
        String call = parts.length > 3 ? parts[2] + "/" + parts[3] : "";
        String arg = parts.length > 4 ? parts[4] : null;
        switch (parts[0] + " " + method + " " + call) {
            case "objectmanager PUT object/create": return createObject(params);
            case "objectmanager PUT object/update": return updateObject(params);
            case "objectmanager POST object/delete": return deleteObject(params);
            case "objectmanager POST object/get": return getObject(params);
            case "objectmanager POST object/getAll": return getAll(params);
            case "objectmanager GET object/getCount": return getCount(arg);
            case "objectmanager PUT object/table":
                return "create".equals(arg) ? createTable(params) : updateTable(params);
            case "objectmanager POST object/getTableByName": return getTableByName(arg);
            case "objectmanager DELETE object/table": return deleteTable(parts[5]);
            case "objectmanager DELETE object/column": return deleteColumn(parts[5], parts[6]);
            case "objectmanager POST object/tables": return tableList();
            case "usermanager PUT user/createUser": return createUser(params);
            case "usermanager POST user/login": return login(params);
            case "usermanager GET user/getUser": return getUser(user);
            case "usermanager PUT user/updateUser": return updateUser(user, params);
            case "usermanager POST user/resetPassword": return resetPassword(arg);
            case "usermanager PUT user/createTeam": return createTeam(user, params);
            case "usermanager DELETE user/deleteTeam": return deleteTeam(arg);
            case "usermanager GET user/getAllTeams": return allTeams();
            case "usermanager PUT user/assignMemberToTeam": return changeMember(params, true);
            case "usermanager PUT user/removeMemberFromTeam": return changeMember(params, false);
            case "usermanager POST user/removeMembersFromTeam": return removeAllMembers(user);
            case "usermanager GET user/getMyTeamMembers": return teamMembers(arg);
            case "usermanager GET user/getTeam": return getTeam(arg);
            case "filemanager PUT file/upload":
                return upload(exchange, user, body, contentType);
            case "filemanager GET file/getAppFileStorage": return fileStorage();
            case "notificationmanager POST alert/subscribe": return subscribe(params);
            case "notificationmanager POST alert/unsubscribe": return unsubscribe(params);
            case "notificationmanager POST alert/alertYourDevices": return alert(params);
            default: return status(ERROR_WRITING_OBJECT, "No such call: " + method + " " + path);
        }
    }

    // ---- objects

    private JsonObject createObject(JsonObject params) {
        String name = params.get("table").getAsString();
        Table table = tables.get(name);
        if (table == null) {
            table = new Table();
            table.name = name;
            tables.put(name, table);
        }
        JsonObject stored = params.has("data") ? params.getAsJsonObject("data").deepCopy() : new JsonObject();
        String id = newId();
        stored.addProperty("objectId", id);
        table.rows.put(id, stored);
        JsonObject reply = status(OKAY, "Object created.");
        reply.add("object", stored);
        return reply;
    }

    private JsonObject updateObject(JsonObject params) {
        JsonObject stored = row(params.get("table").getAsString(), params.get("objectId").getAsString());
        if (stored == null) {
            return status(OBJECT_DOESNT_EXIST, "This object doesn't exist.");
        }
        for (Map.Entry<String, JsonElement> field : params.getAsJsonObject("data").entrySet()) {
            stored.add(field.getKey(), field.getValue());
        }
        return status(OKAY, "Object updated.");
    }

    private JsonObject deleteObject(JsonObject params) {
        Table table = tables.get(params.get("table").getAsString());
        if (table == null || table.rows.remove(params.get("objectId").getAsString()) == null) {
            return status(OBJECT_DOESNT_EXIST, "This object doesn't exist.");
        }
        return status(OKAY, "Object deleted.");
    }

    private JsonObject getObject(JsonObject params) {
        JsonObject stored = row(params.get("table").getAsString(), params.get("id").getAsString());
        if (stored == null) {
            return status(OBJECT_DOESNT_EXIST, "This object doesn't exist.");
        }
        JsonObject reply = status(OKAY, "Object found.");
        reply.add("object", stored);
        return reply;
    }

    private JsonObject row(String tableName, String id) {
        Table table = tables.get(tableName);
        return table == null ? null : table.rows.get(id);
    }

    private JsonObject getAll(JsonObject params) {
        Table table = tables.get(params.get("table").getAsString());
        if (table == null) {
            return status(OBJECT_DOESNT_EXIST, "No such table.");
        }
        JsonObject criteria = params.has("criteria") ? params.getAsJsonObject("criteria") : new JsonObject();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject stored : table.rows.values()) {
            if (matches(stored, criteria)) {
                found.add(stored);
            }
        }
        if (params.has("order")) {
            final JsonObject order = params.getAsJsonObject("order");
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    for (Map.Entry<String, JsonElement> key : order.entrySet()) {
                        Integer c = compareValues(a.get(key.getKey()), b.get(key.getKey()));
                        if (c != null && c != 0) {
                            return key.getValue().getAsInt() < 0 ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        int skip = params.has("skip") ? Math.max(0, params.get("skip").getAsInt()) : 0;
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 0;
        JsonArray page = new JsonArray();
        for (int i = skip; i < found.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(found.get(i));
        }
        JsonObject reply = status(OKAY, "Objects found.");
        reply.add("object", page);
        return reply;
    }

    private JsonObject getCount(String tableName) {
        Table table = tables.get(tableName);
        if (table == null) {
            return status(OBJECT_DOESNT_EXIST, "No such table.");
        }
        JsonObject reply = status(OKAY, "Objects counted.");
        reply.addProperty("object", table.rows.size());
        return reply;
    }

    /** Mongo-style criteria: field values, $gt, $gte, $lt, $lte, $ne, $in, $nin, $regex, $or, $and. */
    static boolean matches(JsonObject stored, JsonObject criteria) {
        for (Map.Entry<String, JsonElement> entry : criteria.entrySet()) {
            String key = entry.getKey();
            JsonElement wanted = entry.getValue();
            if (key.equals("$or") || key.equals("$and")) {
                boolean any = false;
                boolean all = true;
                for (JsonElement part : wanted.getAsJsonArray()) {
                    boolean match = matches(stored, part.getAsJsonObject());
                    any |= match;
                    all &= match;
                }
                if (key.equals("$or") ? !any : !all) {
                    return false;
                }
            } else if (!matchesField(stored.get(key), wanted)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesField(JsonElement value, JsonElement wanted) {
        if (!wanted.isJsonObject() || wanted.getAsJsonObject().size() == 0
                || !wanted.getAsJsonObject().keySet().iterator().next().startsWith("$")) {
            return sameValue(value, wanted);
        }
        for (Map.Entry<String, JsonElement> op : wanted.getAsJsonObject().entrySet()) {
            JsonElement operand = op.getValue();
            Integer c = compareValues(value, operand);
            boolean ok;
            switch (op.getKey()) {
                case "$gt": ok = c != null && c > 0; break;
                case "$gte": ok = c != null && c >= 0; break;
                case "$lt": ok = c != null && c < 0; break;
                case "$lte": ok = c != null && c <= 0; break;
                case "$ne": ok = !sameValue(value, operand); break;
                case "$in": ok = contains(operand.getAsJsonArray(), value); break;
                case "$nin": ok = !contains(operand.getAsJsonArray(), value); break;
                case "$regex":
                    ok = value != null && value.isJsonPrimitive() && Pattern.compile(operand.getAsString())
                            .matcher(value.getAsString()).find();
                    break;
                default: throw new IllegalArgumentException("Unknown operator " + op.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JsonArray values, JsonElement value) {
        for (JsonElement candidate : values) {
            if (sameValue(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static boolean sameValue(JsonElement a, JsonElement b) {
        if (isNumber(a) && isNumber(b)) {
            return a.getAsDouble() == b.getAsDouble();
        }
        return a == null ? b == null || b.isJsonNull() : a.equals(b);
    }

    /** Numbers compare as numbers, strings as text; anything else doesn't compare (null). */
    private static Integer compareValues(JsonElement a, JsonElement b) {
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive()
                && a.getAsJsonPrimitive().isString() && b.getAsJsonPrimitive().isString()) {
            return a.getAsString().compareTo(b.getAsString());
        }
        return null;
    }

    // ---- tables

    private JsonObject createTable(JsonObject params) {
        String name = params.get("name").getAsString();
        if (name.isEmpty() || tables.containsKey(name)) {
            return status(ERROR_WRITING_OBJECT, "The table exists already or has no name.");
        }
        Table table = new Table();
        table.name = name;
        addColumns(table, params.getAsJsonArray("columns"));
        tables.put(name, table);
        return status(OKAY, "Table created.");
    }

    private JsonObject updateTable(JsonObject params) {
        Table table = tableById(params.get("id").getAsString());
        if (table == null) {
            return status(OBJECT_DOESNT_EXIST, "No such table.");
        }
        addColumns(table, params.getAsJsonArray("columns"));
        return status(OKAY, "Table updated.");
    }

    private static void addColumns(Table table, JsonArray columns) {
        for (JsonElement element : columns) {
            JsonObject column = element.getAsJsonObject().deepCopy();
            if (column.get("name").getAsString().isEmpty()) {
                continue;
            }
            column.addProperty("id", newId());
            table.columns.add(column);
        }
    }

    private Table tableById(String id) {
        for (Table table : tables.values()) {
            if (table.id.equals(id)) {
                return table;
            }
        }
        return null;
    }

    private static JsonObject describe(Table table) {
        JsonObject description = new JsonObject();
        description.addProperty("id", table.id);
        description.addProperty("name", table.name);
        description.add("columns", table.columns.deepCopy());
        return description;
    }

    private JsonObject getTableByName(String name) {
        Table table = tables.get(name);
        if (table == null) {
            return status(OBJECT_DOESNT_EXIST, "No such table.");
        }
        JsonObject reply = status(OKAY, "Table found.");
        reply.add("table", describe(table));
        return reply;
    }

    private JsonObject deleteTable(String id) {
        Table table = tableById(id);
        if (table == null) {
            return status(OBJECT_DOESNT_EXIST, "No such table.");
        }
        tables.remove(table.name);
        return status(OKAY, "Table deleted.");
    }

    private JsonObject deleteColumn(String tableId, String columnId) {
        Table table = tableById(tableId);
        if (table != null) {
            for (int i = 0; i < table.columns.size(); i++) {
                if (table.columns.get(i).getAsJsonObject().get("id").getAsString().equals(columnId)) {
                    table.columns.remove(i);
                    return status(OKAY, "Column deleted.");
                }
            }
        }
        return status(OBJECT_DOESNT_EXIST, "No such column.");
    }

    private JsonObject tableList() {
        JsonArray names = new JsonArray();
        List<String> all = new ArrayList<String>();
        Collections.addAll(all, SYSTEM_TABLES);
        all.addAll(tables.keySet());
        for (String name : all) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            names.add(entry);
        }
        JsonObject reply = status(OKAY, "Tables listed.");
        reply.add("object", names);
        return reply;
    }

    // ---- users and teams

    private JsonObject createUser(JsonObject params) {
        String userId = params.get("userId").getAsString();
        if (users.containsKey(userId)) {
            return status(ERROR_WRITING_OBJECT, "This user exists already.");
        }
        User user = new User();
        user.userId = userId;
        user.email = params.get("email").getAsString();
        user.password = params.get("password").getAsString();
        users.put(userId, user);
        JsonObject reply = status(OKAY, "User created.");
        reply.addProperty("objectId", user.objectId);
        return reply;
    }

    private JsonObject login(JsonObject params) {
        User user = users.get(params.get("userid").getAsString());
        if (user == null) {
            return status(OBJECT_DOESNT_EXIST, "No such user.");
        }
        if (!user.password.equals(params.get("password").getAsString())) {
            return status(ERROR_WRITING_OBJECT, "Wrong password.");
        }
        String token = newId();
        sessions.put(token, user.userId);
        JsonObject reply = status(OKAY, "Logged in.");
        reply.getAsJsonObject("response").addProperty("objectId", user.objectId);
        reply.addProperty("ssotoken", token);
        return reply;
    }

    private JsonObject getUser(User user) {
        if (user == null) {
            return status(OBJECT_DOESNT_EXIST, "No user session found.");
        }
        JsonObject description = new JsonObject();
        // joinTeam reads objectID; PelnoTecUser, loaded from this by loadUserProfile, objectId
        description.addProperty("objectID", user.objectId);
        description.addProperty("objectId", user.objectId);
        description.addProperty("userId", user.userId);
        description.addProperty("email", user.email);
        description.add("profile", user.profile.deepCopy());
        JsonObject reply = status(OKAY, "User found.");
        reply.add("user", description);
        return reply;
    }

    private JsonObject updateUser(User user, JsonObject params) {
        if (user == null || (params.has("userId") && !user.userId.equals(params.get("userId").getAsString()))) {
            return status(OBJECT_DOESNT_EXIST, "No user session found for this user.");
        }
        user.profile = params.getAsJsonArray("profile").deepCopy();
        return status(OKAY, "User updated.");
    }

    private JsonObject resetPassword(String userName) {
        if (userName == null || !users.containsKey(userName)) {
            return status(OBJECT_DOESNT_EXIST, "No such user.");
        }
        passwordResets.add(userName);
        return status(OKAY, "A password reset was sent.");
    }

    private JsonObject createTeam(User user, JsonObject params) {
        if (user == null) {
            return status(OBJECT_DOESNT_EXIST, "No user session found.");
        }
        String name = params.get("teamName").getAsString();
        if (teams.containsKey(name)) {
            return status(ERROR_WRITING_OBJECT, "This team exists already.");
        }
        Team team = new Team();
        team.teamName = name;
        team.owner = user.userId;
        teams.put(name, team);
        return status(OKAY, "Team created.");
    }

    private JsonObject deleteTeam(String name) {
        if (name == null || teams.remove(name) == null) {
            return status(OBJECT_DOESNT_EXIST, "No such team.");
        }
        return status(OKAY, "Team deleted.");
    }

    private JsonObject allTeams() {
        JsonArray list = new JsonArray();
        for (Team team : teams.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("teamName", team.teamName);
            entry.addProperty("objectId", team.objectId);
            list.add(entry);
        }
        JsonObject reply = status(OKAY, "Teams listed.");
        reply.add("teams", list);
        return reply;
    }

    private JsonObject changeMember(JsonObject params, boolean join) {
        Team team = teams.get(params.get("teamName").getAsString());
        String member = params.get("teamMemberID").getAsString();
        if (team == null || userByObjectId(member) == null) {
            return status(OBJECT_DOESNT_EXIST, "No such team or member.");
        }
        boolean changed = join ? team.members.add(member) : team.members.remove(member);
        return changed ? status(OKAY, join ? "Member added." : "Member removed.")
                : status(ERROR_WRITING_OBJECT, join ? "Already a member." : "Not a member.");
    }

    private JsonObject removeAllMembers(User user) {
        if (user == null) {
            return status(OBJECT_DOESNT_EXIST, "No user session found.");
        }
        for (Team team : teams.values()) {
            if (team.owner.equals(user.userId)) {
                team.members.clear();
            }
        }
        return status(OKAY, "Members removed.");
    }

    private User userByObjectId(String objectId) {
        for (User user : users.values()) {
            if (user.objectId.equals(objectId)) {
                return user;
            }
        }
        return null;
    }

    private Team teamById(String objectId) {
        for (Team team : teams.values()) {
            if (team.objectId.equals(objectId)) {
                return team;
            }
        }
        return null;
    }

    private JsonArray members(Team team) {
        JsonArray list = new JsonArray();
        for (String id : team.members) {
            JsonObject entry = new JsonObject();
            entry.addProperty("objectId", id);
            entry.addProperty("userId", userByObjectId(id).userId);
            list.add(entry);
        }
        return list;
    }

    private JsonObject teamMembers(String teamId) {
        Team team = teamId == null ? null : teamById(teamId);
        if (team == null) {
            return status(OBJECT_DOESNT_EXIST, "No such team.");
        }
        JsonObject reply = status(OKAY, "Members listed.");
        reply.add("members", members(team));
        return reply;
    }

    private JsonObject getTeam(String teamId) {
        Team team = teamId == null ? null : teamById(teamId);
        if (team == null) {
            return status(OBJECT_DOESNT_EXIST, "No such team.");
        }
        JsonObject description = new JsonObject();
        description.addProperty("objectId", team.objectId);
        description.addProperty("teamName", team.teamName);
        description.addProperty("owner", team.owner);
        description.add("members", members(team));
        JsonObject reply = status(OKAY, "Team found.");
        reply.add("team", description);
        return reply;
    }

    // ---- files

    private JsonObject upload(HttpExchange exchange, User user, byte[] body, String contentType) {
        if (user == null) {
            return status(OBJECT_DOESNT_EXIST, "No user session found.");
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        StoredFile file = boundary.find() ? filePart(body, boundary.group(1)) : null;
        if (file == null) {
            return status(NO_FILES_UPLOADED, "No file was uploaded.");
        }
        file.description = exchange.getRequestHeaders().getFirst("description");
        String id = newId();
        files.put(id, file);
        JsonObject reply = status(OKAY, "File uploaded.");
        String host = exchange.getRequestHeaders().getFirst("Host");
        reply.addProperty("url", "http://" + host + "/filemanager/files/" + id + "/" + file.name);
        reply.addProperty("name", file.name);
        reply.addProperty("type", fileType(file.name));
        return reply;
    }

    /** The multipart part named "element": its file name and bytes. */
    private static StoredFile filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"element\"")) {
                continue;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            StoredFile file = new StoredFile();
            file.name = name.find() ? name.group(1) : "file";
            // the part's content ends before the CRLF that precedes the next delimiter
            String content = part.substring(headerEnd + 4, part.length() - 2);
            file.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            return file;
        }
        return null;
    }

    /** 1 image, 2 video, 3 audio, 0 anything else, by the file name's ending. */
    private static int fileType(String name) {
        String lower = name.toLowerCase();
        if (lower.matches(".*\\.(png|jpe?g|gif|bmp|webp)")) return 1;
        if (lower.matches(".*\\.(mp4|3gp|webm|mkv|avi)")) return 2;
        if (lower.matches(".*\\.(mp3|aac|ogg|wav|m4a)")) return 3;
        return 0;
    }

    private JsonObject fileStorage() {
        JsonObject reply = status(OKAY, "File storage counted.");
        reply.addProperty("storageCount", files.size());
        return reply;
    }

    private void serveFile(HttpExchange exchange, String idAndName) throws IOException {
        StoredFile file = files.get(idAndName.split("/")[0]);
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", file.bytes);
        }
    }

    // ---- notifications

    private JsonObject subscribe(JsonObject params) {
        String token = params.has("deviceToken") ? params.get("deviceToken").getAsString() : "";
        if (token.isEmpty()) {
            return status(NULL_PARAM, "No device token.");
        }
        devices.put(token, params.has("platform") ? params.get("platform").getAsString() : "");
        return status(OKAY, "Device subscribed.");
    }

    private JsonObject unsubscribe(JsonObject params) {
        if (!params.has("deviceToken") || devices.remove(params.get("deviceToken").getAsString()) == null) {
            return status(OBJECT_DOESNT_EXIST, "No such device.");
        }
        return status(OKAY, "Device unsubscribed.");
    }

    private JsonObject alert(JsonObject params) {
        if (!params.has("data")) {
            return status(NULL_PARAM, "No message.");
        }
        alerts.add(params.get("data").getAsString() + " -> " + devices.keySet());
        return status(OKAY, "Alert sent to " + devices.size() + " devices.");
    }

    // ---- plumbing

    static JsonObject status(int code, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
