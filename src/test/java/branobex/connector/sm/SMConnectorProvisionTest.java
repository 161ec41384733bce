/*
 * Account create, modify, delete, status, password, group, MFA and exit handling is checked
 * through SMConnector.provision against a fresh agent for each test. Each change is verified
 * twice: directly in the agent's AgentDb, and through getObject where the connector's read path
 * matters. Setup adds a multi-valued CATEGORY to the account schema before building the connector
 * from the Application, and tests then change the application's attributes to switch behaviour.
 * Plans are written as JSON by a helper, and the outcome is read from the request's result or from
 * each attribute request's result. A few tests stop the default agent and start one from another
 * seed or mscsType before rebuilding the application and connector.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import standin.agent.AgentDb;
import standin.agent.AgentServer;

/** Account provisioning through SMConnector.provision, each change checked in the agent and by getObject. */
class SMConnectorProvisionTest {

    private AgentServer agent;
    /**
     * The agent's live data, read directly to see what the connector actually stored.
     */
    private AgentDb db;
    private Application app;
    private SMConnector connector;

    @BeforeEach
    void start() throws Exception {
        agent = SMTestSupport.startAgent();
        db = agent.db();
        app = SMTestSupport.application(agent, null);
        // CATEGORY is made multi-valued so that a Set with a list of values is accepted in the
        // modify test.
        AttributeDefinition category = new AttributeDefinition("CATEGORY", AttributeDefinition.TYPE_STRING, null);
        category.setMulti(true);
        app.getSchema("account").addAttributeDefinition(category);
        connector = SMTestSupport.connector(app);
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    /** Provisions one account request (OP, ID, attribute requests as JSON) and returns it with its results. */
    private AccountRequest provision(String op, String id, String attributeRequests) throws Exception {
        // op and id are inserted into the JSON unescaped, so they must not contain quotes. An
        // empty attributeRequests string gives an empty array.
        ProvisioningPlan plan = SMTestSupport.plan(app, "{\"accountRequests\": [{\"operation\": \"" + op
                + "\", \"nativeIdentity\": \"" + id + "\", \"attributeRequests\": [" + attributeRequests + "]}]}");
        connector.provision(plan);
        // The returned request is the plan's own object, which now carries the results provision
        // wrote onto it.
        return plan.getAccountRequests().get(0);
    }

    private static String status(AccountRequest req) {
        // Returns null when no result was set, instead of failing on a missing result.
        return req.getResult() == null ? null : req.getResult().getStatus();
    }

    /** Results of the attribute requests of that name that carry one (the connector adds one per value). */
    private static List<ProvisioningResult> results(AccountRequest req, String name) {
        // Only the named attribute requests that carry a result are kept. For example, a groups
        // Add of two values may yield more than one entry, and the tests check only the first.
        List<ProvisioningResult> l = new ArrayList<>();
        for (AttributeRequest a : req.getAttributeRequests()) {
            if (a.getName().equals(name) && a.getResult() != null) {
                l.add(a.getResult());
            }
        }
        return l;
    }

    private List<String> groupsOf(String user) {
        List<String> l = new ArrayList<>();
        // The group names come back in the order the agent's connection list holds them.
        db.connectionsOf(user).forEach(c -> l.add(c.group));
        return l;
    }

    @Test
    void createAddsTheAccountAndAnExistingIdFailsWithTheAgentsMessage() throws Exception {
        AccountRequest req = provision("Create", "EVE", "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"EVE EVANS\"},"
                + "{\"name\": \"UG_DEF\", \"operation\": \"Set\", \"value\": \"STAFF\"},"
                + "{\"name\": \"password\", \"operation\": \"Set\", \"value\": \"welcome1\"},"
                + "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"STAFF\", \"PAYROLL\"]}");
        assertEquals("committed", status(req));
        // The agent stores the password exactly as it was sent.
        assertEquals("welcome1", db.user("EVE").password);
        // Groups come back in the order they were added.
        assertEquals(List.of("STAFF", "PAYROLL"), connector.getObject("account", "EVE", null).get("groups"));

        // ALICE already exists in the seed, so this create must fail.
        AccountRequest again = provision("Create", "ALICE", "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"X\"}");
        assertEquals("failed", status(again));
        // The agent's own error text is copied into the request's errors.
        assertTrue(again.getResult().getErrors().toString().contains("ICH01024I USER ALICE IS ALREADY DEFINED"),
                again.getResult().getErrors().toString());
        // The failed create leaves the existing account's NAME as it was.
        assertEquals("ALICE ADAMS", db.user("ALICE").keywords.get("NAME"));
    }

    @Test
    void modifySetsAddsAndRemovesAttributes() throws Exception {
        // SYSTEM_ACCESS starts as SPECIAL and AUDITOR. Adding OPERATIONS and removing AUDITOR
        // gives SPECIAL and OPERATIONS, and removing INSTDATA with its current value clears it.
        AccountRequest req = provision("Modify", "ALICE",
                "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"ALICE BAKER\"},"
                        + "{\"name\": \"SYSTEM_ACCESS\", \"operation\": \"Add\", \"value\": [\"OPERATIONS\"]},"
                        + "{\"name\": \"SYSTEM_ACCESS\", \"operation\": \"Remove\", \"value\": [\"AUDITOR\"]},"
                        + "{\"name\": \"INSTDATA\", \"operation\": \"Remove\", \"value\": \"PAYROLL CLERK\"},"
                        + "{\"name\": \"PWD_LIFE\", \"operation\": \"Set\", \"value\": \"2\"},"
                        + "{\"name\": \"CATEGORY\", \"operation\": \"Set\", \"value\": [\"FIN#1\", \"HR#2\"]}");
        assertEquals("committed", status(req));
        ResourceObject alice = connector.getObject("account", "ALICE", null);
        assertEquals("ALICE BAKER", alice.get("NAME"));
        assertEquals(List.of("SPECIAL", "OPERATIONS"), alice.get("SYSTEM_ACCESS"));
        assertNull(alice.get("INSTDATA"));
        assertEquals("2", alice.get("PWD_LIFE"));
        // Values that contain '#' are stored and read back unchanged.
        assertEquals(List.of("FIN#1", "HR#2"), alice.get("CATEGORY"));

        // a request without an operation is a Modify
        ProvisioningPlan plan = SMTestSupport.plan(app, "{\"accountRequests\": [{\"nativeIdentity\": \"ALICE\","
                + " \"attributeRequests\": [{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"ALICE COOK\"}]}]}");
        connector.provision(plan);
        assertEquals("committed", status(plan.getAccountRequests().get(0)));
        // The result's object holds the account as it stands after the change.
        assertEquals("ALICE COOK", plan.getAccountRequests().get(0).getResult().getObject().get("NAME"));
    }

    @Test
    void unmappedUserAdminAndConnectionOwnerLeaveTheRequestReadable() throws Exception {
        // a USER_ADMIN that UserAdminMap has no label for goes out as given
        app.setAttribute("UserAdminMap", new HashMap<>(Map.of("1", "AUDITOR")));
        // The value "9" has no label in UserAdminMap.
        AccountRequest req = provision("Create", "EVE", "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"EVE\"},"
                + "{\"name\": \"USER_ADMIN\", \"operation\": \"Set\", \"value\": \"9\"}");
        assertEquals("committed", status(req), String.valueOf(req.getResult().getErrors()));
        // The value reaches the agent as given, and the NAME set in the same request is stored
        // too.
        assertEquals("9", db.user("EVE").userAdmin);
        assertEquals("EVE", db.user("EVE").keywords.get("NAME"));

        // CONNECTION_OWNER is not sent on an update, nor counted among its keywords
        req = provision("Modify", "ALICE", "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"ALICE BAKER\"},"
                + "{\"name\": \"CONNECTION_OWNER\", \"operation\": \"Set\", \"value\": \"SYS1\"}");
        // CONNECTION_OWNER set alongside NAME does not cause the update to fail.
        assertEquals("committed", status(req), String.valueOf(req.getResult().getErrors()));
        assertEquals("ALICE BAKER", db.user("ALICE").keywords.get("NAME"));
    }

    @Test
    void anEmptySystemAccessAndAPermissionWithoutArgumentsAreProvisioned() throws Exception {
        // An Add with an empty value list still commits and leaves SYSTEM_ACCESS as it was.
        AccountRequest req = provision("Modify", "ALICE", "{\"name\": \"SYSTEM_ACCESS\", \"operation\": \"Add\", \"value\": []}");
        assertEquals("committed", status(req), String.valueOf(req.getResult().getErrors()));
        assertEquals(List.of("SPECIAL", "AUDITOR"), connector.getObject("account", "ALICE", null).get("SYSTEM_ACCESS"));

        // The permission value is a resource identity of the form "NAME of type TYPE", with no
        // access arguments.
        req = provision("Modify", "BOB",
                "{\"name\": \"permission\", \"operation\": \"Add\", \"value\": \"SYS1.PROCLIB of type DATASET\"}");
        assertEquals("committed", results(req, "permission").get(0).getStatus());
        // BOB now appears in that data set's access map.
        assertTrue(db.resource("DATASET", "SYS1.PROCLIB").access.containsKey("BOB"));
    }

    @Test
    void deleteRemovesTheAccountAndAnUnknownIdFails() throws Exception {
        // Delete, Disable and similar operations need no attribute requests, so the JSON array is
        // empty.
        assertEquals("committed", status(provision("Delete", "DAVE", "")));
        assertNull(db.user("DAVE"));
        // A second delete of the same id fails because the account is gone.
        assertEquals("failed", status(provision("Delete", "DAVE", "")));

        // a delete that the installation's pre exit refuses with return code 4 fails, and the account stays
        db.setExit("DA", new AgentDb.Exit('4', "DELETE DENIED", '0', ""));
        assertEquals("failed", status(provision("Delete", "ALICE", "")));
        // The refused delete leaves ALICE in the agent.
        assertTrue(db.user("ALICE") != null);
    }

    @Test
    void disableEnableAndUnlockChangeTheAccountStatus() throws Exception {
        // ALICE starts enabled, BOB disabled and CAROL locked, so each operation changes the
        // status it targets.
        assertEquals("committed", status(provision("Disable", "ALICE", "")));
        assertEquals(true, connector.getObject("account", "ALICE", null).get("IIQDisabled"));
        assertEquals("committed", status(provision("Enable", "BOB", "")));
        assertEquals(false, connector.getObject("account", "BOB", null).get("IIQDisabled"));
        assertEquals("committed", status(provision("Unlock", "CAROL", "")));
        assertEquals(false, connector.getObject("account", "CAROL", null).get("IIQLocked"));
    }

    @Test
    void passwordChangeChecksTheCurrentPassword() throws Exception {
        // %s is filled with the current password; preExpire is passed as an argument of the same
        // attribute request.
        String change = "{\"name\": \"password\", \"operation\": \"Set\", \"value\": \"newpass2\","
                + " \"arguments\": {\"currentPassword\": \"%s\", \"preExpire\": \"true\"}}";
        assertEquals("failed", status(provision("Modify", "DAVE", String.format(change, "wrong"))));
        // A wrong current password fails the request and leaves the stored password unchanged.
        assertEquals("dave01", db.user("DAVE").password);
        assertEquals("committed", status(provision("Modify", "DAVE", String.format(change, "dave01"))));
        assertEquals("newpass2", db.user("DAVE").password);
        // After the change with preExpire, the agent shows a password life of "2".
        assertEquals("2", db.user("DAVE").pwdLife);
    }

    @Test
    void groupsAreAddedWithConnectionAttributesAndRemoved() throws Exception {
        // "SPECIAL.AUDIT" does not become a group of its own: it puts SPECIAL into the connection
        // attributes of the AUDIT connection.
        AccountRequest add = provision("Modify", "DAVE",
                "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"AUDIT\", \"SPECIAL.AUDIT\"]}");
        assertEquals("committed", results(add, "groups").get(0).getStatus());
        assertEquals(List.of("SPECIAL"), db.connection("DAVE", "AUDIT").attributes.get("CONNECTION_ATTRIBUTES"));
        assertEquals(List.of("STAFF", "AUDIT"), connector.getObject("account", "DAVE", null).get("groups"));

        provision("Modify", "DAVE", "{\"name\": \"groups\", \"operation\": \"Remove\", \"value\": [\"AUDIT\"]}");
        // Only the agent's data is checked here; the result of the Remove is not inspected.
        assertEquals(List.of("STAFF"), groupsOf("DAVE"));
    }

    @Test
    void setGroupsReplacesTheConnectionsAndJudgesEachGroup() throws Exception {
        // The connection is made directly in the agent, so DAVE starts with STAFF and AUDIT.
        db.connect(connection("DAVE", "AUDIT"));
        AccountRequest req = provision("Modify", "DAVE",
                "{\"name\": \"groups\", \"operation\": \"Set\", \"value\": [\"STAFF\"]}");
        // A Set replaces the connections, so AUDIT, which is absent from the list, is removed.
        assertEquals(List.of("STAFF"), groupsOf("DAVE"));
        assertEquals("committed", results(req, "groups").get(0).getStatus());

        // an account without any group connection (no groups keyword in the agent's record)
        db.disconnect("DAVE", "STAFF");
        req = provision("Modify", "DAVE", "{\"name\": \"groups\", \"operation\": \"Set\", \"value\": [\"AUDIT\"]}");
        // The Set still commits when the account starts with no connections at all, and it adds
        // AUDIT.
        assertEquals("committed", results(req, "groups").get(0).getStatus(),
                String.valueOf(results(req, "groups").get(0).getErrors()));
        assertEquals(List.of("AUDIT"), groupsOf("DAVE"));

        // the kept group is judged by its own update, not by the refused removal of another
        db.disconnect("DAVE", "AUDIT");
        db.connect(connection("DAVE", "STAFF"));
        db.connect(connection("DAVE", "AUDIT"));
        // With this exit refusing the disconnect, the removal of AUDIT fails while STAFF is left
        // as it was.
        db.setExit("DC", new AgentDb.Exit('4', "DISCONNECT DENIED", '0', ""));
        req = provision("Modify", "DAVE", "{\"name\": \"groups\", \"operation\": \"Set\", \"value\": [\"STAFF\"]}");
        assertEquals("committed", results(req, "groups").get(0).getStatus(),
                String.valueOf(results(req, "groups").get(0).getErrors()));
        // Both connections remain, yet the groups result is committed because it follows the kept
        // group's update.
        assertEquals(List.of("STAFF", "AUDIT"), groupsOf("DAVE"));
    }

    @Test
    void topSecretDefaultGroupComesAsDFLTGRPOnCreateAndModify() throws Exception {
        agent.stop();
        // The seed text is read and its mscsType changed to TSS before a new agent is started from
        // it.
        String seed = new String(Files.readAllBytes(SMTestSupport.SEED), StandardCharsets.UTF_8)
                .replace("\"mscsType\": \"RACF\"", "\"mscsType\": \"TSS\"");
        agent = AgentServer.start(0, AgentDb.fromJson(seed), null);
        db = agent.db();
        // The application is rebuilt against the new agent with MscsType TSS and the TopSecret
        // type.
        app = SMTestSupport.application(agent, Map.of("MscsType", "TSS"));
        app.setType("TopSecret - Full");
        connector = SMTestSupport.connector(app);
        AccountRequest req = provision("Create", "GUS", "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"GUS\"},"
                + "{\"name\": \"DFLTGRP\", \"operation\": \"Set\", \"value\": \"STAFF\"},"
                + "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"STAFF\", \"PAYROLL\"]}");
        assertEquals("committed", status(req));
        // STAFF appears once, even though it is both DFLTGRP and in the groups Add.
        assertEquals(List.of("STAFF", "PAYROLL"), groupsOf("GUS"));

        // on Modify too the connector leaves the new default group's connection to DFLTGRP
        req = provision("Modify", "DAVE", "{\"name\": \"DFLTGRP\", \"operation\": \"Set\", \"value\": \"AUDIT\"},"
                + "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"AUDIT\", \"PAYROLL\"]},"
                + "{\"name\": \"groups\", \"operation\": \"Remove\", \"value\": \"STAFF\"}");
        assertEquals("committed", status(req));
        ResourceObject dave = connector.getObject("account", "DAVE", null);
        // UG_DEF shows the new default group. groups holds AUDIT and PAYROLL, with STAFF removed
        // in the same request.
        assertEquals("AUDIT", dave.get("UG_DEF"));
        assertEquals(List.of("AUDIT", "PAYROLL"), dave.get("groups"));
    }

    @Test
    void privilegedDefaultGroupOfACreateBecomesAConnectionAttribute() throws Exception {
        // With both flags on, the only requested group, SPECIAL.AUDIT, supplies the default group
        // and the owner.
        app.setAttribute("setDefaultGroupAndAccountOwner", "true");
        app.setAttribute("managePrivilegedAccess", "true");
        AccountRequest req = provision("Create", "ERIN",
                "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"SPECIAL.AUDIT\"]}");
        assertEquals("committed", status(req));
        ResourceObject erin = connector.getObject("account", "ERIN", null);
        assertEquals("AUDIT", erin.get("UG_DEF"));
        assertEquals("AUDIT", erin.get("OWNER"));
        // The account is connected both to the plain group and to the privileged form of it.
        assertEquals(List.of("AUDIT", "SPECIAL.AUDIT"), erin.get("groups"));

        // two groups and no UG_DEF: refused before the agent is asked
        req = provision("Create", "FRAN", "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": [\"AUDIT\", \"STAFF\"]}");
        assertEquals("failed", status(req));
        assertTrue(req.getResult().getErrors().toString().contains("Specifying default group is mandatory"));
        // The refused create never reached the agent, so no FRAN account exists.
        assertNull(db.user("FRAN"));
    }

    @Test
    void acf2RoleRefreshDoesNotCarryOverToTheNextGroup() throws Exception {
        agent.stop();
        // The agent is restarted from the ACF2 example seed.
        agent = SMTestSupport.startAgent(Paths.get("example/acf2-seed.json"));
        db = agent.db();
        AgentDb.Group payGroup = new AgentDb.Group();
        payGroup.id = "PAYGRP";
        // PAYGRP is added to the agent's data before the request names it.
        db.addGroup(payGroup);
        app = SMTestSupport.application(agent, new File("example/acf2-app.json"), null);
        connector = SMTestSupport.connector(app);
        // the role comes first in the connector's per-group map, then the group
        provision("Modify", "JOE", "{\"name\": \"Roles\", \"operation\": \"Add\", \"value\": \"PAYADMIN\"},"
                + "{\"name\": \"groups\", \"operation\": \"Add\", \"value\": \"PAYGRP\"}");
        // The role connection gets REFRESH "Y", but the group connection that follows gets no
        // REFRESH and is typed "Group".
        assertEquals("Y", db.connection("JOE", "PAYADMIN").attributes.get("REFRESH"));
        assertEquals("Group", db.connection("JOE", "PAYGRP").type);
        assertNull(db.connection("JOE", "PAYGRP").attributes.get("REFRESH"));
    }

    @Test
    void mfaFactorsAndPoliciesAreSetAddedAndRemoved() throws Exception {
        // Both MFA attributes are made multi-valued in the account schema before they are used.
        for (String name : new String[] {"MFA.FACTORS", "MFA.POLICIES"}) {
            AttributeDefinition def = new AttributeDefinition(name, AttributeDefinition.TYPE_STRING, null);
            def.setMulti(true);
            app.getSchema("account").addAttributeDefinition(def);
        }
        // no MFA.OOBPOLICY in the application yet
        assertEquals("committed", status(provision("Modify", "ALICE",
                "{\"name\": \"MFA.FACTORS\", \"operation\": \"Set\", \"value\": [\"AZFTOTP1\"]},"
                        + "{\"name\": \"MFA.FACTORS\", \"operation\": \"Add\", \"value\": \"AZFSIDP1\"},"
                        + "{\"name\": \"MFA.POLICIES\", \"operation\": \"Add\", \"value\": [\"POL1\"]}")));
        ResourceObject alice = connector.getObject("account", "ALICE", null);
        // A Set and an Add of MFA.FACTORS in one request combine, so both factors are present;
        // they are compared as a set because their order is not fixed.
        assertEquals(Set.of("AZFTOTP1", "AZFSIDP1"), new HashSet<>((List<?>) alice.get("MFA.FACTORS")));
        assertEquals(List.of("POL1"), alice.get("MFA.POLICIES"));

        // MFA.OOBPOLICY maps a factor to its out-of-band policies, which apply when that factor is
        // added.
        app.setAttribute("MFA.OOBPOLICY", new HashMap<>(Map.of("AZFCERT1", List.of("OOBPOL1"))));
        assertEquals("committed", status(provision("Modify", "ALICE",
                "{\"name\": \"MFA.FACTORS\", \"operation\": \"Remove\", \"value\": \"AZFTOTP1\"},"
                        + "{\"name\": \"MFA.FACTORS\", \"operation\": \"Add\", \"value\": \"AZFCERT1\"},"
                        + "{\"name\": \"MFA.POLICIES\", \"operation\": \"Add\", \"value\": \"POL2\"}")));
        alice = connector.getObject("account", "ALICE", null);
        // Removing AZFTOTP1 and adding AZFCERT1 leaves AZFSIDP1 and AZFCERT1.
        assertEquals(Set.of("AZFSIDP1", "AZFCERT1"), new HashSet<>((List<?>) alice.get("MFA.FACTORS")));
        assertEquals(List.of("POL1", "POL2"), alice.get("MFA.POLICIES"));
        // The mapped policy list for AZFCERT1 is stored under its own factor keyword.
        assertEquals(List.of("OOBPOL1"), db.user("ALICE").keywords.get("MFA.AZFCERT1.OOBPOLICY"));
    }

    @Test
    void aPasswordSentWithMfaFactorsStaysOutOfTheDebugLog() throws Exception {
        AttributeDefinition factors = new AttributeDefinition("MFA.FACTORS", AttributeDefinition.TYPE_STRING, null);
        factors.setMulti(true);
        app.getSchema("account").addAttributeDefinition(factors);
        // splAccountAttributes marks MFA.MAP.AZFTOTP1, which makes the request log an MFA.MAP
        // message.
        app.setAttribute("splAccountAttributes", new HashMap<>(Map.of("MFA.MAP.AZFTOTP1", "true")));
        Logger jul = Logger.getLogger(SMConnector.class.getName());
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Raw messages are collected without formatting, so a password placed in a message
                // would be found.
                logged.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The logger's level is saved and restored in finally so that raising it to FINE does not
        // carry over to other tests.
        Level level = jul.getLevel();
        jul.setLevel(Level.FINE);
        jul.addHandler(handler);
        try {
            assertEquals("committed", status(provision("Modify", "DAVE",
                    "{\"name\": \"password\", \"operation\": \"Set\", \"value\": \"secret77\"},"
                            + "{\"name\": \"MFA.FACTORS\", \"operation\": \"Add\", \"value\": \"AZFTOTP1\"}")));
        } finally {
            jul.removeHandler(handler);
            jul.setLevel(level);
        }
        // The password still reached the agent even though it is kept out of the log.
        assertEquals("secret77", db.user("DAVE").password);
        // The MFA.MAP message shows the FINE log was captured, so the absence check that follows
        // is meaningful.
        assertTrue(logged.stream().anyMatch(m -> m.contains("MFA.MAP")), String.valueOf(logged));
        assertTrue(logged.stream().noneMatch(m -> m.contains("secret77")), String.valueOf(logged));
    }

    @Test
    void exitReturnCodesFollowFailWhenWarnAndFailWhenSkip() throws Exception {
        // %s is filled with the NAME value of each step, so every step can be told apart in the
        // agent.
        String name = "{\"name\": \"NAME\", \"operation\": \"Set\", \"value\": \"%s\"}";
        // a post exit warning (RC 2) fails the request unless failWhenWarn is "false"
        db.setExit("UA", new AgentDb.Exit('0', "", '2', "POST-EXIT NOTIFY FAILED"));
        AccountRequest req = provision("Modify", "ALICE", String.format(name, "A1"));
        assertEquals("failed", status(req));
        assertTrue(req.getResult().getErrors().toString().contains("POST-EXIT NOTIFY FAILED"));
        // The change is stored even though the request is reported as failed.
        assertEquals("A1", db.user("ALICE").keywords.get("NAME"));
        app.setAttribute("failWhenWarn", "false");
        // With failWhenWarn set to "false", the same warning no longer fails the request.
        assertEquals("committed", status(provision("Modify", "ALICE", String.format(name, "A2"))));

        // a pre exit skip (RC 1) leaves the change undone and passes unless failWhenSkip is "true"
        db.setExit("UA", new AgentDb.Exit('1', "PRE-EXIT SKIP", '0', ""));
        assertEquals("committed", status(provision("Modify", "ALICE", String.format(name, "A3"))));
        // NAME stays "A2" from the earlier step, because the skipped request did not apply "A3".
        assertEquals("A2", db.user("ALICE").keywords.get("NAME"));
        app.setAttribute("failWhenSkip", "true");
        // With failWhenSkip set to "true", the same skip fails the request.
        assertEquals("failed", status(provision("Modify", "ALICE", String.format(name, "A4"))));
    }

    private static AgentDb.Connection connection(String user, String group) {
        // Only user and group are set; every other field of the connection keeps its default.
        AgentDb.Connection c = new AgentDb.Connection();
        c.user = user;
        c.group = group;
        return c;
    }
}
