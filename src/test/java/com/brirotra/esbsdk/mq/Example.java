package com.brirotra.esbsdk.mq;

import com.brirotra.esbsdk.mq.mode.CloseInterface;
import com.brirotra.esbsdk.mq.mode.MqMessage;
import com.brirotra.esbsdk.mq.mode.MsgListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.dom4j.DocumentHelper;

/**
 * Sends two requests through the classpath config and takes the replies, one with a timeout and
 * one through a MsgListener. An embedded ActiveMQ broker stands at the config's url, and a plain
 * JMS listener plays the bus: it answers each request on its fid's GET queue.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		BrokerService broker = QueueToolsTest.startBroker("tcp://localhost:61616");
		Connection bus = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		final Session busSession = bus.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Answers only requests that the classpath config routes to EQ.SRC.PUT.
		busSession.createConsumer(busSession.createQueue("EQ.SRC.PUT")).setMessageListener(request -> {
			try {
				String fid = DocumentHelper.parseText(((TextMessage) request).getText()).getRootElement()
						.element("MessageHeader").elementText("Fid");
				TextMessage reply = busSession.createTextMessage("<Reply>" + fid + " answers "
						+ request.getJMSCorrelationID() + "</Reply>");
				// Copying the request's correlation id is what lets receive by id match this reply
				// to its request.
				reply.setJMSCorrelationID(request.getJMSCorrelationID());
				busSession.createProducer(busSession.createQueue("EQ.SRC." + fid + ".GET")).send(reply);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The bus listener gets no messages until its connection is started.
		bus.start();

		QueueTools tools = new QueueTools();
		// send returns the correlation id, here the id attribute req-1.
		String id = tools.send(QueueToolsTest.request("SRC", "BS0001", "req-1", "<GroupInfo flag=\"1\"/>"));
		System.out.println("receive: " + tools.receive("SRC", "BS0001", id, 5000));

		final CountDownLatch done = new CountDownLatch(1);
		// The listener is registered before req-2 is sent; the latch holds main until its reply
		// arrives.
		CloseInterface closer = tools.receive("SRC", "BS0001", "req-2", new MsgListener() {
			@Override
			public void onMessage(MqMessage message) {
				System.out.println("listener: " + message.getId() + " " + message.getMsg());
				done.countDown();
			}
		});
		tools.send(QueueToolsTest.request("SRC", "BS0001", "req-2", "<GroupInfo flag=\"1\"/>"));
		// The await result is ignored: after 5 seconds without a reply, the example closes anyway.
		done.await(5, TimeUnit.SECONDS);

		// The SDK is closed before the bus and the broker it connects to.
		closer.close();
		tools.close();
		bus.close();
		broker.stop();
	}
}
