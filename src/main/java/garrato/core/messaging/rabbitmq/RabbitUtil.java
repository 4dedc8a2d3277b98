/*
 * Translates between Msg objects and AMQP message properties. Optional string fields travel as
 * byte-array headers under short keys, and the status code travels as an integer header.
 * Correlation id, reply-to, expiry and encoding use the standard AMQP properties. getProps and
 * getMsg mirror each other, so getMsg reads back the fields getProps writes.
 */
package garrato.core.messaging.rabbitmq;

import com.rabbitmq.client.AMQP;

import garrato.core.TypeSerializer;
import garrato.core.messaging.Msg;

import java.util.HashMap;
import java.util.Map;

class RabbitUtil {

	static final Msg getMsg(AMQP.BasicProperties p, String user, byte[] b) {
		Map<String, Object> headers = p.getHeaders();
		String api = null;
		String principal = null;
		String authorization = null;
		String trackerId = null;
		String instanceId = null;
		// Defaults to 200 when the sc header is absent.
		int sc = 200;
		if (headers != null) {
			// Header values are cast to byte arrays, as getProps writes them, so a header of
			// another type would fail the cast.
			byte[] apiBytes = (byte[]) headers.get("api");
			if (apiBytes != null) {
				// Decoded with the platform default charset, matching getBytes in getProps.
				api = new String(apiBytes);
			}
			byte[] principalBytes = (byte[]) headers.get("pn");
			if (principalBytes != null) {
				principal = new String(principalBytes);
			}
			byte[] trackerIdBytes = (byte[]) headers.get("ti");
			if (trackerIdBytes != null) {
				trackerId = new String(trackerIdBytes);
			}
			byte[] instanceIdBytes = (byte[]) headers.get("ii");
			if (instanceIdBytes != null) {
				instanceId = new String(instanceIdBytes);
			}
			Integer nullableSc = (Integer) headers.get("sc");
			if (nullableSc != null) {
				sc = nullableSc;
			}
		}
		// @formatter:off
		return new Msg(p.getCorrelationId(), 
				p.getReplyTo(), 
				api, 
				user, 
				sc,
				TypeSerializer.EncodingType.valueOf(p.getContentEncoding()), 
				Long.valueOf(p.getExpiration()), 
				principal, 
				trackerId,
				instanceId,
				b);
		// @formatter:on
	}

	/**
	 * Also sets the expiration string from getExpiry and the user id from the authenticated user,
	 * which the broker checks against the connection's login. It sets non-persistent delivery and
	 * the encoding name that getMsg turns back with valueOf.
	 */
	static final AMQP.BasicProperties getProps(Msg m, String user) {
		// A fresh map for each message; absent optional fields get no header, which getMsg reads
		// back as null.
		Map<String, Object> headers = new HashMap<String, Object>();
		if (m.getApi() != null) {
			headers.put("api", m.getApi().getBytes());
		}
		if (m.getPrincipal() != null) {
			headers.put("pn", m.getPrincipal().getBytes());
		}
		if (m.getTrackerId() != null) {
			headers.put("ti", m.getTrackerId().getBytes());
		}
		if (m.getInstanceId() != null) {
			headers.put("ii", m.getInstanceId().getBytes());
		}
		headers.put("sc", m.getStatusCode()); // status code stored as an int
		// @formatter:off
		return new AMQP.BasicProperties.Builder().correlationId(m.getCorrelationId()) 
				.expiration(String.valueOf(m.getExpiry())) 
				.replyTo(m.getReplyTo()) 
				.userId(user) // the user we authenticated with
				.deliveryMode(1) 
				// non persistent
				.contentEncoding(m.getEncoding().toString()) 
				.headers(headers) 
				.build();
		// @formatter:on
	}
}
