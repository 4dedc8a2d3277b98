package garrato.core;

/**
 * Holds the encodings a message body may carry; a message's encoding travels as the constant's
 * name.
 */
public final class TypeSerializer {

	/**
	 * Renaming or removing a constant changes what senders and receivers exchange.
	 */
	public enum EncodingType {
		JSON, BINARY
	}

	private TypeSerializer() {
	}

}
