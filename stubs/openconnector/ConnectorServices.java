// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the services the host hands to a connector: object lookup (Rules, from a registry the
// launcher fills), rule execution (BeanShell), deep copies and feature flags.
package openconnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import branobex.object.Rule;

public class ConnectorServices {

    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

    public void addRule(Rule rule) {
        rules.put(rule.getName(), rule);
    }

    /** The Rule of that name, or null; only Rules are known to this stand-in. */
    public Object getObject(Class<?> type, String name) {
        if (type != null && !type.isAssignableFrom(Rule.class)) return null;
        return rules.get(name);
    }

    /**
     * Runs the rule's BeanShell source with each argument as a variable and returns the value of
     * the source (its last statement or its return).
     */
    @SuppressWarnings("rawtypes")
    public Object runRule(Rule rule, Map args) throws Exception {
        if (rule == null) throw new IllegalArgumentException("No rule to run");
        Interpreter bsh = new Interpreter();
        if (args != null) {
            for (Object o : args.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                bsh.set(String.valueOf(e.getKey()), e.getValue());
            }
        }
        try {
            return bsh.eval(rule.getSource());
        } catch (TargetError te) {
            Throwable t = te.getTarget();
            if (t instanceof Exception) throw (Exception) t;
            throw te;
        } catch (EvalError ee) {
            throw new Exception("Error running rule " + rule.getName() + ": " + ee.getMessage(), ee);
        }
    }

    /** A deep copy made by serialization (the plan and request classes are Serializable). */
    public Object deepCopy(Object o) {
        if (o == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot copy " + o.getClass().getName() + ": " + e, e);
        }
    }

    /** No feature flags in this stand-in: the default is the answer. */
    public Boolean getFeatureFlagValue(String name, boolean defaultValue) {
        return Boolean.valueOf(defaultValue);
    }
}
