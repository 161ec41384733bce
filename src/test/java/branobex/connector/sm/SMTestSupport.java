package branobex.connector.sm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import example.Launcher;
import openconnector.ConnectorServices;
import standin.agent.AgentServer;

/**
 * Shared by the SM tests: starts the stand-in agent on a free loopback port with the example seed, and builds
 * the Application from example/racf-app.json the way the launcher does, pointed at that port.
 */
final class SMTestSupport {

    static final Path SEED = Paths.get("example/agent-seed.json");
    static final File APP = new File("example/racf-app.json");

    private SMTestSupport() {
    }

    static AgentServer startAgent() throws Exception {
        return startAgent(SEED);
    }

    /** The agent with another seed (e.g. example/acf2-seed.json). */
    static AgentServer startAgent(Path seed) throws Exception {
        return AgentServer.start(0, seed);
    }

    /** The example application against this agent; overrides replace or add attributes. */
    static Application application(AgentServer agent, Map<String, Object> overrides) throws Exception {
        return application(agent, APP, overrides);
    }

    /** The application of another app file (e.g. example/acf2-app.json) against this agent. */
    static Application application(AgentServer agent, File appFile, Map<String, Object> overrides)
            throws Exception {
        JSONObject json = Launcher.readJson(appFile);
        Application app = Launcher.buildApplication(json);
        app.setAttribute("port", String.valueOf(agent.getPort()));
        if (overrides != null) {
            for (Map.Entry<String, Object> e : overrides.entrySet()) {
                app.setAttribute(e.getKey(), e.getValue());
            }
        }
        return app;
    }

    static SMConnector connector(AgentServer agent, Map<String, Object> overrides) throws Exception {
        return connector(application(agent, overrides));
    }

    static SMConnector connector(AgentServer agent, File appFile, Map<String, Object> overrides)
            throws Exception {
        return connector(application(agent, appFile, overrides));
    }

    /** new SMConnector(app) with the ConnectorServices the launcher gives it. */
    static SMConnector connector(Application app) throws Exception {
        SMConnector c = new SMConnector(app);
        JSONObject json = Launcher.readJson(APP);
        c.setConnectorServices(Launcher.buildServices(json, APP.getAbsoluteFile().getParentFile()));
        return c;
    }

    /** A plan in the launcher's plan-file form. */
    static ProvisioningPlan plan(Application app, String json) throws Exception {
        return Launcher.buildPlan(new JSONObject(json), app.getName());
    }

    /** Provisions an example plan file (example/NAME) and returns the plan with its results. */
    static ProvisioningPlan provision(SMConnector connector, Application app, String planFile) throws Exception {
        ProvisioningPlan plan = plan(app, Files.readString(Paths.get("example", planFile)));
        connector.provision(plan);
        return plan;
    }

    /** Every object the iterator gives, in order; the iterator is closed. */
    static List<ResourceObject> drain(CloseableIterator<ResourceObject> it) {
        List<ResourceObject> l = new ArrayList<>();
        try {
            while (it.hasNext()) {
                l.add(it.next());
            }
        } finally {
            it.close();
        }
        return l;
    }
}
