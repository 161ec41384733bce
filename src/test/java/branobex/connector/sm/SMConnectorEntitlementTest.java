/*
 * Group and resource reads and group changes are checked against a fresh agent for each test, with
 * one Application and connector shared by all steps of a test. Changes come either from the
 * example plan files through SMTestSupport.provision or from an inline plan, and each result is
 * read from the plan's own request objects. Every change is then confirmed with a new getObject
 * call, so the tests check the agent's stored state rather than only the reported status.
 * Repeating a create or a revoke is expected to give a failed status rather than an exception.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ResourceObject;
import standin.agent.AgentServer;

/**
 * RACF groups and permissions: reading one group or resource, group create / modify / delete and a group's
 * permission grant and revoke, with the example's plan files, each change checked by a following fetch.
 */
class SMConnectorEntitlementTest {

    private AgentServer agent;
    private Application app;
    private SMConnector connector;

    @BeforeEach
    void start() throws Exception {
        agent = SMTestSupport.startAgent();
        // The application is kept in a field because a test adds schema definitions to it after
        // the connector has been built from it.
        app = SMTestSupport.application(agent, null);
        connector = SMTestSupport.connector(app);
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    /** Runs an example plan file and returns its single object request. */
    private ObjectRequest provision(String planFile) throws Exception {
        // The example plans each hold one object request, so the first entry is the one the test
        // is about.
        return SMTestSupport.provision(connector, app, planFile).getObjectRequests().get(0);
    }

    @Test
    void getGroupAndResourceAndUnknownIdsAreNotFound() throws Exception {
        ResourceObject staff = connector.getObject("group", "STAFF", null);
        assertEquals("SYS1", staff.get("GROUP_PR"));
        assertEquals("ALL STAFF", staff.get("INSTDATA"));
        // A lowercase identity still finds the resource, and the returned identity is uppercase.
        ResourceObject res = connector.getObject("resource", "sys1.parmlib of type dataset", null);
        assertEquals("SYS1.PARMLIB of type DATASET", res.getIdentity());
        assertEquals("NONE", res.get("UACC"));
        // Unknown groups and resources raise ObjectNotFoundException rather than returning null.
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("group", "NOGROUP", null));
        assertThrows(ObjectNotFoundException.class,
                () -> connector.getObject("resource", "NO.SUCH of type DATASET", null));
        // an agent that cannot be reached is an error, not an empty resource
        SMConnector unreachable = SMTestSupport.connector(agent, Map.of("port", "1"));
        assertThrows(ConnectorException.class,
                () -> unreachable.getObject("resource", "SYS1.PARMLIB of type DATASET", null));
    }

    @Test
    void groupCreateModifyDelete() throws Exception {
        ObjectRequest create = provision("group-create-plan.json");
        assertEquals("committed", create.getResult().getStatus());
        assertEquals("PROJECT X", create.getResult().getObject().get("INSTDATA"));
        assertEquals("STAFF", connector.getObject("group", "PROJX", null).get("GROUP_PR"));
        // Running the same create plan a second time fails because PROJX now exists, and this
        // shows as a failed status, not an exception.
        assertEquals("failed", provision("group-create-plan.json").getResult().getStatus());

        // The modify plan moves PROJX under PAYROLL and rewrites INSTDATA; both changes show in
        // the next fetch.
        assertEquals("committed", provision("group-modify-plan.json").getResult().getStatus());
        ResourceObject projx = connector.getObject("group", "PROJX", null);
        assertEquals("PAYROLL", projx.get("GROUP_PR"));
        assertEquals("PROJECT X (PAYROLL)", projx.get("INSTDATA"));

        // an Add on each of two multi-valued attributes: each merges into its own values
        for (String name : new String[] {"CATEGORY", "TAGS"}) {
            // Both definitions are added to the shared application's group schema so that the
            // connector treats the attributes as multi-valued.
            AttributeDefinition def = new AttributeDefinition(name, AttributeDefinition.TYPE_STRING, null);
            def.setMulti(true);
            app.getSchema("group").addAttributeDefinition(def);
        }
        ProvisioningPlan plan = SMTestSupport.plan(app, "{\"objectRequests\": [{\"type\": \"group\", \"operation\": \"Modify\","
                + " \"nativeIdentity\": \"PROJX\", \"attributeRequests\": [{\"name\": \"CATEGORY\", \"operation\": \"Add\","
                + " \"value\": [\"A\"]}, {\"name\": \"TAGS\", \"operation\": \"Add\", \"value\": [\"B\"]}]}]}");
        // provision writes its results back onto the plan's own request objects, which is where
        // the status is read from next.
        connector.provision(plan);
        assertEquals("committed", plan.getObjectRequests().get(0).getResult().getStatus());
        projx = connector.getObject("group", "PROJX", null);
        // Each attribute holds only its own added value, so one Add does not spill into the other
        // attribute.
        assertEquals(List.of("A"), projx.get("CATEGORY"));
        assertEquals(List.of("B"), projx.get("TAGS"));

        assertEquals("committed", provision("group-delete-plan.json").getResult().getStatus());
        // After the delete, the group can no longer be fetched.
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("group", "PROJX", null));
    }

    @Test
    void groupPermissionGrantAndRevokeShowInTheNextFetch() throws Exception {
        ObjectRequest grant = provision("permission-grant-plan.json");
        // The grant plan's result is reported on its "permission" attribute request.
        assertEquals("committed", grant.getAttributeRequest("permission").getResult().getStatus());
        // The message argument is built eagerly, so acl() fetches the resource a second time here.
        assertTrue(acl().contains("AUDIT#UPDATE"), acl().toString());
        // The granted access also shows on the group itself, as its first direct permission.
        Permission p = (Permission) ((List<?>) connector.getObject("group", "AUDIT", null).get("directPermissions"))
                .get(0);
        assertEquals("SYS1.PROCLIB#DATASET", p.getTarget());

        ObjectRequest revoke = provision("permission-revoke-plan.json");
        // The revoke plan's result is reported on its permission request, not on an attribute
        // request.
        assertEquals("committed", revoke.getPermissionRequests().get(0).getResult().getStatus());
        assertFalse(acl().contains("AUDIT#UPDATE"), acl().toString());
        // Revoking the same access again fails because the ACL entry is already gone.
        revoke = provision("permission-revoke-plan.json");
        assertEquals("failed", revoke.getPermissionRequests().get(0).getResult().getStatus());
    }

    private List<?> acl() throws Exception {
        // The resource is fetched fresh on each call, so the ACL reflects the agent's state at
        // that moment.
        return (List<?>) connector.getObject("resource", "SYS1.PROCLIB of type DATASET", null).get("ACL");
    }
}
