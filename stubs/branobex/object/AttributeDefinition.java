// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the definition of one configuration or schema attribute.
package branobex.object;

import java.io.Serializable;

public class AttributeDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_STRING = "string";
    public static final String TYPE_SECRET = "secret";
    public static final String TYPE_INT = "int";
    public static final String TYPE_BOOLEAN = "boolean";

    private String name;
    private String type;
    private boolean multi;
    private String internalName;

    public AttributeDefinition(String name, String type, String description) {
        this(name, type, description, false, null);
    }

    public AttributeDefinition(String name, String type, String description, boolean required) {
        this(name, type, description, required, null);
    }

    /** The host shows description, required and default value in its editor; nothing here reads them. */
    public AttributeDefinition(String name, String type, String description, boolean required, Object defaultValue) {
        this.name = name;
        this.type = type != null ? type : TYPE_STRING;
    }

    public String getName() { return name; }
    public String getType() { return type; }

    public boolean isMulti() { return multi; }
    public void setMulti(boolean multi) { this.multi = multi; }
    /** Same flag as {@link #setMulti(boolean)}; the host knows both names. */
    public void setMultiValued(boolean multi) { this.multi = multi; }

    public void setInternalName(String internalName) { this.internalName = internalName; }

    /** The name the managed system uses, falling back to the schema name. */
    public String getInternalOrName() {
        return internalName != null && internalName.length() > 0 ? internalName : name;
    }

    @Override
    public String toString() { return name + "(" + type + (multi ? ", multi" : "") + ")"; }
}
