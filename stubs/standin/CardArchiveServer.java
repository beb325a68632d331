package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the ring (chip card) archive server (register/getCardCount.jsp and
 * register/getCards.jsp; settings card_archive_count_url and card_archive_url). It holds card ids,
 * each with the time it was added, and answers for the cards added after the request's
 * {@code last_time} (form body {@code last_time=yyyy-MM-dd_HH:mm:ss&client_number=N}):
 * getCardCount.jsp with their number, getCards.jsp with one id per line. It listens on 127.0.0.1
 * only.
 * <p>
 * Start: {@code java -cp target/classes standin.CardArchiveServer [port] [card ...]} (default
 * 8080; the cards given are added now).
 */
public class CardArchiveServer {

	private final HttpServer server;

	private final Map<String, Date> cards = Collections.synchronizedMap(new LinkedHashMap<String, Date>());

	/** The form bodies of the requests received. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public CardArchiveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register/getCardCount.jsp", e -> answer(e, true));
		server.createContext("/register/getCards.jsp", e -> answer(e, false));
	}

	public void add(String cardId, Date added) {
		cards.put(cardId, added);
	}

	public List<String> getRequests() {
		return requests;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The count address; the cards address is the same with getCards.jsp. */
	public String getCountUrl() {
		return "http://127.0.0.1:" + getPort() + "/register/getCardCount.jsp";
	}

	public String getCardsUrl() {
		return "http://127.0.0.1:" + getPort() + "/register/getCards.jsp";
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean count) throws IOException {
		String form;
		try (InputStream in = exchange.getRequestBody()) {
			form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		requests.add(form);
		StringBuilder reply = new StringBuilder();
		int status = 200;
		try {
			List<String> newer = newerThan(parameter(form, "last_time"));
			if (count) {
				reply.append(newer.size());
			} else {
				for (String id : newer) {
					reply.append(id).append("\r\n");
				}
			}
		} catch (ParseException | NullPointerException e) {
			status = 400;
			reply.append("bad last_time");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private List<String> newerThan(String lastTime) throws ParseException {
		Date since = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(lastTime);
		List<String> newer = new ArrayList<String>();
		synchronized (cards) {
			for (Map.Entry<String, Date> card : cards.entrySet()) {
				if (card.getValue().after(since)) {
					newer.add(card.getKey());
				}
			}
		}
		return newer;
	}

	private static String parameter(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		CardArchiveServer s = new CardArchiveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		for (int i = 1; i < args.length; i++) {
			s.add(args[i], new Date());
		}
		s.start();
	}
}
