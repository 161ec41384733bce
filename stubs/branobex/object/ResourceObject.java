// Stand-in for the identity-governance host's API (the real class ships with the host product);
// one object read from a managed system: identity, display name, object type and attributes.
package branobex.object;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private String identity;
    private String displayName;
    private String objectType;
    private boolean incomplete;
    private boolean finalUpdate;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public ResourceObject() {
    }

    public ResourceObject(String identity, String objectType) {
        this.identity = identity;
        this.objectType = objectType;
    }

    public ResourceObject(String identity, String displayName, String objectType) {
        this.identity = identity;
        this.displayName = displayName;
        this.objectType = objectType;
    }

    public String getIdentity() { return identity; }
    public void setIdentity(String identity) { this.identity = identity; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
    public boolean isIncomplete() { return incomplete; }
    public void setIncomplete(boolean incomplete) { this.incomplete = incomplete; }
    public void setFinalUpdate(boolean finalUpdate) { this.finalUpdate = finalUpdate; }

    public Map<String, Object> getAttributes() { return attributes; }
    public Object get(String name) { return attributes.get(name); }
    public Object getAttribute(String name) { return attributes.get(name); }
    public String getString(String name) {
        Object v = attributes.get(name);
        return v != null ? v.toString() : null;
    }
    /** Stores the value; a null value is kept as an explicit null. */
    public void setAttribute(String name, Object value) { attributes.put(name, value); }
    public void put(String name, Object value) { attributes.put(name, value); }
    public Object remove(String name) { return attributes.remove(name); }
    public boolean containsKey(String name) { return attributes.containsKey(name); }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ResourceObject");
        XmlUtil.attr(sb, "identity", identity);
        XmlUtil.attr(sb, "displayName", displayName);
        XmlUtil.attr(sb, "objectType", objectType);
        if (incomplete) XmlUtil.attr(sb, "incomplete", "true");
        if (finalUpdate) XmlUtil.attr(sb, "finalUpdate", "true");
        sb.append(">\n");
        XmlUtil.attributes(sb, "  ", attributes);
        sb.append("</ResourceObject>\n");
        return sb.toString();
    }

    @Override
    public String toString() { return toXml(); }
}
