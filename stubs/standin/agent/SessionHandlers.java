/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): session-level messages:
 * start service (RS -> CC with AGENTV:), keyword handshake (AR), administrator password update (UT), Connector
 * Gateway details (CG) and end of transaction (FF), as SMConstants, Handshake, SMUser.updateAdminPwd and
 * SMWrapper.getCGDetails write and read them.
 */
package standin.agent;

import java.util.LinkedHashMap;
import java.util.Map;

/** Handlers for RS, AR, UT, CG and FF. */
public final class SessionHandlers {

    private SessionHandlers() {
    }

    public static void register() {
        AgentServer.register("RS", SessionHandlers::startService);
        AgentServer.register("AR", SessionHandlers::keywords);
        AgentServer.register("UT", SessionHandlers::adminPassword);
        AgentServer.register("CG", SessionHandlers::gatewayDetails);
        AgentServer.register("FF", SessionHandlers::endTransaction);
    }

    /**
     * RS (SMConstants.sendStartService): b[36] HEX4, 0000 0000, F(MscsName) F(MscsType) F(admin) F(admin group)
     * "001" flag(1|2) width(004|005) 0000000000 F(PE2V:04) "PE2EX:" "2" F(app user) F(password).
     * Checks MscsName, MscsType and the user/password against the seed's administrator, records the session
     * state and answers CC + "AGENTV:" + version (nothing after it), or an error reply.
     */
    public static void startService(AgentSession s, AgentMessage m) throws Exception {
        AgentMessage.Reader r = m.at(36).skip(4).skip(8);
        String name = r.f();
        String type = r.f();
        String admin = r.f();
        r.f(); // admin group, always empty
        r.str(3); // "001"
        char flag = r.str(1).charAt(0);
        int width = r.dec(3);
        r.skip(10);
        r.f(); // PE2V:04
        r.str(6); // PE2EX:
        r.str(1); // 2
        String appUser = r.f();
        String password = r.f();
        AgentDb db = s.db();
        if (!name.equalsIgnoreCase(db.mscsName())) {
            s.error(m, "CTS1329E Managed System name " + name + " is invalid");
            return;
        }
        if (!type.equalsIgnoreCase(db.mscsType())) {
            s.error(m, "CTS1374E Managed System type " + type + " is invalid for " + name);
            return;
        }
        if (!appUser.equalsIgnoreCase(db.adminUser()) || !password.equals(db.adminPassword())) {
            s.error(m, "CTS1081E Administrator " + appUser + " is not defined or the password is invalid");
            return;
        }
        s.service = m.sid;
        s.siid = m.siid;
        s.mscsName = name;
        s.mscsType = type;
        s.admin = admin;
        s.appUser = appUser;
        s.adminValidated = true;
        s.getObjectFlag = flag;
        s.width = width >= 5 ? 5 : 4;
        String v = db.agentVersion();
        s.reply(m, "CC", v == null || v.isEmpty() ? "" : "AGENTV:" + v);
    }

    /**
     * AR (Handshake.createRSSHeader): b[36] HEX4, 00000000, F(MscsType), object code(2), HEX3 count, entries
     * typecode(2) + "2" + HEX2(len) + keyword. Recorded in the session's keyword map; answered with AR.
     */
    public static void keywords(AgentSession s, AgentMessage m) throws Exception {
        AgentMessage.Reader r = m.at(36).skip(4).skip(8);
        r.f(); // MscsType
        String code = r.str(2);
        int n = r.hex(3);
        Map<String, String> kw = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String t = r.str(2);
            r.str(1);
            kw.put(r.str(r.hex(2)), t);
        }
        s.keywords.put(code, kw);
        s.replyRecord(m, "AR", '0', n + " KEYWORDS ACCEPTED FOR " + code, '5', "");
    }

    /**
     * UT (SMUser.updateAdminPwd): b[36] HEX4, 0000 0000, F(admin), F(password), "001N" "000000".
     * The administrator and password must be the seed's; answered with UT (4+4 RSS fields) or an error.
     */
    public static void adminPassword(AgentSession s, AgentMessage m) throws Exception {
        AgentMessage.Reader r = m.at(36).skip(4).skip(8);
        String admin = r.f();
        String password = r.f();
        AgentDb db = s.db();
        if (!admin.equalsIgnoreCase(db.adminUser()) || !password.equals(db.adminPassword())) {
            s.error(m, "CTS1081E Administrator " + admin + " is not defined or the password is invalid");
            return;
        }
        s.adminValidated = true;
        // updateAdminPwd always reads the 4+4 split
        s.reply(m, "UT", Wire.record(4, '0', "ADMINISTRATOR " + admin.toUpperCase() + " VALIDATED", '5', ""));
    }

    /**
     * CG (SMWrapper.getCGDetails), ISO-8859-1 both ways: answered with CG + HEX4(total, counted from its own
     * first digit) + pairs HEX2(len k) k HEX2(len v) v, MF Agent Version first.
     */
    public static void gatewayDetails(AgentSession s, AgentMessage m) throws Exception {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("MF Agent Version", s.db().agentVersion());
        details.put("MSCS Name", s.db().mscsName());
        details.put("MSCS Type", s.db().mscsType());
        details.putAll(s.db().cgDetails());
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : details.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue();
            b.append(Wire.hex(e.getKey().length(), 2)).append(e.getKey()).append(Wire.hex(v.length(), 2)).append(v);
        }
        s.reply(m, "CG", Wire.hex(4 + b.length(), 4) + b);
    }

    /** FF (SMConstants.endTransaction): no reply; the connector closes the connection. */
    public static void endTransaction(AgentSession s, AgentMessage m) {
        s.attrs.put("ended", Boolean.TRUE);
    }
}
