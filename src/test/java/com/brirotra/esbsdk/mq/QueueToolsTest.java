/*
 * Runs QueueTools against an embedded ActiveMQ broker that has no persistence and listens on a
 * free port, using a config file written for that port. A separate JMS connection and session play
 * the bus. Tests either send through QueueTools and take the message from the PUT queue the bus
 * would read, or put a reply on a GET queue under a correlation id and check what QueueTools hands
 * back. The broker, the config file, tools, bus and busSession are static and shared by every
 * test. They are created once before all tests and closed after them, tools first, then the bus,
 * then the broker.
 */
package com.brirotra.esbsdk.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.brirotra.esbsdk.mq.mode.CloseInterface;
import com.brirotra.esbsdk.mq.mode.MqMessage;
import com.brirotra.esbsdk.mq.mode.MsgListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueToolsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The %s takes the broker url. The tests expect fids in group default to map to EQ.SYS.PUT and
	 * fids in G1 to EQ.SYS.G1.PUT, with PS fids adding ".PS". TIME_LIVE is the 60000 ms time to
	 * live checked in sendSetsCorrelationIdAndTimeToLive.
	 */
	private static final String CONFIG = "<ESB><MQCONFIG><MQCLUSTER><CODE>SYS</CODE><MQ>%s</MQ>"
			+ "<TIME_LIVE>60000</TIME_LIVE><QUEUES><GROUPS>"
			+ "<GROUP name=\"default\"><BS001/><PS001/><XX001/></GROUP>"
			+ "<GROUP name=\"G1\"><BS002/><PS002/><XX002/></GROUP>"
			+ "</GROUPS></QUEUES></MQCLUSTER></MQCONFIG></ESB>";

	private static BrokerService broker;
	private static File config;
	private static QueueTools tools;
	private static Connection bus;
	private static Session busSession;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, so the next line reads back the real url for
		// the config and the bus.
		broker = startBroker("tcp://localhost:0");
		String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
		config = folder.newFile("config.xml");
		Files.write(config.toPath(), String.format(CONFIG, url).getBytes("UTF-8"));
		tools = new QueueTools(config.getPath());
		bus = new ActiveMQConnectionFactory(url).createConnection();
		// Starting the connection is needed before its consumers get anything; without it every
		// take would time out and return null.
		bus.start();
		busSession = bus.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		tools.close();
		bus.close();
		broker.stop();
	}

	/**
	 * No persistence, so queued messages do not outlive the broker. Also used by Example with a
	 * fixed url.
	 */
	static BrokerService startBroker(String url) throws Exception {
		BrokerService service = new BrokerService();
		service.setPersistent(false);
		service.setUseJmx(false);
		service.addConnector(url);
		service.start();
		return service;
	}

	/**
	 * With sys "SYS", fid "BS001", id "n1" and groupInfo "<GroupInfo flag=\"1\"/>" this gives
	 * <Message><MessageHeader><Fid>BS001</Fid><SourceSysCode>SYS</SourceSysCode></MessageHeader><MsgInfo><Msg
	 * id="n1"/></MsgInfo><GroupInfo flag="1"/></Message>. A null id leaves out the id attribute.
	 */
	static String request(String sys, String fid, String id, String groupInfo) {
		return "<Message><MessageHeader><Fid>" + fid + "</Fid><SourceSysCode>" + sys
				+ "</SourceSysCode></MessageHeader><MsgInfo><Msg" + (id == null ? "" : " id=\"" + id + "\"")
				+ "/></MsgInfo>" + groupInfo + "</Message>";
	}

	/**
	 * Waits up to 5 seconds and returns null on timeout. Closing the consumer in finally stops it
	 * from holding later messages that another take should get.
	 */
	static Message take(Session session, String queue) throws Exception {
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		try {
			return consumer.receive(5000);
		} finally {
			consumer.close();
		}
	}

	/**
	 * Answers as the bus would: the text goes on EQ.SYS.<fid>.GET, with id as its correlation id.
	 */
	private static void reply(String fid, String id, String text) throws Exception {
		TextMessage message = busSession.createTextMessage(text);
		message.setJMSCorrelationID(id);
		busSession.createProducer(busSession.createQueue("EQ.SYS." + fid + ".GET")).send(message);
	}

	@Test
	public void fileConfigNamesEachFidsPutQueue() throws Exception {
		// Each pair is a fid and the PUT queue it must reach, covering both groups and BS, PS and
		// other fids.
		String[][] cases = { { "BS001", "EQ.SYS.PUT" }, { "PS001", "EQ.SYS.PS.PUT" }, { "XX001", "EQ.SYS.PUT" },
				{ "BS002", "EQ.SYS.G1.PUT" }, { "PS002", "EQ.SYS.PS.G1.PUT" }, { "XX002", "EQ.SYS.G1.PUT" } };
		for (String[] c : cases) {
			String msg = request("SYS", c[0], "n-" + c[0], "<GroupInfo flag=\"1\"/>");
			tools.send(msg);
			TextMessage got = (TextMessage) take(busSession, c[1]);
			assertNotNull(c[0], got);
			// The body reaches the queue unchanged.
			assertEquals(msg, got.getText());
		}
	}

	@Test
	public void sendSetsCorrelationIdAndTimeToLive() throws Exception {
		assertEquals("A1", tools.send(request("SYS", "XX002", "A1", "")));
		Message got = take(busSession, "EQ.SYS.G1.PUT");
		assertEquals("A1", got.getJMSCorrelationID());
		// Expiration minus timestamp equals the config's TIME_LIVE.
		assertEquals(60000, got.getJMSExpiration() - got.getJMSTimestamp());

		// With no id in the message, send makes one, returns it and sets it as the correlation id.
		String id = tools.send(request("SYS", "XX002", null, ""));
		assertNotNull(id);
		assertEquals(id, take(busSession, "EQ.SYS.G1.PUT").getJMSCorrelationID());
	}

	@Test
	public void sendRejectsUnknownOrBadMessages() {
		// Cases in order: an unknown system code, an unknown fid, a GroupInfo without a flag, and
		// XML that cannot be parsed.
		assertThrows(SdkException.class, () -> tools.send(request("NOPE", "XX001", "B", "")));
		assertThrows(SdkException.class, () -> tools.send(request("SYS", "XX999", "B", "")));
		assertThrows(SdkException.class, () -> tools.send(request("SYS", "BS001", "B", "<GroupInfo/>")));
		assertThrows(SdkException.class, () -> tools.send("<Message>"));
	}

	@Test
	public void unreachableBrokerFailsWithSdkException() throws Exception {
		File dead = folder.newFile("dead.xml");
		// Nothing is expected to listen on port 1, so both send and listener setup must fail.
		Files.write(dead.toPath(), String.format(CONFIG, "tcp://localhost:1").getBytes("UTF-8"));
		QueueTools down = new QueueTools(dead.getPath());
		assertThrows(SdkException.class, () -> down.send(request("SYS", "XX001", "D", "")));
		assertThrows(SdkException.class, () -> down.receive("SYS", "XX001", listener(null)));
	}

	@Test
	public void receiveByIdWaitsForThatId() throws Exception {
		// A reply with another id is queued first, so receive by id has to pass over it; R2 is
		// never sent and gives null after 200 ms.
		reply("PS001", "other", "not mine");
		reply("PS001", "R1", "mine");
		assertEquals("mine", tools.receive("SYS", "PS001", "R1", 5000));
		assertNull(tools.receive("SYS", "PS001", "R2", 200));
	}

	@Test
	public void listenerByIdGetsThatIdUntilClosed() throws Exception {
		BlockingQueue<MqMessage> got = new LinkedBlockingQueue<MqMessage>();
		CloseInterface closer = tools.receive("SYS", "BS001", "L1", listener(got));
		reply("BS001", "other", "not mine");
		reply("BS001", "L1", "mine");
		MqMessage first = got.poll(5, TimeUnit.SECONDS);
		assertEquals("L1", first.getId());
		assertEquals("mine", first.getMsg());
		closer.close();
		// Sent after close, so an empty 500 ms poll shows the listener has stopped.
		reply("BS001", "L1", "too late");
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void listenerGetsEveryMessageOfTheGetQueue() throws Exception {
		BlockingQueue<MqMessage> got = new LinkedBlockingQueue<MqMessage>();
		// With no id, the listener takes every message on the queue, here a text message and then
		// an object message.
		CloseInterface closer = tools.receive("SYS", "PS002", listener(got));
		reply("PS002", "a", "text");
		Message object = busSession.createObjectMessage(Integer.valueOf(42));
		object.setJMSCorrelationID("b");
		busSession.createProducer(busSession.createQueue("EQ.SYS.PS002.GET")).send(object);
		assertEquals("text", got.poll(5, TimeUnit.SECONDS).getMsg());
		MqMessage second = got.poll(5, TimeUnit.SECONDS);
		assertEquals("b", second.getId());
		// The object message arrives with its correlation id as the id and its payload in string
		// form as the text.
		assertEquals("42", second.getMsg());
		closer.close();
	}

	@Test
	public void closeEndsTheConnections() throws Exception {
		QueueTools own = new QueueTools(config.getPath());
		// A fresh instance receives normally, null after 100 ms because nothing was sent; after
		// close the same call throws.
		assertNull(own.receive("SYS", "XX001", "C1", 100));
		own.close();
		assertThrows(SdkException.class, () -> own.receive("SYS", "XX001", "C1", 100));
	}

	@Test
	public void classpathConfigSendsToItsPutQueue() throws Exception {
		// The no-argument QueueTools reads the config on the classpath, which this test expects to
		// point at this fixed port.
		BrokerService local = startBroker("tcp://localhost:61616");
		QueueTools shipped = new QueueTools();
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			// The connection must be started or take gets nothing.
			connection.start();
			String msg = request("SRC", "QS0001", "P1", "");
			shipped.send(msg);
			TextMessage got = (TextMessage) take(connection.createSession(false, Session.AUTO_ACKNOWLEDGE),
					"EQ.SRC.G1.PUT");
			assertEquals(msg, got.getText());
		} finally {
			shipped.close();
			connection.close();
			local.stop();
		}
	}

	/**
	 * Collects each delivered message in got so a test can poll for it with a timeout.
	 */
	private static MsgListener listener(final BlockingQueue<MqMessage> got) {
		return new MsgListener() {
			@Override
			public void onMessage(MqMessage message) {
				got.add(message);
			}
		};
	}
}
