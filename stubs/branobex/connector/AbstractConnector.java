// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the base class of connectors: configuration access, schema lookup, connector state, retry
// classification and the default record-to-object transformation.
package branobex.connector;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import openconnector.ConnectorServices;

public abstract class AbstractConnector implements Connector {


    private static final String MASK = "********";

    private final Application application;
    private ConnectorServices connectorServices;
    private final Map<String, Object> connectorState = new LinkedHashMap<String, Object>();

    public AbstractConnector(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    /** The host hands its services in after creating the connector. */
    public void setConnectorServices(ConnectorServices services) {
        this.connectorServices = services;
    }

    public ConnectorServices getConnectorServices() {
        return connectorServices;
    }

    // ---- what a connector provides ----

    public abstract String getConnectorType();

    public abstract List<AttributeDefinition> getDefaultAttributes();

    public abstract List<Schema> getDefaultSchemas();

    public abstract List<Application.Feature> getSupportedFeatures();

    public abstract void testConfiguration() throws ConnectorException;

    public abstract ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException;

    public abstract CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException;

    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException, ConnectorException {
        throw new UnsupportedOperationException("provision is not supported by " + getClass().getName());
    }

    public ProvisioningResult checkStatus(String requestId) throws ConnectorException, GeneralException {
        throw new UnsupportedOperationException("checkStatus is not supported by " + getClass().getName());
    }

    @SuppressWarnings("rawtypes")
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException {
        throw new UnsupportedOperationException("doHealthCheck is not supported by " + getClass().getName());
    }

    // ---- configuration access ----

    public Object getAttribute(String name) {
        return application.getAttributeValue(name);
    }

    public String getStringAttribute(String name) {
        Object v = application.getAttributeValue(name);
        return v != null ? application.getStringAttributeValue(name) : null;
    }

    /** @throws ConnectorException when the attribute is missing or empty */
    public String getRequiredStringAttribute(String name) throws ConnectorException {
        String v = getStringAttribute(name);
        if (v == null || v.trim().length() == 0) {
            throw new ConnectorException("Required attribute '" + name + "' is missing from application "
                    + application.getName());
        }
        return v;
    }

    /** The host would decrypt here; this stand-in stores secrets plain and returns the value. */
    public String getEncryptedAttribute(String name) throws ConnectorException {
        return getStringAttribute(name);
    }

    public boolean getBooleanAttribute(String name) {
        return application.getBooleanAttributeValue(name);
    }

    /** 0 when absent; numeric strings such as "1000" are parsed. */
    public int getIntAttribute(String name) throws ConnectorException {
        return (int) getLongAttribute(name);
    }

    /** 0 when absent; numeric strings are parsed. */
    public long getLongAttribute(String name) throws ConnectorException {
        Object v = application.getAttributeValue(name);
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.length() == 0) return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new ConnectorException("Attribute '" + name + "' is not a number: " + s);
        }
    }

    /** A list value, or a comma-separated String split into one; null when absent. */
    @SuppressWarnings("unchecked")
    public List<String> getListAttribute(String name) {
        Object v = application.getAttributeValue(name);
        if (v == null) return null;
        List<String> list = new ArrayList<String>();
        if (v instanceof Collection) {
            for (Object o : (Collection<Object>) v) {
                if (o != null) list.add(o.toString());
            }
            return list;
        }
        for (String s : v.toString().split(",")) {
            s = s.trim();
            if (s.length() > 0) list.add(s);
        }
        return list;
    }

    /** @throws SchemaNotDefinedException when the application has no schema of that object type */
    public Schema getSchema(String objectType) throws ConnectorException {
        Schema schema = application.getSchema(objectType);
        if (schema == null) {
            throw new SchemaNotDefinedException("Application " + application.getName()
                    + " has no schema for object type '" + objectType + "'");
        }
        return schema;
    }

    // ---- connector state ----

    /** Stages a value; saveConnectorState() stores the staged values into the application. */
    public void setConnectorState(String name, Object value) {
        connectorState.put(name, value);
    }

    public void saveConnectorState() {
        for (Map.Entry<String, Object> e : connectorState.entrySet()) {
            application.setAttribute(e.getKey(), e.getValue());
        }
        connectorState.clear();
    }

    // ---- provisioning helpers ----

    /** A copy of the plan in which secret values (passwords etc.) are masked, for logging. */
    public ProvisioningPlan getLoggingPlan(ProvisioningPlan plan) throws ConnectorException {
        if (plan == null) return null;
        ProvisioningPlan copy = (ProvisioningPlan) new ConnectorServices().deepCopy(plan);
        List<AbstractRequest> reqs = new ArrayList<AbstractRequest>(copy.getAccountRequests());
        reqs.addAll(copy.getObjectRequests());
        for (AbstractRequest req : reqs) {
            maskArguments(req.getArguments());
            for (AttributeRequest attr : req.getAttributeRequests()) {
                if (isSecret(attr.getName()) && attr.getValue() != null) attr.setValue(MASK);
                maskArguments(attr.getArgs());
            }
        }
        return copy;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void maskArguments(Map args) {
        if (args == null) return;
        for (Object o : args.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && isSecret(e.getKey().toString()) && e.getValue() != null) e.setValue(MASK);
        }
    }

    private static boolean isSecret(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("password") || n.contains("passphrase") || n.contains("secret") || n.equals("pwd");
    }

    /**
     * Marks the result "retry" when the failure is a connection-type failure (in the exception or
     * its causes), otherwise "failed". Returns whether it is retryable.
     */
    public boolean shouldRetry(Exception e, String message, ProvisioningResult result) {
        boolean retry = false;
        for (Throwable t = e; t != null && !retry; t = t.getCause() == t ? null : t.getCause()) {
            retry = t instanceof ConnectionFailedException || t instanceof ConnectException
                    || t instanceof SocketTimeoutException || t instanceof TimeoutException
                    || t instanceof NoRouteToHostException || t instanceof UnknownHostException;
        }
        if (result != null) {
            result.setStatus(retry ? ProvisioningResult.STATUS_RETRY : ProvisioningResult.STATUS_FAILED);
        }
        return retry;
    }

    /**
     * Maps a record onto a ResourceObject through the schema: the identity attribute gives the
     * identity, the display attribute the display name, and every schema attribute present in the
     * record (looked up by name, then by internal name) becomes an attribute. Null values are kept
     * only when keepNulls is true.
     */
    public static ResourceObject defaultTransformObject(Schema schema, Map<String, Object> record, boolean keepNulls)
            throws ConnectorException {
        if (schema == null) throw new ConnectorException("No schema to transform the record with");
        ResourceObject obj = new ResourceObject();
        obj.setObjectType(schema.getObjectType());
        if (record == null) return obj;
        String idAttr = schema.getIdentityAttribute();
        if (idAttr != null && record.get(idAttr) != null) obj.setIdentity(record.get(idAttr).toString());
        String dispAttr = schema.getDisplayAttribute();
        if (dispAttr != null && record.get(dispAttr) != null) obj.setDisplayName(record.get(dispAttr).toString());
        for (AttributeDefinition def : schema.getAttributes()) {
            String key = record.containsKey(def.getName()) ? def.getName()
                    : record.containsKey(def.getInternalOrName()) ? def.getInternalOrName() : null;
            if (key == null) continue;
            Object v = record.get(key);
            if (v != null || keepNulls) obj.setAttribute(def.getName(), v);
        }
        return obj;
    }
}
