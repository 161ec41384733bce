package connector.common.logging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Tracing of the connector classes. The classes carry the woven calls themselves (compiled with
 * plain javac): each one creates its own instance through ajc$createAspectInstance in its static
 * initializer, calls initLogger when that initializer ends, and calls the trace methods on entry,
 * normal exit and throw of every traced constructor and method.
 * Entry and exit are logged at trace level, throws at debug level, through the Log of the traced
 * class. Arguments whose parameter name looks like a password or secret are masked. No method here
 * throws: a failure while tracing is swallowed so the traced code runs on unchanged.
 */
public class ConnectorTracingAspect {

    private static final String MASK = "****";

    /** Name of the class this instance traces. */
    private final String withinType;
    /** Log of the traced class. */
    private final Log log;

    private ConnectorTracingAspect(String className) {
        this.withinType = className;
        this.log = LogFactory.getLog(className);
    }

    /**
     * Creates the aspect instance for one traced class.
     *
     * @param className fully qualified name of the traced class
     */
    public static ConnectorTracingAspect ajc$createAspectInstance(String className) {
        return new ConnectorTracingAspect(className);
    }

    /**
     * Called at the end of the traced class's static initializer. If that class is annotated
     * {@code @Traceable(injectLogger=true)} and its static field "log" is still null, the field is
     * set to a commons-logging Log for the class.
     */
    public void initLogger(JoinPoint.StaticPart staticPart) {
        try {
            Class<?> type = staticPart.getSignature().getDeclaringType();
            Traceable traceable = type.getAnnotation(Traceable.class);
            if (traceable == null || !traceable.injectLogger()) {
                return;
            }
            Field field = type.getDeclaredField("log");
            if (!Modifier.isStatic(field.getModifiers()) || !field.getType().isAssignableFrom(Log.class)) {
                return;
            }
            field.setAccessible(true);
            if (field.get(null) == null) {
                field.set(null, LogFactory.getLog(type));
            }
        } catch (Throwable t) {
            if (log.isDebugEnabled()) {
                log.debug("ThreadId: " + Thread.currentThread().getId() + " Could not inject the logger of "
                        + withinType + ": " + t, t);
            }
        }
    }

    public void traceConstructorEntry(JoinPoint jp) {
        traceEntry(jp);
    }

    public void traceConstructorExit(JoinPoint jp) {
        try {
            if (log.isTraceEnabled()) {
                log.trace(prefix() + "Exiting " + name(jp));
            }
        } catch (Throwable t) {
            // tracing must not disturb the traced code
        }
    }

    public void traceConstructorThrow(JoinPoint jp, Throwable thrown) {
        traceThrow(jp, thrown);
    }

    public void traceMethodEntry(JoinPoint jp) {
        traceEntry(jp);
    }

    /**
     * @param result the value returned, boxed for primitives; null for a void method
     */
    public void traceMethodExit(JoinPoint jp, Object result) {
        try {
            if (log.isTraceEnabled()) {
                Signature sig = jp.getSignature();
                boolean isVoid = sig instanceof MethodSignature
                        && ((MethodSignature) sig).getReturnType() == Void.TYPE;
                log.trace(prefix() + "Exiting " + name(jp) + (isVoid ? "" : " returning " + result));
            }
        } catch (Throwable t) {
            // tracing must not disturb the traced code
        }
    }

    public void traceMethodThrow(JoinPoint jp, Throwable thrown) {
        traceThrow(jp, thrown);
    }

    private void traceEntry(JoinPoint jp) {
        try {
            if (log.isTraceEnabled()) {
                log.trace(prefix() + "Entering " + name(jp) + "(" + arguments(jp) + ")");
            }
        } catch (Throwable t) {
            // tracing must not disturb the traced code
        }
    }

    private void traceThrow(JoinPoint jp, Throwable thrown) {
        try {
            if (log.isDebugEnabled()) {
                log.debug(prefix() + "Exception thrown from " + name(jp) + ": " + thrown);
            }
        } catch (Throwable t) {
            // tracing must not disturb the traced code
        }
    }

    private static String prefix() {
        return "ThreadId: " + Thread.currentThread().getId() + " ";
    }

    private static String name(JoinPoint jp) {
        Signature sig = jp.getSignature();
        String type = sig.getDeclaringTypeName();
        type = type.substring(type.lastIndexOf('.') + 1);
        return "<init>".equals(sig.getName()) ? type : type + "." + sig.getName();
    }

    /** "name=value" pairs of the arguments, masking those whose name looks like a secret. */
    private static String arguments(JoinPoint jp) {
        Object[] args = jp.getArgs();
        String[] names = null;
        if (jp.getSignature() instanceof CodeSignature) {
            names = ((CodeSignature) jp.getSignature()).getParameterNames();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; args != null && i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String name = (names != null && i < names.length) ? names[i] : null;
            if (name != null) {
                sb.append(name).append('=');
            }
            sb.append(isSecret(name) && args[i] != null ? MASK : String.valueOf(args[i]));
        }
        return sb.toString();
    }

    private static boolean isSecret(String name) {
        if (name == null) {
            return false;
        }
        String n = name.toLowerCase();
        return n.contains("password") || n.contains("pwd") || n.contains("secret");
    }
}
