/*
 * Subscribes as a durable subscriber to one fixed JMS topic on an ActiveMQ broker and hands each
 * message to the listener set beforehand. The setters supply the broker host and the listener.
 * connect opens the connection, session and consumer. disconnect, or the inner exception listener
 * after a broker failure, closes them, and the exception listener also clears the connected flag.
 */
package com.alrilix.pigeon.message.client;

import com.alrilix.pigeon.Context;

import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

public class HomingMessageSubscriber {

	Logger log = Logger.getLogger(getClass().getName());
	private Connection connection;
	private Session session;
	private String topicServicerAddress ;
	private MessageListener topicListener;
	private boolean isConnected = false;
	
	public void setMessageBrokerURL(String messageBrokerURL) {
		this.topicServicerAddress = messageBrokerURL;
	}

	public void setTopicListener(MessageListener topicListener) {
		this.topicListener = topicListener;
	}
	

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void connect() throws JMSException {
		
		ActiveMQConnectionFactory fact = new ActiveMQConnectionFactory("tcp://"+topicServicerAddress+":61616");
		connection = fact.createConnection();
		try {
        // JMS needs the client ID before the connection is used, so this must come before start.
        // Together with the subscription name below, it identifies the durable subscription, which
        // keeps messages published while this client is offline.
        connection.setClientID(Context.getClubNumber());
		connection.start();
		connection.setExceptionListener(new ConnectionExceptionListener());
		
		session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);

		Topic topic = session.createTopic("ChengDuChongQing");
		MessageConsumer consumer = session.createDurableSubscriber(topic, Context.getClubNumber());
		// setTopicListener must run before connect, because a listener set later is never
		// attached.
		if(topicListener!=null) consumer.setMessageListener(topicListener);
		} catch (JMSException e) {
			try {
				connection.close();
			} catch (JMSException ignored) {
			}
			connection = null;
			session = null;
			throw e;
		}

	}

	public void disconnect() {
		try {
			if (session != null) {
				session.close();
			}
			if (connection != null) {
				connection.stop();
			    connection.close();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	
	class ConnectionExceptionListener implements ExceptionListener {

		public void onException(JMSException ex) {
			if (connection != null) {
				try {
					log.severe("connection exception :"+ex.getMessage());
					connection.stop();
					connection.close();
					connection = null;
				} catch (JMSException e) {
					log.severe("connection exception :"+ex.getMessage());
					e.printStackTrace();
				}
			}
			isConnected = false;
		}
	}


}
