/*
 * Starts a fresh agent on a free port with the example seed before each test and stops it
 * afterwards. Connectors are built through SMTestSupport with per-test attribute overrides. The
 * tests check that a good configuration passes, how a bad password or MSCS name is mapped, how a
 * truncated reply from a local socket server is reported, whether the transaction counter holds up
 * under concurrent calls, and what the health check returns.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import standin.agent.AgentServer;

/** Test connection and health check through SMConnector against the stand-in agent. */
class SMConnectorSessionTest {

    private AgentServer agent;

    @BeforeEach
    void startAgent() throws Exception {
        agent = SMTestSupport.startAgent();
    }

    @AfterEach
    void stopAgent() {
        agent.stop();
    }

    @Test
    void testConnectionPasses() throws Exception {
        SMTestSupport.connector(agent, null).testConfiguration();
    }

    @Test
    void wrongPasswordOrMscsNameIsRefusedWithTheMappedError() throws Exception {
        InvalidConfigurationException pw = assertThrows(InvalidConfigurationException.class,
                () -> SMTestSupport.connector(agent, Map.of("password", "wrong")).testConfiguration());
        // Only the message prefix is compared, so any detail text appended after the key does not
        // affect the test.
        assertTrue(pw.getMessage().startsWith("err_msg_pe2_inavlid_administrator_or_password"), pw.getMessage());

        InvalidConfigurationException name = assertThrows(InvalidConfigurationException.class,
                () -> SMTestSupport.connector(agent, Map.of("MscsName", "NOSUCH")).testConfiguration());
        assertTrue(name.getMessage().startsWith("err_msg_pe2_invalid_mscs_name"), name.getMessage());
    }

    @Test
    void aReplyCutShortByTheAgentIsAConnectionError() throws Exception {
        // A one-connection loopback server on a free port stands in for the agent; the connector
        // reaches it through the "port" override alone.
        try (ServerSocket cutter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = cutter.accept()) {
                    // Reading the request first lets the connector finish sending before the short
                    // reply and the close arrive.
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    // the header announces 0x64 bytes; 40 come before the close
                    out.write(("a 00000064" + "-".repeat(40)).getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception e) {
                    // the test reads the connector's side
                }
            });
            t.start();
            ConnectorException e = assertThrows(ConnectorException.class, () -> SMTestSupport
                    .connector(agent, Map.of("port", String.valueOf(cutter.getLocalPort()))).testConfiguration());
            // String.valueOf keeps a null message from throwing inside the check itself.
            assertTrue(String.valueOf(e.getMessage()).contains("pe2_err_connection_broken"), e.getMessage());
            // The join waits for the server thread to finish before the ServerSocket is closed.
            t.join();
        }
    }

    @Test
    void concurrentConnectionsKeepTheirTransactionCount() throws Exception {
        // Reaches the ConnectSM inside the wrapper directly so the counter can be driven without
        // going through any requests.
        ConnectSM sm = SMTestSupport.connector(agent, Map.of("limitNumberOfTransactions", "true"))
                .getSMWrapper(null).m_objConnectSM;
        int before = sm.getActiveTransCount();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Thread t = new Thread(() -> {
                for (int n = 0; n < 20000; n++) {
                    sm.activeTransCount(true);
                }
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        // Four threads times 20000 calls gives 80000; any lost update under contention would leave
        // the count lower.
        assertEquals(before + 80000, sm.getActiveTransCount());
        // The static map outlives this test, so the entry under this application name is removed
        // to keep the raised count out of later tests.
        SMConnector.activeTransMap.remove(sm.m_strAppName);
        sm.closeSockets();
    }

    @Test
    @SuppressWarnings("rawtypes")
    void healthCheckReturnsTheGatewayDetails() throws Exception {
        Map details = (Map) SMTestSupport.connector(agent, null).doHealthCheck(null).get("Connector Gateway");
        assertEquals("4.0.5.0", details.get("MF Agent Version"));
        assertEquals("Running", details.get("Connector Gateway Status"));
    }
}
