/*
 * Adapts JMS delivery to subclasses: it reads the body of a text message, or the toString of an
 * object message's payload, wraps it with the correlation ID in an MqMessage and hands that to the
 * abstract overload.
 */
package com.brirotra.esbsdk.mq.mode;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public abstract  class MsgListener implements MessageListener {

	@Override
	public void onMessage(Message message) {
		// Stays null for any other message type, so the subclass then gets an MqMessage with a
		// null body.
		String msg = null;
		MqMessage mqMessage = new MqMessage();
		try {
			if(message instanceof TextMessage){
				msg = ((TextMessage)message).getText();
			}else if(message instanceof ObjectMessage){
				msg = ((ObjectMessage) message).getObject().toString();
			}
			mqMessage.setId(message.getJMSCorrelationID());
			mqMessage.setMsg(msg);
			onMessage(mqMessage);
		} catch (JMSException e) { 
			// Thrown on, so the session redelivers the auto-acknowledged message instead of dropping it.
			throw new RuntimeException(e);
		}
	}

	public abstract void onMessage(MqMessage message);
	
}
