// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.ECLPS (the session's presentation space).
// Holds the screen the stand-in 3270 host last sent (see ECLSession for the line protocol), types keys at
// the cursor, sends [enter]/[clear] to the host and tells registered ECLPSListeners about screen updates.
// Positions are 1-based and linear (row-major), as in the library.
package com.ibm.eNetwork.ECL;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

public class ECLPS {

    private final ECLSession session;
    private final List<ECLPSListener> listeners = new CopyOnWriteArrayList<ECLPSListener>();

    private int rows = 24;
    private int cols = 80;
    private char[] plane = blank(rows * cols);
    private int cursor = 1;
    private final StringBuilder typed = new StringBuilder();
    /** Input is inhibited from the start until the host's first screen, and after each AID key until the answer. */
    private boolean inhibited = true;

    ECLPS(ECLSession session) {
        this.session = session;
    }

    public synchronized int GetSizeRows() {
        return rows;
    }

    public synchronized int GetSizeCols() {
        return cols;
    }

    public synchronized int GetSize() {
        return plane.length;
    }

    /** Copies the whole text plane, row-major without separators, into buffer; returns the count copied. */
    public synchronized int GetString(char[] buffer, int bufferLength) throws ECLErr {
        return GetString(buffer, bufferLength, 1, plane.length);
    }

    /** Copies up to length characters from linear position pos (1-based); returns the count copied. */
    public synchronized int GetString(char[] buffer, int bufferLength, int pos, int length) throws ECLErr {
        if (buffer == null || bufferLength < 0 || bufferLength > buffer.length || length < 0)
            throw new ECLErr("Invalid buffer or length");
        if (pos < 1 || pos > plane.length)
            throw new ECLErr("Position " + pos + " outside the presentation space");
        int count = Math.min(Math.min(bufferLength, length), plane.length - pos + 1);
        System.arraycopy(plane, pos - 1, buffer, 0, count);
        return count;
    }

    /** Position (1-based) of text on the screen, 0 if absent. dir 2 searches backward (last occurrence). */
    public synchronized int SearchText(String text, int dir) {
        if (text == null || text.length() == 0)
            return 0;
        String screen = new String(plane);
        int at = (dir == 2) ? screen.lastIndexOf(text) : screen.indexOf(text);
        return at + 1;
    }

    public synchronized int GetCursorPos() {
        return cursor;
    }

    public synchronized void SetCursorPos(int pos) throws ECLErr {
        if (pos < 1 || pos > plane.length)
            throw new ECLErr("Cursor position " + pos + " outside the presentation space");
        cursor = pos;
    }

    /**
     * Types text at the cursor; the mnemonics [enter] and [clear] send the typed text (ENTER) or
     * CLEAR to the host and inhibit input until the host answers with a screen.
     */
    public synchronized void SendKeys(String keys) throws ECLErr {
        if (keys == null)
            throw new ECLErr("No keys");
        // Check the whole string before acting on any of it.
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == '[') {
                int end = keys.indexOf(']', i);
                String key = end < 0 ? keys.substring(i) : keys.substring(i + 1, end).toLowerCase();
                if (end < 0 || !(key.equals("enter") || key.equals("clear")))
                    throw new ECLErr("Unsupported key " + keys.substring(i));
                i = end;
            } else if (c < ' ') {
                throw new ECLErr("Control character in keys");
            }
        }
        if (!session.IsCommStarted())
            throw new ECLErr("Session is not connected");
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == '[') {
                int end = keys.indexOf(']', i);
                String key = keys.substring(i + 1, end).toLowerCase();
                i = end;
                if (key.equals("enter")) {
                    session.send("ENTER " + typed);
                } else {
                    plane = blank(plane.length);
                    cursor = 1;
                    session.send("CLEAR");
                }
                typed.setLength(0);
                inhibited = true;
            } else {
                plane[cursor - 1] = c;
                typed.append(c);
                cursor = cursor % plane.length + 1;
            }
        }
    }

    /**
     * Registers a listener for screen updates. The stand-in delivers every update the host sends to each
     * listener, whatever the event type asked for.
     */
    public void RegisterPSEvent(ECLPSListener listener, int type) throws ECLErr {
        if (listener == null)
            throw new ECLErr("Listener is null");
        listeners.add(listener);
    }

    /** Unregisters the listener; it gets PSNotifyStop, as no more events will come. */
    public void UnregisterPSEvent(ECLPSListener listener) {
        if (listeners.remove(listener))
            listener.PSNotifyStop(this, 0);
    }

    // ---- called by ECLSession / ECLOIA ----

    /** Installs a screen from the host, allows input and tells the listeners. */
    void install(int newRows, int newCols, int newCursor, List<String> lines) {
        synchronized (this) {
            rows = newRows;
            cols = newCols;
            plane = blank(rows * cols);
            for (int r = 0; r < rows && r < lines.size(); r++) {
                String line = lines.get(r);
                line.getChars(0, Math.min(line.length(), cols), plane, r * cols);
            }
            cursor = (newCursor >= 1 && newCursor <= plane.length) ? newCursor : 1;
            typed.setLength(0);
            inhibited = false;
            notifyAll();
        }
        ECLPSEvent event = new ECLPSEvent(this);
        for (ECLPSListener l : listeners)
            l.PSNotifyEvent(event);
    }

    /** The connection ended: wake waiters and stop the listeners. */
    void disconnected() {
        synchronized (this) {
            notifyAll();
        }
        for (ECLPSListener l : listeners) {
            listeners.remove(l);
            l.PSNotifyStop(this, 1);
        }
    }

    /** Waits until input is allowed or the time is up or the connection ended; true when input is allowed. */
    synchronized boolean waitForInput(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        try {
            while (inhibited && session.IsCommStarted()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    break;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !inhibited;
    }

    private static char[] blank(int size) {
        char[] c = new char[size];
        Arrays.fill(c, ' ');
        return c;
    }
}
