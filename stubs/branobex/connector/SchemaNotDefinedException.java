// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the application has no schema for an object type.
package branobex.connector;

public class SchemaNotDefinedException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public SchemaNotDefinedException(String message) {
        super(message);
    }
}
