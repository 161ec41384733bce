package connector.common;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the connectors: null-safe string, collection and map tests,
 * conversions of configuration values, and template expansion.
 */
public class Util {

    /** Characters that have a meaning in a java.util.regex pattern. */
    private static final String REGEX_META_CHARACTERS = "\\^$.|?*+()[]{}";

    /** A variable reference in a template: $(name) or ${name}. */
    private static final Pattern VARIABLE = Pattern.compile("\\$(?:\\(([^()]*)\\)|\\{([^{}]*)\\})");

    private Util() {
    }

    /** True when the string is neither null nor of length 0. */
    public static boolean isNotNullOrEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /** True when the string is null or of length 0. */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** True when the collection is null or has no elements. */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** True when the map is null or has no entries. */
    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** Number of elements, 0 for null. */
    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /**
     * Reads a configuration string as a boolean: "true", "yes", "on" and "1" (any case, surrounding
     * blanks ignored) are true; anything else, null included, is false.
     */
    public static boolean atob(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")
                || s.equals("1");
    }

    /** The object's string form, or null for null. */
    public static String otos(Object o) {
        return o == null ? null : o.toString();
    }

    /** Whether the host runs as the hosted service; only when the system property connector.identityNow is "true". */
    public static boolean isIdentityNow() {
        return Boolean.getBoolean("connector.identityNow");
    }

    /**
     * Converts a stored time to a Date: a Date is returned as is, a Number or a decimal String is
     * taken as milliseconds since the epoch. Null, blank or anything else gives null.
     */
    public static Date getDate(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.length() > 0) {
                try {
                    return new Date(Long.parseLong(s));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The collection itself, or an empty one for null, for use in a for-each loop. */
    public static <T> Iterable<T> iterate(Collection<T> c) {
        if (c == null) {
            return Collections.<T>emptyList();
        }
        return c;
    }

    /**
     * Puts a backslash before each regular expression meta character, so the result matches the
     * text literally when used as a pattern (e.g. with String.split). Null gives null.
     */
    public static String escapeMetaCharacters(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() * 2);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (REGEX_META_CHARACTERS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces each variable reference $(name) or ${name} in the template by the map's value for
     * name (its string form; an empty string for a null value). References to names the map does
     * not contain are left as they are. A null template gives null.
     */
    public static String expandVariables(String template, Map variables) {
        if (template == null || variables == null || variables.isEmpty()) {
            return template;
        }
        Matcher m = VARIABLE.matcher(template);
        StringBuilder sb = new StringBuilder(template.length());
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String replacement;
            if (variables.containsKey(name)) {
                Object value = variables.get(name);
                replacement = value == null ? "" : value.toString();
            } else {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The map's value for key as a boolean: a Boolean as is, anything else through atob of its
     * string form. A null map or value gives false.
     */
    public static boolean getBoolean(Map map, String key) {
        if (map == null) {
            return false;
        }
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && atob(value.toString());
    }
}
