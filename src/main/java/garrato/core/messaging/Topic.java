package garrato.core.messaging;

/**
 * Publish/subscribe: every listener on a topic of the same name gets every message.
 */
public interface Topic {

	void send(Msg m) throws MessagingException;

	String getName();

	void listen(MsgListener l) throws MessagingException;

	/**
	 * After this the listener gets no further deliveries.
	 */
	void stopListen();

}
