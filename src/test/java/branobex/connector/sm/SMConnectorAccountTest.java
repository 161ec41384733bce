/*
 * Tests reading single accounts and looking accounts up by filter through SMConnector, against an
 * agent server that is started fresh before each test and stopped after it, so no state carries
 * between tests. getObject is checked for group lists, system access, name, and the disabled and
 * locked flags. lookup builds an and-filter holding one USER_ID eq leaf and drains the iterator
 * into a list.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.ObjectNotFoundException;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import standin.agent.AgentServer;

/** Fetching one account and the lookup by filter, through SMConnector. */
class SMConnectorAccountTest {

    private AgentServer agent;
    private SMConnector connector;

    @BeforeEach
    void start() throws Exception {
        agent = SMTestSupport.startAgent();
        connector = SMTestSupport.connector(agent, null);
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    @Test
    void getObjectReturnsTheAccountWithGroupsAndStatus() throws Exception {
        ResourceObject alice = connector.getObject("account", "ALICE", null);
        assertEquals(List.of("STAFF", "PAYROLL"), alice.get("groups"));
        assertEquals(List.of("SPECIAL", "AUDITOR"), alice.get("SYSTEM_ACCESS"));
        assertEquals("ALICE ADAMS", alice.get("NAME"));
        // The flags are Booleans, not strings: ALICE is enabled, BOB is disabled and CAROL is
        // locked.
        assertEquals(false, alice.get("IIQDisabled"));
        assertEquals(true, connector.getObject("account", "BOB", null).get("IIQDisabled"));
        assertEquals(true, connector.getObject("account", "CAROL", null).get("IIQLocked"));
    }

    @Test
    void unknownIdIsNotFound() throws Exception {
        // An unknown id makes getObject throw, but the filtered iteration gives an empty list
        // instead of an exception.
        assertThrows(ObjectNotFoundException.class, () -> connector.getObject("account", "NOBODY", null));
        assertEquals(List.of(), lookup("NOBODY"));
    }

    @Test
    void lookupByFilterReturnsTheAccountWithItsGroups() throws Exception {
        List<ResourceObject> found = lookup("ALICE");
        assertEquals(1, found.size());
        assertEquals("ALICE", found.get(0).getIdentity());
        assertEquals(List.of("STAFF", "PAYROLL"), found.get(0).get("groups"));
        // An account found by lookup must be complete and carry its groups, just as one read
        // through getObject does.
        assertFalse(found.get(0).isIncomplete());
    }

    private List<ResourceObject> lookup(String id) throws Exception {
        Filter.CompositeFilter and = new Filter.CompositeFilter("and", null);
        and.add(new Filter.LeafFilter("USER_ID", "eq", id));
        return SMTestSupport.drain(connector.iterateObjects("account", and, new HashMap<>()));
    }
}
