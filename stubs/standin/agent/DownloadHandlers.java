/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): the aggregation downloads
 * as Download.download / downloadNext / downloadResourceAndAce / downloadNextResourceAndAce write and read them:
 * PROCESS (PS) and user scope (AY) requests, data blocks of AA / AC / AB / AI / AU records each confirmed by the
 * connector's CC, the end (PF, FF); and the resource (ID) and access-entry (IJ -> IG) downloads.
 */
package standin.agent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.agent.AgentDb.Connection;
import standin.agent.AgentDb.Entity;
import standin.agent.AgentDb.Group;
import standin.agent.AgentDb.Resource;
import standin.agent.AgentDb.User;

/**
 * Download service (service id D) and the resource downloads (service id F, see EntitlementHandlers for the
 * F:ID dispatch).
 * <p>
 * Account / group / role / source download on one connection: RS (SessionHandlers) -> CC; PS -> CC; with the
 * scope flag, AY (the account id prefixes) -> CC; the second PS starts the data. The records go out in blocks
 * of {@link #blockSize} records, each block in packets of at most {@link #packetSize} records of one code;
 * only the last packet of a block has marker T, and the next block follows the connector's CC. After the last
 * block the agent sends PF (33 characters) and the connector ends with FF. The connector never sends its
 * pageSize, so the block size is the agent's own (system properties standin.agent.blockSize /
 * standin.agent.packetSize, or {@link #setBlockSize}).
 * <p>
 * Type digits (Download.appendAggregationTypeBit): 4 accounts with their groups in the record (one phase);
 * 5 accounts without groups followed by one AC record (GROUP, USER) per group connection (two phase); 3 groups
 * (AB); 6 ACF2 roles (AI); 7 ACF2 sources (AU). As downloadNext needs, the AC records of a user are
 * consecutive.
 */
public final class DownloadHandlers {

    private static final String STATE = "download";

    /** Records per block. */
    static volatile int blockSize = Integer.getInteger("standin.agent.blockSize", 3);
    /** Records per packet (message) inside a block. */
    static volatile int packetSize = Integer.getInteger("standin.agent.packetSize", 2);

    private DownloadHandlers() {
    }

    public static void register() {
        AgentServer.register("D:PS", DownloadHandlers::process);
        AgentServer.register("D:AY", DownloadHandlers::scope);
        AgentServer.register("D:CC", DownloadHandlers::confirm);
        AgentServer.register("D:PF", DownloadHandlers::stop);
    }

    /** Sets the agent's block size and the number of records per packet (both at least 1). */
    public static void setBlockSize(int recordsPerBlock, int recordsPerPacket) {
        blockSize = Math.max(1, recordsPerBlock);
        packetSize = Math.max(1, recordsPerPacket);
    }

    /** State of the download of one connection. */
    private static final class State {
        char typeDigit;
        boolean scoped;
        final List<String> prefixes = new ArrayList<>();
    }

    /** One record of a download: the packet code (AA, AC, AB, AI, AU) and the record text. */
    private static final class Rec {
        final String code;
        final String text;

        Rec(String code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    /** b[33..]: "12000000000000" + scope flag (1 all, 2 scope) + type digit. */
    public static void process(AgentSession s, AgentMessage m) throws Exception {
        String flags = m.body.length() >= 49 ? m.body.substring(33, 49) : "";
        if (flags.length() < 16) {
            throw new AgentSession.AgentError("CTS1099E Invalid PROCESS request " + m);
        }
        State st = (State) s.attrs.get(STATE);
        if (st == null) {
            st = new State();
            st.scoped = flags.charAt(14) == '2';
            st.typeDigit = flags.charAt(15);
            s.attrs.put(STATE, st);
            s.send(s.header(m, 'T', "CC", null));
            return;
        }
        s.attrs.remove(STATE);
        stream(s, m, st, records(s, st));
    }

    /** AY: HEX3(n) + n times HEX4(len) "000000001" F(prefix). Stores the account id prefixes. */
    public static void scope(AgentSession s, AgentMessage m) throws Exception {
        State st = (State) s.attrs.get(STATE);
        if (st == null) {
            throw new AgentSession.AgentError("CTS1099E Scope request without a PROCESS request");
        }
        AgentMessage.Reader r = m.at(33);
        int n = r.hex(3);
        for (int i = 0; i < n; i++) {
            r.hex(4);
            r.str(9);
            String p = r.f().trim();
            if (!p.isEmpty()) {
                st.prefixes.add(p);
            }
        }
        s.send(s.header(m, 'T', "CC", null));
    }

    /** A CC outside a running download: nothing to do. */
    public static void confirm(AgentSession s, AgentMessage m) {
        // the confirmations of a running download are read by stream()
    }

    /** PF from the connector (ending a download early): answered with PF; FF follows. */
    public static void stop(AgentSession s, AgentMessage m) throws IOException {
        s.send(s.header(m, 'T', "PF", null));
    }

    // ------------------------------------------------------------------ records

    private static boolean inScope(State st, String id) {
        if (!st.scoped || st.prefixes.isEmpty()) {
            return true;
        }
        for (String p : st.prefixes) {
            if (id.toUpperCase().startsWith(p.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    private static List<Rec> records(AgentSession s, State st) throws AgentSession.AgentError {
        AgentDb db = s.db();
        List<Rec> recs = new ArrayList<>();
        synchronized (db) {
            switch (st.typeDigit) {
                case '4':
                case '5': {
                    boolean onePhase = st.typeDigit == '4';
                    List<Rec> connections = new ArrayList<>();
                    for (User u : db.users()) {
                        if (!inScope(st, u.id)) {
                            continue;
                        }
                        String rec = UserHandlers.userRecord(db, u, s.width);
                        recs.add(new Rec("AA", onePhase ? rec : withoutPair(rec, "groups", s.width)));
                        if (!onePhase) {
                            for (Connection c : db.connectionsOf(u.id)) {
                                if ("Group".equalsIgnoreCase(c.type)) {
                                    connections.add(new Rec("AC", Wire.f(c.group) + Wire.f(c.user)));
                                }
                            }
                        }
                    }
                    recs.addAll(connections);
                    break;
                }
                case '3':
                    for (Group g : db.groups()) {
                        recs.add(new Rec("AB", AccessViews.groupRecord(db, g, s.width)));
                    }
                    break;
                case '6':
                    for (Entity e : db.roles()) {
                        recs.add(new Rec("AI", AccessViews.entityRecord(db, e, s.width)));
                    }
                    break;
                case '7':
                    for (Entity e : db.sources()) {
                        recs.add(new Rec("AU", AccessViews.entityRecord(db, e, s.width)));
                    }
                    break;
                default:
                    throw new AgentSession.AgentError("CTS1099E Unknown download type " + st.typeDigit);
            }
        }
        return recs;
    }

    /**
     * A user record (UserHandlers.userRecord: eight F fields, HEX3 count, pairs) without the pair key; the
     * two-phase download sends the groups in AC records instead.
     */
    static String withoutPair(String record, String key, int width) {
        AgentMessage.Reader r = new AgentMessage.Reader(record, 0);
        StringBuilder fixed = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            fixed.append(Wire.f(r.f()));
        }
        int n = r.hex(3);
        StringBuilder pairs = new StringBuilder();
        int kept = 0;
        for (int i = 0; i < n; i++) {
            String marker = r.str(2);
            String k = r.str(r.hex(2));
            String v = r.str(r.hex(width));
            if (!k.equals(key)) {
                pairs.append(marker).append(Wire.hex(k.length(), 2)).append(k).append(Wire.hex(v.length(), width))
                        .append(v);
                kept++;
            }
        }
        return fixed + Wire.hex(kept, 3) + pairs;
    }

    /** A download record: the RSS prefix with empty messages and status 1 (25 characters), then the body. */
    private static String entity(AgentSession s, String body) {
        return Wire.record(s.width, "0000", '0', '0', '0', "", "", "", '1', body);
    }

    /**
     * Sends the records block by block, waiting for the connector's CC after each block, then PF. A PF from the
     * connector instead of the CC (an early close) is answered with PF and ends the data.
     */
    private static void stream(AgentSession s, AgentMessage m, State st, List<Rec> recs) throws IOException {
        int block = blockSize;
        int perPacket = packetSize;
        for (int from = 0; from < recs.size(); from += block) {
            List<Rec> b = recs.subList(from, Math.min(recs.size(), from + block));
            List<List<Rec>> packets = new ArrayList<>();
            for (Rec r : b) {
                List<Rec> cur = packets.isEmpty() ? null : packets.get(packets.size() - 1);
                if (cur == null || cur.size() >= perPacket || !cur.get(0).code.equals(r.code)) {
                    cur = new ArrayList<>();
                    packets.add(cur);
                }
                cur.add(r);
            }
            for (int i = 0; i < packets.size(); i++) {
                List<Rec> p = packets.get(i);
                char marker = i == packets.size() - 1 ? 'T' : ' ';
                StringBuilder text = new StringBuilder(s.header(m, marker, p.get(0).code, Wire.hex(p.size(), 3)));
                for (Rec r : p) {
                    text.append(entity(s, r.text));
                }
                s.send(text.toString());
            }
            AgentMessage reply = s.read();
            if (reply == null) {
                return;
            }
            if (reply.type.equals("PF")) {
                stop(s, reply);
                return;
            }
            if (!reply.type.equals("CC")) {
                s.server().dispatch(s, reply);
                return;
            }
        }
        s.send(s.header(m, 'T', "PF", null));
    }

    // ------------------------------------------------------------------ resources and access entries

    /**
     * Resource (ID) or access-entry (IJ) download, Download.downloadResourceAndAce: b[48..]: F(RES.NAME)
     * F(RES.TYPE) "000" HEX3(n) + 1A pairs GET.TYPE (ID = the name as is, PREFIX = names starting with it),
     * GET.GENERIC (N = discrete profiles only, Y = generic ones too), GET.UNIT / GET.VOLUME (when given, the
     * resource's UNIT / VOLUME keyword must equal them). All packets are sent at once, no CC: ID packets of at
     * most {@link #packetSize} resource records (blank marker, the last one T; no resource: one empty T ID);
     * for IJ one IG packet per resource with its access entries. The connector ends with FF.
     */
    public static void resources(AgentSession s, AgentMessage m, boolean aces) throws Exception {
        AgentMessage.Reader r = m.fields();
        String name = r.f();
        String cls = r.f();
        r.f();
        Map<String, AgentMessage.Pair> pairs = r.pairs(s.width);
        String how = value(pairs, "GET.TYPE");
        boolean prefix = "PREFIX".equalsIgnoreCase(how);
        boolean generic = !"N".equalsIgnoreCase(value(pairs, "GET.GENERIC"));
        String unit = value(pairs, "GET.UNIT");
        String volume = value(pairs, "GET.VOLUME");
        List<Resource> hits = new ArrayList<>();
        AgentDb db = s.db();
        synchronized (db) {
            for (Resource res : db.resources()) {
                if (!res.cls.equalsIgnoreCase(cls)) {
                    continue;
                }
                String n = res.name.toUpperCase();
                if (prefix ? !n.startsWith(name.toUpperCase()) : !n.equals(name.toUpperCase())) {
                    continue;
                }
                if ((res.generic && !generic) || !matches(res, "UNIT", unit) || !matches(res, "VOLUME", volume)) {
                    continue;
                }
                hits.add(res);
            }
            if (aces) {
                sendAces(s, m, db, hits);
            } else {
                sendResources(s, m, db, hits);
            }
        }
    }

    private static String value(Map<String, AgentMessage.Pair> pairs, String key) {
        AgentMessage.Pair p = pairs.get(key);
        return p == null ? "" : p.value.trim();
    }

    private static boolean matches(Resource res, String key, String wanted) {
        return wanted.isEmpty() || wanted.equalsIgnoreCase(String.valueOf(res.keywords.get(key)));
    }

    private static void sendResources(AgentSession s, AgentMessage m, AgentDb db, List<Resource> hits)
            throws IOException {
        if (hits.isEmpty()) {
            s.send(s.header(m, 'T', "ID", "000"));
            return;
        }
        for (int from = 0; from < hits.size(); from += packetSize) {
            List<Resource> p = hits.subList(from, Math.min(hits.size(), from + packetSize));
            boolean last = from + packetSize >= hits.size();
            StringBuilder text = new StringBuilder(s.header(m, last ? 'T' : ' ', "ID", Wire.hex(p.size(), 3)));
            for (Resource res : p) {
                text.append(entity(s, AccessViews.resourceRecord(db, res, s.width)));
            }
            s.send(text.toString());
        }
    }

    /**
     * IG packets as Download.parseResponseAce reads them: per access entry a record (status 1) F(resource)
     * F(type) F("") F(ACE type 1 user / 2 group) F(user) F(group) F(access) F(ACE attribute "2") + pairs
     * ACCESS. A resource without entries gets no packet; none at all: one T IG with a status 2 record.
     */
    private static void sendAces(AgentSession s, AgentMessage m, AgentDb db, List<Resource> hits)
            throws IOException {
        List<Resource> withAces = new ArrayList<>();
        for (Resource res : hits) {
            if (!res.access.isEmpty()) {
                withAces.add(res);
            }
        }
        if (withAces.isEmpty()) {
            s.send(s.header(m, 'T', "IG", "001") + Wire.record(s.width, '0', "NO ACCESS ENTRIES", '2', ""));
            return;
        }
        for (int i = 0; i < withAces.size(); i++) {
            Resource res = withAces.get(i);
            StringBuilder text = new StringBuilder(s.header(m, i == withAces.size() - 1 ? 'T' : ' ', "IG",
                    Wire.hex(res.access.size(), 3)));
            for (Map.Entry<String, String> e : res.access.entrySet()) {
                boolean group = db.user(e.getKey()) == null && db.group(e.getKey()) != null;
                String body = Wire.f(res.name) + Wire.f(res.cls) + Wire.f("") + Wire.f(group ? "2" : "1")
                        + Wire.f(group ? "" : e.getKey()) + Wire.f(group ? e.getKey() : "") + Wire.f(e.getValue())
                        + Wire.f("2") + Wire.pairs(java.util.Collections.singletonMap("ACCESS", e.getValue()), s.width);
                text.append(Wire.record(s.width, "0000", '0', '0', '0', "", "", "", '1', body));
            }
            s.send(text.toString());
        }
    }
}
