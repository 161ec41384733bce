// Stand-in for the identity-governance host's API (the real class ships with the host product);
// helper of the stand-in (no counterpart in the host) that renders the small XML of toXml().
package branobex.object;

import java.util.Collection;
import java.util.Map;

final class XmlUtil {
    private XmlUtil() {
    }

    static String esc(Object o) {
        String s = String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static void attr(StringBuilder sb, String name, Object value) {
        if (value != null) sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
    }

    static void value(StringBuilder sb, String indent, Object v) {
        if (v instanceof Collection) {
            sb.append(indent).append("<List>\n");
            for (Object o : (Collection<?>) v) value(sb, indent + "  ", o);
            sb.append(indent).append("</List>\n");
        } else if (v instanceof Map) {
            sb.append(indent).append("<Map>\n");
            attributes(sb, indent + "  ", (Map<?, ?>) v);
            sb.append(indent).append("</Map>\n");
        } else if (v == null) {
            sb.append(indent).append("<null/>\n");
        } else {
            sb.append(indent).append("<String>").append(esc(v)).append("</String>\n");
        }
    }

    static void attributes(StringBuilder sb, String indent, Map<?, ?> map) {
        if (map == null) return;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            if (v == null || v instanceof Collection || v instanceof Map) {
                sb.append(indent).append("<entry key=\"").append(esc(e.getKey())).append("\">\n");
                value(sb, indent + "  ", v);
                sb.append(indent).append("</entry>\n");
            } else {
                sb.append(indent).append("<entry key=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(v)).append("\"/>\n");
            }
        }
    }
}
