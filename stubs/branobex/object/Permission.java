// Stand-in for the identity-governance host's API (the real class ships with the host product);
// a right on a target, as attached to a ResourceObject.
package branobex.object;

import java.io.Serializable;

public class Permission implements Serializable {
    private static final long serialVersionUID = 1L;
    private String target;
    private String rights;
    private String annotation;

    public Permission() {
    }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
    public String getRights() { return rights; }
    public void setRights(String rights) { this.rights = rights; }
    public String getAnnotation() { return annotation; }
    public void setAnnotation(String annotation) { this.annotation = annotation; }

    @Override
    public String toString() {
        return "Permission[target=" + target + ", rights=" + rights
                + (annotation != null ? ", annotation=" + annotation : "") + "]";
    }
}
