// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a named piece of BeanShell source that ConnectorServices.runRule evaluates.
package branobex.object;

import java.io.Serializable;

public class Rule implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String source;

    public Rule() {
    }

    public Rule(String name, String source) {
        this.name = name;
        this.source = source;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    @Override
    public String toString() { return "Rule[" + name + "]"; }
}
