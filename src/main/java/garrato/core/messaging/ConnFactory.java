package garrato.core.messaging;

/**
 * Makes connections to the messaging broker once init has given the user, password and hosts.
 */
public interface ConnFactory {

	Conn createConnection() throws MessagingException;

	/**
	 * Call before createConnection; hosts are tried in order until one connects.
	 */
	void init(String userID, String password, String... hosts);

}
