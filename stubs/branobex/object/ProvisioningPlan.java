// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a provisioning plan with its account and object requests, attribute and permission requests.
// All parts are Serializable so that ConnectorServices.deepCopy can copy them.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Attribute operation. */
    public enum Operation { Add, Remove, Set }

    /** Object request operation. */
    public enum ObjectOperation { Create, Modify, Delete }

    private String nativeIdentity;
    private String source;
    private List<AccountRequest> accountRequests = new ArrayList<AccountRequest>();
    private List<ObjectRequest> objectRequests = new ArrayList<ObjectRequest>();
    private ProvisioningResult result;

    public ProvisioningPlan() {
    }

    public String getNativeIdentity() { return nativeIdentity; }
    public void setNativeIdentity(String s) { this.nativeIdentity = s; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public List<AccountRequest> getAccountRequests() { return accountRequests; }
    public List<ObjectRequest> getObjectRequests() { return objectRequests; }
    public void add(AccountRequest req) { accountRequests.add(req); }
    public void add(ObjectRequest req) { objectRequests.add(req); }
    public ProvisioningResult getResult() { return result; }
    public void setResult(ProvisioningResult result) { this.result = result; }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ProvisioningPlan");
        XmlUtil.attr(sb, "nativeIdentity", nativeIdentity);
        XmlUtil.attr(sb, "source", source);
        sb.append(">\n");
        for (AccountRequest r : accountRequests) r.toXml(sb, "  ");
        for (ObjectRequest r : objectRequests) r.toXml(sb, "  ");
        if (result != null) indent(sb, "  ", result.toXml());
        sb.append("</ProvisioningPlan>\n");
        return sb.toString();
    }

    static void indent(StringBuilder sb, String indent, String xml) {
        for (String line : xml.split("\n")) sb.append(indent).append(line).append('\n');
    }

    /** Common part of account and object requests. */
    public abstract static class AbstractRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        private String application;
        private String type;
        private String nativeIdentity;
        private Map<String, Object> arguments;
        private List<AttributeRequest> attributeRequests = new ArrayList<AttributeRequest>();
        private List<PermissionRequest> permissionRequests = new ArrayList<PermissionRequest>();
        private ProvisioningResult result;

        /** The application NAME. */
        public String getApplication() { return application; }
        public void setApplication(String application) { this.application = application; }
        public String getApplicationName() { return application; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getNativeIdentity() { return nativeIdentity; }
        public void setNativeIdentity(String s) { this.nativeIdentity = s; }

        public Map<String, Object> getArguments() { return arguments; }
        public void setArguments(Map<String, Object> arguments) { this.arguments = arguments; }
        public Object getArgument(String name) { return arguments != null ? arguments.get(name) : null; }
        public void put(String name, Object value) {
            if (arguments == null) arguments = new LinkedHashMap<String, Object>();
            arguments.put(name, value);
        }

        public List<AttributeRequest> getAttributeRequests() { return attributeRequests; }
        public List<PermissionRequest> getPermissionRequests() { return permissionRequests; }

        public void add(GenericRequest req) {
            if (req instanceof AttributeRequest) attributeRequests.add((AttributeRequest) req);
            else if (req instanceof PermissionRequest) permissionRequests.add((PermissionRequest) req);
        }

        public void remove(GenericRequest req) {
            if (req instanceof AttributeRequest) attributeRequests.remove(req);
            else if (req instanceof PermissionRequest) permissionRequests.remove(req);
        }

        /** The first attribute request of that name, or null. */
        public AttributeRequest getAttributeRequest(String name) {
            for (AttributeRequest a : attributeRequests) {
                if (name != null && name.equals(a.getName())) return a;
            }
            return null;
        }

        /** The first attribute request of that name and value, or null. */
        public AttributeRequest getAttributeRequest(String name, Object value) {
            for (AttributeRequest a : attributeRequests) {
                if (name != null && name.equals(a.getName())
                        && (value == null ? a.getValue() == null : value.equals(a.getValue()))) return a;
            }
            return null;
        }

        public ProvisioningResult getResult() { return result; }
        public void setResult(ProvisioningResult result) { this.result = result; }

        abstract String tag();
        abstract String op();

        void toXml(StringBuilder sb, String indent) {
            sb.append(indent).append('<').append(tag());
            XmlUtil.attr(sb, "application", application);
            XmlUtil.attr(sb, "type", type);
            XmlUtil.attr(sb, "op", op());
            XmlUtil.attr(sb, "nativeIdentity", nativeIdentity);
            sb.append(">\n");
            if (arguments != null && !arguments.isEmpty()) {
                sb.append(indent).append("  <Arguments>\n");
                XmlUtil.attributes(sb, indent + "    ", arguments);
                sb.append(indent).append("  </Arguments>\n");
            }
            for (AttributeRequest a : attributeRequests) a.toXml(sb, indent + "  ");
            for (PermissionRequest p : permissionRequests) p.toXml(sb, indent + "  ");
            if (result != null) indent(sb, indent + "  ", result.toXml());
            sb.append(indent).append("</").append(tag()).append(">\n");
        }
    }

    public static class AccountRequest extends AbstractRequest {
        private static final long serialVersionUID = 1L;

        public enum Operation { Create, Modify, Delete, Disable, Enable, Unlock }

        private Operation operation;

        public AccountRequest() {
        }

        public AccountRequest(Operation op, String application, String nativeIdentity) {
            this.operation = op;
            setApplication(application);
            setNativeIdentity(nativeIdentity);
        }

        public Operation getOperation() { return operation; }
        public void setOperation(Operation operation) { this.operation = operation; }

        String tag() { return "AccountRequest"; }
        String op() { return operation != null ? operation.name() : null; }
    }

    public static class ObjectRequest extends AbstractRequest {
        private static final long serialVersionUID = 1L;
        private ObjectOperation op;

        public ObjectRequest() {
        }

        public ObjectOperation getOp() { return op; }
        public void setOp(ObjectOperation op) { this.op = op; }

        String tag() { return "ObjectRequest"; }
        String op() { return op != null ? op.name() : null; }
    }

    /** Common part of attribute and permission requests. */
    public abstract static class GenericRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private Operation operation;
        private Object value;
        private Map<String, Object> arguments;
        private ProvisioningResult result;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Operation getOperation() { return operation; }
        public void setOperation(Operation operation) { this.operation = operation; }
        public Object getValue() { return value; }
        public void setValue(Object value) { this.value = value; }

        /** null when none were set. */
        public Map<String, Object> getArguments() {
            return arguments;
        }
        public void setArguments(Map<String, Object> arguments) { this.arguments = arguments; }
        /** The same arguments, as a raw map; null when none were set. */
        @SuppressWarnings("rawtypes")
        public Map getArgs() { return arguments; }
        public String getString(String name) {
            Object v = arguments != null ? arguments.get(name) : null;
            return v != null ? v.toString() : null;
        }

        public ProvisioningResult getResult() { return result; }
        public void setResult(ProvisioningResult result) { this.result = result; }

        void toXml(StringBuilder sb, String indent, String tag, Object... extra) {
            sb.append(indent).append('<').append(tag);
            XmlUtil.attr(sb, "name", name);
            XmlUtil.attr(sb, "op", operation != null ? operation.name() : null);
            for (int i = 0; i + 1 < extra.length; i += 2) XmlUtil.attr(sb, String.valueOf(extra[i]), extra[i + 1]);
            boolean simple = value == null || !(value instanceof java.util.Collection || value instanceof Map);
            if (simple) XmlUtil.attr(sb, "value", value);
            if (simple && (arguments == null || arguments.isEmpty()) && result == null) {
                sb.append("/>\n");
                return;
            }
            sb.append(">\n");
            if (!simple) XmlUtil.value(sb, indent + "  ", value);
            if (arguments != null && !arguments.isEmpty()) {
                sb.append(indent).append("  <Arguments>\n");
                XmlUtil.attributes(sb, indent + "    ", arguments);
                sb.append(indent).append("  </Arguments>\n");
            }
            if (result != null) indent(sb, indent + "  ", result.toXml());
            sb.append(indent).append("</").append(tag).append(">\n");
        }
    }

    public static class AttributeRequest extends GenericRequest {
        private static final long serialVersionUID = 1L;

        public AttributeRequest() {
        }

        public AttributeRequest(String name, Object value) {
            setName(name);
            setValue(value);
        }

        public AttributeRequest(String name, Operation op, Object value) {
            setName(name);
            setOperation(op);
            setValue(value);
        }

        void toXml(StringBuilder sb, String indent) { toXml(sb, indent, "AttributeRequest"); }
    }

    public static class PermissionRequest extends GenericRequest {
        private static final long serialVersionUID = 1L;
        private String target;
        private String rights;

        public PermissionRequest() {
        }

        public PermissionRequest(String target, Operation op, String rights) {
            this.target = target;
            this.rights = rights;
            setName(target);
            setOperation(op);
            setValue(rights);
        }

        public String getTarget() { return target; }
        public void setTarget(String target) { this.target = target; setName(target); }
        public String getRights() { return rights; }
        public void setRights(String rights) { this.rights = rights; setValue(rights); }

        void toXml(StringBuilder sb, String indent) {
            // name/value mirror target/rights; print them once
            sb.append(indent).append("<PermissionRequest");
            XmlUtil.attr(sb, "target", target);
            XmlUtil.attr(sb, "rights", rights);
            XmlUtil.attr(sb, "op", getOperation() != null ? getOperation().name() : null);
            if (getResult() == null) {
                sb.append("/>\n");
                return;
            }
            sb.append(">\n");
            indent(sb, indent + "  ", getResult().toXml());
            sb.append(indent).append("</PermissionRequest>\n");
        }
    }
}
