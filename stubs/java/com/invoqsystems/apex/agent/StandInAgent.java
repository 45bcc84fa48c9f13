package com.invoqsystems.apex.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

/**
 * Stand-in for an integration agent, a separate SOAP server that commands the systems it
 * integrates and cannot be had here. It listens on 127.0.0.1 at the port it is given, answers
 * a SOAP fault to a wrong password and otherwise echoes the request's params as its answer:
 * a list of Arguments, ordered by name.
 */
public class StandInAgent implements HttpHandler {
	private static final String NS = "http://schema.example/webservices/schema";
	private int port;
	private String password;
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
		OMElement request = OMXMLBuilderFactory.createSOAPModelBuilder(exchange.getRequestBody(), "UTF-8").getSOAPEnvelope().getBody().getFirstElement();
		XStream xstream = new XStream(new StaxDriver());
		SOAPEnvelope answer;
		int status = 200;
		if (password.equals(request.getFirstChildWithName(new QName(NS, "apia_password")).getText())) {
			xstream.alias("params", Map.class);
			Map<?, ?> params = new TreeMap<Object, Object>((Map<?, ?>) xstream.fromXML(request.getFirstChildWithName(new QName(NS, "params")).toString()));
			List<Argument> result = new ArrayList<Argument>();
			for (Map.Entry<?, ?> param : params.entrySet()) {
				result.add(new Argument(param.getKey().toString(), String.valueOf(param.getValue())));
			}
			answer = factory.getDefaultEnvelope();
			OMElement response = factory.createOMElement(new QName(NS, "IntegrationServiceRequestResponse"));
			try {
				response.addChild(AXIOMUtil.stringToOM(xstream.toXML(result)));
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
			answer.getBody().addChild(response);
		} else {
			answer = factory.getDefaultFaultEnvelope();
			answer.getBody().getFault().getCode().setText(answer.getNamespace().getPrefix() + ":Client");
			answer.getBody().getFault().getReason().setText("Wrong password");
			status = 500;
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The port it listens on: once started, the one it was bound to. */
	public int getPort() { return server == null ? port : server.getAddress().getPort(); }
	public void setPort(int port) { this.port = port; }
	public void setPassword(String password) { this.password = password; }

	/** One echoed param: its name and its value as a String. */
	public static class Argument {
		private String name;
		private String value;

		public Argument(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() { return name; }
		public String getValue() { return value; }
	}
}
