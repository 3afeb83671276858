/*
 * Wraps one JMS message consumer so that a caller can later shut it down through close.
 */
package com.brirotra.esbsdk.mq.mode;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

public class CloseInterface {
	
	private MessageConsumer consumer;

	public CloseInterface(MessageConsumer consumer) {
		this.consumer = consumer;
	}
	
	public void close() throws JMSException{
		consumer.close();
	}
}
