// The host's part for trying the connectors by hand: reads an application file (JSON), builds the
// Application, its Schemas and the ConnectorServices (rules), creates the connector through its
// (Application) constructor and runs one operation.
//
//   java -cp CLASSPATH example.Launcher APP.json test
//   java -cp CLASSPATH example.Launcher APP.json health
//   java -cp CLASSPATH example.Launcher APP.json get TYPE ID
//   java -cp CLASSPATH example.Launcher APP.json iterate TYPE [ATTR=VALUE]
//   java -cp CLASSPATH example.Launcher APP.json provision PLAN.json
//   java -cp CLASSPATH example.Launcher APP.json status REQUEST_ID
package example;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import branobex.connector.AbstractConnector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import openconnector.ConnectorServices;

/**
 * Command-line host: run builds the Application, the rules and the connector from one JSON file,
 * then dispatches one operation. Each operation prints its output and returns the process exit
 * code.
 */
public class Launcher {

    /**
     * Also used as the message of the IllegalArgumentException thrown by need; run recognises that
     * message by its "usage" prefix and turns it into exit code 2.
     */
    private static final String USAGE = "usage: example.Launcher APP.json OPERATION [args]\n"
            + "  test | health | get TYPE ID | iterate TYPE [ATTR=VALUE] | provision PLAN.json | status REQUEST_ID";

    public static void main(String[] args) throws Exception {
        // Both the application file and the operation name are required; with fewer arguments
        // nothing is read and the exit code is 2.
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Exceptions raised while setting up (unreadable JSON, missing keys, unknown connector
        // class) happen before run's try block, so they leave main uncaught instead of going
        // through failed.
        System.exit(run(args));
    }

    /** Runs one operation and returns the exit code (0 ok, 1 failed, 2 usage). */
    public static int run(String[] args) throws Exception {
        File appFile = new File(args[0]);
        JSONObject json = readJson(appFile);
        Application app = buildApplication(json);
        // getAbsoluteFile is needed because a bare name such as "app.json" has no parent; the
        // absolute form yields the working directory, against which relative rule files are then
        // resolved.
        ConnectorServices services = buildServices(json, appFile.getAbsoluteFile().getParentFile());
        // The system configuration is merged before the connector is created, so it is already in
        // place when the constructor and the operation run.
        if (json.has("systemConfig")) {
            Configuration.getSystemConfig().putAll(toMap(json.getJSONObject("systemConfig")));
        }
        // The "connector" key is required; JSONObject.getString throws when it is absent.
        AbstractConnector connector = createConnector(json.getString("connector"), app);
        connector.setConnectorServices(services);

        String op = args[1];
        // The arguments after the operation name, as a view of args; it is empty when only the
        // file and the operation are given.
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        try {
            switch (op) {
                case "test":
                    connector.testConfiguration();
                    System.out.println("Test connection succeeded");
                    return 0;
                case "health":
                    return health(connector);
                case "get":
                    need(rest, 2);
                    return get(connector, rest.get(0), rest.get(1));
                case "iterate":
                    need(rest, 1);
                    // The ATTR=VALUE argument is optional and is passed as null when absent.
                    return iterate(connector, json, rest.get(0), rest.size() > 1 ? rest.get(1) : null);
                case "provision":
                    need(rest, 1);
                    return provision(connector, app, new File(rest.get(0)));
                case "status":
                    need(rest, 1);
                    return status(connector, rest.get(0));
                default:
                    System.err.println("Unknown operation " + op + "\n" + USAGE);
                    return 2;
            }
        } catch (IllegalArgumentException e) {
            // This separates usage errors (from need and from iterate's filter check) from other
            // IllegalArgumentExceptions, such as enumValue's "Unknown ..." message. Those go to
            // failed and exit with 1.
            if (e.getMessage() != null && e.getMessage().startsWith("usage")) {
                System.err.println(e.getMessage());
                return 2;
            }
            return failed(op, e);
        } catch (Exception e) {
            return failed(op, e);
        }
    }

    private static void need(List<String> rest, int n) {
        if (rest.size() < n) throw new IllegalArgumentException(USAGE);
    }

    private static int failed(String op, Throwable e) {
        System.out.println((op.equals("test") ? "Test connection failed: " : op + " failed: ")
                + e.getClass().getName() + ": " + e.getMessage());
        // Walks the cause chain and stops at a null cause or at a throwable that names itself as
        // its cause.
        for (Throwable c = e.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
            System.out.println("  caused by " + c.getClass().getName() + ": " + c.getMessage());
        }
        return 1;
    }

    // ---- operations ----

    @SuppressWarnings("rawtypes")
    private static int health(AbstractConnector connector) throws Exception {
        // Called with empty options; the raw map's entries are printed as "key = value" in the
        // map's own iteration order.
        Map result = connector.doHealthCheck(new LinkedHashMap<String, Object>());
        if (result == null) {
            System.out.println("(no health data)");
            return 0;
        }
        for (Object o : result.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            System.out.println(e.getKey() + " = " + e.getValue());
        }
        return 0;
    }

    private static int get(AbstractConnector connector, String type, String id) throws Exception {
        // A null result is printed as "null" and still counts as success.
        ResourceObject ro = connector.getObject(type, id, new LinkedHashMap<String, Object>());
        System.out.print(ro == null ? "null\n" : ro.toXml());
        return 0;
    }

    private static int iterate(AbstractConnector connector, JSONObject json, String type, String filterArg)
            throws Exception {
        Filter filter = null;
        if (filterArg != null) {
            int eq = filterArg.indexOf('=');
            // eq < 1 rejects both a missing '=' (-1) and an empty attribute name (0). For example,
            // "uid=" gives name uid with an empty value, and "a=b=c" gives name a with value
            // "b=c".
            if (eq < 1) throw new IllegalArgumentException("usage: iterate TYPE [ATTR=VALUE]");
            // The connector reads the value of the first leaf of a composite filter.
            Filter.CompositeFilter and = new Filter.CompositeFilter("and", null);
            and.add(new Filter.LeafFilter(filterArg.substring(0, eq), "eq", filterArg.substring(eq + 1)));
            filter = and;
        }
        // Iteration options come only from the application file's optional "iterateOptions"
        // object.
        Map<String, Object> options = json.has("iterateOptions")
                ? toMap(json.getJSONObject("iterateOptions")) : new LinkedHashMap<String, Object>();
        CloseableIterator<ResourceObject> it = connector.iterateObjects(type, filter, options);
        int count = 0;
        // The iterator is closed in finally, even when printing an object throws.
        try {
            while (it.hasNext()) {
                ResourceObject ro = it.next();
                System.out.print(ro == null ? "null\n" : ro.toXml());
                count++;
            }
        } finally {
            it.close();
        }
        // The count includes entries printed as null.
        System.out.println(count + " object(s)");
        return 0;
    }

    private static int provision(AbstractConnector connector, Application app, File planFile) throws Exception {
        // Requests in the plan that name no application get the application's name (see
        // fillRequest).
        ProvisioningPlan plan = buildPlan(readJson(planFile), app.getName());
        ProvisioningResult result = connector.provision(plan);
        System.out.println("Plan result:");
        System.out.print(result == null ? "  (none)\n" : indent(result.toXml()));
        int i = 0;
        // Account requests come first, then object requests; the "Request N" numbering follows
        // this order.
        List<AbstractRequest> reqs = new ArrayList<AbstractRequest>(plan.getAccountRequests());
        reqs.addAll(plan.getObjectRequests());
        // Exit code 1 is returned when the plan-level result or any request's result has the
        // failed status. Attribute and permission results are only printed and never change the
        // exit code.
        boolean failed = result != null && ProvisioningResult.STATUS_FAILED.equals(result.getStatus());
        for (AbstractRequest req : reqs) {
            // Requests that are not account requests are taken to be ObjectRequests, the only
            // other kind buildPlan adds.
            String op = req instanceof AccountRequest ? String.valueOf(((AccountRequest) req).getOperation())
                    : String.valueOf(((ObjectRequest) req).getOp());
            System.out.println("Request " + (++i) + ": " + (req instanceof AccountRequest ? "account" : req.getType())
                    + " " + op + " " + req.getNativeIdentity());
            System.out.print(req.getResult() == null ? "  result: (none)\n" : indent(req.getResult().toXml()));
            failed |= req.getResult() != null && ProvisioningResult.STATUS_FAILED.equals(req.getResult().getStatus());
            for (AttributeRequest a : req.getAttributeRequests()) {
                System.out.println("  attribute " + a.getName() + " " + a.getOperation() + " "
                        + (isSecret(a.getName()) ? "********" : String.valueOf(a.getValue())) + ": "
                        + summary(a.getResult()));
            }
            for (PermissionRequest p : req.getPermissionRequests()) {
                System.out.println("  permission " + p.getTarget() + " " + p.getOperation() + " " + p.getRights()
                        + ": " + summary(p.getResult()));
            }
        }
        return failed ? 1 : 0;
    }

    private static int status(AbstractConnector connector, String requestId) throws Exception {
        ProvisioningResult result = connector.checkStatus(requestId);
        System.out.print(result == null ? "null\n" : result.toXml());
        return 0;
    }

    /**
     * Status, then requestID, errors and warnings, each appended only when non-null, e.g. "failed
     * errors=[...]".
     */
    private static String summary(ProvisioningResult r) {
        if (r == null) return "(no result)";
        StringBuilder sb = new StringBuilder(String.valueOf(r.getStatus()));
        if (r.getRequestID() != null) sb.append(" requestID=").append(r.getRequestID());
        if (r.getErrors() != null) sb.append(" errors=").append(r.getErrors());
        if (r.getWarnings() != null) sb.append(" warnings=").append(r.getWarnings());
        return sb.toString();
    }

    private static boolean isSecret(String name) {
        return name != null && name.toLowerCase().contains("password");
    }

    private static String indent(String xml) {
        StringBuilder sb = new StringBuilder();
        // Each line gets two leading blanks. Trailing empty strings are dropped by split, so the
        // output ends with exactly one newline.
        for (String line : xml.split("\n")) sb.append("  ").append(line).append('\n');
        return sb.toString();
    }

    // ---- building the host objects ----

    public static JSONObject readJson(File f) throws IOException {
        // The whole file is decoded as UTF-8 and must hold a single JSON object at the top level.
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public static Application buildApplication(JSONObject json) {
        // "name" and "type" are required; "id", "attributes" and "schemas" are optional.
        Application app = new Application(json.getString("name"), json.getString("type"));
        if (json.has("id")) app.setId(json.getString("id"));
        if (json.has("attributes")) {
            Attributes<String, Object> attrs = new Attributes<String, Object>();
            attrs.putAll(toMap(json.getJSONObject("attributes")));
            app.setAttributes(attrs);
        }
        JSONArray schemas = json.optJSONArray("schemas");
        // A missing "schemas" array leaves the loop without iterations, so the application gets no
        // schemas.
        for (int i = 0; schemas != null && i < schemas.length(); i++) {
            JSONObject s = schemas.getJSONObject(i);
            String objectType = s.getString("objectType");
            // The schema name defaults to its object type.
            Schema schema = new Schema(objectType, s.optString("name", objectType));
            schema.setIdentityAttribute(s.optString("identityAttribute", null));
            schema.setDisplayAttribute(s.optString("displayAttribute", null));
            // The group attribute is always registered under the fixed key "group".
            if (s.has("groupAttribute")) schema.setGroupAttribute("group", s.getString("groupAttribute"));
            schema.setIncludePermissions(s.optBoolean("includePermissions", false));
            JSONArray attrs = s.optJSONArray("attributes");
            for (int j = 0; attrs != null && j < attrs.length(); j++) {
                JSONObject a = attrs.getJSONObject(j);
                // Each attribute needs a name; its type defaults to
                // AttributeDefinition.TYPE_STRING and its description to null.
                AttributeDefinition def = new AttributeDefinition(a.getString("name"),
                        a.optString("type", AttributeDefinition.TYPE_STRING), a.optString("description", null));
                def.setMulti(a.optBoolean("multi", false));
                def.setInternalName(a.optString("internalName", null));
                schema.addAttributeDefinition(def);
            }
            app.addSchema(schema);
        }
        return app;
    }

    public static ConnectorServices buildServices(JSONObject json, File baseDir) throws IOException {
        ConnectorServices services = new ConnectorServices();
        JSONArray rules = json.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            String source;
            // When both are present, "file" takes precedence over "source". A relative file path
            // is resolved against baseDir, the directory of the application file.
            if (r.has("file")) {
                File f = new File(r.getString("file"));
                if (!f.isAbsolute()) f = new File(baseDir, r.getString("file"));
                source = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } else {
                source = r.getString("source");
            }
            // Every rule needs a name.
            services.addRule(new Rule(r.getString("name"), source));
        }
        return services;
    }

    static AbstractConnector createConnector(String className, Application app) throws Exception {
        Class<?> c = Class.forName(className);
        // Requires a public constructor that takes exactly one Application; otherwise
        // getConstructor throws NoSuchMethodException.
        return (AbstractConnector) c.getConstructor(Application.class).newInstance(app);
    }

    public static ProvisioningPlan buildPlan(JSONObject json, String appName) {
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.setNativeIdentity(json.optString("nativeIdentity", null));
        plan.setSource(json.optString("source", null));
        JSONArray accts = json.optJSONArray("accountRequests");
        for (int i = 0; accts != null && i < accts.length(); i++) {
            JSONObject r = accts.getJSONObject(i);
            AccountRequest req = new AccountRequest();
            // The operation is optional; its text is matched case-insensitively against the enum
            // constants.
            if (r.has("operation")) {
                req.setOperation(enumValue(AccountRequest.Operation.class, r.getString("operation")));
            }
            fillRequest(req, r, appName);
            plan.add(req);
        }
        JSONArray objs = json.optJSONArray("objectRequests");
        for (int i = 0; objs != null && i < objs.length(); i++) {
            JSONObject r = objs.getJSONObject(i);
            ObjectRequest req = new ObjectRequest();
            if (r.has("operation")) req.setOp(enumValue(ObjectOperation.class, r.getString("operation")));
            // The object type is set here; fillRequest sets the type only for account requests.
            req.setType(r.optString("type", null));
            fillRequest(req, r, appName);
            plan.add(req);
        }
        return plan;
    }

    private static void fillRequest(AbstractRequest req, JSONObject r, String appName) {
        // A request's own "application" overrides the default application name.
        req.setApplication(r.optString("application", appName));
        req.setNativeIdentity(r.optString("nativeIdentity", null));
        if (r.has("type") && req instanceof AccountRequest) req.setType(r.getString("type"));
        if (r.has("arguments")) req.setArguments(toMap(r.getJSONObject("arguments")));
        JSONArray attrs = r.optJSONArray("attributeRequests");
        for (int j = 0; attrs != null && j < attrs.length(); j++) {
            JSONObject a = attrs.getJSONObject(j);
            // Operation and value are each null when absent. The value goes through toJava, so a
            // JSON array such as [1,2] becomes a List of Integers and an object becomes a Map.
            AttributeRequest ar = new AttributeRequest(a.getString("name"),
                    a.has("operation") ? enumValue(ProvisioningPlan.Operation.class, a.getString("operation")) : null,
                    a.has("value") ? toJava(a.get("value")) : null);
            if (a.has("arguments")) ar.setArguments(toMap(a.getJSONObject("arguments")));
            req.add(ar);
        }
        JSONArray perms = r.optJSONArray("permissionRequests");
        for (int j = 0; perms != null && j < perms.length(); j++) {
            JSONObject p = perms.getJSONObject(j);
            // The permission target is required; the operation and the rights may be absent
            // (null).
            req.add(new PermissionRequest(p.getString("target"),
                    p.has("operation") ? enumValue(ProvisioningPlan.Operation.class, p.getString("operation")) : null,
                    p.optString("rights", null)));
        }
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        // Matches case-insensitively, e.g. "modify" finds a constant named Modify. An unknown name
        // throws with the full list of constants; run reports that through failed with exit code
        // 1.
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name)) return e;
        }
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " '" + name + "', expected one of "
                + Arrays.toString(type.getEnumConstants()));
    }

    /** JSON object to a (Linked)HashMap, recursively; HashMap is what the connectors expect for maps. */
    static Map<String, Object> toMap(JSONObject o) {
        // Entries are inserted in the order JSONObject.keySet returns them, and nested values are
        // converted recursively through toJava.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String k : o.keySet()) m.put(k, toJava(o.get(k)));
        return m;
    }

    static Object toJava(Object v) {
        // JSON null (JSONObject.NULL) becomes a Java null.
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<Object>();
            for (Object o : (JSONArray) v) l.add(toJava(o));
            return l;
        }
        // BigDecimal becomes a double and BigInteger a long. longValue keeps only the low 64 bits,
        // so integers beyond the long range wrap around.
        if (v instanceof BigDecimal) return ((BigDecimal) v).doubleValue();
        if (v instanceof BigInteger) return ((BigInteger) v).longValue();
        // Strings, Booleans and the remaining number types pass through unchanged.
        return v;
    }
}
