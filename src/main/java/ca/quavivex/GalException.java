package ca.quavivex;

/**
 * Checked exception thrown by the converters when a message cannot be handled.
 */
public class GalException extends Exception {
	/**
	 * Only a message is kept; no cause is chained.
	 */
	public GalException(String message) {
		super(message);
	}
}
