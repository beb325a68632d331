/*
 * Consumes messages from a point-to-point ActiveMQ queue named after the club number and passes
 * them to the homing listener. Callers set the broker host and the listener, then call connect. If
 * the broker reports a connection failure, the inner exception listener closes the connection and
 * clears the volatile connected flag. disconnect closes the connection on request.
 */
package com.alrilix.pigeon.message.client;

import com.alrilix.pigeon.Context;
import com.alrilix.pigeon.util.HardWareUtils;

import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class PigeonHomingMessageReceiver  {
	
	Logger log = Logger.getLogger(getClass().getName());
	
	private String messageServerAddress;
	private String queueName;
	/**
	 * Volatile, so a change made in the exception callback is seen by the threads that poll
	 * isConnected.
	 */
	private volatile boolean isConnected = false;
	private MessageListener homingListener;
	private ConnectionExceptionListener exListener = new ConnectionExceptionListener();
	private Connection connection = null;

	public void connect() throws JMSException {
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				"tcp://"+messageServerAddress+":61616");

		try {
			// The queue name is always taken from the club number here, replacing any value given
			// to setQueueName.
			queueName = Context.getClubNumber();
			connection = connectionFactory.createQueueConnection();
			// The client ID comes from the host and is set before start, as JMS requires.
			connection.setClientID(HardWareUtils.getHostId());
			connection.start();
			connection.setExceptionListener(exListener);

			// With CLIENT_ACKNOWLEDGE, messages the listener does not acknowledge can be
			// redelivered after the session is recovered or closed.
			Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);

			Destination destination = session.createQueue(queueName);

			MessageConsumer consumer = session.createConsumer(destination);
			consumer.setMessageListener(homingListener);
			log.info("pigeon home queue connected at : "+messageServerAddress);
		} catch (JMSException e) {
			if(connection!=null) connection.close();
			log.warning("can not connect pigeon home queue at : "+messageServerAddress);
			e.printStackTrace();
			throw e;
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

	public void setMessageBrokerURL(String messageBrokerURL) {
		this.messageServerAddress = messageBrokerURL;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setHomingListener(MessageListener homingListener) {
		this.homingListener = homingListener;
	}

	public void disconnect() throws JMSException {
		if (connection != null) {
			// Closing the connection also closes its session and consumer.
			connection.close();
		}
	}
}
