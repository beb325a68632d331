package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the results service the program publishes to: the RaceUpdate SOAP port
 * (SOAP 1.1 rpc/encoded, namespace http://race, string arguments and a string reply) that
 * collection.publish.RaceUpdateSoapBindingStub calls, and the web pages genGGXH.jsp,
 * delGGFile.jsp and genGGGP.jsp. It keeps the races, score records and collection lists it is
 * sent and answers "ok" when it stored or removed them, "no race ..." / "no collection ..." for
 * one it does not hold. Every page call is recorded. Listens on 127.0.0.1 only: any path ending
 * in .jsp is a page, every other POST a SOAP call.
 */
public class PublishServer {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** A race created on the service: its header, its profile and the score records sent for it. */
	public static class Race {
		public final JSONObject header;
		public volatile JSONObject profile;
		public final List<JSONObject> scores = new CopyOnWriteArrayList<JSONObject>();

		Race(JSONObject header) {
			this.header = header;
		}
	}

	/** A published collection list: its id, its info and the pigeons sent for it. */
	public static class Collection {
		public final JSONObject id;
		public volatile JSONObject info;
		public final List<JSONObject> pigeons = new CopyOnWriteArrayList<JSONObject>();

		Collection(JSONObject id) {
			this.id = id;
		}
	}

	/** One call of a web page: its file name, the HTTP method and the form parameters. */
	public record Page(String name, String method, Map<String, String> params) {
	}

	private final Map<String, Race> races = new LinkedHashMap<String, Race>();
	private final Map<String, Collection> collections = new LinkedHashMap<String, Collection>();
	private final List<Page> pages = new ArrayList<Page>();
	private final Map<String, Integer> calls = new LinkedHashMap<String, Integer>();
	private HttpServer server;

	/** Starts on 127.0.0.1 at the port (0: any free port). */
	public static PublishServer start(int port) throws IOException {
		PublishServer s = new PublishServer();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The race the service holds under the header's raceid (race number + club number), or null. */
	public synchronized Race race(String raceid) {
		return races.get(raceid);
	}

	/** The collection list the service holds for the club and race number, or null. */
	public synchronized Collection collection(String clubNumber, String raceNumber) {
		return collections.get(clubNumber + "/" + raceNumber);
	}

	/** How many times the operation was called, answered or not. */
	public synchronized int calls(String op) {
		return calls.getOrDefault(op, 0);
	}

	public synchronized List<Page> pages() {
		return new ArrayList<Page>(pages);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String reply;
		String type = "text/xml; charset=utf-8";
		if (path.endsWith(".jsp")) {
			String query = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : body;
			synchronized (this) {
				pages.add(new Page(path.substring(path.lastIndexOf('/') + 1), ex.getRequestMethod(), form(query)));
			}
			reply = "ok";
			type = "text/html; charset=utf-8";
		} else {
			String op = "?";
			try {
				Element call = firstElement(firstElement(parse(body), "Body"), null);
				op = call.getLocalName();
				List<String> args = new ArrayList<String>();
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						Element e = (Element) n;
						args.add("true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : e.getTextContent());
					}
				}
				String answer;
				synchronized (this) {
					calls.merge(op, 1, Integer::sum);
					answer = answer(op, args);
				}
				reply = envelope("<ns1:" + op + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"http://race\">"
						+ "<" + op + "Return xsi:type=\"xsd:string\">" + escape(answer) + "</" + op + "Return></ns1:" + op + "Response>");
			} catch (Exception e) {
				status = 500;
				reply = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(op + ": " + e)
						+ "</faultstring></soapenv:Fault>");
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Arguments: the auth JSON first, then the race header or collection id, then the payload. */
	private String answer(String op, List<String> a) {
		JSONObject id = a.size() > 1 ? JSON.parseObject(a.get(1)) : null;
		String raceid = id == null ? null : id.getString("raceid");
		String key = id == null ? null : id.getString("GP_BH") + "/" + id.getString("BS_BH");
		Race race = raceid == null ? null : races.get(raceid);
		Collection coll = collections.get(key);
		switch (op) {
		case "status":
			return "ok";
		case "newRaceInfo":
			if (race == null) {
				race = new Race(id);
				races.put(raceid, race);
			}
			race.profile = JSON.parseObject(a.get(2)).getJSONArray("data").getJSONObject(0);
			return "ok";
		case "updateRaceInfo":
			if (race == null) {
				return "no race " + raceid;
			}
			race.profile = JSON.parseObject(a.get(2)).getJSONArray("data").getJSONObject(0);
			return "ok";
		case "insRaceRecs":
			if (race == null) {
				return "no race " + raceid;
			}
			JSONArray recs = JSON.parseObject(a.get(2)).getJSONArray("data");
			for (int i = 0; i < recs.size(); i++) {
				race.scores.add(recs.getJSONObject(i));
			}
			return "ok";
		case "deleteRaceRecsAll":
			if (race == null) {
				return "no race " + raceid;
			}
			race.scores.clear();
			return "ok";
		case "deleteRaceInfo":
			return races.remove(raceid) == null ? "no race " + raceid : "ok";
		case "newGGXHInfo":
			if (coll == null) {
				coll = new Collection(id);
				collections.put(key, coll);
			}
			coll.info = JSON.parseObject(a.get(2));
			return "ok";
		case "insGGXHRecs":
			if (coll == null) {
				return "no collection " + key;
			}
			JSONArray pigeons = JSON.parseObject(a.get(2)).getJSONArray("data");
			for (int i = 0; i < pigeons.size(); i++) {
				coll.pigeons.add(pigeons.getJSONObject(i));
			}
			return "ok";
		case "delGGRecs":
			return collections.remove(key) == null ? "no collection " + key : "ok";
		default:
			throw new IllegalArgumentException("no such operation");
		}
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The first child element, of that local name when a name is given. */
	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
	}

	private static Map<String, String> form(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
				+ content + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** For a manual run: java standin.PublishServer [port] (default 9994). */
	public static void main(String[] args) throws IOException {
		PublishServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9994);
		System.out.println("results service on http://127.0.0.1:" + s.port() + "/pigeon/services/RaceUpdate");
	}
}
