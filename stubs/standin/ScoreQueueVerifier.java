package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the score-queue verifier that message/client/ScoreQueueValidator asks
 * (http://verifier.example:8086/ScoreQueueVerifier/verify_scores, setting score_verifier_url).
 * It keeps the homing messages it is given (as the sending side records what it puts on a club's
 * queue), by race_no (race number + club number) and key (the message's originalId), and answers
 * from them: action=1 (GET) the number of messages given for race_no; action=3 (POST) puts every
 * message of race_no whose key is not among the client's keys on its queue again and answers how
 * many it re-sent.
 */
public class ScoreQueueVerifier {

	private final HttpServer server;
	private final String brokerUrl;
	/** race_no -> key -> { queue, message text } */
	private final Map<String, Map<String, String[]>> given = new HashMap<String, Map<String, String[]>>();

	public ScoreQueueVerifier(int port, String brokerUrl) throws IOException {
		this.brokerUrl = brokerUrl;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ScoreQueueVerifier/verify_scores", this::handle);
		server.start();
	}

	/** Records a message sent (or meant to be sent) to the queue for the race. */
	public synchronized void given(String raceNo, String key, String queue, String text) {
		given.computeIfAbsent(raceNo, r -> new LinkedHashMap<String, String[]>()).put(key, new String[] { queue, text });
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String form = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		form += "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Map<String, String[]> race = given.getOrDefault(p.get("race_no"), new HashMap<String, String[]>());
		int answer;
		if ("1".equals(p.get("action"))) {
			answer = race.size();
		} else if ("3".equals(p.get("action"))) {
			try {
				answer = resend(race, Arrays.asList(p.getOrDefault("keys", "").split(",")));
			} catch (JMSException e) {
				throw new IOException(e);
			}
		} else {
			ex.sendResponseHeaders(400, -1);
			return;
		}
		byte[] body = Integer.toString(answer).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private int resend(Map<String, String[]> race, List<String> known) throws JMSException {
		Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			int sent = 0;
			for (Map.Entry<String, String[]> e : race.entrySet()) {
				if (!known.contains(e.getKey())) {
					String[] m = e.getValue();
					session.createProducer(session.createQueue(m[0])).send(session.createTextMessage(m[1]));
					sent++;
				}
			}
			return sent;
		} finally {
			connection.close();
		}
	}
}
