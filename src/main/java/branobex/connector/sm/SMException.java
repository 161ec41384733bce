/*
 * Checked exception that carries only a message, for SM connector failures.
 */
package branobex.connector.sm;

public class SMException extends Exception {
	public SMException(final String message) {
		super(message);
	}
}
