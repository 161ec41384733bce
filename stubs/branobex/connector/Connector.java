// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the connector contract; only the object type constants are used.
package branobex.connector;

public interface Connector {
    String TYPE_ACCOUNT = "account";
    String TYPE_GROUP = "group";
}
