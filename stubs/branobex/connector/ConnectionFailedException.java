// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the managed system could not be reached.
package branobex.connector;

public class ConnectionFailedException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public ConnectionFailedException(String message) {
        super(message);
    }

    /** msgKey names the failure, suggestionKey a hint; both are kept in the message text. */
    public ConnectionFailedException(String msgKey, String suggestionKey, Exception cause) {
        super(msgKey + (suggestionKey != null ? " (" + suggestionKey + ")" : ""), cause);
        setPossibleSuggestion(suggestionKey, null);
    }
}
