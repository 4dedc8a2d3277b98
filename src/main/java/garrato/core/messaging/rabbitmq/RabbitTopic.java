/*
 * Implements publish/subscribe with a fanout exchange. Each instance declares the exchange and its
 * own server-named queue bound to it, so every listening instance gets its own copy of each
 * message sent to the topic. send publishes to the exchange, and listen consumes from the private
 * queue with the same user-id rule as the queue class.
 */
package garrato.core.messaging.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.MsgListener;
import garrato.core.messaging.Topic;

import java.io.IOException;

public class RabbitTopic implements Topic {

	private final String name;
	private final String queueName;

	private final Channel channel;
	private final String user;
	private String consumerTag;

	public RabbitTopic(String name, RabbitConn conn) throws MessagingException {
		this.name = name.toLowerCase();
		try {
			this.channel = conn.getConn().createChannel();
			// Non-durable and auto-delete, so the exchange goes away once no queues are bound to
			// it.
			channel.exchangeDeclare(this.name, "fanout", false, true, null);
			// The no-argument declare creates a server-named, exclusive, auto-delete, non-durable
			// queue tied to this connection.
			this.queueName = channel.queueDeclare().getQueue();
			this.user = conn.getUser();
			// Bind the queue to the topic exchange
			channel.queueBind(this.queueName, this.name, "");
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public void send(Msg m) throws MessagingException {
		try {
			// The routing key is empty because fanout exchanges ignore it.
			channel.basicPublish(name, "", RabbitUtil.getProps(m, user), m.getBody());
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void listen(MsgListener l) throws MessagingException {
		try {
			consumerTag = channel.basicConsume(this.queueName, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String tag, Envelope e, AMQP.BasicProperties p, byte[] b) throws IOException {
					String user = p.getUserId();
					if (user != null) {
						l.onMsg(RabbitUtil.getMsg(p, user, b));
					}
				}
			});
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public void stopListen() {
		// Only the consumer from the most recent listen call is cancelled.
		if (consumerTag != null) {
			try {
				channel.basicCancel(consumerTag);
			} catch (IOException e) {
				// cancel failure is ignored
			}
		}
	}

}
