/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): groups, ACF2 roles and
 * sources, and resource access entries as SMEntitlementObject and SMUtil write and read them: reading one group,
 * role, source or resource (IB / II / IU / ID), adding, updating and deleting a group, role or source
 * (AB / UB / DB), and deleting an access entry (DG), each applied to the AgentDb.
 */
package standin.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.agent.AgentDb.Connection;
import standin.agent.AgentDb.Entity;
import standin.agent.AgentDb.Group;
import standin.agent.AgentDb.Resource;
import standin.agent.AgentMessage.Pair;

/**
 * Handlers for the entitlement objects. Replies are one record (Wire.record) with marker T: status 1 + the
 * object's body when there is one, 2 when the object does not exist, 5 for header-only answers. The connector
 * judges AB / UB / DB by the word "successfully" in the actual message, and DG by the actual return code
 * (b[49], '0' = done).
 */
public final class EntitlementHandlers {

    private EntitlementHandlers() {
    }

    public static void register() {
        AgentServer.register("F:IB", EntitlementHandlers::get);
        AgentServer.register("F:II", EntitlementHandlers::get);
        AgentServer.register("F:IU", EntitlementHandlers::get);
        AgentServer.register("F:ID", EntitlementHandlers::resource);
        AgentServer.register("F:IJ", (s, m) -> DownloadHandlers.resources(s, m, true));
        AgentServer.register("T:AB", EntitlementHandlers::add);
        AgentServer.register("T:UB", EntitlementHandlers::update);
        AgentServer.register("T:DB", EntitlementHandlers::delete);
        AgentServer.register("T:DG", EntitlementHandlers::deleteAccess);
    }

    /** The kind of object an AB / UB / DB or connection request is about: the ACF2 TYPE pair (Group, Role, Source). */
    static String kind(Map<String, Pair> pairs) {
        Pair t = pairs.get("TYPE");
        if (t == null || t.value.isEmpty()) {
            return "Group";
        }
        return t.value.substring(0, 1).toUpperCase() + t.value.substring(1).toLowerCase();
    }

    /** Pairs that steer the request and are not stored (ACF2 TYPE and REFRESH). */
    private static boolean control(String key) {
        return key.equals("TYPE") || key.equals("REFRESH");
    }

    private static void notFound(AgentSession s, AgentMessage m, String what) throws Exception {
        s.replyRecord(m, m.type, '4', "CTS1102E " + what + " does not exist", '2', "");
    }

    // ------------------------------------------------------------------ IB / II / IU / ID

    /**
     * IB / II / IU (SMEntitlementObject.getObject): b[44..47] 0503, F(name) then seven "001\" fields and
     * "000000". Status 1 + the group / role / source body, or status 2.
     */
    public static void get(AgentSession s, AgentMessage m) throws Exception {
        String id = m.fields().f();
        AgentDb db = s.db();
        synchronized (db) {
            String body = null;
            if (m.type.equals("II")) {
                Entity e = db.role(id);
                body = e == null ? null : AccessViews.entityRecord(db, e, s.width);
            } else if (m.type.equals("IU")) {
                Entity e = db.source(id);
                body = e == null ? null : AccessViews.entityRecord(db, e, s.width);
            } else {
                Group g = db.group(id);
                body = g == null ? null : AccessViews.groupRecord(db, g, s.width);
            }
            if (body == null) {
                s.replyRecord(m, m.type, '0', (m.type.equals("IB") ? "GROUP " : m.type.equals("II") ? "ROLE "
                        : "SOURCE ") + id + " NOT FOUND", '2', "");
            } else {
                s.replyRecord(m, m.type, '0', "", '1', body);
            }
        }
    }

    /**
     * ID: b[44..47] 0503 = one resource (F(name) F(type) "000" "000"; status 1 + body, or 2), 0000 = the
     * resource download (DownloadHandlers.resources).
     */
    public static void resource(AgentSession s, AgentMessage m) throws Exception {
        if (!m.body.startsWith("0503", 44)) {
            DownloadHandlers.resources(s, m, false);
            return;
        }
        AgentMessage.Reader r = m.fields();
        String name = r.f();
        String cls = r.f();
        AgentDb db = s.db();
        synchronized (db) {
            Resource res = db.resource(cls, name);
            if (res == null) {
                s.replyRecord(m, m.type, '0', "RESOURCE " + name + " OF TYPE " + cls + " NOT FOUND", '2', "");
            } else {
                s.replyRecord(m, m.type, '0', "", '1', AccessViews.resourceRecord(db, res, s.width));
            }
        }
    }

    /**
     * The fields AB, UB and DB start with: F(id) F(GROUP_OE_PR) F(GROUP_PR) (each "\" when unchanged), then
     * pairs, with the kind of object they name.
     */
    private static final class GroupRequest {
        final String id;
        final String owner;
        final String superior;
        final Map<String, Pair> pairs;
        final String kind;

        GroupRequest(AgentSession s, AgentMessage m) {
            AgentMessage.Reader r = m.fields();
            id = r.f();
            owner = r.f();
            superior = r.f();
            pairs = r.pairs(s.width);
            kind = kind(pairs);
        }
    }

    // ------------------------------------------------------------------ AB / UB / DB

    /** False, after an error reply, when the superior group is not defined. */
    private static boolean superiorKnown(AgentSession s, AgentMessage m, AgentDb db, String superior)
            throws Exception {
        if (db.group(superior) != null) {
            return true;
        }
        s.replyRecord(m, m.type, '4', "CTS1104E Superior group " + superior + " does not exist", '5', "");
        return false;
    }

    /**
     * AB (SMEntitlementObject.AddGroup): F(id) F(GROUP_OE_PR) F(GROUP_PR) + pairs. Adds a group, or on ACF2
     * with TYPE Role / Source a role / source. Status 1 + the new object's body.
     */
    public static void add(AgentSession s, AgentMessage m) throws Exception {
        GroupRequest q = new GroupRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            if (q.id.isEmpty()) {
                s.replyRecord(m, m.type, '4', "CTS1103E " + q.kind + " name is missing", '5', "");
                return;
            }
            String body;
            boolean added;
            if (q.kind.equals("Group")) {
                if (!q.superior.isEmpty() && !superiorKnown(s, m, db, q.superior)) {
                    return;
                }
                Group g = new Group();
                g.id = q.id;
                g.owner = q.owner.isEmpty() ? s.appUser : q.owner;
                g.superior = q.superior;
                store(g.keywords, q.pairs);
                added = db.addGroup(g);
                body = AccessViews.groupRecord(db, g, s.width);
            } else {
                Entity e = new Entity();
                e.id = q.id;
                store(e.keywords, q.pairs);
                added = q.kind.equals("Role") ? db.addRole(e) : db.addSource(e);
                body = AccessViews.entityRecord(db, e, s.width);
            }
            if (!added) {
                s.replyRecord(m, m.type, '4', "CTS1105E " + q.kind + " " + q.id + " already exists", '5', "");
                return;
            }
            s.replyRecord(m, m.type, '0', q.kind + " " + q.id + " added successfully", '1', body);
        }
    }

    /**
     * UB (SMEntitlementObject.UpdateGroup): F(id) "001\" (owner unchanged) F(GROUP_PR) + pairs. A pair with a
     * value sets the keyword (a 1B pair replaces the list), an empty one removes it; ACF2 IncludeList /
     * ExcludeList values are ADD / DEL / REP operations followed by their items. Status 1 + the body.
     */
    public static void update(AgentSession s, AgentMessage m) throws Exception {
        GroupRequest q = new GroupRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            String body;
            if (q.kind.equals("Group")) {
                Group g = db.group(q.id);
                if (g == null) {
                    notFound(s, m, "Group " + q.id);
                    return;
                }
                if (!q.superior.isEmpty() && !q.superior.equals("\\")) {
                    if (!superiorKnown(s, m, db, q.superior)) {
                        return;
                    }
                    g.superior = q.superior;
                }
                if (!q.owner.isEmpty() && !q.owner.equals("\\")) {
                    g.owner = q.owner;
                }
                store(g.keywords, q.pairs);
                body = AccessViews.groupRecord(db, g, s.width);
            } else {
                Entity e = q.kind.equals("Role") ? db.role(q.id) : db.source(q.id);
                if (e == null) {
                    notFound(s, m, q.kind + " " + q.id);
                    return;
                }
                store(e.keywords, q.pairs);
                body = AccessViews.entityRecord(db, e, s.width);
            }
            s.replyRecord(m, m.type, '0', q.kind + " " + q.id + " updated successfully", '1', body);
        }
    }

    /**
     * DB (SMEntitlementObject.DeleteEntitlementObject): F(id) "001\001\" + pairs (TYPE on ACF2). A group with
     * connected users or subgroups is refused, as the mainframe does; a role / source takes its connections
     * with it.
     */
    public static void delete(AgentSession s, AgentMessage m) throws Exception {
        GroupRequest q = new GroupRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            boolean removed;
            if (q.kind.equals("Group")) {
                if (db.group(q.id) == null) {
                    notFound(s, m, "Group " + q.id);
                    return;
                }
                for (Connection c : db.membersOf(q.id)) {
                    if ("Group".equalsIgnoreCase(c.type)) {
                        s.replyRecord(m, m.type, '4', "CTS1106E Group " + q.id + " has connected users", '5', "");
                        return;
                    }
                }
                for (Group g : db.groups()) {
                    if (q.id.equals(g.superior)) {
                        s.replyRecord(m, m.type, '4', "CTS1107E Group " + q.id + " has subgroups", '5', "");
                        return;
                    }
                }
                removed = db.removeGroup(q.id);
            } else {
                removed = q.kind.equals("Role") ? db.removeRole(q.id) : db.removeSource(q.id);
            }
            if (!removed) {
                notFound(s, m, q.kind + " " + q.id);
                return;
            }
            s.replyRecord(m, m.type, '0', q.kind + " " + q.id + " deleted successfully", '5', "");
        }
    }

    /** Applies the request's pairs to a keyword map (control pairs left out). */
    private static void store(Map<String, Object> kw, Map<String, Pair> pairs) {
        for (Map.Entry<String, Pair> e : pairs.entrySet()) {
            String k = e.getKey();
            if (control(k)) {
                continue;
            }
            if (k.equalsIgnoreCase("IncludeList") || k.equalsIgnoreCase("ExcludeList")) {
                listOperations(kw, k, e.getValue().value);
            } else {
                UserHandlers.apply(kw, k, e.getValue());
            }
        }
    }

    /**
     * ACF2 IncludeList / ExcludeList (SMConnector.handleObjectRequest): items joined by 0x01, an operation
     * ADD / DEL / REP appended to the last item with 0x02 starts the next run, e.g. ADD A B^DEL C.
     */
    @SuppressWarnings("unchecked")
    private static void listOperations(Map<String, Object> kw, String key, String raw) {
        Object cur = kw.get(key);
        List<String> list = new ArrayList<>();
        if (cur instanceof List) {
            list.addAll((List<String>) cur);
        } else if (cur != null && !cur.toString().isEmpty()) {
            list.add(cur.toString());
        }
        String op = "REP";
        boolean replaced = false;
        for (String item : AgentDb.split(raw)) {
            for (String part : item.split(String.valueOf(Wire.COLUMN))) {
                if (part.equals("ADD") || part.equals("DEL") || part.equals("REP")) {
                    op = part;
                    continue;
                }
                if (op.equals("REP") && !replaced) {
                    list.clear();
                    replaced = true;
                }
                if (op.equals("DEL")) {
                    list.remove(part);
                } else if (!part.isEmpty() && !list.contains(part)) {
                    list.add(part);
                }
            }
        }
        if (list.isEmpty()) {
            kw.remove(key);
        } else {
            kw.put(key, list);
        }
    }

    // ------------------------------------------------------------------ DG

    /**
     * DG (SMUtil.deletePermissionRequest): F(resource) F(type) F("") F(ACE type) F(user) F(group) F("")
     * F(attribute) "000" + pairs. Removes the user's (ACE type 1) or group's (2) entry from the resource's
     * access list. ACF2 (SMUtil.deleteACF2Permission) sends an empty type and the resource as CLASS(NAME).
     * Actual return code 0 when removed, 4 when there is no such resource or entry.
     */
    public static void deleteAccess(AgentSession s, AgentMessage m) throws Exception {
        AccessViews.AccessRequest q = new AccessViews.AccessRequest(m.fields());
        String name = q.name;
        String cls = q.cls;
        String id = "2".equals(q.aceType) ? q.group : q.user;
        AgentDb db = s.db();
        synchronized (db) {
            Resource res = null;
            if (!cls.isEmpty()) {
                res = db.resource(cls, name);
            } else {
                int open = name.indexOf('(');
                if (open > 0 && name.endsWith(")")) {
                    res = db.resource(name.substring(0, open), name.substring(open + 1, name.length() - 1));
                }
                for (int i = 0; res == null && i < db.resources().size(); i++) {
                    Resource x = db.resources().get(i);
                    if (x.name.equalsIgnoreCase(name) && x.access.containsKey(id)) {
                        res = x;
                    }
                }
            }
            if (res == null || res.access.remove(id) == null) {
                s.replyRecord(m, m.type, '4', "CTS1108E No access entry of " + id + " on " + name, '5', "");
                return;
            }
            s.replyRecord(m, m.type, '0', "Access of " + id + " to " + res.name + " removed", '5', "");
        }
    }
}
