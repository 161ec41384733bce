// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the application configuration is wrong or incomplete.
package branobex.connector;

public class InvalidConfigurationException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(Exception cause) {
        super(cause);
    }

    /** msgKey names the failure, suggestionKey a hint; both are kept in the message text. */
    public InvalidConfigurationException(String msgKey, String suggestionKey, Exception cause) {
        super(msgKey + (suggestionKey != null ? " (" + suggestionKey + ")" : ""), cause);
        setPossibleSuggestion(suggestionKey, null);
    }
}
