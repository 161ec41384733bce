// Stand-in for the identity-governance host's API (the real class ships with the host product);
// the host's general checked exception.
package branobex.tools;

public class GeneralException extends Exception {
    private static final long serialVersionUID = 1L;

    public GeneralException() {
    }

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(Throwable cause) {
        super(cause);
    }

    public GeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
