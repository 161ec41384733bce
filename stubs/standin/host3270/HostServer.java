// Stand-in for a mainframe reached over TN3270 (a TSO-like logon and a RACF-like user listing), for the
// HostAccess connector. Not 3270: it speaks the plain line protocol of the stand-in ECLSession
// (host -> "SCREEN rows cols cursor", the rows, "END"; client -> "ENTER text" | "CLEAR") on 127.0.0.1.
// Users come from a seed file:
//   LOGON <userid> <password>                                   who may log on
//   USER <id>|<name>|<owner>|<default group>|<security label>|<attributes>|<groups>
// Commands after logon: LISTUSERS (10 users a page, "***" on the last row while more follow; Enter
// shows the next page, any other input ends the listing and runs as a command), SHOWUSER <id>, LOGOFF.
// Run: java standin.host3270.HostServer PORT SEED   (PORT 0 picks a free port).
package standin.host3270;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads LOGON and USER lines from the seed file into two maps, rejecting a malformed line or a
 * user whose two screen rows are wider than 80 columns, then binds a loopback socket and accepts
 * connections on a daemon thread, serving each on its own daemon thread. Each session steps
 * through USERID, PASSWORD, READY and PAGING states, driven by ENTER and CLEAR lines. A wrong
 * password or LOGOFF ends the session. Userids are matched upper-cased, while passwords must match
 * exactly. Every reply goes through screen, which writes all 24 rows, filling unused rows with
 * empty lines, and gives the cursor as the 1-based offset (row-1)*80+col. LISTUSERS takes a
 * snapshot of the users in seed order, and showPage pads each page that is not the last so that
 * the more marker sits on the bottom row.
 */
public final class HostServer implements Closeable {

    static final int ROWS = 24;
    static final int COLS = 80;
    static final int PAGE_USERS = 10;
    static final String MORE = "***";
    static final String READY = "READY";

    private final ServerSocket server;
    private final Map<String, String> logons = new HashMap<String, String>();
    private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();

    private HostServer(int port, Path seed) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("LOGON ")) {
                String[] f = line.split("\\s+");
                if (f.length != 3)
                    throw new IOException(seed + ":" + n + ": LOGON <userid> <password>");
                logons.put(f[1].toUpperCase(), f[2]);
            } else if (line.startsWith("USER ")) {
                String[] f = line.substring(5).split("\\|", -1);
                if (f.length != 7)
                    throw new IOException(seed + ":" + n + ": USER needs 7 fields separated by |");
                for (int i = 0; i < f.length; i++)
                    f[i] = f[i].trim();
                for (String row : record(f))
                    if (row.length() > COLS)
                        throw new IOException(seed + ":" + n + ": record wider than " + COLS + " columns");
                users.put(f[0].toUpperCase(), f);
            } else {
                throw new IOException(seed + ":" + n + ": unknown line");
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "host3270-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a host on 127.0.0.1 (port 0 = a free port) with the users of the seed file. */
    public static HostServer start(int port, Path seed) throws IOException {
        return new HostServer(port, seed);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getUserCount() {
        return users.size();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.host3270.HostServer PORT SEED");
            System.exit(2);
        }
        HostServer host = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in 3270 host listening on 127.0.0.1:" + host.getPort() + " with "
                + host.getUserCount() + " users");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "host3270-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The two screen rows of one user. */
    static List<String> record(String[] f) {
        List<String> rows = new ArrayList<String>();
        rows.add("USER=" + f[0] + " NAME=" + f[1] + " OWNER=" + f[2] + " DEFAULT-GROUP=" + f[3]);
        rows.add(" SECURITY-LABEL=" + f[4] + " ATTRIBUTES=" + f[5] + " GROUPS=" + f[6]);
        return rows;
    }

    private enum State { USERID, PASSWORD, READY, PAGING }

    /** One terminal session. */
    private void serve(Socket s) {
        try (Socket sock = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8)) {
            State state = State.USERID;
            String userid = null;
            List<String[]> listing = null;
            int page = 0;
            screen(out, List.of("STAND-IN 3270 HOST", "", "ENTER USERID:"), 3, 15);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("CLEAR")) {
                    if (state == State.PAGING)
                        state = State.READY;
                    screen(out, Collections.<String>emptyList(), 1, 1);
                    continue;
                }
                if (!line.startsWith("ENTER"))
                    continue;
                String text = line.length() > 6 ? line.substring(6).trim() : "";
                switch (state) {
                case USERID:
                    if (text.isEmpty()) {
                        screen(out, List.of("STAND-IN 3270 HOST", "", "ENTER USERID:"), 3, 15);
                    } else {
                        userid = text.toUpperCase();
                        state = State.PASSWORD;
                        screen(out, List.of("STAND-IN 3270 HOST", "", "ENTER PASSWORD:"), 3, 17);
                    }
                    break;
                case PASSWORD:
                    if (!text.equals(logons.get(userid))) {
                        screen(out, List.of("STAND-IN 3270 HOST", "", "LOGON REJECTED FOR " + userid), 4, 1);
                        return;
                    }
                    state = State.READY;
                    screen(out, List.of(userid + " LOGGED ON", READY), 3, 1);
                    break;
                case PAGING:
                    if (text.isEmpty()) {
                        page++;
                        if (showPage(out, listing, page))
                            state = State.READY;
                        break;
                    }
                    state = State.READY; // other input ends the listing and runs as a command
                    // fall through
                case READY:
                    String[] words = text.toUpperCase().split("\\s+");
                    String cmd = words[0];
                    if (cmd.equals("LISTUSERS")) {
                        listing = new ArrayList<String[]>(users.values());
                        page = 0;
                        state = showPage(out, listing, page) ? State.READY : State.PAGING;
                    } else if (cmd.equals("SHOWUSER") && words.length == 2) {
                        List<String> rows = new ArrayList<String>();
                        rows.add(text);
                        String[] u = users.get(words[1]);
                        if (u != null)
                            rows.addAll(record(u));
                        else
                            rows.add("USER " + words[1] + " NOT FOUND");
                        rows.add(READY);
                        screen(out, rows, rows.size() + 1, 1);
                    } else if (cmd.equals("LOGOFF")) {
                        screen(out, List.of(userid + " LOGGED OFF"), 2, 1);
                        return;
                    } else if (cmd.isEmpty()) {
                        screen(out, List.of(READY), 2, 1);
                    } else {
                        screen(out, List.of(text, "COMMAND " + cmd + " NOT FOUND", READY), 4, 1);
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // client went away
        }
    }

    /** Shows one page of the listing; true when it was the last page (it then ends with READY). */
    private static boolean showPage(Writer out, List<String[]> listing, int page) throws IOException {
        List<String> rows = new ArrayList<String>();
        rows.add("LISTUSERS");
        int from = page * PAGE_USERS;
        int to = Math.min(from + PAGE_USERS, listing.size());
        for (int i = from; i < to; i++)
            rows.addAll(record(listing.get(i)));
        boolean last = to >= listing.size();
        if (listing.isEmpty())
            rows.add("NO USERS");
        if (last) {
            rows.add(READY);
            screen(out, rows, rows.size() + 1, 1);
        } else {
            while (rows.size() < ROWS - 1)
                rows.add("");
            rows.add(MORE);
            screen(out, rows, ROWS, MORE.length() + 2);
        }
        return last;
    }

    private static void screen(Writer out, List<String> rows, int cursorRow, int cursorCol) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("SCREEN ").append(ROWS).append(' ').append(COLS).append(' ')
          .append((cursorRow - 1) * COLS + cursorCol).append('\n');
        for (int r = 0; r < ROWS; r++)
            sb.append(r < rows.size() ? rows.get(r) : "").append('\n');
        sb.append("END\n");
        out.write(sb.toString());
        out.flush();
    }
}
