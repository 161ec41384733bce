// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a localizable message; this stand-in has no message catalog, so the text is the key itself.
package branobex.tools;

import java.io.Serializable;
import java.util.Arrays;

public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type { Info, Warn, Error }

    private final Type type;
    private final String key;
    private final Object[] args;

    public Message(Type type, String key, Object... args) {
        this.type = type;
        this.key = key;
        this.args = args;
    }

    public Type getType() { return type; }
    public String getKey() { return key; }

    public String getMessage() {
        return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
    }

    @Override
    public String toString() { return getMessage(); }
}
