// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the managed system rejected a credential.
package branobex.connector;

public class AuthenticationFailedException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
