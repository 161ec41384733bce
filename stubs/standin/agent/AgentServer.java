/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to over TCP, optionally TLS):
 * listens on 127.0.0.1, one thread per connection, answers the connector's protocol from an in-memory security
 * database (AgentDb) loaded from a JSON seed file, and really applies each request to it.
 *
 *   java standin.agent.AgentServer PORT SEED.json [--keyfile FILE] [--keystore KS --storepass PW [--clientauth]]
 *        [--charset IBM1047]
 */
package standin.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The stand-in agent server; each *Handlers class registers one Handler per request type through register(). */
public final class AgentServer {

    private static final Log log = LogFactory.getLog(AgentServer.class);

    /** Handles one request; may read more requests of the same connection through {@link AgentSession#read}. */
    @FunctionalInterface
    public interface Handler {
        void handle(AgentSession session, AgentMessage request) throws Exception;
    }

    /** Options besides port and seed. */
    public static final class Options {
        /** Key file for Encryption T/E (the connector's EncryptionKeyFileName). */
        public Path keyFile;
        /** Keystore (JKS or PKCS12) with the server key and certificate: TLS on. */
        public Path keyStore;
        public String storePass;
        /** With TLS: require a client certificate trusted by the same keystore (enablePE2TLSAuth). */
        public boolean clientAuth;
        /** EBCDIC charset override (else the seed's "charset", else IBM1047). */
        public String charset;
    }

    // ---------------------------------------------------------------- handler registry

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static volatile Function<Path, FrameCipher> cipherFactory;
    private static boolean handlersLoaded;

    /**
     * Registers a handler. key is a message type ("IA", "RS", ...) or service id + ':' + type ("D:PS"), which
     * wins over the plain type. A later registration replaces an earlier one.
     */
    public static void register(String key, Handler h) {
        HANDLERS.put(key, h);
    }

    /** The handler for a request: "sid:type", else "type"; null if none. */
    public static Handler handler(char sid, String type) {
        Handler h = HANDLERS.get(sid + ":" + type);
        return h != null ? h : HANDLERS.get(type);
    }

    /** Sets how a key file becomes a FrameCipher (set by the encryption support's register()). */
    public static void setCipherFactory(Function<Path, FrameCipher> f) {
        cipherFactory = f;
    }

    /** Registers the handlers of every request type, once. */
    static synchronized void loadHandlers() {
        if (handlersLoaded) {
            return;
        }
        handlersLoaded = true;
        CryptoHandlers.register();
        DownloadHandlers.register();
        EntitlementHandlers.register();
        SessionHandlers.register();
        UserHandlers.register();
    }

    // ---------------------------------------------------------------- instance

    private final AgentDb db;
    private final Options options;
    private final Charset ebcdic;
    private final FrameCipher cipher;
    private final ServerSocket serverSocket;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    private AgentServer(int port, AgentDb db, Options options) throws IOException {
        loadHandlers();
        this.db = db;
        this.options = options == null ? new Options() : options;
        String cs = this.options.charset != null ? this.options.charset : db.charset();
        this.ebcdic = Charset.forName(cs);
        this.cipher = this.options.keyFile != null ? cipherFactory.apply(this.options.keyFile) : null;
        InetAddress lo = InetAddress.getLoopbackAddress();
        if (this.options.keyStore != null) {
            this.serverSocket = tlsServerSocket(port, lo);
        } else {
            this.serverSocket = new ServerSocket(port, 50, lo);
        }
        Thread t = new Thread(this::acceptLoop, "standin-agent-accept-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    private ServerSocket tlsServerSocket(int port, InetAddress lo) throws IOException {
        try {
            char[] pw = options.storePass == null ? new char[0] : options.storePass.toCharArray();
            KeyStore ks = KeyStore.getInstance(options.keyStore.toFile(), pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, lo);
            s.setNeedClientAuth(options.clientAuth);
            return s;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
    }

    /** Starts an agent on 127.0.0.1 (port 0 = a free port) with the database loaded from seed. */
    public static AgentServer start(int port, Path seed) throws IOException {
        return start(port, seed, null);
    }

    public static AgentServer start(int port, Path seed, Options options) throws IOException {
        return new AgentServer(port, AgentDb.load(seed), options);
    }

    /** Starts an agent over a database built by the caller. */
    public static AgentServer start(int port, AgentDb db, Options options) throws IOException {
        return new AgentServer(port, db, options);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public AgentDb db() {
        return db;
    }

    /** The EBCDIC charset request bodies are decoded with. */
    public Charset ebcdic() {
        return ebcdic;
    }

    /** The frame cipher (null when no key file / no encryption support). */
    public FrameCipher cipher() {
        return cipher;
    }

    public Options options() {
        return options;
    }

    /** Stops listening and closes every open connection. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    log.warn("accept failed: " + e);
                }
                continue;
            }
            open.add(s);
            Thread t = new Thread(() -> serve(s), "standin-agent-conn-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        try {
            AgentSession session = new AgentSession(this, socket);
            AgentMessage m;
            while ((m = session.read()) != null) {
                dispatch(session, m);
            }
        } catch (SocketException e) {
            log.debug("connection ended: " + e);
        } catch (IOException e) {
            log.debug("connection ended: " + e);
        } catch (Exception e) {
            log.warn("connection failed: " + e, e);
        } finally {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** Runs the handler of one request; a handler's AgentError becomes an error reply. */
    public void dispatch(AgentSession session, AgentMessage m) throws IOException {
        Handler h = handler(m.sid, m.type);
        if (h == null) {
            session.error(m, "CTS1099E Request " + m.sid + "/" + m.type + " is not supported by the stand-in agent");
            return;
        }
        try {
            h.handle(session, m);
        } catch (AgentSession.AgentError e) {
            session.error(m, e.getMessage());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            log.warn("handler for " + m.type + " failed: " + e, e);
            session.error(m, "CTS1099E Stand-in agent failed on " + m.type + ": " + e);
        }
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java standin.agent.AgentServer PORT SEED.json [--keyfile FILE]"
                    + " [--keystore KS --storepass PW [--clientauth]] [--charset IBM1047]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path seed = Paths.get(args[1]);
        Options o = new Options();
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--keyfile":
                    o.keyFile = Paths.get(args[++i]);
                    break;
                case "--keystore":
                    o.keyStore = Paths.get(args[++i]);
                    break;
                case "--storepass":
                    o.storePass = args[++i];
                    break;
                case "--clientauth":
                    o.clientAuth = true;
                    break;
                case "--charset":
                    o.charset = args[++i];
                    break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        AgentServer s = start(port, seed, o);
        AgentDb db = s.db();
        System.out.println("Stand-in agent listening on 127.0.0.1:" + s.getPort() + " (MscsName " + db.mscsName()
                + ", MscsType " + db.mscsType() + ", agent version " + db.agentVersion() + ", " + db.users().size()
                + " users, " + db.groups().size() + " groups" + (o.keyStore != null ? ", TLS" : "")
                + (s.cipher() != null ? ", encryption key file " + o.keyFile : "") + ")");
        System.out.flush();
        Thread.currentThread().join();
    }
}
