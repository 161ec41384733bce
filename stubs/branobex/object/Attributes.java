// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a plain map of named values.
package branobex.object;

import java.util.HashMap;
import java.util.Map;

public class Attributes<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public Attributes() {
    }

    public Attributes(Map<? extends K, ? extends V> m) {
        super(m);
    }
}
