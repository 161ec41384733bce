// Stand-in for the identity-governance host's API (the real class ships with the host product);
// an object the request names does not exist on the managed system.
package branobex.connector;

public class ObjectNotFoundException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException() {
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }

    /** msgKey names the failure, suggestionKey a hint; both are kept in the message text. */
    public ObjectNotFoundException(String msgKey, String suggestionKey, Exception cause) {
        super(msgKey + (suggestionKey != null ? " (" + suggestionKey + ")" : ""), cause);
        setPossibleSuggestion(suggestionKey, null);
    }
}
