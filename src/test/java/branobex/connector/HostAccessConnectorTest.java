/*
 * Runs the HostAccess connector against a local 3270 host server that is started once for the
 * class and loaded from a user file, covering logon, reading one account and paged account
 * iteration. Each test builds a fresh connector through connector(), which reads the application
 * JSON, points it at the running server's port and may override the password, so the tests share
 * only the server. The class timeout runs each test in a separate thread and fails it after 60
 * seconds, so a host session that hangs cannot stall the build.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import example.Launcher;
import openconnector.ConnectorServices;
import standin.host3270.HostServer;

/**
 * The three HostAccess jobs against the stand-in 3270 host, with example/hostaccess-app.json and its
 * rules joined as the launcher joins them. The seed's 27 users take three pages of LISTUSERS.
 */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class HostAccessConnectorTest {

    private static final File APP = new File("example/hostaccess-app.json");
    private static HostServer host;

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 lets the server take any free port; connector() reads it back through getPort and
        // puts it in place of the port in the JSON.
        host = HostServer.start(0, Paths.get("example/hostaccess-users.txt"));
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    private static HostAccessConnector connector(String password) throws Exception {
        JSONObject json = Launcher.readJson(APP);
        Application app = Launcher.buildApplication(json);
        // Port and password are set on the application after buildApplication and before the
        // connector is constructed; a null password keeps the value the JSON gave.
        app.setAttribute("port", String.valueOf(host.getPort()));
        if (password != null)
            app.setAttribute("password", password);
        HostAccessConnector connector = new HostAccessConnector(app);
        // Services come from the same JSON, with the directory holding the app file as their base,
        // as the launcher builds them.
        connector.setConnectorServices(Launcher.buildServices(json, APP.getAbsoluteFile().getParentFile()));
        return connector;
    }


    @Test
    void testConfigurationLogsOnAndOff() throws Exception {
        connector(null).testConfiguration();
    }

    @Test
    void wrongPasswordFailsTheLogon() throws Exception {
        // The host's logon refusal must reach the caller as a ConnectorException whose message
        // contains "Logon rejected".
        ConnectorException e = assertThrows(ConnectorException.class, () -> connector("WRONG").testConfiguration());
        assertTrue(e.getMessage().contains("Logon rejected"), e.getMessage());
    }

    @Test
    void getAccountReadsTheTwoLineRecord() throws Exception {
        // Fields from both lines of CAROL's record must be present, including the group list,
        // which comes back as a list in host order.
        ResourceObject ro = connector(null).getObject(Connector.TYPE_ACCOUNT, "CAROL", null);
        assertEquals("CAROL", ro.getIdentity());
        assertEquals("CAROL CHEN", ro.get("NAME"));
        assertEquals("PAYROLL", ro.get("DEFAULT-GROUP"));
        assertEquals("CONF", ro.get("SECURITY-LABEL"));
        assertEquals(Arrays.asList("PAYROLL", "STAFF"), ro.get("GROUP"));
    }

    @Test
    void unknownAccountIsNotFound() throws Exception {
        assertThrows(ObjectNotFoundException.class,
                () -> connector(null).getObject(Connector.TYPE_ACCOUNT, "NOBODY", null));
    }

    @Test
    void iterateListsEveryUserAcrossPages() throws Exception {
        List<String> ids = new ArrayList<String>();
        // A null filter and null options list every account; close in finally ends the iteration
        // even if next throws.
        CloseableIterator<ResourceObject> it = connector(null).iterateObjects(Connector.TYPE_ACCOUNT, null, null);
        try {
            while (it.hasNext())
                ids.add(it.next().getIdentity());
        } finally {
            it.close();
        }
        assertEquals(host.getUserCount(), ids.size());
        // With 27 users over three pages, indexes 9 and 10 and indexes 19 and 20 sit on either
        // side of the page breaks, and 26 is the last user, so a break that drops or repeats a
        // user moves these ids.
        assertEquals(Arrays.asList("ALICE", "JUDY", "KARL", "TRENT", "URSULA", "BATCH01"),
                Arrays.asList(ids.get(0), ids.get(9), ids.get(10), ids.get(19), ids.get(20), ids.get(26)));
    }

    @Test
    void iterateHasNextTwiceSkipsNoUser() throws Exception {
        List<String> ids = new ArrayList<String>();
        CloseableIterator<ResourceObject> it = connector(null).iterateObjects(Connector.TYPE_ACCOUNT, null, null);
        try {
            // Calling hasNext twice before each next checks that hasNext only looks ahead and
            // never consumes a user: the count must still equal the host's.
            while (it.hasNext() && it.hasNext())
                ids.add(it.next().getIdentity());
        } finally {
            it.close();
        }
        assertEquals(host.getUserCount(), ids.size());
    }
}
