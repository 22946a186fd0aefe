// Stand-in for the TellService web service host, written for this project: an HTTP server (JDK HttpServer)
// that answers the app's SOAP calls at /TELLSERVICE_WEB/awws/TellService.awws (TellService does the work),
// serves the pictures under /WEB/ (Pictures), and stands in for the outside geocoders (Yahoo /geocode,
// Google /maps/api/geocode/json) and walking directions (/maps/api/directions/json).
// Run: java -cp <classes and jars> server.TellServer [port]  (else -Dtellmeplus.server.port, default 8080);
// the data file is -Dtellmeplus.server.data (default stubs/server/data.json). Tests use start(port)/stop().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TellServer {
	static HttpServer server;
	static ExecutorService executor;
	static TellService service;
	static Pictures pictures;

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("tellmeplus.server.port", 8080));
		System.out.println("TellService stand-in listening on http://127.0.0.1:" + port + "/");
	}

	// Starts a fresh server (state loaded again from the data file) on 127.0.0.1; port 0 takes any free port.
	public static synchronized int start(int port) throws IOException {
		stop();
		pictures = new Pictures();
		service = new TellService(new File(System.getProperty("tellmeplus.server.data", "stubs/server/data.json")), pictures);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/TELLSERVICE_WEB/awws/TellService.awws", TellServer::soap);
		server.createContext("/WEB/", TellServer::picture);
		// the Facebook sign-in stand-in's profile pictures (/graph/<facebook id>/picture)
		server.createContext("/graph/", x -> send(x, 200, "image/png", Pictures.placeholder("photos" + x.getRequestURI().getPath())));
		server.createContext("/geocode", x -> {
			double[] at = point(query(x).get("q"));
			json(x, service.yahooGeocode(at == null ? Double.NaN : at[0], at == null ? Double.NaN : at[1], query(x).getOrDefault("locale", "fr")));
		});
		server.createContext("/maps/api/geocode/json", x -> {
			double[] at = point(query(x).get("latlng"));
			json(x, service.googleGeocode(at == null ? Double.NaN : at[0], at == null ? Double.NaN : at[1]));
		});
		server.createContext("/maps/api/directions/json", x -> json(x, service.directions(point(query(x).get("origin")), point(query(x).get("destination")))));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TellServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	// The operation is the first element of the Body, its parameters that element's children (by local name);
	// the answer is <OPResponse xmlns="urn:TellService"><OPResult>JSON</OPResult></OPResponse>.
	static void soap(HttpExchange x) throws IOException {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element call = child(child(factory.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement(), "Body"), null);
			String op = call.getLocalName();
			List<String[]> args = new ArrayList<String[]>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) {
					Element e = (Element) n;
					boolean nil = false;
					for (int i = 0; i < e.getAttributes().getLength(); i++) {
						Node a = e.getAttributes().item(i);
						nil |= ("nil".equals(a.getLocalName()) || "null".equals(a.getLocalName())) && "true".equals(a.getNodeValue());
					}
					args.add(new String[] {e.getLocalName(), nil ? null : e.getTextContent()});
				}
			String json = TellService.M.writeValueAsString(service.call(op, args));
			body = "<" + op + "Response xmlns=\"urn:TellService\"><" + op + "Result>" + escape(json) + "</" + op + "Result></" + op + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
		}
		send(x, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	static void picture(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/WEB/".length());
		byte[] bytes = pictures.get(path);
		if (bytes == null)
			send(x, 404, "text/plain", ("no picture " + path).getBytes(StandardCharsets.UTF_8));
		else
			send(x, 200, bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? "image/png" : "image/jpeg", bytes);
	}

	static void json(HttpExchange x, Object answer) throws IOException {
		send(x, 200, "application/json; charset=utf-8", TellService.M.writeValueAsBytes(answer));
	}

	static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	// The first child element with that local name (any when null).
	static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
	}

	static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	// "lat,lng" (spaces allowed) as {lat, lng}, or null.
	static double[] point(String s) {
		String[] parts = s == null ? new String[0] : s.trim().split("\\s*,\\s*");
		double[] p = parts.length == 2 ? new double[] {TellService.P.num(parts[0]), TellService.P.num(parts[1])} : null;
		return p == null || Double.isNaN(p[0]) || Double.isNaN(p[1]) ? null : p;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
