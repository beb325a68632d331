package standin;

import org.apache.activemq.broker.BrokerService;

/**
 * Stands in for the club's message broker (tcp://register.example:61616, settings
 * message_queue_server, ro_message_queue_server and message_topic_server): a real ActiveMQ broker,
 * non-persistent, on a loopback address. The tests start it through start(); main starts it for
 * a manual run and keeps it up until the process ends.
 */
public class MessageBroker {

	public static BrokerService start(String url) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "tcp://127.0.0.1:61616").waitUntilStopped();
	}
}
