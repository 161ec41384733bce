// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a filter tree of composite and leaf nodes, as handed to iterateObjects.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Filter implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class CompositeFilter extends Filter {
        private static final long serialVersionUID = 1L;
        private String operation;
        private List<Filter> children = new ArrayList<Filter>();

        public CompositeFilter() {
        }

        public CompositeFilter(String operation, List<Filter> children) {
            this.operation = operation;
            if (children != null) this.children.addAll(children);
        }

        public String getOperation() { return operation; }
        public List<Filter> getChildren() { return children; }
        public void add(Filter f) { children.add(f); }

        @Override
        public String toString() { return (operation != null ? operation : "and") + children; }
    }

    public static class LeafFilter extends Filter {
        private static final long serialVersionUID = 1L;
        private String property;
        private String operation;
        private Object value;

        public LeafFilter() {
        }

        public LeafFilter(String property, String operation, Object value) {
            this.property = property;
            this.operation = operation;
            this.value = value;
        }

        public String getProperty() { return property; }
        public String getOperation() { return operation; }
        public Object getValue() { return value; }

        @Override
        public String toString() { return property + " " + operation + " " + value; }
    }
}
