/*
 * Represents a named queue that has its own channel. The constructor declares the queue, send
 * publishes to it, and listen attaches a consumer whose tag stopListen later cancels. Names are
 * lower-cased, so differently cased names reach the same queue. Replies go to the reply-to address
 * carried by an incoming message.
 */
package garrato.core.messaging.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.MsgFilter;
import garrato.core.messaging.MsgListener;
import garrato.core.messaging.Q;

import java.io.IOException;

public final class RabbitQ implements Q {

	private final String name;
	private final Channel channel;
	private final String user;
	private String consumerTag;

	public RabbitQ(String name, boolean temp, RabbitConn conn) throws MessagingException {
		try {
			this.name = name.toLowerCase();
			this.channel = conn.getConn().createChannel();
			this.user = conn.getUser();
			// Declared durable, non-exclusive and auto-delete, so the broker removes it once its
			// last consumer goes away; re-declaring with matching settings returns the existing
			// queue.
			channel.queueDeclare(this.name, true, false, true, null);
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public void send(Msg m) throws MessagingException {
		try {
			// The empty exchange name is the default exchange, which routes by queue name.
			channel.basicPublish("", name, RabbitUtil.getProps(m, user), m.getBody());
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
			// Auto-ack is on, so the broker counts a message as delivered before the listener runs
			// and does not redeliver it if the listener throws.
			consumerTag = channel.basicConsume(name, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String tag, Envelope e, AMQP.BasicProperties p, byte[] b) throws IOException {
					// Deliveries without a user-id property are skipped silently; the value is
					// passed to getMsg as the sender's user.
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
	public void listenWithFilter(MsgListener l, MsgFilter... filters) throws MessagingException {
		// A message reaches the listener only if every filter accepts it; the others are dropped.
		listen(m -> {
			for (MsgFilter f : filters) {
				if (!f.accept(m)) {
					return;
				}
			}
			l.onMsg(m);
		});
	}

	@Override
	public void replyTo(Msg incoming, byte[] outgoing) throws MessagingException {
		replyTo(incoming, 200, outgoing);
	}

	@Override
	public void replyTo(Msg incoming, int statusCode, byte[] outgoing) throws MessagingException {
		// The status code is set on the incoming message itself because getProps copies it into
		// the sc header of the reply.
		incoming.setStatusCode(statusCode);
		try {
			channel.basicPublish("", incoming.getReplyTo(), RabbitUtil.getProps(incoming, user), outgoing);
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	@Override
	public void stopListen() {
		// A no-op if listen was never called.
		if (consumerTag != null) {
			try {
				channel.basicCancel(consumerTag);
			} catch (IOException e) {
				// cancel failure is ignored
			}
		}
	}

}
