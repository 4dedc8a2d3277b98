package garrato.core.messaging;

/**
 * Decides whether a listener is handed a message.
 */
public interface MsgFilter {

	/**
	 * Where several filters are given, a message is handed on only if every one accepts it.
	 */
	boolean accept(Msg m);

}
