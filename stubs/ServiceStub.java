/*
 * Stand-in for the tax agency's five SOAP web services, which can't be reached from here. Start it
 * with "java stubs/ServiceStub.java PORT" and stop it with Ctrl-C; run Submit or T1Submit with
 * -Dcra.url=http://localhost:PORT. It answers SOAP 1.1 POSTs on the five service paths (a query
 * such as ?wsdl is ignored, any other path gets 404) and computes each answer from the request:
 * TRIS checks the credentials, the tax year and the forms in the file; the four services of
 * T1Submit answer the first element of the Body with a confirmation number.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServiceStub {
	static final String strSoapNs = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String strTris = "TRISWebService";
	static final Map<String, String> services = Map.of(
		"/ebci/tdws/esub/services/TRISWebService", strTris,
		"/ebci/pfeo/ws/services/EolService", "EolService",
		"/ebci/pfno/ws/services/FileReturnService", "FileReturnService",
		"/ebci/efes/efws/services/EOLPlusWebService", "EOLPlusWebService",
		"/ebci/efes/frrms/ws/services/FileFormService", "FileFormService");
	static int nConfirmation = 100000;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", ServiceStub::handle);
		server.start();
		System.out.println("Services answering on port " + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String strService = services.get(exchange.getRequestURI().getPath());
		if (strService == null || !exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String strAnswer;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			Node body = doc.getElementsByTagNameNS(strSoapNs, "Body").item(0);
			strAnswer = strService.equals(strTris) ? tris(doc) : service(strService, children(body));
		} catch (Exception e) {
			strAnswer = null;
		}
		int nStatus = 200;
		if (strAnswer == null) {
			nStatus = 500;
			strAnswer = "<soap-env:Fault><faultcode>soap-env:Client</faultcode><faultstring>Request not accepted</faultstring></soap-env:Fault>";
		}
		byte[] response = ("<soap-env:Envelope xmlns:soap-env=\"" + strSoapNs + "\"><soap-env:Body>" + strAnswer
			+ "</soap-env:Body></soap-env:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(nStatus, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	// TRIS: null (a fault) without credentials, batch codes for a bad tax year or no form, else a
	// confirmation number and one form response per form with empty fields.
	static String tris(Document doc) {
		if (text(doc, "Username").isEmpty() || text(doc, "Password").isEmpty()) {
			return null;
		}
		String strBatchCodes = "";
		if (!text(doc, "type").matches("\\d{4}")) {
			strBatchCodes += "<trisr:Code>InvalidTaxYear</trisr:Code>";
		}
		List<Element> forms = children(doc.getElementsByTagNameNS("*", "file").item(0));
		if (forms.isEmpty()) {
			strBatchCodes += "<trisr:Code>NoForm</trisr:Code>";
		}
		String strAnswer = "<trisr:Response xmlns:trisr=\"http://ccra.gc.ca/tris/response\">";
		if (!strBatchCodes.isEmpty()) {
			return strAnswer + "<trisr:BatchResponseCode>" + strBatchCodes + "</trisr:BatchResponseCode></trisr:Response>";
		}
		strAnswer += "<trisr:ConfirmationNumber>" + (++nConfirmation) + "</trisr:ConfirmationNumber>";
		for (Element form : forms) {
			String strCodes = "";
			for (Element field : children(form)) {
				if (field.getTextContent().trim().isEmpty()) {
					strCodes += "<trisr:Code>" + field.getTagName() + "</trisr:Code>";
				}
			}
			if (!strCodes.isEmpty()) {
				strAnswer += "<trisr:FormLevelResponse><trisr:FormID>" + form.getTagName() + "</trisr:FormID><trisr:FormResponseCode>"
					+ strCodes + "</trisr:FormResponseCode></trisr:FormLevelResponse>";
			}
		}
		return strAnswer + "</trisr:Response>";
	}

	// The four services of T1Submit: <first Body element>Response with the service's name and a
	// confirmation number, or null (a fault) for an empty Body.
	static String service(String strService, List<Element> request) {
		if (request.isEmpty()) {
			return null;
		}
		Element first = request.get(0);
		String strTag = first.getTagName() + "Response";
		String strXmlns = first.getNamespaceURI() == null ? ""
			: " xmlns" + (first.getPrefix() == null ? "" : ":" + first.getPrefix()) + "=\"" + first.getNamespaceURI() + "\"";
		return "<" + strTag + strXmlns + "><service>" + strService + "</service><confirmationNumber>" + (++nConfirmation)
			+ "</confirmationNumber></" + strTag + ">";
	}

	static String text(Document doc, String strLocalName) {
		Node node = doc.getElementsByTagNameNS("*", strLocalName).item(0);
		return node == null ? "" : node.getTextContent().trim();
	}

	static List<Element> children(Node parent) {
		List<Element> elements = new ArrayList<>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
