package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
        assertTrue(pw.getMessage().startsWith("err_msg_pe2_inavlid_administrator_or_password"), pw.getMessage());

        InvalidConfigurationException name = assertThrows(InvalidConfigurationException.class,
                () -> SMTestSupport.connector(agent, Map.of("MscsName", "NOSUCH")).testConfiguration());
        assertTrue(name.getMessage().startsWith("err_msg_pe2_invalid_mscs_name"), name.getMessage());
    }

    @Test
    @SuppressWarnings("rawtypes")
    void healthCheckReturnsTheGatewayDetails() throws Exception {
        Map details = (Map) SMTestSupport.connector(agent, null).doHealthCheck(null).get("Connector Gateway");
        assertEquals("4.0.5.0", details.get("MF Agent Version"));
        assertEquals("Running", details.get("Connector Gateway Status"));
    }
}
