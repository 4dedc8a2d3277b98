package garrato.core.messaging;

/**
 * Point-to-point queue: each message reaches one listener, which may answer with replyTo.
 */
public interface Q {

	void send(Msg m) throws MessagingException;

	String getName();

	void listen(MsgListener l) throws MessagingException;

	void listenWithFilter(MsgListener l, MsgFilter... filters) throws MessagingException;

	/**
	 * Answers on the incoming message's replyTo queue with its correlation id; this form sends
	 * status 200.
	 */
	void replyTo(Msg incoming, byte[] outgoing) throws MessagingException;

	void replyTo(Msg incoming, int statusCode, byte[] outgoing) throws MessagingException;

	void stopListen();

}
