/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): account and connection
 * messages (add / update / password / delete / get user, get connections, add / update / delete connection,
 * add permission), read as SMUser writes them and answered as SMUser parses them, each applied to AgentDb.
 */
package standin.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.agent.AgentDb.Connection;
import standin.agent.AgentDb.Group;
import standin.agent.AgentDb.Resource;
import standin.agent.AgentDb.User;
import standin.agent.AgentMessage.Pair;

/** Handlers for AA, UA, PA, DA, IA, IC, AC, UC, DC and AG. */
public final class UserHandlers {

    private UserHandlers() {
    }

    public static void register() {
        // the changing messages run behind the installation's pre / post exits of their type (seed "exits")
        AgentServer.register("AA", AgentSession.withExits(UserHandlers::addUser));
        AgentServer.register("UA", AgentSession.withExits(UserHandlers::updateUser));
        AgentServer.register("PA", AgentSession.withExits(UserHandlers::updateUser));
        AgentServer.register("DA", AgentSession.withExits(UserHandlers::deleteUser));
        AgentServer.register("IA", UserHandlers::getUser);
        AgentServer.register("IC", UserHandlers::getConnections);
        AgentServer.register("AC", AgentSession.withExits(UserHandlers::addConnection));
        AgentServer.register("UC", AgentSession.withExits(UserHandlers::updateConnection));
        AgentServer.register("DC", AgentSession.withExits(UserHandlers::deleteConnection));
        AgentServer.register("AG", AgentSession.withExits(UserHandlers::addPermission));
    }

    /** Pair keys that steer the operation and are not stored as keywords. */
    private static boolean control(String key) {
        return key.equals("USER_ID") || key.equals("VERIFY_PWD") || key.equals("CONN_OWNER")
                || key.equals("CONNECTION_OWNER") || key.endsWith("_SWITCH") || key.equals("RU_LOCKED")
                || key.equals("RU_SUSPENDED") || key.equals("REVOKE") || key.equals("USER_PWD")
                || key.equals("PASSWORD_LIFE") || key.equals("PWD_LIFE") || key.equals("User_STA")
                || key.equals("USER_STA");
    }

    /** A one-char field holding the ignore char ("3" when the CC carried AGENTV:, else "\"): unchanged. */
    private static boolean ignored(AgentSession s, String v) {
        return v.equals("\\") || (v.equals("3") && !s.db().agentVersion().isEmpty());
    }

    private static boolean ignoredAdmin(AgentSession s, String v) {
        return v.equals("\\") || (v.equals("5") && !s.db().agentVersion().isEmpty());
    }

    // ------------------------------------------------------------------ records

    /**
     * The user record after the status byte, as SMUser.parseResponse and Download.parseResponseUser read it:
     * F(USER_ID) F(USER_OE_PR) F(UG_DEF) F(password, always empty) F(PWD_LIFE) F(User_STA) F(USER_ADMIN)
     * F(DEF_UG_ACT, empty), then HEX3 count + pairs: the user's keywords, RU_SUSPENDED, RU_LOCKED and groups
     * (the user's group connections, each GROUP or GROUP 0x02 S/O/A letters for SPECIAL / OPERATIONS /
     * AUDITOR connection attributes; left out when there are none); on ACF2 Roles and Sources (always, maybe
     * empty); and the permission keywords of AccessViews.permissions.
     */
    public static String userRecord(AgentDb db, User u, int width) {
        synchronized (db) {
            Map<String, Object> pairs = new LinkedHashMap<>(u.keywords);
            pairs.put("RU_SUSPENDED", u.revoked ? "Y" : "N");
            pairs.put("RU_LOCKED", u.locked ? "Y" : "N");
            List<String> groups = new ArrayList<>();
            List<String> roles = new ArrayList<>();
            List<String> sources = new ArrayList<>();
            for (Connection c : db.connectionsOf(u.id)) {
                if ("Role".equalsIgnoreCase(c.type)) {
                    roles.add(c.group);
                } else if ("Source".equalsIgnoreCase(c.type)) {
                    sources.add(c.group);
                } else {
                    groups.add(groupItem(c));
                }
            }
            // like the agent, no groups keyword for a user without group connections
            if (!groups.isEmpty()) {
                pairs.put("groups", groups);
            }
            if (AccessViews.acf2(db)) {
                pairs.put("Roles", roles);
                pairs.put("Sources", sources);
            }
            pairs.putAll(AccessViews.permissions(db, u.id, false));
            return Wire.f(u.id) + Wire.f(u.owner) + Wire.f(u.defaultGroup) + Wire.f("") + Wire.f(u.pwdLife)
                    + Wire.f(u.status()) + Wire.f(u.userAdmin) + Wire.f("") + Wire.pairs(pairs, width);
        }
    }

    /** GROUP, plus 0x02 + S / O / A for each of SPECIAL / OPERATIONS / AUDITOR in CONNECTION_ATTRIBUTES. */
    public static String groupItem(Connection c) {
        StringBuilder b = new StringBuilder(c.group);
        for (String a : list(c.attributes.get("CONNECTION_ATTRIBUTES"))) {
            if (a.equals("SPECIAL")) {
                b.append(Wire.COLUMN).append('S');
            } else if (a.equals("OPERATIONS")) {
                b.append(Wire.COLUMN).append('O');
            } else if (a.equals("AUDITOR")) {
                b.append(Wire.COLUMN).append('A');
            }
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof List) {
            return new ArrayList<>((List<String>) v);
        }
        List<String> l = new ArrayList<>();
        if (!v.toString().isEmpty()) {
            l.add(v.toString());
        }
        return l;
    }

    /** Answers with status 1 + the user's record (hot path), or header only (status 5) when flag 2 / no user. */
    private static void replyUser(AgentSession s, AgentMessage m, char rc, String msg, User u) throws Exception {
        if (u != null && s.getObjectFlag != '2') {
            s.replyRecord(m, m.type, rc, msg, '1', userRecord(s.db(), u, s.width));
        } else {
            s.replyRecord(m, m.type, rc, msg, '5', "");
        }
    }

    private static void fail(AgentSession s, AgentMessage m, String msg) throws Exception {
        s.replyRecord(m, m.type, '4', msg, '5', "");
    }

    // ------------------------------------------------------------------ keywords

    /**
     * Applies one pair to a keyword map: SYSTEM_ACCESS and CONNECTION_ATTRIBUTES add their items and remove
     * the NOxxx ones; another multi-valued pair replaces the list; an empty value removes the keyword.
     */
    static void apply(Map<String, Object> kw, String key, Pair p) {
        if (key.equals("SYSTEM_ACCESS") || key.equals("CONNECTION_ATTRIBUTES")) {
            List<String> cur = list(kw.get(key));
            for (String item : AgentDb.split(p.value)) {
                if (item.startsWith("NO") && !item.equals("NONE")) {
                    cur.remove(item.substring(2));
                } else if (!cur.contains(item)) {
                    cur.add(item);
                }
            }
            if (cur.isEmpty()) {
                kw.remove(key);
            } else {
                kw.put(key, cur);
            }
        } else if ((key.equals("MFA.FACTORS") || key.equals("MFA.POLICIES")) && p.multi()) {
            applyMfa(kw, key, p.value);
        } else if (p.multi()) {
            List<String> l = AgentDb.split(p.value);
            if (l.isEmpty()) {
                kw.remove(key);
            } else {
                kw.put(key, l);
            }
        } else if (p.value.isEmpty()) {
            kw.remove(key);
        } else {
            kw.put(key, p.value);
        }
    }

    /**
     * MFA.FACTORS / MFA.POLICIES as SMConnector.putFactorsPoliciesinMap sends them: sections of a verb (SET,
     * ADD, DEL) and its names, the next verb joined to a section's last name by 0x02 (SET 0x01 F1 0x02 ADD 0x01
     * F2). SET replaces the list, ADD adds, DEL removes; a factor no longer in the list loses its MFA.factor.*
     * keywords (ACTIVE, OOBPOLICY, ...), as RACF drops a deleted factor's data.
     */
    private static void applyMfa(Map<String, Object> kw, String key, String raw) {
        List<String> old = list(kw.get(key));
        List<String> cur = new ArrayList<>(old);
        String verb = null;
        for (String item : AgentDb.split(raw)) {
            String[] parts = item.split(String.valueOf(Wire.COLUMN), -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0 || verb == null) {
                    verb = parts[i];
                    if (verb.equals("SET")) {
                        cur.clear();
                    }
                } else if (verb.equals("DEL")) {
                    cur.remove(parts[i]);
                } else if (!cur.contains(parts[i])) {
                    cur.add(parts[i]);
                }
            }
        }
        if (cur.isEmpty()) {
            kw.remove(key);
        } else {
            kw.put(key, cur);
        }
        if (key.equals("MFA.FACTORS")) {
            old.removeAll(cur);
            for (String gone : old) {
                kw.keySet().removeIf(k -> k.startsWith("MFA." + gone + "."));
            }
        }
    }

    private static String yn(Map<String, Pair> pairs, String key) {
        Pair p = pairs.get(key);
        return p == null ? null : p.value.trim().toUpperCase();
    }

    /** The UG_DEF field, or on Top Secret the DFLTGRP keyword that comes instead (the connector skips its AC). */
    private static String defaultGroup(AgentSession s, String field, Map<String, Pair> pairs) {
        String dfltgrp = yn(pairs, "DFLTGRP");
        return (ignored(s, field) || field.isEmpty()) && dfltgrp != null && !dfltgrp.isEmpty() ? dfltgrp : field;
    }

    /** Connects the user to its (new) default group with USE authority. */
    private static void connectDefault(AgentDb db, String user, String group, String owner) {
        Connection c = new Connection();
        c.user = user;
        c.group = group;
        c.attributes.put("OWNER", owner);
        c.attributes.put("AUTHORITY", "USE");
        db.connect(c);
    }

    /**
     * The fields AA, UA and PA start with: F(id) F(USER_OE_PR) F(UG_DEF) F(USER_PWD) F(PWD_LIFE) F(User_STA)
     * F(USER_ADMIN) F(def-group action), then pairs; UG_DEF as {@link #defaultGroup} gives it.
     */
    private static final class UserRequest {
        final String id;
        final String owner;
        final String defGroup;
        final String pwd;
        final String life;
        final String sta;
        final String admin;
        final String defAction;
        final Map<String, Pair> pairs;

        UserRequest(AgentSession s, AgentMessage m) {
            AgentMessage.Reader r = m.fields();
            id = r.f();
            owner = r.f();
            String group = r.f();
            pwd = r.f();
            life = r.f();
            sta = r.f();
            admin = r.f();
            defAction = r.f();
            pairs = r.pairs(s.width);
            defGroup = defaultGroup(s, group, pairs);
        }

        /** Stores every pair that is not a control key as a keyword of the user. */
        void applyKeywords(User u) {
            for (Map.Entry<String, Pair> e : pairs.entrySet()) {
                if (!control(e.getKey())) {
                    apply(u.keywords, e.getKey(), e.getValue());
                }
            }
        }
    }

    // ------------------------------------------------------------------ AA

    /**
     * AA: F(id) F(USER_OE_PR) F(UG_DEF) F(USER_PWD) C(PWD_LIFE) C(User_STA) C(USER_ADMIN) C(def-group action)
     * pairs. Creates the user, connected to its default group.
     */
    public static void addUser(AgentSession s, AgentMessage m) throws Exception {
        UserRequest q = new UserRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            if (q.id.isEmpty()) {
                fail(s, m, "IKJ56702I INVALID USERID");
                return;
            }
            if (db.user(q.id) != null) {
                fail(s, m, "ICH01024I USER " + q.id + " IS ALREADY DEFINED");
                return;
            }
            if (!q.defGroup.isEmpty() && db.group(q.defGroup) == null) {
                fail(s, m, "ICH01004I GROUP " + q.defGroup + " NOT DEFINED TO RACF. USER " + q.id + " NOT ADDED");
                return;
            }
            User u = new User();
            u.id = q.id;
            u.owner = q.owner.isEmpty() ? s.appUser : q.owner;
            u.defaultGroup = q.defGroup;
            u.password = q.pwd;
            u.pwdLife = q.life.isEmpty() ? "2" : q.life;
            u.revoked = "1".equals(q.sta);
            u.userAdmin = ignoredAdmin(s, q.admin) ? "" : q.admin;
            q.applyKeywords(u);
            if ("Y".equals(yn(q.pairs, "RU_SUSPENDED")) || "Y".equals(yn(q.pairs, "REVOKE"))) {
                u.revoked = true;
            }
            db.addUser(u);
            if (!q.defGroup.isEmpty()) {
                connectDefault(db, q.id, q.defGroup, u.owner);
            }
            replyUser(s, m, '0', "USER " + q.id + " ADDED", u);
        }
    }

    // ------------------------------------------------------------------ UA / PA

    /**
     * UA / PA: F(id) F(USER_OE_PR) F(UG_DEF) F(USER_PWD) F(PASSWORD_LIFE) F(User_STA) F(USER_ADMIN)
     * F(def-group action), each C(ignore char) when unchanged, then pairs. With VERIFY_PWD=Y only checks the
     * password given in USER_PWD.
     */
    public static void updateUser(AgentSession s, AgentMessage m) throws Exception {
        UserRequest q = new UserRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            User u = db.user(q.id);
            if (u == null) {
                s.replyRecord(m, m.type, '4', "ICH21001I USER " + q.id + " NOT DEFINED TO RACF", '2', "");
                return;
            }
            if ("Y".equals(yn(q.pairs, "VERIFY_PWD"))) {
                String msg;
                if (u.locked) {
                    msg = "ERROR_ACCOUNT_LOCKED_OUT";
                } else if (u.revoked) {
                    msg = "ERROR_ACCOUNT_DISABLED";
                } else if (!u.password.equals(q.pwd)) {
                    msg = "Password verification failed";
                } else if ("2".equals(u.pwdLife)) {
                    msg = "ERROR_PASSWORD_EXPIRED";
                } else {
                    msg = "Password verification successfull";
                }
                s.replyRecord(m, m.type, '0', msg, '5', "");
                return;
            }
            if (!ignored(s, q.defGroup) && !q.defGroup.isEmpty() && !q.defGroup.equals(u.defaultGroup)) {
                if (db.group(q.defGroup) == null) {
                    fail(s, m, "ICH21004I GROUP " + q.defGroup + " NOT DEFINED TO RACF");
                    return;
                }
                String old = u.defaultGroup;
                if (db.connection(q.id, q.defGroup) == null) {
                    String connOwner = yn(q.pairs, "CONN_OWNER");
                    connectDefault(db, q.id, q.defGroup,
                            connOwner != null && !connOwner.isEmpty() ? connOwner : u.owner);
                }
                u.defaultGroup = q.defGroup;
                if ("2".equals(q.defAction) && old != null && !old.isEmpty()) {
                    db.disconnect(q.id, old);
                }
            }
            if (!ignored(s, q.owner) && !q.owner.isEmpty()) {
                u.owner = q.owner;
            }
            if (!ignored(s, q.pwd) && !q.pwd.isEmpty()) {
                u.password = q.pwd;
                u.pwdLife = "2";
            }
            if (!ignored(s, q.life) && !q.life.isEmpty()) {
                u.pwdLife = q.life;
            }
            if (!ignored(s, q.sta) && !q.sta.isEmpty()) {
                u.revoked = "1".equals(q.sta);
            }
            if (!ignoredAdmin(s, q.admin) && !q.admin.isEmpty()) {
                u.userAdmin = q.admin;
            }
            String susp = yn(q.pairs, "RU_SUSPENDED");
            if (susp == null) {
                susp = yn(q.pairs, "REVOKE");
            }
            if ("Y".equals(susp)) {
                u.revoked = true;
            } else if ("N".equals(susp)) {
                u.revoked = false;
            }
            String lock = yn(q.pairs, "RU_LOCKED");
            if ("Y".equals(lock)) {
                u.locked = true;
            } else if ("N".equals(lock)) {
                u.locked = false;
            }
            q.applyKeywords(u);
            replyUser(s, m, '0', "USER " + q.id + " UPDATED", u);
        }
    }

    // ------------------------------------------------------------------ DA

    /** DA: F(id), seven one-char fields, pairs. Deletes the user; an unknown id is an error reply. */
    public static void deleteUser(AgentSession s, AgentMessage m) throws Exception {
        String id = m.fields().f();
        if (!s.db().removeUser(id)) {
            s.error(m, "ICH30001I UNABLE TO LOCATE USER ENTRY " + id);
            return;
        }
        s.replyRecord(m, m.type, '0', "USER " + id + " DELETED", '5', "");
    }

    // ------------------------------------------------------------------ IA

    /** IA (getUser and getUsersUsingFilter): F(id) ... Status 1 + record, or status 2 (not found). */
    public static void getUser(AgentSession s, AgentMessage m) throws Exception {
        String id = m.fields().f();
        AgentDb db = s.db();
        synchronized (db) {
            User u = db.user(id);
            if (u == null) {
                s.replyRecord(m, m.type, '0', "USER " + id + " NOT FOUND", '2', "");
                return;
            }
            s.replyRecord(m, m.type, '0', "", '1', userRecord(db, u, s.width));
        }
    }

    // ------------------------------------------------------------------ IC

    /**
     * IC (SMUser.getConnections): F(group, empty = all) F(user) ... One record per connection of the user:
     * RSS header with empty pre / post messages, status 1, F(group) F(user) C(U2UG_MSC) C(U2UG_ATR)
     * F(default group) HEX3 count + the connection's pairs. No connection: a block with no record.
     */
    public static void getConnections(AgentSession s, AgentMessage m) throws Exception {
        AgentMessage.Reader r = m.fields();
        String group = r.f();
        String user = r.fz();
        AgentDb db = s.db();
        StringBuilder b = new StringBuilder();
        int n = 0;
        synchronized (db) {
            User u = db.user(user);
            for (Connection c : db.connectionsOf(user)) {
                if (!"Group".equalsIgnoreCase(c.type) || (!group.isEmpty() && !group.equals(c.group))) {
                    continue;
                }
                String body = Wire.f(c.group) + Wire.f(c.user) + Wire.c('1') + Wire.c('1')
                        + Wire.f(u == null ? "" : u.defaultGroup) + Wire.pairs(c.attributes, s.width);
                b.append(Wire.record(s.width, "0000", '0', '0', '0', "", "", "", '1', body));
                n++;
            }
        }
        s.send(s.header(m, 'T', "IC", Wire.hex(n, 3)) + b);
    }

    // ------------------------------------------------------------------ AC / UC / DC

    /** F(group) F(user) C(msc) C(atr) F(default group) then pairs (or "000"). */
    private static final class ConnRequest {
        String group;
        String user;
        Map<String, Pair> pairs;

        ConnRequest(AgentSession s, AgentMessage m) {
            AgentMessage.Reader r = m.fields();
            group = r.fz();
            user = r.fz();
            r.f();
            r.f();
            r.f();
            pairs = r.atEnd() ? new LinkedHashMap<>() : r.pairs(s.width);
        }

        String type() {
            return EntitlementHandlers.kind(pairs);
        }
    }

    private static boolean targetExists(AgentDb db, String type, String id) {
        if (type.equals("Role")) {
            return db.role(id) != null;
        }
        if (type.equals("Source")) {
            return db.source(id) != null;
        }
        return db.group(id) != null;
    }

    private static void applyConnection(AgentSession s, Connection c, Map<String, Pair> pairs) {
        for (Map.Entry<String, Pair> e : pairs.entrySet()) {
            String k = e.getKey();
            if (k.equals("TYPE")) {
                continue;
            }
            if (k.equals("OWNER") && e.getValue().value.equals("self")) {
                c.attributes.put("OWNER", c.group);
                continue;
            }
            apply(c.attributes, k, e.getValue());
        }
    }

    /** AC: connects the user to the group (role / source with TYPE on ACF2); an existing one is updated. */
    public static void addConnection(AgentSession s, AgentMessage m) throws Exception {
        ConnRequest q = new ConnRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            User u = db.user(q.user);
            if (u == null) {
                fail(s, m, "ICH02003I USER " + q.user + " NOT DEFINED TO RACF");
                return;
            }
            String type = q.type();
            if (!targetExists(db, type, q.group)) {
                fail(s, m, "ICH02004I " + type.toUpperCase() + " " + q.group + " NOT DEFINED TO RACF");
                return;
            }
            Connection c = db.connection(q.user, q.group);
            String msg = "USER " + q.user + " CONNECTED TO " + q.group;
            // ACF2 applies role / source changes at the next refresh: the reply shows the record before it
            String before = type.equals("Group") ? null : userRecord(db, u, s.width);
            if (c == null) {
                c = new Connection();
                c.user = q.user;
                c.group = q.group;
                c.type = type;
                c.attributes.put("AUTHORITY", "USE");
                db.connect(c);
            } else {
                msg = "CONNECTION OF USER " + q.user + " TO " + q.group + " UPDATED";
            }
            applyConnection(s, c, q.pairs);
            replyConnection(s, m, msg, u, before);
        }
    }

    /** Reply of AC / DC: the record as it is now, or the one taken before the change (role / source). */
    private static void replyConnection(AgentSession s, AgentMessage m, String msg, User u, String before)
            throws Exception {
        if (before != null && s.getObjectFlag != '2') {
            s.replyRecord(m, m.type, '0', msg, '1', before);
        } else {
            replyUser(s, m, '0', msg, u);
        }
    }

    /** UC: updates the attributes of an existing connection. */
    public static void updateConnection(AgentSession s, AgentMessage m) throws Exception {
        ConnRequest q = new ConnRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            User u = db.user(q.user);
            Connection c = db.connection(q.user, q.group);
            if (u == null || c == null) {
                fail(s, m, "ICH02008I USER " + q.user + " IS NOT CONNECTED TO " + q.group);
                return;
            }
            applyConnection(s, c, q.pairs);
            replyUser(s, m, '0', "CONNECTION OF USER " + q.user + " TO " + q.group + " UPDATED", u);
        }
    }

    /** DC: removes the connection; on RACF not the one to the user's default group. */
    public static void deleteConnection(AgentSession s, AgentMessage m) throws Exception {
        ConnRequest q = new ConnRequest(s, m);
        AgentDb db = s.db();
        synchronized (db) {
            User u = db.user(q.user);
            if (u == null || db.connection(q.user, q.group) == null) {
                fail(s, m, "CTS1121E USER " + q.user + " IS NOT CONNECTED TO " + q.group);
                return;
            }
            // RACF keeps a user connected to its default group; elsewhere the default group is just cleared
            if (q.group.equals(u.defaultGroup) && !"RACF".equalsIgnoreCase(db.mscsType())) {
                u.defaultGroup = "";
            }
            if (q.group.equals(u.defaultGroup)) {
                fail(s, m, "ICH02005I " + q.group + " IS THE DEFAULT GROUP OF USER " + q.user
                        + ". CONNECTION NOT REMOVED");
                return;
            }
            Connection c = db.connection(q.user, q.group);
            String before = "Group".equalsIgnoreCase(c.type) ? null : userRecord(db, u, s.width);
            db.disconnect(q.user, q.group);
            replyConnection(s, m, "USER " + q.user + " REMOVED FROM " + q.group, u, before);
        }
    }

    // ------------------------------------------------------------------ AG

    /**
     * AG (SMUser.addPermissionUser, SMEntitlementObject.addPermissionGroup): F(resource) F(type) F(RES_OE_PR),
     * ACE C(type 1 user / 2 group) F(user) F(group) F(OE) C(attr), related ACE (5 fields), C(place), "000",
     * pairs (ACCESS=...), "000". Puts the user or group into the resource's access list. Answered header-only
     * (status 5).
     */
    public static void addPermission(AgentSession s, AgentMessage m) throws Exception {
        AgentMessage.Reader r = m.fields();
        AccessViews.AccessRequest q = new AccessViews.AccessRequest(r);
        String name = q.name;
        String cls = q.cls;
        for (int i = 0; i < 2 + 5 + 1 + 1; i++) {
            r.f();
        }
        // ACE type 2 (addPermissionGroup): the group field names the grantee
        boolean isGroup = "2".equals(q.aceType) || q.user.isEmpty();
        String who = isGroup ? q.group : q.user;
        Map<String, Pair> pairs = r.pairs(s.width);
        String access = yn(pairs, "ACCESS");
        if (access == null || access.isEmpty()) {
            access = "READ";
        }
        AgentDb db = s.db();
        synchronized (db) {
            Resource res = db.resource(cls, name);
            if (res == null) {
                fail(s, m, "ICH06004I " + name + " NOT DEFINED TO RACF IN CLASS " + cls);
                return;
            }
            if (isGroup ? db.group(who) == null : db.user(who) == null) {
                fail(s, m, "ICH06003I " + who + " NOT DEFINED TO RACF");
                return;
            }
            res.access.put(who, access);
        }
        s.replyRecord(m, m.type, '0', "PERMIT " + who + " " + access + " ON " + name + " OK", '5', "");
    }
}
