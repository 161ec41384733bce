/*
 * Exercises the ACF2 configuration of SMConnector against an agent server seeded from the ACF2
 * seed file. The agent is rebuilt before each test, so a provisioning change stays within one
 * test. Helpers drain a full aggregation into a list of identities, and run a plan file and return
 * its first account request with the per-attribute results. The tests cover role and source reads,
 * the refusal of role aggregation when the agent reports an old version, the queued-then-committed
 * flow of a role grant, and the removal of direct dataset permissions, checked both through
 * connector reads and in the agent's database.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import standin.agent.AgentServer;

/**
 * ACF2 (example/acf2-app.json against example/acf2-seed.json): role and source aggregation
 * and reads, refused for an old agent, a role added to an account (queued, then committed by checkStatus), and
 * an AccountDirectPermissions removal.
 */
class SMConnectorAcf2Test {

    private AgentServer agent;
    private Application app;
    private SMConnector connector;

    @BeforeEach
    void start() throws Exception {
        agent = SMTestSupport.startAgent(Paths.get("example/acf2-seed.json"));
        app = SMTestSupport.application(agent, new File("example/acf2-app.json"), null);
        connector = SMTestSupport.connector(app);
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    private List<String> ids(String type) throws Exception {
        List<String> l = new ArrayList<>();
        // A null filter with an empty options map aggregates every object of the type; identities
        // keep the order in which the iterator returns them.
        for (ResourceObject o : SMTestSupport.drain(connector.iterateObjects(type, null, new HashMap<>()))) {
            l.add(o.getIdentity());
        }
        return l;
    }

    private AccountRequest provision(String planFile) throws Exception {
        // Any account requests after the first one in the plan are not returned.
        return SMTestSupport.provision(connector, app, planFile).getAccountRequests().get(0);
    }

    @Test
    void rolesAndSourcesAreAggregatedAndRead() throws Exception {
        assertEquals(List.of("AUDITOR", "PAYADMIN"), ids("role"));
        assertEquals(List.of("TERM01", "TERM02"), ids("source"));
        // IncludeList comes back as a list even when it has one member.
        assertEquals(List.of("PAYCLERK"), connector.getObject("role", "PAYADMIN", null).get("IncludeList"));
        assertEquals("BRANCH TERMINALS", connector.getObject("source", "TERM02", null).get("DESCRIPTION"));
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("role", "NOROLE", null));
    }

    @Test
    void roleAggregationIsRefusedByAnOldAgent() throws Exception {
        // Lowering the agent version makes role iteration fail with a message saying "not
        // supported"; String.valueOf turns a null message into "null", so the assertion fails
        // instead of throwing a NullPointerException.
        agent.db().setAgentVersion("4.0.1.0");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> ids("role"));
        assertTrue(String.valueOf(e.getMessage()).contains("not supported"), e.getMessage());
    }

    @Test
    void roleAddedToAnAccountIsQueuedThenCommitted() throws Exception {
        ProvisioningResult queued = null;
        for (AttributeRequest a : provision("acf2-role-plan.json").getAttributeRequests()) {
            // The role grant must report queued, with a request id that contains the role name; if
            // several results are queued, the last one is kept.
            if (a.getResult() != null && "queued".equals(a.getResult().getStatus())) {
                queued = a.getResult();
            }
        }
        assertTrue(queued != null && queued.getRequestID().contains("PAYADMIN"));
        // checkStatus with that request id must report committed and return the account, now
        // showing PAYADMIN in Roles.
        ProvisioningResult status = connector.checkStatus(queued.getRequestID());
        assertEquals("committed", status.getStatus());
        assertEquals(List.of("PAYADMIN"), status.getObject().get("Roles"));
    }

    @Test
    void accountDirectPermissionRemovalIsApplied() throws Exception {
        // JOE starts with one direct READ permission on PAYROLL.DATA, in the text form that the
        // removal value in the plan must match.
        assertEquals(List.of("DATASET(PAYROLL.DATA) has READ []"),
                connector.getObject("account", "JOE", null).get("AccountDirectPermissions"));
        boolean committed = false;
        for (AttributeRequest a : provision("acf2-permission-revoke-plan.json").getAttributeRequests()) {
            // The |= keeps committed true once any attribute result is committed.
            committed |= a.getResult() != null && "committed".equals(a.getResult().getStatus());
        }
        assertTrue(committed);
        // After the removal the attribute is absent, and the dataset's access map in the agent
        // holds only ACCTG.
        assertEquals(null, connector.getObject("account", "JOE", null).get("AccountDirectPermissions"));
        assertEquals(List.of("ACCTG"), new ArrayList<>(agent.db().resource("DATASET", "PAYROLL.DATA").access.keySet()));

        // of two removals the second cannot be read: it alone is reported failed
        ProvisioningPlan plan = SMTestSupport.plan(app, "{\"accountRequests\": [{\"operation\": \"Modify\","
                + " \"nativeIdentity\": \"KIM\", \"attributeRequests\": [{\"name\": \"AccountDirectPermissions\","
                + " \"operation\": \"Remove\", \"value\": [\"DATASET(PAYROLL.DATA) has READ []\", \"READ\"]}]}]}");
        // KIM gets READ access directly in the agent database, after the plan is built and before
        // provisioning, so the first removal value has a grant to take away.
        agent.db().resource("DATASET", "PAYROLL.DATA").access.put("KIM", "READ");
        connector.provision(plan);
        List<String> results = new ArrayList<>();
        // The single request with two values comes back as one attribute request per value, each
        // with its own result; only those with a result are collected, as value=status.
        for (AttributeRequest a : plan.getAccountRequests().get(0).getAttributeRequests()) {
            if (a.getResult() != null) {
                results.add(a.getValue() + "=" + a.getResult().getStatus());
            }
        }
        // The first value stays committed even though the second fails within the same plan.
        assertEquals(List.of("DATASET(PAYROLL.DATA) has READ []=committed", "READ=failed"), results);
    }
}
