// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.ECLSession (a host session).
// Instead of TN3270 it speaks a plain line protocol over TCP to SESSION_HOST:SESSION_HOST_PORT (the stand-in
// 3270 host, standin.host3270.HostServer), UTF-8, one message per line:
//   host -> client: "SCREEN <rows> <cols> <cursor>", then <rows> lines of screen text, then "END"
//   client -> host: "ENTER <typed text>" or "CLEAR"
// StartCommunication connects synchronously; one reader thread installs each screen in the ECLPS.
package com.ibm.eNetwork.ECL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ECLSession extends ECLConnection {

    private static final int CONNECT_TIMEOUT = 10000;

    private final String host;
    private final int port;
    private final ECLPS ps;
    private final ECLOIA oia;
    private final List<ECLCommNotify> commListeners = new CopyOnWriteArrayList<ECLCommNotify>();

    private Socket socket;
    private Writer out;
    private Thread reader;
    private volatile boolean started;

    /**
     * This stub reads only SESSION_HOST and SESSION_HOST_PORT and ignores every other session
     * property the library honours, such as the session type or the code page.
     */
    public ECLSession(Properties p) throws ECLErr {
        host = p.getProperty("SESSION_HOST");
        String portText = p.getProperty("SESSION_HOST_PORT");
        // In this stub a missing SESSION_HOST_PORT is an error, unlike the library, which then
        // uses the Telnet port 23.
        if (host == null || portText == null)
            throw new ECLErr("SESSION_HOST and SESSION_HOST_PORT are required");
        try {
            port = Integer.parseInt(portText.trim());
        } catch (NumberFormatException e) {
            throw new ECLErr("Invalid SESSION_HOST_PORT: " + portText);
        }
        ps = new ECLPS(this);
        oia = new ECLOIA(ps);
    }

    /** Registers a connection listener; with initialEvent it is told the current state at once. */
    public void RegisterCommEvent(ECLCommNotify listener, boolean initialEvent) {
        commListeners.add(listener);
        if (initialEvent)
            listener.NotifyEvent(this, started);
    }

    /** Connects to the host. A failure goes to the listeners' NotifyError and leaves IsCommStarted false. */
    public synchronized void StartCommunication() {
        if (started)
            return;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            socket = s;
            started = true;
            for (ECLCommNotify l : commListeners)
                l.NotifyEvent(this, true);
            reader = new Thread(() -> readLoop(in), "ECLSession-reader-" + host + ":" + port);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            ECLErr err = new ECLErr("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
            for (ECLCommNotify l : commListeners)
                l.NotifyError(this, err);
        }
    }

    public boolean IsCommStarted() {
        return started;
    }

    public ECLOIA GetOIA() {
        return oia;
    }

    public ECLPS GetPS() {
        return ps;
    }

    /** Closes the connection; the reader thread then ends the session (NotifyEvent(false), NotifyStop). */
    public void StopCommunication() {
        Thread r;
        synchronized (this) {
            r = reader;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (r != null && r != Thread.currentThread()) {
            try {
                r.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void send(String line) throws ECLErr {
        synchronized (out) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                throw new ECLErr("Send failed: " + e.getMessage(), e);
            }
        }
    }

    private void readLoop(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("SCREEN "))
                    continue;
                String[] head = line.trim().split("\\s+");
                int rows = Integer.parseInt(head[1]);
                int cols = Integer.parseInt(head[2]);
                int cursor = Integer.parseInt(head[3]);
                List<String> lines = new ArrayList<String>();
                while (lines.size() < rows && (line = in.readLine()) != null)
                    lines.add(line);
                if (line == null || !"END".equals(line = in.readLine()))
                    throw new IOException("Malformed screen from host");
                ps.install(rows, cols, cursor, lines);
            }
        } catch (IOException | RuntimeException e) {
            if (!socket.isClosed()) {
                ECLErr err = new ECLErr("Connection error: " + e.getMessage(), e);
                for (ECLCommNotify l : commListeners)
                    l.NotifyError(this, err);
            }
        } finally {
            started = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            ps.disconnected();
            for (ECLCommNotify l : commListeners) {
                l.NotifyEvent(this, false);
                l.NotifyStop(this, 1);
            }
        }
    }
}
