// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the checked base exception of connector failures (deliberately not a GeneralException).
package branobex.connector;

public class ConnectorException extends Exception {
    private static final long serialVersionUID = 1L;

    private String detailedError;

    public ConnectorException() {
    }

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Stores a detail text; the key is formatted with the arguments like java.text.MessageFormat. */
    public void setDetailedError(String key, Object[] args) {
        this.detailedError = format(key, args);
    }

    /** The host shows the suggestion to the user; nothing in this stand-in shows it, so it is not kept. */
    public void setPossibleSuggestion(String key, Object[] args) {
    }

    static String format(String key, Object[] args) {
        if (key == null) return null;
        if (args == null || args.length == 0) return key;
        // no message catalog in this stand-in: a key without {n} placeholders gets the arguments appended
        if (key.indexOf('{') < 0) return key + " " + java.util.Arrays.toString(args);
        try {
            return java.text.MessageFormat.format(key, args);
        } catch (IllegalArgumentException e) {
            return key + " " + java.util.Arrays.toString(args);
        }
    }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        if (m == null && detailedError != null) return detailedError;
        return m;
    }
}
