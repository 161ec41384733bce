// Stand-in for the identity-governance host's API (the real class ships with the host product);
// only the shared system configuration is modelled.
package branobex.object;

public class Configuration {
    private static final Attributes<String, Object> SYSTEM_CONFIG = new Attributes<String, Object>();

    /** The host-wide settings; empty unless the launcher or a test puts values in. */
    public static Attributes<String, Object> getSystemConfig() {
        return SYSTEM_CONFIG;
    }
}
