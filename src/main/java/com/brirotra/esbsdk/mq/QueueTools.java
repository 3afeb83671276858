/*
 * Loads a queue configuration from XML into one SourceSysMode per MQCLUSTER, keyed by its CODE,
 * then sends and receives text messages over JMS using those entries. Each fid in a cluster maps
 * to a GET queue name and a PUT queue name built from the cluster code, the group name and the
 * fid. send puts a message on the PUT queue of the fid and source system named in the message
 * header, and returns a correlation id. The receive overloads read from the fid's GET queue,
 * either waiting for a reply or registering a listener, with or without selecting by that id.
 * close shuts down the configured clusters.
 */
package com.brirotra.esbsdk.mq;

import com.brirotra.esbsdk.mq.mode.CloseInterface;
import com.brirotra.esbsdk.mq.mode.MsgListener;
import com.brirotra.esbsdk.mq.mode.SourceSysMode;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class QueueTools {
	/**
	 * Keyed by cluster CODE, so a later MQCLUSTER with the same code replaces an earlier one; both
	 * constructors fill it and the other methods only read it.
	 */
	private Map<String, SourceSysMode> sourceSysMap = new HashMap<String, SourceSysMode>();
	private final static String quePre = "EQ";
	private final static String psFlag = "PS";
	private final static String putSplit = ".";
	private final static String getSplit = ".";

	/**
	 * Reads the configuration from a file path; a parse failure, a missing element such as CODE or
	 * TIME_LIVE, or a non-numeric TIME_LIVE all end up as an SdkException.
	 */
	public QueueTools(String surl) throws SdkException {
		try {
			Document doc = new SAXReader().read(new File(surl));

			List<Element> sourceSysList = doc.getRootElement().element("MQCONFIG").elements("MQCLUSTER");
			for (Element sourceSysXml : sourceSysList) {
				SourceSysMode sourceSysMode = new SourceSysMode();
				sourceSysMode.setCode(sourceSysXml.element("CODE").getText());
				String url = sourceSysXml.element("MQ").getText();
				sourceSysMode.setUrl(url);
				// TIME_LIVE is trimmed before parsing, so surrounding whitespace is allowed; send
				// later passes it to the producer as its time-to-live in milliseconds.
				sourceSysMode
						.setTime_live(Long.valueOf(sourceSysXml.element("TIME_LIVE").getTextTrim()));

				String sysCode = sourceSysXml.element("CODE").getText();

				List<Element> groupList = sourceSysXml.element("QUEUES").element("GROUPS").elements("GROUP");
				Map<String, Map<String, String>> queues = new HashMap<String, Map<String, String>>();
				for (Element group : groupList) {

					// each child element name of a group is a fid
					for (Element fidElement : group.elements()) {
						Map<String, String> map = new HashMap<String, String>();
						String fid = fidElement.getName();
						String groupName = group.attributeValue("name");
						// With sysCode S1 and group G1, fid BS01 gets GET EQ.S1.BS01.GET and PUT
						// EQ.S1.G1.PUT, while fid PS02 gets PUT EQ.S1.PS.G1.PUT; the GET name is
						// EQ.sysCode.fid.GET in every branch, and BS fids are named the same way
						// as other non-PS fids.
						if (groupName != null && !groupName.equals("default")) {
							if (fid.startsWith("BS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT", QueueTools.quePre + getSplit + sysCode + getSplit + groupName
										+ getSplit + "PUT");
							} else if (fid.startsWith("PS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT",
										QueueTools.quePre + getSplit + sysCode + getSplit + QueueTools.psFlag
												+ getSplit + groupName + getSplit + "PUT");

							} else {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT", QueueTools.quePre + getSplit + sysCode + getSplit + groupName
										+ getSplit + "PUT");
							}
						} else {
							if (fid.startsWith("BS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT",
										QueueTools.quePre + getSplit + sysCode + getSplit + "PUT");
							} else if (fid.startsWith("PS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT", QueueTools.quePre + getSplit + sysCode + getSplit
										+ QueueTools.psFlag + getSplit + "PUT");

							} else {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT",
										QueueTools.quePre + getSplit + sysCode + getSplit + "PUT");

							}

						}
						// A fid that appears in more than one group keeps only the mapping from
						// the last group read.
						queues.put(fid, map);
					}
				}
				sourceSysMode.setQueues(queues);
				sourceSysMap.put(sourceSysMode.getCode(), sourceSysMode);
			}
		} catch (DocumentException e) {
			throw new SdkException("xml错误", e);
		} catch (Exception e) {
			throw new SdkException("其他错误", e);
		}
	}

	/**
	 * Same parsing as the path constructor, but the XML is read from esbmqsdk-config.xml on the
	 * classpath.
	 */
	public QueueTools() throws SdkException {
		InputStream configfile = getClass().getClassLoader().getResourceAsStream("esbmqsdk-config.xml");

		try {
			Document doc = new SAXReader().read(configfile);
			List<Element> sourceSysList = doc.getRootElement().element("MQCONFIG").elements("MQCLUSTER");
			for (Element sourceSysXml : sourceSysList) {
				SourceSysMode sourceSysMode = new SourceSysMode();
				sourceSysMode.setCode(sourceSysXml.element("CODE").getText());
				String url = sourceSysXml.element("MQ").getText();
				sourceSysMode.setUrl(url);

				String sysCode = sourceSysXml.element("CODE").getText();

				sourceSysMode
						.setTime_live(Long.valueOf(sourceSysXml.element("TIME_LIVE").getTextTrim()));

				List<Element> groupList = sourceSysXml.element("QUEUES").element("GROUPS").elements("GROUP");
				Map<String, Map<String, String>> queues = new HashMap<String, Map<String, String>>();
				for (Element group : groupList) {

					// each child element name of a group is a fid
					for (Element fidElement : group.elements()) {
						Map<String, String> map = new HashMap<String, String>();
						String fid = fidElement.getName();
						String groupName = group.attributeValue("name");
						if (groupName != null && !groupName.equals("default")) {
							if (fid.startsWith("BS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT", QueueTools.quePre + getSplit + sysCode + getSplit + groupName
										+ getSplit + "PUT");
							} else if (fid.startsWith("PS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT",
										QueueTools.quePre + getSplit + sysCode + getSplit + QueueTools.psFlag
												+ getSplit + groupName + getSplit + "PUT");

							} else {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT", QueueTools.quePre + getSplit + sysCode + getSplit + groupName
										+ getSplit + "PUT");
							}
						} else {
							if (fid.startsWith("BS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT",
										QueueTools.quePre + getSplit + sysCode + getSplit + "PUT");
							} else if (fid.startsWith("PS")) {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT", QueueTools.quePre + getSplit + sysCode + getSplit
										+ QueueTools.psFlag + getSplit + "PUT");

							} else {
								map.put("GET", QueueTools.quePre + getSplit + sysCode + getSplit + fid + getSplit
										+ "GET");
								map.put("PUT",
										QueueTools.quePre + getSplit + sysCode + getSplit + "PUT");

							}

						}
						queues.put(fid, map);
					}
				}
				sourceSysMode.setQueues(queues);
				sourceSysMap.put(sourceSysMode.getCode(), sourceSysMode);
			}


		} catch (DocumentException e) {
			throw new SdkException("xml错误", e);
		} catch (Exception e) {
			throw new SdkException("其他错误", e);
		}
	}


	/**
	 * Returns the correlation id so the caller can pass it to a receive overload and pick out the
	 * matching reply.
	 */
	public String send(String msg) throws SdkException {
		String id = null;
		MessageProducer producer = null;
		try {
			Document doc = parseMessage(msg);
			verificationXml(doc);
			// The id attribute of MsgInfo/Msg becomes the JMS correlation id; when it is absent a
			// random UUID is used instead.
			Attribute ida = doc.getRootElement().element("MsgInfo").element("Msg").attribute("id");
			if (ida != null) {
				id = ida.getValue();
			}
			if (id == null) {
				id = UUID.randomUUID().toString();
			}
			Element MessageHeader = doc.getRootElement().element("MessageHeader");
			String fid = MessageHeader.elementText("Fid");


			// The target cluster is chosen by the SourceSysCode in the message header, not by a
			// method argument.
			SourceSysMode mode = sourceSysMap.get(MessageHeader.elementText("SourceSysCode"));
			if (mode == null) {
				throw new SdkException("找不到源：" + MessageHeader.elementText("SourceSysCode"));
			}

			Map<String, String> queue = mode.getQueues().get(fid);
			if (queue == null) {
				throw new SdkException("找不到资源：" + fid);
			}

			// A fid containing BS anywhere, not only as a prefix, must carry a flag attribute on
			// the root's GroupInfo element.
			if (fid.contains("BS")) {
				Attribute groupInfoFlag = doc.getRootElement().element("GroupInfo").attribute("flag");
				if (groupInfoFlag == null) {
					throw new SdkException("找不到资源：GroupInfo flag");
				}
			}

			// A null session is reported the same way as a fid without a PUT queue.
			Session session = mode.getSession();

			if (queue.get("PUT") == null || session == null) {
				throw new SdkException("资源" + fid + "没有配置PUT通道");
			}

			Message message = session.createTextMessage(msg);
			message.setJMSCorrelationID(id);
			// A new producer is made on each call and closed in finally, so nothing is held open
			// between sends.
			producer = session.createProducer(session.createQueue(queue.get("PUT")));
			producer.setTimeToLive(mode.getTime_live());
			producer.send(message);
		} catch (DocumentException e) {
			throw new SdkException("xml错误", e);
		} catch (JMSException e) {
			throw new SdkException("JMX异常", e);
		} finally {
			if (producer != null) {
				try {
					producer.close();
				} catch (JMSException e) {
					throw new SdkException("生产者关闭错误", e);
				}
			}
		}
		return id;
	}

	// Parses an outgoing message without resolving external entities or DTDs
	private static Document parseMessage(String msg) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// a parser without these features keeps its defaults
		}
		return reader.read(new StringReader(msg));
	}

	// Escapes single quotes for use inside a quoted message selector literal
	private static String selectorLiteral(String value) {
		// Doubling quotes keeps the id inside the selector literal, so a'b becomes a''b; a null id
		// stays null and the selector then compares against the text null.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * Blocks up to timeout milliseconds for a message on the fid's GET queue whose correlation id
	 * equals id; JMS treats 0 as waiting with no limit. Returns null on timeout or when the
	 * message is neither a text nor an object message.
	 */
	public String receive(String sourceSysCode, String fid, String id, long timeout) throws SdkException {

		String msg = null;
		MessageConsumer consumer = null;
		try {
			SourceSysMode sourceSysMode = sourceSysMap.get(sourceSysCode);
			// An unknown source code or fid throws NullPointerException here, which the general
			// handler wraps in an SdkException.
			String name = sourceSysMode.getQueues().get(fid).get("GET");
			Session session = sourceSysMode.getSession();
			consumer = session.createConsumer(session.createQueue(name),
					"JMSCorrelationID='" + selectorLiteral(id) + "'");
			Message message = consumer.receive(timeout);
			if (message instanceof TextMessage) {
				msg = ((TextMessage) message).getText();
			} else if (message instanceof ObjectMessage) {
				msg = ((ObjectMessage) message).getObject().toString();
			}
		} catch (JMSException e) {
			throw new SdkException("JMX错误", e);
		} catch (Exception e) {
			throw new SdkException("其他错误", e);
		} finally {
			if (consumer != null) {
				try {
					consumer.close();
				} catch (JMSException e) {
					throw new SdkException("消费者关闭错误", e);
				}
			}
		}

		return msg;
	}

	/**
	 * Registers msgListener on the fid's GET queue for messages with the given correlation id and
	 * returns at once; the consumer stays open inside the returned CloseInterface. It uses the
	 * session from getSession_asyn, not the one used by send and the timed receive.
	 */
	public CloseInterface receive(String sourceSysCode, String fid, String id, MsgListener msgListener)
			throws SdkException {
		try {
			SourceSysMode sourceSysMode = sourceSysMap.get(sourceSysCode);
			String name = sourceSysMode.getQueues().get(fid).get("GET");
			Session session = sourceSysMode.getSession_asyn();
			MessageConsumer consumer = session.createConsumer(session.createQueue(name),
					"JMSCorrelationID='" + selectorLiteral(id) + "'");
			consumer.setMessageListener(msgListener);
			return new CloseInterface(consumer);
		} catch (JMSException e) {
			throw new SdkException("JMX错误", e);
		}
	}

	/**
	 * Works like the overload above but with no selector, so the listener gets every message on
	 * the fid's GET queue.
	 */
	public CloseInterface receive(String sourceSysCode, String fid, MsgListener msgListener) throws SdkException {
		try {
			SourceSysMode sourceSysMode = sourceSysMap.get(sourceSysCode);
			String name = sourceSysMode.getQueues().get(fid).get("GET");
			Session session = sourceSysMode.getSession_asyn();
			MessageConsumer consumer = session.createConsumer(session.createQueue(name));
			consumer.setMessageListener(msgListener);
			return new CloseInterface(consumer);
		} catch (JMSException e) {
			throw new SdkException("JMX错误", e);
		}
	}

	/**
	 * Returns true only when RequestOption exists and has neither a triggerData nor a dataAmount
	 * child.
	 */
	private boolean verificationXml(Document doc) {
		if (doc.getRootElement().element("RequestOption") != null
				&& doc.getRootElement().element("RequestOption").element("triggerData") == null
				&& doc.getRootElement().element("RequestOption").element("dataAmount") == null) {
			return true;
		}
		return false;
	}

	/**
	 * Closes each cluster in map order; the first JMSException ends the loop and its message names
	 * the failing cluster code.
	 */
	public void close() throws SdkException {
		for (Map.Entry<String, SourceSysMode> entry : sourceSysMap.entrySet()) {
			try {
				entry.getValue().close();
			} catch (JMSException e) {
				throw new SdkException(entry.getKey() + "连接关闭失败", e);
			}
		}
	}
}
