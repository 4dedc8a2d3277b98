package garrato.core.messaging;

/**
 * Wraps a failure of the messaging broker or its client.
 */
public class MessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers look at getCause to tell failures apart, such as a refused login.
	 */
	public MessagingException(Throwable cause) {
		super(cause);
	}

}
