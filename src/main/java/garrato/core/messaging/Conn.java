package garrato.core.messaging;

/**
 * A connection to the messaging broker, from which queues and topics are found or created.
 */
public interface Conn {

	/**
	 * Each call gives a queue with a name of its own, used as replyTo.
	 */
	Q createTempQ() throws MessagingException;

	Q findQ(String name) throws MessagingException;

	Topic findTopic(String name) throws MessagingException;

	void close() throws MessagingException;

}
