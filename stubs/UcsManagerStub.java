/*
 * Stand-in for a Cisco UCS Manager, the server that the HPOM integration talks to and that can't
 * be had here. It is not a UCS Manager: it answers the UCS XML API at /nuova on 127.0.0.1 only,
 * from the managed objects of an inventory file (stubs/inventory.xml is a sample), and it lets in
 * only the user name and password it is given.
 *
 *   java stubs/UcsManagerStub.java <inventory> <user> <password> <port> [https | redirect <https-port>]
 *
 * http (the default) serves plain http on <port>; https serves TLS on <port> with a self-signed
 * certificate for 127.0.0.1, made with the JDK's keytool when the stand-in has none; redirect
 * serves TLS on <https-port> and answers plain http on <port> with 302 Found to it.
 * The tests start it through the same class.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UcsManagerStub {
	private static final String HOST = "127.0.0.1";
	private static final char[] KEY_PASSWORD = "changeit".toCharArray();

	private final Document inventory;
	private final String user;
	private final String password;
	private final Set<String> sessions = new HashSet<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private final List<ServerSocket> redirectors = new ArrayList<>();

	public UcsManagerStub(Path inventoryFile, String user, String password) throws Exception {
		this.inventory = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(inventoryFile.toFile());
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		UcsManagerStub stub = new UcsManagerStub(Path.of(args[0]), args[1], args[2]);
		int port = Integer.parseInt(args[3]);
		String mode = args.length > 4 ? args[4] : "http";
		if (mode.equals("https")) {
			stub.serveHttps(port);
		} else if (mode.equals("redirect")) {
			int httpsPort = Integer.parseInt(args[5]);
			stub.serveHttps(httpsPort);
			stub.serveRedirect(port, httpsPort);
		} else {
			stub.serveHttp(port);
		}
		System.out.println("UCS Manager stand-in (" + mode + ") on " + HOST + ":" + port);
	}

	/** Serves the XML API over plain http; returns the port it listens on (0 picks a free one). */
	public int serveHttp(int port) throws IOException {
		return serve(HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0),
				this::answer);
	}

	/** Serves the XML API over TLS with the stand-in's self-signed certificate. */
	public int serveHttps(int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		return serve(server, this::answer);
	}

	/**
	 * Answers every request on plain http with "302 Found" to the https port, the answer that
	 * HttpQuerySender.getPort reads (the JDK's HttpServer would call a 302 "Temporary Redirect").
	 */
	public int serveRedirect(int port, int httpsPort) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		redirectors.add(server);
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					client.getInputStream().read(new byte[8192]);
					client.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: https://" + HOST + ":"
							+ httpsPort + "/nuova\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					// closed by stop(), or a client that went away
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		for (ServerSocket server : redirectors) {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private int serve(HttpServer server, HttpHandler handler) {
		server.createContext("/nuova", handler);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	private static SSLContext sslContext() throws Exception {
		Path keyStoreFile = Path.of(System.getProperty("java.io.tmpdir"), "ucsm-stub.p12");
		if (!Files.exists(keyStoreFile)) {
			Process keytool = new ProcessBuilder(
					Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "ucsm", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST,
					"-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
					"-storepass", new String(KEY_PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStoreFile);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStoreFile)) {
			keyStore.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			body = answer(request).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			body = "<error errorCode=\"400\" errorDescr=\"Malformed request\"/>"
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Computes the answer to one XML API method from the inventory and the sessions. */
	private synchronized String answer(Element request) throws Exception {
		String method = request.getTagName();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element answer = doc.createElement(method);
		doc.appendChild(answer);
		answer.setAttribute("cookie", request.getAttribute("cookie"));
		answer.setAttribute("response", "yes");
		if (method.equals("aaaLogin")) {
			if (user.equals(request.getAttribute("inName"))
					&& password.equals(request.getAttribute("inPassword"))) {
				String cookie = System.currentTimeMillis() / 1000 + "/" + UUID.randomUUID();
				sessions.add(cookie);
				answer.setAttribute("outCookie", cookie);
				// This session cookie never expires here, despite the 600-second refresh period it
				// reports, and aaaRefresh falls through to error 100 as an unknown method; a real
				// UCS Manager drops a session that is not refreshed in time and answers aaaRefresh
				// with a new cookie.
				answer.setAttribute("outRefreshPeriod", "600");
				answer.setAttribute("outPriv", "admin");
				answer.setAttribute("outChannel", "noencssl");
				answer.setAttribute("outEvtChannel", "noencssl");
			} else {
				error(answer, 551, "Authentication failed");
			}
		} else if (method.equals("aaaLogout")) {
			if (sessions.remove(request.getAttribute("inCookie"))) {
				answer.setAttribute("outStatus", "success");
			} else {
				error(answer, 552, "Authorization required");
			}
		} else if (!sessions.contains(request.getAttribute("cookie"))) {
			error(answer, 552, "Authorization required");
		} else if (method.equals("configResolveClasses")) {
			Set<String> classIds = values(request, "Id");
			addObjects(answer, "outConfigs", obj -> classIds.contains(obj.getTagName()));
		} else if (method.equals("configResolveClass")) {
			answer.setAttribute("classId", request.getAttribute("classId"));
			addObjects(answer, "outConfigs", obj -> obj.getTagName().equals(request.getAttribute("classId")));
		} else if (method.equals("configResolveDn")) {
			answer.setAttribute("dn", request.getAttribute("dn"));
			addObjects(answer, "outConfig", obj -> obj.getAttribute("dn").equals(request.getAttribute("dn")));
		} else if (method.equals("faultAckFault")) {
			acknowledge(answer, Set.of(request.getAttribute("inId")));
		} else if (method.equals("faultAckFaults")) {
			acknowledge(answer, values(request, "id"));
		} else if (method.equals("eventSubscribe")) {
			// The answer is a single batch with one configMoChangeEvent per faultInst now in the
			// inventory, numbered from 1 again on each call, after which the exchange closes; a
			// real UCS Manager keeps the subscription connection open and streams events as
			// objects change.
			StringBuilder events = new StringBuilder();
			int eventId = 0;
			for (Element fault : objects()) {
				if (fault.getTagName().equals("faultInst")) {
					Document eventDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
					Element event = eventDoc.createElement("configMoChangeEvent");
					event.setAttribute("cookie", "");
					event.setAttribute("inEid", String.valueOf(++eventId));
					Element inConfig = eventDoc.createElement("inConfig");
					inConfig.appendChild(eventDoc.importNode(fault, false));
					event.appendChild(inConfig);
					eventDoc.appendChild(event);
					events.append(serialize(eventDoc)).append('\n');
				}
			}
			return events.toString();
		} else {
			error(answer, 100, "Unknown method " + method);
		}
		return serialize(doc);
	}

	/** Sets ack="yes" on the faultInst objects with these ids, or on none if one is unknown. */
	private void acknowledge(Element answer, Set<String> ids) {
		List<Element> faults = new ArrayList<>();
		for (Element obj : objects()) {
			if (obj.getTagName().equals("faultInst") && ids.contains(obj.getAttribute("id"))) {
				faults.add(obj);
			}
		}
		if (faults.size() != ids.size()) {
			error(answer, 103, "No fault with id among " + ids);
			return;
		}
		for (Element fault : faults) {
			fault.setAttribute("ack", "yes");
		}
	}

	private void addObjects(Element answer, String tag, Predicate<Element> match) {
		Element configs = answer.getOwnerDocument().createElement(tag);
		answer.appendChild(configs);
		for (Element obj : objects()) {
			if (match.test(obj)) {
				// Objects are always copied without their children, whatever inHierarchical says,
				// whereas a real UCS Manager also returns the contained objects when
				// inHierarchical is true.
				configs.appendChild(answer.getOwnerDocument().importNode(obj, false));
			}
		}
	}

	private List<Element> objects() {
		List<Element> objects = new ArrayList<>();
		NodeList all = inventory.getDocumentElement().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			objects.add((Element) all.item(i));
		}
		return objects;
	}

	private static Set<String> values(Element request, String tag) {
		Set<String> values = new HashSet<>();
		NodeList nodes = request.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(((Element) nodes.item(i)).getAttribute("value"));
		}
		return values;
	}

	private static void error(Element answer, int code, String descr) {
		answer.setAttribute("errorCode", String.valueOf(code));
		answer.setAttribute("errorDescr", descr);
	}

	private static String serialize(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
