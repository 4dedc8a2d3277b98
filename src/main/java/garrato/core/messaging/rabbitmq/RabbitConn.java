/*
 * Wraps one open RabbitMQ client connection together with the user name it authenticated as, and
 * hands out queue and topic objects that each open their own channel on it.
 */
package garrato.core.messaging.rabbitmq;

import com.rabbitmq.client.Connection;

import garrato.core.messaging.Conn;
import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Q;
import garrato.core.messaging.Topic;

import java.io.IOException;
import java.util.UUID;

public final class RabbitConn implements Conn {

	private final Connection conn;
	private final String user;

	public RabbitConn(Connection conn, String user) {
		this.conn = conn;
		this.user = user;
	}

	/**
	 * Package-private so the queue and topic constructors in this package can create channels on
	 * the raw connection.
	 */
	Connection getConn() {
		return conn;
	}

	public String getUser() {
		return user;
	}

	@Override
	public Q createTempQ() throws MessagingException {
		// A random UUID gives the temporary queue a name unlikely to clash with any existing
		// queue.
		return new RabbitQ(UUID.randomUUID().toString(), true, this);
	}

	@Override
	public Q findQ(String name) throws MessagingException {
		return new RabbitQ(name, false, this);
	}

	@Override
	public Topic findTopic(String name) throws MessagingException {
		return new RabbitTopic(name, this);
	}

	@Override
	public void close() throws MessagingException {
		try {
			conn.close();
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

}
