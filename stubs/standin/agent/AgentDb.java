/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): its in-memory security
 * database (RACF / ACF2 / Top Secret alike): users with keywords and status, groups, user-to-group connections
 * with attributes, ACF2 roles and sources, resources with access lists. Loaded from a JSON seed file.
 */
package standin.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The database. Every public method is synchronized on this object; a handler doing a read-modify-write over
 * several calls, or walking the mutable entity objects, does it inside {@code synchronized (db) { ... }}.
 * Ids are kept as given (the connector upper-cases where the mainframe would); lookups are exact.
 * Keyword values are a String (single-valued) or a List of String (multi-valued), stored as the connector
 * sent them (0x02 column bytes kept inside items).
 */
public final class AgentDb {

    // ---------------------------------------------------------------- configuration
    private String mscsName = "SYS1";
    private String mscsType = "RACF";
    private String adminUser = "ADMIN1";
    private String adminPassword = "";
    private String agentVersion = "4.0.5.0";
    private String charset = "IBM1047";
    private final Map<String, String> cgDetails = new LinkedHashMap<>();
    /** Installation exits by message type (seed "exits"); none by default. */
    private final Map<String, Exit> exits = new LinkedHashMap<>();

    // ---------------------------------------------------------------- data
    private final Map<String, User> users = new TreeMap<>();
    private final Map<String, Group> groups = new TreeMap<>();
    private final List<Connection> connections = new ArrayList<>();
    private final Map<String, Entity> roles = new TreeMap<>();
    private final Map<String, Entity> sources = new TreeMap<>();
    private final Map<String, Resource> resources = new TreeMap<>();

    /** A user (account). */
    public static final class User {
        public String id;
        /** USER_OE_PR: owner. */
        public String owner = "";
        /** UG_DEF: default group. */
        public String defaultGroup = "";
        /** Current password (never sent back). */
        public String password = "";
        /** PWD_LIFE: 1 = not expired, 2 = expired (must change), as the connector sends it. */
        public String pwdLife = "1";
        /** USER_ADMIN value. */
        public String userAdmin = "";
        /** Revoked (disabled): sent as User_STA 1, RU_SUSPENDED Y. */
        public boolean revoked;
        /** Locked: sent as User_STA 1, RU_LOCKED Y. */
        public boolean locked;
        /** Other keywords (NAME, OWNER, SYSTEM_ACCESS, ...). */
        public final Map<String, Object> keywords = new LinkedHashMap<>();

        /** User_STA as the connector's setAccountStatus reads it: 1 revoked or locked, 2 active. */
        public String status() {
            return revoked || locked ? "1" : "2";
        }
    }

    /** A group (RACF group, Top Secret profile/department, ACF2 group). */
    public static final class Group {
        public String id;
        /** GROUP_OE_PR: owner. */
        public String owner = "";
        /** GROUP_PR: superior group. */
        public String superior = "";
        public final Map<String, Object> keywords = new LinkedHashMap<>();
    }

    /** A connection of a user to a group (type "Group"), or on ACF2 to a role ("Role") or source ("Source"). */
    public static final class Connection {
        public String user;
        public String group;
        public String type = "Group";
        /** Connection keywords (CONNECTION_ATTRIBUTES, OWNER, AUTHORITY, REFRESH, ...). */
        public final Map<String, Object> attributes = new LinkedHashMap<>();
    }

    /** An ACF2 role or source. */
    public static final class Entity {
        public String id;
        public final Map<String, Object> keywords = new LinkedHashMap<>();
    }

    /** A resource (RACF general resource / data set profile, ...) with its access list. */
    public static final class Resource {
        /** RES_TYP: class or type (DATASET, FACILITY, ...). */
        public String cls;
        /** RES_ID: profile name. */
        public String name;
        /** Generic profile. */
        public boolean generic;
        /** RES_OE_PR: owner. */
        public String owner = "";
        public final Map<String, Object> keywords = new LinkedHashMap<>();
        /** Access list: user or group id -> access (READ, UPDATE, ...), in order. */
        public final Map<String, String> access = new LinkedHashMap<>();
    }

    /**
     * The installation-defined pre / post exit (script) the agent runs around one message type, as data: the
     * return code and message each exit ends with. Pre RC 0 or 2 (warn) lets the action run; any other pre RC
     * (1 skip, 3 / 4 fail) leaves it undone. The codes and messages go into the reply's pre / post fields.
     */
    public static final class Exit {
        public char preRc = '0';
        public String preMsg = "";
        public char postRc = '0';
        public String postMsg = "";

        public Exit() {
        }

        public Exit(char preRc, String preMsg, char postRc, String postMsg) {
            this.preRc = preRc;
            this.preMsg = preMsg;
            this.postRc = postRc;
            this.postMsg = postMsg;
        }

        /** True when the pre exit's RC leaves the action undone. */
        public boolean skipsAction() {
            return preRc != '0' && preRc != '2';
        }
    }

    // ---------------------------------------------------------------- loading

    public static AgentDb load(Path seed) throws IOException {
        AgentDb db = new AgentDb();
        db.loadJson(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        return db;
    }

    public static AgentDb fromJson(String json) {
        AgentDb db = new AgentDb();
        db.loadJson(new JSONObject(json));
        return db;
    }

    private synchronized void loadJson(JSONObject j) {
        mscsName = j.optString("mscsName", mscsName);
        mscsType = j.optString("mscsType", mscsType);
        agentVersion = j.optString("agentVersion", agentVersion);
        charset = j.optString("charset", charset);
        JSONObject admin = j.optJSONObject("admin");
        if (admin != null) {
            adminUser = admin.optString("user", adminUser);
            adminPassword = admin.optString("password", adminPassword);
        }
        JSONObject cg = j.optJSONObject("cg");
        if (cg != null) {
            for (String k : cg.keySet()) {
                cgDetails.put(k, cg.get(k).toString());
            }
        }
        JSONObject ex = j.optJSONObject("exits");
        for (String type : ex == null ? new JSONObject().keySet() : ex.keySet()) {
            JSONObject o = ex.getJSONObject(type);
            exits.put(type, new Exit(rc(o, "preRc"), o.optString("preMsg", ""), rc(o, "postRc"),
                    o.optString("postMsg", "")));
        }
        JSONArray a = j.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id");
            u.owner = o.optString("owner", "");
            u.defaultGroup = o.optString("defaultGroup", "");
            u.password = o.optString("password", "");
            u.pwdLife = o.optString("pwdLife", "1");
            u.userAdmin = o.optString("userAdmin", "");
            u.revoked = o.optBoolean("revoked", false);
            u.locked = o.optBoolean("locked", false);
            readKeywords(o.optJSONObject("keywords"), u.keywords);
            users.put(u.id, u);
        }
        a = j.optJSONArray("groups");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Group g = new Group();
            g.id = o.getString("id");
            g.owner = o.optString("owner", "");
            g.superior = o.optString("superior", "");
            readKeywords(o.optJSONObject("keywords"), g.keywords);
            groups.put(g.id, g);
        }
        a = j.optJSONArray("connections");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Connection c = new Connection();
            c.user = o.getString("user");
            c.group = o.getString("group");
            c.type = o.optString("type", "Group");
            readKeywords(o.optJSONObject("attributes"), c.attributes);
            connections.add(c);
        }
        readEntities(j.optJSONArray("roles"), roles);
        readEntities(j.optJSONArray("sources"), sources);
        a = j.optJSONArray("resources");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Resource r = new Resource();
            r.cls = o.getString("class");
            r.name = o.getString("name");
            r.generic = o.optBoolean("generic", false);
            r.owner = o.optString("owner", "");
            readKeywords(o.optJSONObject("keywords"), r.keywords);
            JSONObject acl = o.optJSONObject("access");
            if (acl != null) {
                for (String k : acl.keySet()) {
                    r.access.put(k, acl.getString(k));
                }
            }
            resources.put(resourceKey(r.cls, r.name), r);
        }
    }

    private static char rc(JSONObject o, String key) {
        String v = o.optString(key, "0");
        return v.isEmpty() ? '0' : v.charAt(0);
    }

    private static void readEntities(JSONArray a, Map<String, Entity> into) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Entity e = new Entity();
            e.id = o.getString("id");
            readKeywords(o.optJSONObject("keywords"), e.keywords);
            into.put(e.id, e);
        }
    }

    private static void readKeywords(JSONObject o, Map<String, Object> into) {
        if (o == null) {
            return;
        }
        for (String k : o.keySet()) {
            Object v = o.get(k);
            if (v instanceof JSONArray) {
                List<String> l = new ArrayList<>();
                for (Object x : (JSONArray) v) {
                    l.add(String.valueOf(x));
                }
                into.put(k, l);
            } else {
                into.put(k, String.valueOf(v));
            }
        }
    }

    /** A raw multi-valued value split on 0x01, empty items dropped. */
    public static List<String> split(String raw) {
        List<String> l = new ArrayList<>();
        if (raw == null) {
            return l;
        }
        for (String s : raw.split(String.valueOf(Wire.LIST))) {
            if (!s.isEmpty()) {
                l.add(s);
            }
        }
        return l;
    }

    // ---------------------------------------------------------------- configuration accessors

    public synchronized String mscsName() {
        return mscsName;
    }

    public synchronized String mscsType() {
        return mscsType;
    }

    public synchronized String adminUser() {
        return adminUser;
    }

    public synchronized String adminPassword() {
        return adminPassword;
    }

    /** Agent version as sent after AGENTV: and as "MF Agent Version" (digits and dots, e.g. 4.0.5.0). */
    public synchronized String agentVersion() {
        return agentVersion;
    }

    public synchronized void setAgentVersion(String v) {
        agentVersion = v;
    }

    /** EBCDIC charset of the bodies (the connector's IBMcharacterSet), default IBM1047. */
    public synchronized String charset() {
        return charset;
    }

    /** Extra CG detail pairs from the seed (MF Agent Version is added by the CG handler). */
    public synchronized Map<String, String> cgDetails() {
        return new LinkedHashMap<>(cgDetails);
    }

    /** The exit configured for a message type (AA, UA, ...); null if none. */
    public synchronized Exit exit(String type) {
        return exits.get(type);
    }

    /** Sets (or with null removes) the exit of a message type. */
    public synchronized void setExit(String type, Exit exit) {
        if (exit == null) {
            exits.remove(type);
        } else {
            exits.put(type, exit);
        }
    }

    // ---------------------------------------------------------------- users

    public synchronized User user(String id) {
        return users.get(id);
    }

    /** Snapshot of all users, sorted by id. */
    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** Adds a user; false if the id exists. */
    public synchronized boolean addUser(User u) {
        return users.putIfAbsent(u.id, u) == null;
    }

    /** Removes a user and its connections; false if unknown. */
    public synchronized boolean removeUser(String id) {
        if (users.remove(id) == null) {
            return false;
        }
        connections.removeIf(c -> c.user.equals(id));
        for (Resource r : resources.values()) {
            r.access.remove(id);
        }
        return true;
    }

    // ---------------------------------------------------------------- groups

    public synchronized Group group(String id) {
        return groups.get(id);
    }

    /** Snapshot of all groups, sorted by id. */
    public synchronized List<Group> groups() {
        return new ArrayList<>(groups.values());
    }

    public synchronized boolean addGroup(Group g) {
        return groups.putIfAbsent(g.id, g) == null;
    }

    /** Removes a group and its connections; false if unknown. */
    public synchronized boolean removeGroup(String id) {
        if (groups.remove(id) == null) {
            return false;
        }
        connections.removeIf(c -> c.group.equals(id) && "Group".equalsIgnoreCase(c.type));
        for (Resource r : resources.values()) {
            r.access.remove(id);
        }
        return true;
    }

    // ---------------------------------------------------------------- connections

    /** Snapshot of all connections, in order. */
    public synchronized List<Connection> connections() {
        return new ArrayList<>(connections);
    }

    /** The user's connections (all types), in order. */
    public synchronized List<Connection> connectionsOf(String user) {
        return select(c -> c.user.equals(user));
    }

    /** The connections to a group / role / source, in order. */
    public synchronized List<Connection> membersOf(String group) {
        return select(c -> c.group.equals(group));
    }

    private List<Connection> select(Predicate<Connection> which) {
        List<Connection> l = new ArrayList<>();
        for (Connection c : connections) {
            if (which.test(c)) {
                l.add(c);
            }
        }
        return l;
    }

    public synchronized Connection connection(String user, String group) {
        for (Connection c : connections) {
            if (c.user.equals(user) && c.group.equals(group)) {
                return c;
            }
        }
        return null;
    }

    /** Adds a connection; false if the user is already connected to the group. */
    public synchronized boolean connect(Connection c) {
        if (connection(c.user, c.group) != null) {
            return false;
        }
        connections.add(c);
        return true;
    }

    /** Removes a connection; false if there is none. */
    public synchronized boolean disconnect(String user, String group) {
        return connections.remove(connection(user, group));
    }

    // ---------------------------------------------------------------- roles and sources (ACF2)

    public synchronized Entity role(String id) {
        return roles.get(id);
    }

    public synchronized List<Entity> roles() {
        return new ArrayList<>(roles.values());
    }

    public synchronized boolean addRole(Entity e) {
        return roles.putIfAbsent(e.id, e) == null;
    }

    public synchronized boolean removeRole(String id) {
        return removeEntity(roles, id, "Role");
    }

    public synchronized Entity source(String id) {
        return sources.get(id);
    }

    public synchronized List<Entity> sources() {
        return new ArrayList<>(sources.values());
    }

    public synchronized boolean addSource(Entity e) {
        return sources.putIfAbsent(e.id, e) == null;
    }

    public synchronized boolean removeSource(String id) {
        return removeEntity(sources, id, "Source");
    }

    /** Removes a role or source and the connections to it; false if unknown. */
    private boolean removeEntity(Map<String, Entity> from, String id, String type) {
        boolean r = from.remove(id) != null;
        connections.removeIf(c -> c.group.equals(id) && type.equalsIgnoreCase(c.type));
        return r;
    }

    // ---------------------------------------------------------------- resources

    private static String resourceKey(String cls, String name) {
        return cls.toUpperCase() + " " + name.toUpperCase();
    }

    /** The resource of this class/type and name (case-insensitive); null if none. */
    public synchronized Resource resource(String cls, String name) {
        return resources.get(resourceKey(cls, name));
    }

    /** Snapshot of all resources, sorted by class then name. */
    public synchronized List<Resource> resources() {
        return new ArrayList<>(resources.values());
    }

    public synchronized boolean addResource(Resource r) {
        return resources.putIfAbsent(resourceKey(r.cls, r.name), r) == null;
    }
}
