/*
 * Tests each messaging operation against a live broker through the same factory a caller uses.
 * Before every test a guest connection opens, and after it that connection closes. Listeners push
 * deliveries into BlockingQueues, which next reads with a bounded wait. So a delivery that never
 * arrives ends the test instead of hanging it.
 */
package garrato.core.messaging.rabbitmq;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AuthenticationFailureException;

import garrato.core.TypeSerializer.EncodingType;
import garrato.core.messaging.Conn;
import garrato.core.messaging.ConnFactory;
import garrato.core.messaging.MessagingException;
import garrato.core.messaging.Msg;
import garrato.core.messaging.Q;
import garrato.core.messaging.Topic;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each use of the library against the RabbitMQ server on localhost (guest/guest), connected
 * as a caller connects; every test names its queues and topics afresh, since named queues outlive
 * a run.
 */
public class RabbitTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own suffix for the
	 * names it creates.
	 */
	private final String fresh = UUID.randomUUID().toString();
	private Conn conn;

	@Before
	public void connect() throws MessagingException {
		conn = connect("guest", "localhost");
	}

	@After
	public void close() throws MessagingException {
		conn.close();
	}

	/**
	 * The user is always "guest", and the hosts are passed on in the given order; only the
	 * password differs between callers.
	 */
	private static Conn connect(String password, String... hosts) throws MessagingException {
		ConnFactory factory = new RabbitConnFactory();
		factory.init("guest", password, hosts);
		return factory.createConnection();
	}

	/**
	 * Requests built here carry status 0, so a 200 on a reply must come from the replying side and
	 * not from the request.
	 */
	private static Msg msg(String correlationId, String replyTo, String body) {
		return new Msg(correlationId, replyTo, "orders.create", null, 0, EncodingType.JSON, 60000, "alice", "t-1",
				"i-1", body.getBytes(UTF_8));
	}

	private static String body(Msg m) {
		return new String(m.getBody(), UTF_8);
	}

	/** Waits a bounded time for the next delivery; null if none came. */
	private static Msg next(BlockingQueue<Msg> received) throws InterruptedException {
		// A delivery that never comes ends the test after 10 seconds instead of blocking it.
		return received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void connectsThroughTheHostsInOrderAndCloses() throws MessagingException {
		// The first host cannot resolve, because .invalid is a reserved top-level domain, so the
		// connection succeeds only if localhost is tried after it.
		Conn other = connect("guest", "no-such-host.invalid", "localhost");
		other.close();
	}

	@Test
	public void wrongPasswordThrowsMessagingException() {
		try {
			connect("wrong", "localhost").close();
			fail("connected with a wrong password");
		} catch (MessagingException e) {
			// The client library's authentication failure reaches the caller only as the cause of
			// a MessagingException.
			assertTrue(e.getCause() instanceof AuthenticationFailureException);
		}
	}

	@Test
	public void namedQueueCarriesEveryFieldAndTheSenderAcrossNamesOfAnyCase() throws Exception {
		Q sender = conn.findQ("Orders-" + fresh);
		Q receiver = conn.findQ("orders-" + fresh);
		// The two names differ only in the case of their first letter, yet both resolve to one
		// queue name.
		assertEquals(sender.getName(), receiver.getName());
		BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
		receiver.listen(received::add);
		// The sender sets the user to "ignored", but the receiver sees "guest", the user the
		// connection authenticated with.
		Msg sent = new Msg("c-1", "replies", "orders.create", "ignored", 201, EncodingType.BINARY, 60000, "alice",
				"t-1", "i-1", new byte[] { 1, 2, 3 });
		sender.send(sent);
		Msg m = next(received);
		assertNotNull(m);
		assertEquals("c-1", m.getCorrelationId());
		assertEquals("replies", m.getReplyTo());
		assertEquals("orders.create", m.getApi());
		assertEquals("guest", m.getUser());
		assertEquals(201, m.getStatusCode());
		assertEquals(EncodingType.BINARY, m.getEncoding());
		assertEquals(60000, m.getExpiry());
		assertEquals("alice", m.getPrincipal());
		assertEquals("t-1", m.getTrackerId());
		assertEquals("i-1", m.getInstanceId());
		assertArrayEquals(new byte[] { 1, 2, 3 }, m.getBody());
	}

	@Test
	public void statusCodeIs200WithoutTheScHeader() {
		AMQP.BasicProperties p = new AMQP.BasicProperties.Builder().contentEncoding("JSON").expiration("5").build();
		// The properties carry no headers at all, so the status must come from the default.
		Msg m = RabbitUtil.getMsg(p, "guest", new byte[0]);
		assertEquals(200, m.getStatusCode());
	}

	@Test
	public void tempQueuesHaveUniqueNames() throws MessagingException {
		assertNotEquals(conn.createTempQ().getName(), conn.createTempQ().getName());
	}

	@Test
	public void replyReachesTheReplyToQueueWithCorrelationIdAndStatus() throws Exception {
		Q service = conn.findQ("service-" + fresh);
		// The listener answers through the same queue object that delivers the request.
		service.listen(m -> {
			try {
				if (body(m).isEmpty()) {
					service.replyTo(m, 400, "empty".getBytes(UTF_8));
				} else {
					service.replyTo(m, body(m).toUpperCase().getBytes(UTF_8));
				}
			} catch (MessagingException e) {
				// The lambda cannot throw the checked MessagingException, so it is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
		Q replies = conn.createTempQ();
		BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
		replies.listen(received::add);
		Q requests = conn.findQ("service-" + fresh);
		// Passing the temporary queue's name as replyTo is what routes the answer back to the
		// replies listener.
		requests.send(msg("c-1", replies.getName(), "hello"));
		Msg reply = next(received);
		assertEquals("c-1", reply.getCorrelationId());
		// The two-argument replyTo gives status 200, even though the request carried 0.
		assertEquals(200, reply.getStatusCode());
		assertEquals("HELLO", body(reply));
		requests.send(msg("c-2", replies.getName(), ""));
		reply = next(received);
		assertEquals("c-2", reply.getCorrelationId());
		assertEquals(400, reply.getStatusCode());
	}

	@Test
	public void listenWithFilterHandsOnOnlyWhatEveryFilterAccepts() throws Exception {
		Q q = conn.findQ("filtered-" + fresh);
		BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
		// A message is handed on only if both filters accept it: "x-first" fails the first filter
		// and "last-x" fails the second.
		q.listenWithFilter(received::add, m -> !body(m).startsWith("x"), m -> !body(m).endsWith("x"));
		for (String text : new String[] { "a", "x-first", "b", "last-x", "c" }) {
			q.send(msg(text, null, text));
		}
		// Only a, b and c arrive, in send order, so the rejected messages are not delivered later.
		assertEquals("a", body(next(received)));
		assertEquals("b", body(next(received)));
		assertEquals("c", body(next(received)));
		// A message sent after the rejections still arrives, so rejecting messages does not stop
		// the listener.
		q.send(msg("end", null, "end"));
		assertEquals("end", body(next(received)));
	}

	@Test
	public void everySubscriberGetsEveryMessage() throws Exception {
		String name = "news-" + fresh;
		BlockingQueue<Msg> first = new LinkedBlockingQueue<>();
		BlockingQueue<Msg> second = new LinkedBlockingQueue<>();
		// Each findTopic call gives a separate subscriber, and the publisher is a third object on
		// the same name.
		conn.findTopic(name).listen(first::add);
		conn.findTopic(name).listen(second::add);
		Topic publisher = conn.findTopic(name);
		for (String text : new String[] { "one", "two" }) {
			publisher.send(msg(text, null, text));
		}
		for (BlockingQueue<Msg> received : Arrays.asList(first, second)) {
			assertEquals("one", body(next(received)));
			assertEquals("two", body(next(received)));
		}
	}

	@Test
	public void stopListenEndsDeliveries() throws Exception {
		Q stopped = conn.findQ("stop-" + fresh);
		// Two queue objects and two topic objects share one name, so each stopped object has a
		// still-listening twin.
		Q going = conn.findQ("stop-" + fresh);
		Topic stoppedTopic = conn.findTopic("stop-" + fresh);
		Topic goingTopic = conn.findTopic("stop-" + fresh);
		BlockingQueue<Msg> afterStop = new LinkedBlockingQueue<>();
		BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
		stopped.listen(afterStop::add);
		stoppedTopic.listen(afterStop::add);
		going.listen(received::add);
		goingTopic.listen(received::add);
		stopped.stopListen();
		stoppedTopic.stopListen();
		for (int i = 0; i < 4; i++) {
			going.send(msg("q" + i, null, "q" + i));
		}
		goingTopic.send(msg("t", null, "t"));
		// Five deliveries are expected: all four queue messages and the one topic message. The
		// four queue messages go to the remaining listener, since stopping removed the other one.
		for (int i = 0; i < 5; i++) {
			assertNotNull(next(received));
		}
		// Checked only after all five deliveries have arrived, so the stopped listeners had time
		// to receive anything that was routed to them.
		assertTrue(afterStop.isEmpty());
	}

}
