// Stand-in for ksoap2-android's HttpTransportSE, written for this project: a small SOAP 1.1
// client. call() POSTs the envelope's request on the calling thread and puts the parsed answer
// into envelope.bodyIn. A network failure is an IOException; an answer that is not SOAP XML is
// a SAXException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * ksoap2-android's call throws XmlPullParserException for an answer it cannot parse. This stub
	 * throws SAXException instead, so the callers' catch clauses must name SAXException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, SAXException {
		byte[] request = writeRequest((SoapObject) envelope.bodyOut).getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();

			InputStream is;
			try {
				is = connection.getInputStream();
			} catch (IOException e) {
				// an HTTP error may still carry a SOAP Fault
				is = connection.getErrorStream();
				if (is == null) {
					throw e;
				}
			}
			try {
				envelope.bodyIn = readResponse(is);
			} finally {
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String writeRequest(SoapObject request) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"" + ENV + "\"");
		sb.append(" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"");
		sb.append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">");
		sb.append("<v:Header/><v:Body>");
		sb.append("<n0:").append(request.getName());
		sb.append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" i:null=\"true\"/>");
				continue;
			}
			String type;
			String text;
			if (value instanceof byte[]) {
				type = "d:base64Binary";
				text = Base64.getEncoder().encodeToString((byte[]) value);
			} else if (value instanceof Integer) {
				type = "d:int";
				text = value.toString();
			} else {
				type = "d:string";
				text = escape(value.toString());
			}
			sb.append('<').append(name).append(" i:type=\"").append(type).append("\">");
			sb.append(text);
			sb.append("</").append(name).append('>');
		}
		sb.append("</n0:").append(request.getName()).append('>');
		sb.append("</v:Body></v:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Object readResponse(InputStream is) throws IOException, SAXException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		Node body = document.getElementsByTagNameNS(ENV, "Body").item(0);
		Element first = body == null ? null : firstElement(body);
		if (first == null) {
			throw new SAXException("no element in the SOAP Body");
		}
		if ("Fault".equals(first.getLocalName())) {
			return new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
		}
		return toSoapObject(first);
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				if (firstElement(child) != null) {
					object.addProperty(child.getLocalName(), toSoapObject(child));
				} else {
					// ksoap2-android gives a leaf element's value as a SoapPrimitive. This stub
					// stores a plain String, so a cast to SoapPrimitive fails here, while toString
					// gives the same text in both.
					object.addProperty(child.getLocalName(), child.getTextContent());
				}
			}
		}
		return object;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				return n.getTextContent();
			}
		}
		return null;
	}
}
