/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): how its database shows
 * groups, ACF2 roles and sources, resources with their access lists, and the permissions a user or group
 * holds through those access lists, as the record bodies the connector's parsers read
 * (SMCommon.parseResponseEntitlementObject / parseResponseResource, Download.parseResponseResource).
 */
package standin.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.agent.AgentDb.Entity;
import standin.agent.AgentDb.Group;
import standin.agent.AgentDb.Resource;

/** Record bodies of groups, roles, sources and resources, and the permission keywords of users and groups. */
public final class AccessViews {

    /** Keyword carrying a resource's access list: items ID 0x02 ACCESS. */
    public static final String ACL = "ACL";

    private AccessViews() {
    }

    /**
     * The fields an access-entry request (AG, DG) starts with: F(resource) F(type) F(owner, unused)
     * F(ACE type, 1 user / 2 group) F(user) F(group).
     */
    static final class AccessRequest {
        final String name;
        final String cls;
        final String aceType;
        final String user;
        final String group;

        AccessRequest(AgentMessage.Reader r) {
            name = r.f();
            cls = r.f();
            r.f();
            aceType = r.f();
            user = r.f();
            group = r.f();
        }
    }

    /** True when the database is an ACF2 system (its permissions are ACF2 rule lines). */
    public static boolean acf2(AgentDb db) {
        return "ACF2".equalsIgnoreCase(db.mscsType());
    }

    /**
     * The permission keywords of a user (group false) or group (group true), from the access lists of all
     * resources that name it; empty when none:
     * <ul>
     * <li>RACF / Top Secret: {@code directPermissions}, items NAME 0x02 CLASS 0x02 ACCESS 0x02 GENERIC|DISCRETE,
     * which buildResourceObjectFromMap turns into Permission(target NAME#CLASS, rights ACCESS, annotation);</li>
     * <li>ACF2: {@code AccountDirectPermissions} / {@code GroupDirectPermissions}, rule lines
     * {@code CLASS(NAME) has ACCESS []} in the form SMUtil.deleteACF2Permission parses back.</li>
     * </ul>
     */
    public static Map<String, Object> permissions(AgentDb db, String id, boolean group) {
        Map<String, Object> kw = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();
        boolean acf2 = acf2(db);
        synchronized (db) {
            for (Resource r : db.resources()) {
                String access = r.access.get(id);
                if (access == null) {
                    continue;
                }
                if (acf2) {
                    items.add(r.cls + "(" + r.name + ") has " + access + " []");
                } else {
                    items.add(r.name + Wire.COLUMN + r.cls + Wire.COLUMN + access + Wire.COLUMN
                            + (r.generic ? "GENERIC" : "DISCRETE"));
                }
            }
        }
        if (!items.isEmpty()) {
            kw.put(acf2 ? (group ? "GroupDirectPermissions" : "AccountDirectPermissions") : "directPermissions",
                    items);
        }
        return kw;
    }

    /** Group body: F(GROUP_ID) F(GROUP_OE_PR) F(GROUP_PR) + pairs (keywords and permissions). */
    public static String groupRecord(AgentDb db, Group g, int width) {
        synchronized (db) {
            Map<String, Object> kw = new LinkedHashMap<>(g.keywords);
            kw.putAll(permissions(db, g.id, true));
            return Wire.f(g.id) + Wire.f(g.owner) + Wire.f(g.superior) + Wire.pairs(kw, width);
        }
    }

    /** Role / source body: F(id) F("") F("") + pairs (keywords). */
    public static String entityRecord(AgentDb db, Entity e, int width) {
        synchronized (db) {
            return Wire.f(e.id) + Wire.f("") + Wire.f("") + Wire.pairs(new LinkedHashMap<>(e.keywords), width);
        }
    }

    /**
     * Resource body: F(RES_ID) F(RES_TYP) F(RES_OE_PR) + pairs: the keywords, GENERIC Y/N and, when the access
     * list is not empty, ACL with one item per entry (ID 0x02 ACCESS).
     */
    public static String resourceRecord(AgentDb db, Resource r, int width) {
        synchronized (db) {
            Map<String, Object> kw = new LinkedHashMap<>(r.keywords);
            kw.put("GENERIC", r.generic ? "Y" : "N");
            List<String> acl = new ArrayList<>();
            for (Map.Entry<String, String> e : r.access.entrySet()) {
                acl.add(e.getKey() + Wire.COLUMN + e.getValue());
            }
            if (!acl.isEmpty()) {
                kw.put(ACL, acl);
            }
            return Wire.f(r.name) + Wire.f(r.cls) + Wire.f(r.owner) + Wire.pairs(kw, width);
        }
    }
}
