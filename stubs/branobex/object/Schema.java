// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the attribute layout of one object type of an application.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schema implements Serializable {
    private static final long serialVersionUID = 1L;

    private String objectType;
    private String name;
    private String identityAttribute;
    private String displayAttribute;
    private boolean includePermissions;
    private final Map<String, String> groupAttributes = new HashMap<String, String>();
    private final List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
    private Date modified = new Date();

    public Schema() {
    }

    public Schema(String objectType, String name) {
        this.objectType = objectType;
        this.name = name;
    }

    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIdentityAttribute() { return identityAttribute; }
    public void setIdentityAttribute(String a) { this.identityAttribute = a; }
    public String getDisplayAttribute() { return displayAttribute; }
    public void setDisplayAttribute(String a) { this.displayAttribute = a; }
    public boolean includePermissions() { return includePermissions; }
    public void setIncludePermissions(boolean b) { this.includePermissions = b; }
    /** When the schema was last changed: made, or given another attribute. */
    public Date getModified() { return modified; }

    /** Name of the attribute of this schema that references objects of the given type (e.g. "group"). */
    public String getGroupAttribute(String objectType) { return groupAttributes.get(objectType); }
    public void setGroupAttribute(String objectType, String attributeName) {
        groupAttributes.put(objectType, attributeName);
    }

    public List<AttributeDefinition> getAttributes() { return attributes; }

    public AttributeDefinition getAttributeDefinition(String name) {
        if (name == null) return null;
        for (AttributeDefinition def : attributes) {
            if (name.equals(def.getName())) return def;
        }
        return null;
    }

    public void addAttributeDefinition(AttributeDefinition def) {
        attributes.add(def);
        modified = new Date();
    }

    public void addAttributeDefinition(String name, String type, String description) {
        addAttributeDefinition(new AttributeDefinition(name, type, description));
    }

    public List<String> getAttributeInternalOrNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : attributes) names.add(def.getInternalOrName());
        return names;
    }

    public boolean isMultiValued(String name) {
        AttributeDefinition def = getAttributeDefinition(name);
        if (def == null) {
            for (AttributeDefinition d : attributes) {
                if (name != null && name.equals(d.getInternalOrName())) return d.isMulti();
            }
            return false;
        }
        return def.isMulti();
    }

    @Override
    public String toString() { return "Schema[" + objectType + "]"; }
}
