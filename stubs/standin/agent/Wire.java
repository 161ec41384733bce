/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): field encodings of its
 * wire protocol, as the connector's own code (SMConstants, SMCommon, SMUser, Handshake) writes and parses them.
 */
package standin.agent;

import java.util.List;
import java.util.Map;

/** Static helpers that build the text fields of agent messages (before charset encoding). */
public final class Wire {

    /** Byte 0x01: joins the values of a multi-valued keyword. */
    public static final char LIST = '\u0001';
    /** Byte 0x02: separates the columns of one value. */
    public static final char COLUMN = '\u0002';

    private Wire() {
    }

    /** Upper-case hex, zero-padded to width, never truncated (SMConstants.ConvertToHexString). */
    public static String hex(int n, int width) {
        String s = Integer.toHexString(n).toUpperCase();
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            b.append('0');
        }
        return b.append(s).toString();
    }

    /** Decimal, zero-padded to width (SMConstants.ConvertToIntString). */
    public static String dec(int n, int width) {
        String s = Integer.toString(n);
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            b.append('0');
        }
        return b.append(s).toString();
    }

    /** F(v): HEX3(length) + v; null is the empty field "000". */
    public static String f(String v) {
        if (v == null) {
            v = "";
        }
        return hex(v.length(), 3) + v;
    }

    /** C(x): "001" + one char. */
    public static String c(char x) {
        return "001" + x;
    }

    /** A keyword value as sent: a List is joined with 0x01, anything else is its text. */
    public static String value(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder();
            for (Object o : (List<?>) v) {
                if (o == null) {
                    continue;
                }
                if (b.length() > 0) {
                    b.append(LIST);
                }
                b.append(o);
            }
            return b.toString();
        }
        return v.toString();
    }

    /** One add-info pair: marker(1A/1B) + HEX2(len key) + key + HEXw(len value) + value. */
    public static String pair(String key, Object value, int width) {
        String v = value(value);
        return (value instanceof List ? "1B" : "1A") + hex(key.length(), 2) + key + hex(v.length(), width) + v;
    }

    /** HEX3(count) + the pairs of the map, in its order. */
    public static String pairs(Map<String, ?> map, int width) {
        StringBuilder b = new StringBuilder(hex(map.size(), 3));
        for (Map.Entry<String, ?> e : map.entrySet()) {
            b.append(pair(e.getKey(), e.getValue(), width));
        }
        return b.toString();
    }

    /**
     * One RSS record in the layout SMCommon.parseResponse / SMUser.parseResponse / Download read:
     * len + transaction id (4+4, or 5+3 when width is 5) + action id(4) + pre/actual/post RC + F(pre msg) +
     * F(actual msg) + F(post msg) + status + body. len counts the whole record, its own digits included.
     */
    public static String record(int width, String actionId, char preRc, char actRc, char postRc, String preMsg,
            String actMsg, String postMsg, char status, String body) {
        String rest = (actionId == null ? "0000" : actionId) + preRc + actRc + postRc + f(preMsg) + f(actMsg)
                + f(postMsg) + status + (body == null ? "" : body);
        int total = 8 + rest.length();
        String head = width >= 5 ? hex(total, 5) + "000" : hex(total, 4) + "0000";
        return head + rest;
    }

    /** A reply record with RCs 0/0/0 (success) or 0/rc/0, the actual message and a status. */
    public static String record(int width, char actRc, String actMsg, char status, String body) {
        return record(width, "0000", '0', actRc, '0', "", actMsg, "", status, body);
    }
}
