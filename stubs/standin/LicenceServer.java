package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the licence and registration server (club registration, activation code, online
 * re-check; settings cn_/ro_register_service_url and cn_/ro_auth_service_url). It refuses every
 * request with HTTP 403, so it registers no club and issues no code: the licence check stays in
 * force. It listens on 127.0.0.1 only.
 * <p>
 * Start: {@code java -cp target/classes standin.LicenceServer [port]} (default 8080).
 */
public class LicenceServer {

	private final HttpServer server;

	/** Each request received, as "METHOD path body". */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public LicenceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::refuse);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bound port (useful when started on port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<String> getRequests() {
		return requests;
	}

	private void refuse(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		in.transferTo(body);
		in.close();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
				+ body.toString(StandardCharsets.UTF_8));
		byte[] answer = "refused".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(403, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		LicenceServer s = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("licence server stand-in refusing every request on http://127.0.0.1:" + s.getPort() + "/");
	}
}
