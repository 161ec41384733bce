// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a configured application: name, type, attribute map and schemas.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Application implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Feature { PROXY, ENABLE, UNLOCK, AUTHENTICATE }

    private String id;
    private String name;
    private String type;
    private Attributes<String, Object> attributes = new Attributes<String, Object>();
    private List<Schema> schemas = new ArrayList<Schema>();

    public Application() {
    }

    public Application(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /** Null until the host has stored the application. */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Attributes<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Attributes<String, Object> attributes) {
        this.attributes = attributes != null ? attributes : new Attributes<String, Object>();
    }

    public void setAttribute(String name, Object value) {
        if (value == null) attributes.remove(name); else attributes.put(name, value);
    }

    public Object getAttributeValue(String name) { return attributes.get(name); }

    public String getStringAttributeValue(String name) {
        Object v = attributes.get(name);
        if (v == null) return null;
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) v) {
                if (sb.length() > 0) sb.append(',');
                sb.append(o);
            }
            return sb.toString();
        }
        return v.toString();
    }

    public boolean getBooleanAttributeValue(String name) {
        Object v = attributes.get(name);
        if (v instanceof Boolean) return (Boolean) v;
        return v != null && Boolean.parseBoolean(v.toString().trim());
    }

    /** 0 when absent or not a number. */
    public int getIntAttributeValue(String name) {
        Object v = attributes.get(name);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v == null) return 0;
        try {
            return Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A list value as is; a String is split at commas; null when absent. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List getListAttributeValue(String name) {
        Object v = attributes.get(name);
        if (v == null) return null;
        if (v instanceof List) return (List) v;
        if (v instanceof Collection) return new ArrayList((Collection) v);
        List<String> list = new ArrayList<String>();
        for (String s : Arrays.asList(v.toString().split(","))) {
            s = s.trim();
            if (s.length() > 0) list.add(s);
        }
        return list;
    }

    public List<Schema> getSchemas() { return schemas; }
    public void addSchema(Schema schema) { schemas.add(schema); }

    public Schema getSchema(String objectType) {
        if (objectType == null) return null;
        for (Schema s : schemas) {
            if (objectType.equals(s.getObjectType())) return s;
        }
        return null;
    }

    @Override
    public String toString() { return "Application[" + name + ", " + type + "]"; }
}
