package garrato.core.messaging;

/**
 * Receives the messages delivered to a queue or topic.
 */
public interface MsgListener {

	/**
	 * Has no throws clause, so a listener that replies must handle MessagingException itself.
	 */
	void onMsg(Msg m);

}
