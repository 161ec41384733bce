/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): one request frame as the
 * connector's ConnectSM.Send writes it, already decoded (and decrypted), with a cursor to read its fields.
 */
package standin.agent;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request received from the connector. {@link #body} is the frame body (after the 10-byte "a XXXXXXXX"
 * prefix) decoded in the charset the frame came in. Offsets used here are body offsets (b[n] in the notes).
 */
public final class AgentMessage {

    /** Decoded body text. */
    public final String body;
    /** Charset the body was decoded with (EBCDIC, or ISO-8859-1 for CG / ASCII frames). */
    public final Charset charset;
    /** b[0]: service id (A, K, T, F, D, ...). */
    public final char sid;
    /** b[1..9]: SIID. */
    public final String siid;
    /** b[10..15]: sequence number text. */
    public final String seq;
    /** b[16..28]: data center, application, workstation, workstation user (echoed in replies). */
    public final String ws;
    /** b[29]: T, L or blank. */
    public final char marker;
    /** b[30]: encryption char as sent ('-', 'T', 'E'). */
    public final char enc;
    /** b[31..32]: message/record type (RS, AR, UT, CG, FF, IA, AA, PS, CC, ...). */
    public final String type;

    AgentMessage(String body, Charset charset) {
        this.body = body;
        this.charset = charset;
        this.sid = body.length() > 0 ? body.charAt(0) : ' ';
        this.siid = sub(1, 10);
        this.seq = sub(10, 16);
        this.ws = sub(16, 29);
        this.marker = body.length() > 29 ? body.charAt(29) : ' ';
        this.enc = body.length() > 30 ? body.charAt(30) : '-';
        this.type = sub(31, 33);
    }

    private String sub(int from, int to) {
        if (body.length() <= from) {
            return "";
        }
        return body.substring(from, Math.min(to, body.length()));
    }

    /** b[33..35], the message count (or, in AY, the filter count); "" when absent (FF, CC, PF). */
    public String count() {
        return sub(33, 36);
    }

    /** Sequence number as int (0 if not numeric). */
    public int seqNo() {
        try {
            return Integer.parseInt(seq.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A cursor over the body starting at offset off. */
    public Reader at(int off) {
        return new Reader(body, off);
    }

    /** Cursor over the operation fields, which start at b[48] in user/entitlement requests. */
    public Reader fields() {
        return at(48);
    }

    @Override
    public String toString() {
        return body.replace(Wire.LIST, '~').replace(Wire.COLUMN, '^');
    }

    /** A read cursor over a message text. All lengths are in chars (= bytes in single-byte charsets). */
    public static final class Reader {
        private final String s;
        private int pos;

        Reader(String s, int pos) {
            this.s = s;
            this.pos = pos;
        }

        public int pos() {
            return pos;
        }

        public boolean atEnd() {
            return pos >= s.length();
        }

        public int remaining() {
            return Math.max(0, s.length() - pos);
        }

        /** The next n chars. */
        public String str(int n) {
            if (pos + n > s.length()) {
                throw new IllegalArgumentException("message too short: want " + n + " chars at " + pos
                        + " of " + s.length());
            }
            String r = s.substring(pos, pos + n);
            pos += n;
            return r;
        }

        public Reader skip(int n) {
            str(n);
            return this;
        }

        /** n hex digits as int. */
        public int hex(int n) {
            return Integer.parseInt(str(n).trim(), 16);
        }

        /** n decimal digits as int. */
        public int dec(int n) {
            return Integer.parseInt(str(n).trim());
        }

        /** F(v): HEX3 length + value. */
        public String f() {
            return str(hex(3));
        }

        /**
         * F field where the connector writes an empty value as "000" plus a literal "0" (group / user of IC, AC,
         * UC, DC): the value, with that "0" skipped.
         */
        public String fz() {
            String v = f();
            if (v.isEmpty() && pos < s.length() && s.charAt(pos) == '0') {
                pos++;
            }
            return v;
        }

        /** C(x) or any F field: the value ("" for the empty field). */
        public String c() {
            return f();
        }

        /** Everything that is left. */
        public String rest() {
            String r = s.substring(Math.min(pos, s.length()));
            pos = s.length();
            return r;
        }

        /**
         * HEX3 count + pairs (marker(2) + HEX2 key length + key + HEXw value length + value). Values of pairs
         * marked 1B are kept as one String with their 0x01 / 0x02 bytes; see {@link AgentDb#split}.
         */
        public Map<String, Pair> pairs(int width) {
            int n = hex(3);
            Map<String, Pair> m = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                String marker = str(2);
                String key = str(hex(2));
                String val = str(hex(width));
                m.put(key, new Pair(marker, val));
            }
            return m;
        }
    }

    /** One add-info pair of a request. */
    public static final class Pair {
        /** "1A" single-valued, "1B" multi-valued (as the connector marked it). */
        public final String marker;
        /** Raw value text (0x01 joins list items, 0x02 separates columns). */
        public final String value;

        public Pair(String marker, String value) {
            this.marker = marker;
            this.value = value;
        }

        public boolean multi() {
            return "1B".equalsIgnoreCase(marker);
        }

        @Override
        public String toString() {
            return marker + ":" + value;
        }
    }
}
