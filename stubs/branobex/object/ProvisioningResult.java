// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the outcome of a provisioning request: status, request id, errors, warnings, updated object.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProvisioningResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String STATUS_COMMITTED = "committed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_RETRY = "retry";
    public static final String STATUS_QUEUED = "queued";

    private String status;
    private String requestID;
    private List<String> errors;
    private List<String> warnings;
    private ResourceObject object;

    public ProvisioningResult() {
    }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getRequestID() { return requestID; }
    public void setRequestID(String requestID) { this.requestID = requestID; }
    public ResourceObject getObject() { return object; }
    public void setObject(ResourceObject object) { this.object = object; }

    /** Null while no error was added. */
    public List<String> getErrors() { return errors; }
    /** Null while no warning was added. */
    public List<String> getWarnings() { return warnings; }

    public void addError(String msg) {
        if (errors == null) errors = new ArrayList<String>();
        errors.add(msg);
    }

    public void addError(Throwable t) {
        addError(t == null ? null : t.toString());
    }

    public void addWarning(String msg) {
        if (warnings == null) warnings = new ArrayList<String>();
        warnings.add(msg);
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ProvisioningResult");
        XmlUtil.attr(sb, "status", status);
        XmlUtil.attr(sb, "requestID", requestID);
        if (errors == null && warnings == null && object == null) return sb.append("/>\n").toString();
        sb.append(">\n");
        messages(sb, "Errors", errors);
        messages(sb, "Warnings", warnings);
        if (object != null) {
            for (String line : object.toXml().split("\n")) sb.append("  ").append(line).append('\n');
        }
        sb.append("</ProvisioningResult>\n");
        return sb.toString();
    }

    private static void messages(StringBuilder sb, String tag, List<String> list) {
        if (list == null) return;
        sb.append("  <").append(tag).append(">\n");
        for (String s : list) sb.append("    <Message>").append(XmlUtil.esc(s)).append("</Message>\n");
        sb.append("  </").append(tag).append(">\n");
    }

    @Override
    public String toString() { return toXml(); }
}
