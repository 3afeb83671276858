/*
 * Holds the broker url and settings of one source system and lazily opens two ActiveMQ connections
 * to it. One connection gives each calling thread its own session, and the asynchronous one shares
 * a single session across all threads. The connection and session getters return null while url is
 * null. close tears down the calling thread's session, the shared session and both connections.
 */
package com.brirotra.esbsdk.mq.mode;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class SourceSysMode {
	
	private String code;
	private long time_live;
	private String url;
	private Connection connection;
	/**
	 * Holds a separate session for each thread, all created on connection.
	 */
	private ThreadLocal<Session> session = new ThreadLocal<Session>();
	
	private Connection connection_asyn;
	/**
	 * volatile so that the double-checked creation in getSession_asyn publishes a fully built
	 * session to other threads.
	 */
	private volatile Session session_asyn;
	private Map<String , Map<String, String>> queues;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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
	 * Lazily builds and starts the connection; returns null when url is unset, and throws when
	 * creation or start failed.
	 */
	public Connection getConnection() throws JMSException {
		if(connection == null && url != null){
				try {
					ActiveMQConnectionFactory mqConnectionFactory = new ActiveMQConnectionFactory(url);
				    // Stops consumers of this connection from discarding messages whose expiration
				    // time has passed before dispatch.
				    mqConnectionFactory.setConsumerExpiryCheckEnabled(false);
				    
					connection = mqConnectionFactory.createConnection();
					// A JMS connection delivers no messages to its consumers until it is started.
					connection.start();
				} catch (JMSException e) {
					// Closes a connection that was created but failed to start, so the next call
					// builds a fresh one.
					Connection failed = connection;
					connection = null;
					if(failed != null) failed.close();
					throw e;
				}

		}
		return connection;
	}
	
	
	public Connection getConnection_asyn() throws JMSException {
		if(connection_asyn == null && url != null){
				try {
					ActiveMQConnectionFactory mqConnectionFactory = new ActiveMQConnectionFactory(url);
					mqConnectionFactory.setConsumerExpiryCheckEnabled(false);
					connection_asyn = mqConnectionFactory.createConnection();
					connection_asyn.start();
				} catch (JMSException e) {
					Connection failed = connection_asyn;
					connection_asyn = null;
					if(failed != null) failed.close();
					throw e;
				}

		}
		return connection_asyn;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Each thread gets its own session, as a JMS session must not be used by two threads at once.
	 */
	public Session getSession() throws JMSException {
		if(session.get() == null && url != null){
			// The lock keeps threads making their first call here at the same time from each
			// building a connection; no recheck is needed, since each thread reads only its own
			// value.
			synchronized (this) {
				session.set(getConnection().createSession(Boolean.FALSE,  Session.AUTO_ACKNOWLEDGE));
			}
		}
		return session.get();
	}
	
	
	public Session getSession_asyn() throws JMSException {
		if(session_asyn == null && url != null){
			synchronized (this){
				if(session_asyn==null){
					session_asyn = getConnection_asyn().createSession(Boolean.FALSE, Session.AUTO_ACKNOWLEDGE);
				}
			}
		}
		return session_asyn;
	}

	public void setSession(Session session) {
		// Replaces only the calling thread's session.
		this.session.set(session);
	}

	public Map<String, Map<String, String>> getQueues() {
		return queues;
	}

	public void setQueues(Map<String, Map<String, String>> queues) {
		this.queues = queues;
	}
	
	/**
	 * Sessions close before their connections (closing a connection closes the sessions of other
	 * threads too); a failure on one throws and leaves the rest open.
	 */
	public void close() throws JMSException {
		if(session.get() != null) 
			session.get().close();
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
