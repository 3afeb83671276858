package com.brirotra.esbsdk.mq.mode;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class SourceSysMode {
	
	private String core;
	private long time_live;
	private String url;
	private Connection connection;
	private Session session;
	
	private Connection connection_asyn;
	private Session session_asyn;
	private Map<String , Map<String, String>> queues;

	public String getCore() {
		return core;
	}

	public void setCore(String core) {
		this.core = core;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getTime_live() {
		return time_live;
	}

	public void setTime_live(long time_live) {
		this.time_live = time_live;
	}

	/**
	 * Lazily builds and starts the connection; returns null when url is unset or creation failed.
	 */
	public Connection getConnection() {
		if(connection == null && url != null){
				try {
					ActiveMQConnectionFactory mqConnectionFactory = new ActiveMQConnectionFactory(url);
				    mqConnectionFactory.setConsumerExpiryCheckEnabled(false);
				    
					connection = mqConnectionFactory.createConnection();
					// A JMS connection delivers no messages to consumers until started.
					connection.start();
				} catch (JMSException e) {
					e.printStackTrace();
				}

		}
		return connection;
	}
	
	
	/**
	 * A second connection keeps asynchronous consumers apart from the synchronous session.
	 */
	public Connection getConnection_asyn() {
		if(connection_asyn == null && url != null){
				try {
					ActiveMQConnectionFactory mqConnectionFactory = new ActiveMQConnectionFactory(url);
					mqConnectionFactory.setConsumerExpiryCheckEnabled(false);
					connection_asyn = mqConnectionFactory.createConnection();
					connection_asyn.start();
				} catch (JMSException e) {
					e.printStackTrace();
				}

		}
		return connection_asyn;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Double-checked creation keeps concurrent callers from making two sessions; the field is not
	 * volatile.
	 */
	public Session getSession() {
		if(session == null && url != null){
			try {
				synchronized (this) {
					if(session==null) {
						// Non-transacted with auto-acknowledge, so each message is acknowledged
						// once delivered.
						session = getConnection().createSession(Boolean.FALSE,  Session.AUTO_ACKNOWLEDGE);
					}
				}
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		return session;
	}
	
	
	public Session getSession_asyn() {
		if(session_asyn == null && url != null){
			try {
				synchronized (this){
					if(session_asyn==null){
						session_asyn = getConnection_asyn().createSession(Boolean.FALSE, Session.AUTO_ACKNOWLEDGE);
					}
				}
				
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
		return session_asyn;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Map<String, Map<String, String>> getQueues() {
		return queues;
	}

	public void setQueues(Map<String, Map<String, String>> queues) {
		this.queues = queues;
	}
	
	/**
	 * Sessions close before their connections; a failure on one throws and leaves the rest open.
	 */
	public void close() throws JMSException {
		if(session != null) 
			session.close();
		if(connection != null) {
			connection.stop();
			connection.close();
			
		}
		if(session_asyn != null)
			session_asyn.close();
		
		if(connection_asyn != null){
			connection_asyn.stop();
			connection_asyn.close();
		}
	}
}
