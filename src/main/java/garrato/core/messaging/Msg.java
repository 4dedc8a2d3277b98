/*
 * Value object for one message: its body plus the routing, status and tracing fields that travel
 * with it. Every field is fixed at construction except the status code, which setStatusCode may
 * change afterwards.
 */
package garrato.core.messaging;

import garrato.core.TypeSerializer.EncodingType;

/**
 * A message with its body and the fields that travel beside it; the user is the one the sending
 * connection authenticated with.
 */
public class Msg {

	private final String correlationId;
	private final String replyTo;
	private final String api;
	private final String user;
	/**
	 * The only field that is not final, so a Msg's status can change after it is built while every
	 * other field stays as constructed.
	 */
	private int statusCode;
	private final EncodingType encoding;
	private final long expiry;
	private final String principal;
	private final String trackerId;
	private final String instanceId;
	private final byte[] body;

	/**
	 * Arguments are stored in the order given and are not checked, so any of them may be null.
	 */
	public Msg(String correlationId, String replyTo, String api, String user, int statusCode, EncodingType encoding,
			long expiry, String principal, String trackerId, String instanceId, byte[] body) {
		this.correlationId = correlationId;
		this.replyTo = replyTo;
		this.api = api;
		this.user = user;
		this.statusCode = statusCode;
		this.encoding = encoding;
		this.expiry = expiry;
		this.principal = principal;
		this.trackerId = trackerId;
		this.instanceId = instanceId;
		this.body = body;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getApi() {
		return api;
	}

	public String getUser() {
		return user;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Changes only this object's status; every other field keeps its constructed value.
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public EncodingType getEncoding() {
		return encoding;
	}

	public long getExpiry() {
		return expiry;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public byte[] getBody() {
		return body;
	}

}
