/*
 * Builds RabbitMQ connections from credentials and broker addresses that init stores, so init must
 * be called before createConnection. Each createConnection call makes a fresh client factory and
 * connection and returns it wrapped with the user name. I/O and authentication failures come back
 * as MessagingException.
 */
package garrato.core.messaging.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.ConnectionFactory;

import garrato.core.messaging.Conn;
import garrato.core.messaging.ConnFactory;
import garrato.core.messaging.MessagingException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitConnFactory implements ConnFactory {

	static final Logger LOG = LoggerFactory.getLogger("Rabbit");
	
	private Address[] address;
	private String userID;
	private String password;

	@Override
	public Conn createConnection() throws MessagingException {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUsername(userID);
		factory.setPassword(password);
		try {
			return new RabbitConn(factory.newConnection(address), userID);
		} catch (AuthenticationFailureException ex) {
			LOG.error("Authentication failure, did you forget to set "
					+ "-Dfdinet.user=<user> anad -Dfdinet.password=<password> for app startup ?");
			throw new MessagingException(ex);
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public void init(String userID, String password, String... hosts) {
		// Each host string becomes one Address in the same order, e.g. init(u, p, "a", "b") yields
		// two addresses the client can connect to.
		this.address = new Address[hosts.length];
		for (int i = 0; i < hosts.length; i++) {
			this.address[i] = new Address(hosts[i]);
		}
		this.userID = userID;
		this.password = password;
	}

}
