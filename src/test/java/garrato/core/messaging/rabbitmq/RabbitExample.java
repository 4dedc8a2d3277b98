package garrato.core.messaging.rabbitmq;

import static java.nio.charset.StandardCharsets.UTF_8;

import garrato.core.TypeSerializer.EncodingType;
import garrato.core.messaging.Conn;
import garrato.core.messaging.ConnFactory;
import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.Q;
import garrato.core.messaging.Topic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library at work: a service answering requests on a queue, its replies read from a
 * temporary queue, and a topic with two subscribers. Arguments: the broker host, then the texts to
 * send; the user and password come from -Dfdinet.user and -Dfdinet.password.
 */
public class RabbitExample {

	public static void main(String[] args) throws Exception {
		ConnFactory factory = new RabbitConnFactory();
		// args[0] is the host, so running with no arguments throws here.
		factory.init(System.getProperty("fdinet.user"), System.getProperty("fdinet.password"), args[0]);
		Conn conn = factory.createConnection();

		// The service refuses an empty text with 400 and answers any other upper-cased, with 200.
		Q service = conn.findQ("example-service");
		service.listen(m -> {
			String text = new String(m.getBody(), UTF_8);
			try {
				if (text.isEmpty()) {
					service.replyTo(m, 400, "empty request".getBytes(UTF_8));
				} else {
					service.replyTo(m, text.toUpperCase().getBytes(UTF_8));
				}
			} catch (MessagingException e) {
				// A failed reply is only printed; the requester then waits out its 5 seconds.
				e.printStackTrace();
			}
		});

		// The generated name of this queue travels as each request's replyTo, so replies come back
		// here.
		Q replies = conn.createTempQ();
		BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
		replies.listen(received::add);
		Q requests = conn.findQ("example-service");
		// Starts at 1 because args[0] is the host; each further argument becomes one request.
		for (int i = 1; i < args.length; i++) {
			requests.send(msg("request-" + i, replies.getName(), args[i]));
		}
		for (int i = 1; i < args.length; i++) {
			// Counts replies without matching correlation ids, and stops at the first 5 seconds
			// with none.
			Msg reply = received.poll(5, TimeUnit.SECONDS);
			if (reply == null) {
				System.out.println("no reply within 5 seconds");
				break;
			}
			System.out.println("reply " + reply.getCorrelationId() + ": status " + reply.getStatusCode() + ", user "
					+ reply.getUser() + ", body " + new String(reply.getBody(), UTF_8));
		}

		// Each subscriber gets every text published on the topic.
		Topic first = conn.findTopic("example-news");
		Topic second = conn.findTopic("example-news");
		BlockingQueue<String> deliveries = new LinkedBlockingQueue<>();
		first.listen(m -> deliveries.add("subscriber 1 got " + new String(m.getBody(), UTF_8)));
		second.listen(m -> deliveries.add("subscriber 2 got " + new String(m.getBody(), UTF_8)));
		for (int i = 1; i < args.length; i++) {
			first.send(msg("news-" + i, null, args[i]));
		}
		// Each of the two subscribers gets args.length - 1 texts, so 2 * args.length - 2
		// deliveries: with 3 arguments, 4.
		for (int i = 1; i < 2 * args.length - 1; i++) {
			String delivery = deliveries.poll(5, TimeUnit.SECONDS);
			if (delivery == null) {
				System.out.println("no delivery within 5 seconds");
				break;
			}
			System.out.println(delivery);
		}

		service.stopListen();
		replies.stopListen();
		first.stopListen();
		second.stopListen();
		conn.close();
	}

	private static Msg msg(String correlationId, String replyTo, String text) {
		// Status 200 and expiry 60000 on every message; user stays null because delivery fills it
		// in.
		return new Msg(correlationId, replyTo, "example", null, 200, EncodingType.BINARY, 60000, null, null, null,
				text.getBytes(UTF_8));
	}

}
