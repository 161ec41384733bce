/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): one TCP connection from
 * the connector, its framing (ConnectSM.Send / Receive) and its session state (SIID, service, handshake).
 */
package standin.agent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * State of one connection. Frames are "a " + HEX8(body bytes) in ASCII, then the body: EBCDIC (the agent's
 * charset, default IBM1047) or ISO-8859-1 (CG frames, and any frame whose first body byte is an ASCII capital,
 * i.e. a connector configured with IBMcharacterSet ISO-8859-1). A reply goes out in the charset of the request
 * it answers. With Encryption T/E, b[33..] of a frame is encrypted by the {@link FrameCipher}.
 */
public final class AgentSession {

    private static final Log log = LogFactory.getLog(AgentSession.class);
    static final Charset ISO = StandardCharsets.ISO_8859_1;

    private final AgentServer server;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /** Charset of the last request (replies are written in it). */
    private Charset charset;

    // ---- state set by the start service (RS) ----
    /** Service id of the RS (A, K, T, F, D). */
    public char service;
    /** SIID of the RS. */
    public String siid;
    /** MscsName / MscsType / admin / application user from the RS. */
    public String mscsName, mscsType, admin, appUser;
    /** True once the RS (or UT) credentials were accepted. */
    public boolean adminValidated;
    /** RS get-object flag: '1' = send the object back (hot path), '2' = header-only replies will do. */
    public char getObjectFlag = '1';
    /** Add-info value width the connector announced in RS (4 or 5); also the 4+4 / 5+3 record split. */
    public int width = 4;
    /** Encryption char of the last request ('-' / 'T' / 'E'). */
    public char enc = '-';

    /** Keyword handshake: object code (AA, AB, AC, UD, AG, AI, AU) -> keyword -> type code (00, 1A, 1B). */
    public final Map<String, Map<String, String>> keywords = new LinkedHashMap<>();

    /** Free slots for handlers that keep state across messages of one connection (e.g. a download). */
    public final Map<String, Object> attrs = new HashMap<>();

    AgentSession(AgentServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.charset = server.ebcdic();
    }

    public AgentServer server() {
        return server;
    }

    public AgentDb db() {
        return server.db();
    }

    /** Charset of the last request. */
    public Charset charset() {
        return charset;
    }

    // ------------------------------------------------------------------ reading

    /** Reads the next request frame; null at end of stream. */
    public AgentMessage read() throws IOException {
        byte[] head = new byte[10];
        if (!readFully(head, true)) {
            return null;
        }
        String h = new String(head, StandardCharsets.US_ASCII);
        int len = Integer.parseInt(h.substring(2, 10).trim(), 16);
        byte[] body = new byte[len];
        readFully(body, false);
        Charset cs = body.length > 0 && body[0] >= 'A' && body[0] <= 'Z' ? ISO : server.ebcdic();
        char encChar = body.length > 30 ? new String(body, 30, 1, cs).charAt(0) : '-';
        if ((encChar == 'T' || encChar == 'E') && body.length > 33) {
            FrameCipher cipher = server.cipher();
            String siidText = new String(body, 1, 9, cs);
            byte[] plain = null;
            String problem = null;
            if (cipher == null) {
                problem = "CTS1200E Encrypted request received, but the agent has no encryption key file";
            } else {
                try {
                    plain = cipher.decrypt(encChar, siidText, copy(body, 33, body.length));
                } catch (Exception e) {
                    problem = "CTS1201E Decryption failed for SIID " + siidText + ": " + e;
                }
            }
            if (problem != null) {
                // answer in clear and end the connection: the connector's Receive throws the text
                charset = cs;
                enc = '-';
                AgentMessage clear = new AgentMessage(new String(body, 0, 33, cs), cs);
                error(clear, problem);
                close();
                return null;
            }
            byte[] all = new byte[33 + plain.length];
            System.arraycopy(body, 0, all, 0, 33);
            System.arraycopy(plain, 0, all, 33, plain.length);
            body = all;
        }
        charset = cs;
        AgentMessage m = new AgentMessage(new String(body, cs), cs);
        enc = m.enc;
        if (log.isDebugEnabled()) {
            log.debug("agent << " + m);
        }
        return m;
    }

    private static byte[] copy(byte[] b, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    private boolean readFully(byte[] b, boolean eofOk) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                if (off == 0 && eofOk) {
                    return false;
                }
                throw new EOFException("connection closed in the middle of a frame");
            }
            off += n;
        }
        return true;
    }

    // ------------------------------------------------------------------ writing

    /**
     * Reply header b[0..35]: the request's service id, SIID, sequence and workstation fields, then marker
     * ('T' last of a reply, ' ' more follow, 'L' end of session), the encryption char, the type and the count
     * field (3 chars; pass null for none, as in FF / CC / PF).
     */
    public String header(AgentMessage req, char marker, String type, String count) {
        String seq = req.seq.length() == 6 ? req.seq : Wire.dec(req.seqNo(), 6);
        String ws = req.ws.length() == 13 ? req.ws : "OGS01WSUSERID";
        return "" + req.sid + req.siid + seq + ws + marker + replyEnc() + type + (count == null ? "" : count);
    }

    /** The usual single reply: header(req, 'T', type, "001") + content. */
    public void reply(AgentMessage req, String type, String content) throws IOException {
        send(header(req, 'T', type, "001") + content);
    }

    /**
     * The usual operation reply: header(req, 'T', type, "001") + one record (see {@link Wire#record}) in the
     * width the connector announced; pre / post RC and message from the request type's exit, if the seed has one.
     */
    public void replyRecord(AgentMessage req, String type, char actRc, String actMsg, char status, String body)
            throws IOException {
        AgentDb.Exit x = db().exit(req.type);
        if (x == null) {
            reply(req, type, Wire.record(width, actRc, actMsg, status, body));
        } else {
            // the installation's pre / post exits of this message type report in the pre / post fields
            reply(req, type, Wire.record(width, "0000", x.preRc, actRc, x.postRc, x.preMsg, actMsg, x.postMsg,
                    status, body));
        }
    }

    /**
     * The handler run behind the pre exit of its message type (AgentDb.exit): when the exit's RC leaves the
     * action undone (1 skip, 3 / 4 fail), the handler is not called and the reply is header-only with actual
     * RC 1 (not performed); otherwise the handler runs and its replyRecord carries the exit's codes.
     */
    public static AgentServer.Handler withExits(AgentServer.Handler h) {
        return (s, m) -> {
            AgentDb.Exit x = s.db().exit(m.type);
            if (x != null && x.skipsAction()) {
                s.replyRecord(m, m.type, '1', m.type + " NOT PERFORMED: PRE-EXIT RC " + x.preRc, '5', "");
            } else {
                h.handle(s, m);
            }
        };
    }

    /**
     * An error reply: b[31..32] "EE", the text at b[69], which ConnectSM.Receive throws as an exception
     * (marker 'T': Exception(text); the text should carry a CTS code SMExceptionHandler maps).
     */
    public void error(AgentMessage req, String text) throws IOException {
        String h = header(req, 'T', "EE", "001");
        StringBuilder b = new StringBuilder(h);
        while (b.length() < 69) {
            b.append('0');
        }
        send(b.append(text).toString());
        log.info("agent error reply: " + text);
    }

    private char replyEnc() {
        return (enc == 'T' || enc == 'E') && server.cipher() != null ? enc : '-';
    }

    /** Sends one body (b[0..]) framed, in the charset of the last request, encrypting b[33..] if needed. */
    public synchronized void send(String body) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("agent >> " + body.replace(Wire.LIST, '~').replace(Wire.COLUMN, '^'));
        }
        byte[] b = body.getBytes(charset);
        char e = body.length() > 30 ? body.charAt(30) : '-';
        if ((e == 'T' || e == 'E') && b.length > 33 && server.cipher() != null) {
            byte[] enc;
            try {
                enc = server.cipher().encrypt(e, body.substring(1, 10), copy(b, 33, b.length));
            } catch (Exception ex) {
                throw new IOException("encryption failed: " + ex, ex);
            }
            byte[] all = new byte[33 + enc.length];
            System.arraycopy(b, 0, all, 0, 33);
            System.arraycopy(enc, 0, all, 33, enc.length);
            b = all;
        }
        byte[] head = ("a " + Wire.hex(b.length, 8)).getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[10 + b.length];
        System.arraycopy(head, 0, frame, 0, 10);
        System.arraycopy(b, 0, frame, 10, b.length);
        out.write(frame);
        out.flush();
    }

    /** Closes the connection (the handler loop then ends). */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * A handler may throw this to answer the current request with an error reply (text at b[69], see
     * {@link #error}); the connection then stays open for the next request.
     */
    public static class AgentError extends IOException {
        private static final long serialVersionUID = 1L;

        public AgentError(String text) {
            super(text);
        }
    }
}
