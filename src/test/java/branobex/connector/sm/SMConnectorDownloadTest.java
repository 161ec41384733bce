/*
 * Account, group and resource aggregation is checked against a freshly started agent whose
 * download block and packet sizes are set first. Each call builds a new connector from
 * SMTestSupport with optional configuration overrides and drains the iterator from iterateObjects
 * into a list. The list is then keyed by identity in arrival order, so the key lists asserted
 * below check both the content and the order the agent delivers. Bad filter or resource type
 * settings are expected to fail the download rather than return fewer objects.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.InvalidConfigurationException;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import standin.agent.AgentServer;
import standin.agent.DownloadHandlers;

/**
 * Aggregation: account (one and two phase, start filter), group and resource downloads
 * through SMConnector.iterateObjects. The agent sends blocks of 3 records in packets of 2, so the 4 users, the
 * 4 groups and the 3 data sets of the seed each span more than one block or packet.
 */
class SMConnectorDownloadTest {

    private AgentServer agent;

    @BeforeEach
    void start() throws Exception {
        // The sizes are set through DownloadHandlers itself, not on the agent instance, so they
        // are set again before each test's agent is started.
        DownloadHandlers.setBlockSize(3, 2);
        agent = SMTestSupport.startAgent();
    }

    @AfterEach
    void stop() {
        // Stopping after every test means the next test starts a new agent from the unchanged
        // seed, so changes made by one test never show in another.
        agent.stop();
    }

    /**
     * A null overrides map means the plain test configuration; the filter is null and the options
     * map is empty, so the whole object type is downloaded.
     */
    private List<ResourceObject> iterate(String type, Map<String, Object> overrides) throws Exception {
        return SMTestSupport.drain(
                SMTestSupport.connector(agent, overrides).iterateObjects(type, null, new HashMap<>()));
    }

    /**
     * LinkedHashMap keeps the order objects arrived in, which is what the key list assertions
     * compare. A repeated identity would replace the earlier object but keep that object's
     * position.
     */
    private static Map<String, ResourceObject> byId(List<ResourceObject> l) {
        Map<String, ResourceObject> m = new LinkedHashMap<>();
        for (ResourceObject o : l) {
            m.put(o.getIdentity(), o);
        }
        return m;
    }

    @Test
    void onePhaseAccountAggregationReturnsEveryAccountWithGroupsAndStatus() throws Exception {
        Map<String, ResourceObject> acc = byId(iterate("account", null));
        assertEquals(List.of("ALICE", "BOB", "CAROL", "DAVE"), new ArrayList<>(acc.keySet()));
        assertEquals(List.of("STAFF", "PAYROLL"), acc.get("ALICE").get("groups"));
        assertEquals(false, acc.get("ALICE").get("IIQDisabled"));
        assertEquals(true, acc.get("BOB").get("IIQDisabled"));
        assertEquals(true, acc.get("CAROL").get("IIQLocked"));
        // One-phase objects are complete, unlike the objects of the two-phase test below.
        assertFalse(acc.get("DAVE").isIncomplete());
        // the record's 0x02 columns must come back as the '#' buildResourceObjectFromMap splits on
        Permission p = (Permission) ((List<?>) acc.get("DAVE").get("directPermissions")).get(0);
        assertEquals("BPX.DAEMON#FACILITY", p.getTarget());
        assertEquals("READ", p.getRights());

        // a user admin value that UserAdminMap has no label for (the seed's are empty) is read as it came
        acc = byId(iterate("account", Map.of("UserAdminMap", new HashMap<>(Map.of("1", "AUDITOR")))));
        // All four accounts still arrive, so an unlabelled user admin value does not drop or break
        // a record.
        assertEquals(List.of("ALICE", "BOB", "CAROL", "DAVE"), new ArrayList<>(acc.keySet()));
    }

    @Test
    void twoPhaseAccountAggregationDeliversGroupsInConnectionRecords() throws Exception {
        // With one-phase aggregation disabled, account records and group connection records come
        // back as separate incomplete objects.
        List<ResourceObject> l = iterate("account", Map.of("disableOnePhaseAggregation", "true"));
        Map<String, Object> groups = new HashMap<>();
        int accounts = 0;
        for (ResourceObject o : l) {
            assertTrue(o.isIncomplete());
            // Only account records carry NAME; every other object is a connection record whose
            // groups are collected under its identity.
            if (o.get("NAME") != null) {
                accounts++;
            } else {
                groups.put(o.getIdentity(), o.get("groups"));
            }
        }
        assertEquals(4, accounts);
        assertEquals(Map.of("ALICE", List.of("STAFF", "PAYROLL"), "BOB", List.of("STAFF"), "CAROL",
                List.of("PAYROLL"), "DAVE", List.of("STAFF")), groups);
    }

    @Test
    void accountStartsWithFilterLimitsTheDownloadAndBadPrefixesAreRefused() throws Exception {
        // The result shows the prefix "d " matching DAVE, so prefixes are trimmed and compared
        // without case. The result keeps download order, not the order of the filter list.
        assertEquals(List.of("ALICE", "DAVE"), new ArrayList<>(
                byId(iterate("account", Map.of("accountStartsWithFilter", new ArrayList<>(List.of("d ", "A"))))).keySet()));
        // A wildcard in a prefix is refused as a configuration error before any account is
        // returned.
        assertThrows(InvalidConfigurationException.class,
                () -> iterate("account", Map.of("accountStartsWithFilter", new ArrayList<>(List.of("AL*")))));
        assertThrows(InvalidConfigurationException.class,
                () -> iterate("account", Map.of("accountStartsWithFilter", new ArrayList<>(List.of("ABCDEFGH")))));
    }

    @Test
    void groupAggregationReturnsGroupsWithPermissionsAndCloseEndsItEarly() throws Exception {
        // The iterator is driven by hand so that it can be closed after the first group, with the
        // rest of the download still pending.
        CloseableIterator<ResourceObject> it = SMTestSupport.connector(agent, null)
                .iterateObjects("group", null, new HashMap<>());
        assertTrue(it.hasNext());
        assertEquals("AUDIT", it.next().getIdentity());
        // The full group download that follows runs on the same agent, so closing a download early
        // must leave the agent able to serve the next one.
        it.close();

        Map<String, ResourceObject> groups = byId(iterate("group", null));
        assertEquals(List.of("AUDIT", "PAYROLL", "STAFF", "SYS1"), new ArrayList<>(groups.keySet()));
        // GROUP_PR holds the group's superior group.
        assertEquals("STAFF", groups.get("PAYROLL").get("GROUP_PR"));
        assertEquals("PAYROLL DEPT", groups.get("PAYROLL").get("INSTDATA"));
        Permission p = (Permission) ((List<?>) groups.get("PAYROLL").get("directPermissions")).get(0);
        assertEquals("PAYROLL.**#DATASET", p.getTarget());
        assertEquals("UPDATE", p.getRights());
    }

    @Test
    void resourceAggregationReadsEveryPacketOfEveryType() throws Exception {
        // Resource identities take the form "NAME of type TYPE"; all DATASET entries arrive before
        // the FACILITY entries.
        Map<String, ResourceObject> res = byId(iterate("resource", null));
        assertEquals(List.of("PAYROLL.** of type DATASET", "SYS1.PARMLIB of type DATASET",
                "SYS1.PROCLIB of type DATASET", "BPX.DAEMON of type FACILITY", "BPX.SUPERUSER of type FACILITY"),
                new ArrayList<>(res.keySet()));
        // ACL entries have the form "id#access" and are compared as a set, so their order does not
        // matter.
        assertEquals(Set.of("ALICE#READ", "STAFF#READ"),
                new HashSet<>((List<?>) res.get("SYS1.PARMLIB of type DATASET").get("ACL")));
        assertEquals("FACILITY", res.get("BPX.DAEMON of type FACILITY").get("RES_TYP"));
    }

    @Test
    void badResourceTypeListIsRefused() throws Exception {
        // The lowercase useResourceNameAs value "prefix" is refused.
        Map<String, Object> lower = Map.of("resourceTypeList", List.of(Map.of("resourceType", "DATASET",
                "resourceName", "SYS1", "useResourceNameAs", "prefix", "isGeneric", "N")));
        // The failure surfaces as a RuntimeException, and the reason is read from its cause.
        RuntimeException e = assertThrows(RuntimeException.class, () -> iterate("resource", lower));
        assertTrue(String.valueOf(e.getCause()).contains("useResourceNameAs"), String.valueOf(e.getCause()));
        // The resource type "DATASETXX" has nine characters, one more than the limit named in the
        // expected message.
        Map<String, Object> longType = Map.of("resourceTypeList", List.of(Map.of("resourceType", "DATASETXX",
                "resourceName", "SYS1", "useResourceNameAs", "ID", "isGeneric", "N")));
        e = assertThrows(RuntimeException.class, () -> iterate("resource", longType));
        assertTrue(String.valueOf(e.getCause()).contains("Maximum allowed length is 8"), String.valueOf(e.getCause()));
    }
}
