/*
 * Sends one named action for a company, service and domain to one of the service's remote agents
 * over SOAP and returns the outcome as an IntegrationServiceResponse. The caller fills the fields
 * through the setters and then calls send, which loads the service, checks its status, then draws
 * agents at random without replacement until one answers. Each attempt builds an XML payload from
 * actionName, tokens and the agent's password, posts it with Axis2 and turns the answer back into
 * an object with XStream. The requestFailed field carries failure state from processAxisFault back
 * to send, so a later success is reported as FAILOVER rather than SUCCESSFUL.
 */
package com.telviro.integrations.infrastructure.agent.service;

import static com.telviro.integrations.infrastructure.agent.service.IntegrationServiceResponse.IntegrationServiceResponseCode.*;

import com.invoqsystems.apex.exceptions.TelviRoDatabaseException;
import com.invoqsystems.apex.exceptions.TelviRoException;
import com.invoqsystems.apex.exceptions.TelviRoNetworkException;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgent;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgentStatus;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;
import com.invoqsystems.apex.model.agent.integration.IntegrationServiceStatus;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionException;

public class IntegrationAgentService {
	private static final Logger log = Logger.getLogger(IntegrationAgentService.class);
	public static final String INTEGRATION_AGENT_SERVICE = "integrationAgentService";
	private IntegrationManagementService integrationManagementService;
	/**
	 * Set by processAxisFault and read by send to choose between ERROR and NO_AGENT, and between
	 * FAILOVER and SUCCESSFUL; send resets it at its start.
	 */
	private boolean requestFailed;
	private String actionName;
	private String companyName = "Default Company";
	private String serviceName;
	private String domainName;
	/**
	 * Serialized by XStream into the params element of each request.
	 */
	private Map<String,Object> tokens;
	/**
	 * Milliseconds; the default 0 leaves the Axis2 client's own timeouts in place.
	 */
	private long timeout;

	/**
	 * Returns a status-only response when the service is missing or not callable, otherwise the
	 * first agent answer that parses. Faults that processAxisFault turns into timeout or network
	 * exceptions escape from here and end the call without trying more agents.
	 */
	public IntegrationServiceResponse send() throws TelviRoDatabaseException, TelviRoException {
		log.debug("Submitting external request: " + actionName + " on " + serviceName + " in " + domainName);
		requestFailed = false;
		IntegrationService service = getIntegrationService();
		IntegrationServiceResponse esr = checkServiceStatus(service);
		if (esr != null) {
			// Service cannot be called so handle response
			log.warn("Integration Service error: " + esr.getResponseCode());
			return esr;
		}
		// Service can be called so try its agents
		List<IntegrationAgent> agents = new ArrayList<IntegrationAgent>(service.getAgents());
		log.info("Found agents for " + serviceName + " service: " + agents.size());
		while (!agents.isEmpty()) {
			IntegrationAgent agent = getIntegrationAgent(agents);
			if (agent == null) {
				// Unable to find appropriate agent
				if (requestFailed) {
					return new IntegrationServiceResponse(ERROR);
				}
				// No agents were active for this service
				return new IntegrationServiceResponse(NO_AGENT);
			}

			// An AxisFault from sending, or from parseResult when the answer lacks the expected
			// element, marks this agent as failed and moves on to the next.
			try {
				// Send and receive the service call from this agent
				String agentName = agent.getUrl(domainName, serviceName);
				log.debug("Sending request to agent: " + agentName);
				OMElement response = sendReceive(agent, constructRequest(agent.getPassword()));
				if (requestFailed) {
					// An earlier agent failed, so report that the request failed over
					log.info("Request Failing over from: " + agentName);
					return new IntegrationServiceResponse(parseResult(response), FAILOVER);
				}
				// Successful completion
				log.debug("Response successfully received from: " + agentName);
				return new IntegrationServiceResponse(parseResult(response),SUCCESSFUL);
			} catch (AxisFault e) {
				processAxisFault(e);
			}
		}
		// Every agent was tried and none answered
		return new IntegrationServiceResponse(ERROR);
	}

	/**
	 * Keeps only the message of each persistence exception; a null result goes on to
	 * checkServiceStatus, which reports it as UNDEFINED_SERVICE.
	 */
	private IntegrationService getIntegrationService() throws TelviRoDatabaseException
	{
		try {
			log.debug("Locating Integration Service for: " + companyName + " on " + serviceName + " in " + domainName);
			return integrationManagementService.getIntegrationService(companyName, serviceName, domainName);
		} catch (HibernateException e) {
			throw new TelviRoDatabaseException(e.getMessage());
		} catch (DataAccessException e) {
			throw new TelviRoDatabaseException(e.getMessage());
		} catch (TransactionException e) {
			throw new TelviRoDatabaseException(e.getMessage());
		}
	}

	/**
	 * Null means the service may be called: only a missing service and the three listed statuses
	 * stop the call, so ACTIVE and any other status pass.
	 */
	private IntegrationServiceResponse checkServiceStatus(IntegrationService service)
	{
		if(service == null) {
			return new IntegrationServiceResponse(UNDEFINED_SERVICE);
		}
		if (service.getStatus() == IntegrationServiceStatus.INACTIVE) {
			return new IntegrationServiceResponse(INACTIVE_SERVICE);
		}
		if (service.getStatus() == IntegrationServiceStatus.SUSPENDED) {
			return new IntegrationServiceResponse(SUSPENDED_SERVICE);
		}
		if (service.getStatus() == IntegrationServiceStatus.SHUTDOWN) {
			return new IntegrationServiceResponse(SERVICE_SHUTDOWN);
		}
		return null;
	}

	/**
	 * Removes agents at random until one has a fresh heartbeat, ACTIVE agent status and ACTIVE
	 * status for this domain and service, or returns null once the list is empty.
	 */
	private IntegrationAgent getIntegrationAgent(List<IntegrationAgent> agents)
	{
		IntegrationAgent agent = null;
		while (agent == null && !agents.isEmpty()) {
			int numOfAgents = agents.size();
			double rand = Math.random();
			// Maps rand onto an index from 0 to n-1: with 3 agents, rand 0.5 gives ceil(1.5) - 1 =
			// 1 and rand 0.9 gives ceil(2.7) - 1 = 2.
			int targetAgent = (int) Math.ceil(numOfAgents*rand) - 1;
			agent = agents.remove(targetAgent);
			String agentName = agent.getUrl(domainName, serviceName);
			if (agent.isHeartbeatStale() || agent.getStatus() != IntegrationAgentStatus.ACTIVE) {
				// Agent may actually be inactive so try to recover and find another active agent
				log.debug("Agent heartbeat is stale or status is not active: " + agentName);
				agent = null;
			} else if(agent.getStatus(domainName, serviceName) != IntegrationServiceStatus.ACTIVE) {
				log.debug("Agent status is not active for agent: " + agentName);
				agent = null;
			}
		}
		return agent;
	}

	/**
	 * Builds an IntegrationServiceRequest element in the ap namespace with actionName, the tokens
	 * as params and the password, in that order. XStream writes tokens as XML text that is
	 * reparsed into an Axiom element and moved into the ap namespace; a parse failure becomes a
	 * TelviRoException.
	 */
	private OMElement constructRequest(String password) throws TelviRoException
	{
		// Create payload to send to agent
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace apNameSpace = factory.createOMNamespace("http://schema.example/webservices/schema", "ap");
		OMElement payload = factory.createOMElement("IntegrationServiceRequest", apNameSpace);
		payload.declareDefaultNamespace("http://schema.example/webservices/schema");
		OMElement action = factory.createOMElement("actionName", apNameSpace);
		action.setText(actionName);
		OMElement pass = factory.createOMElement("apia_password", apNameSpace);
		pass.setText(password);
		// XStream supports namespaces
		QNameMap qNameMap = new QNameMap();
		qNameMap.setDefaultNamespace(
				"http://schema.example/webservices/schema");
		XStream xstream = new XStream(new StaxDriver(qNameMap));
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.alias("params", Map.class);
		OMElement params = null;
		try {
			StAXOMBuilder builder = new StAXOMBuilder(factory, StAXUtils.createXMLStreamReader(new StringReader(xstream.toXML(tokens))));
			params = builder.getDocumentElement();
			params.setNamespace(apNameSpace);
		} catch(XMLStreamException e) {
			throw new TelviRoException(e);
		}
		payload.addChild(action);
		payload.addChild(params);
		payload.addChild(pass);
		return payload;
	}

	/**
	 * Uses a new ServiceClient for each call, addressed to the agent's URL for this domain and
	 * service with the SOAP action urn:IntegrationServiceRequest.
	 */
	private OMElement sendReceive(IntegrationAgent agent, OMElement payload) throws AxisFault
	{
		// Send the service call to the chosen agent
		EndpointReference targetEPR = new EndpointReference(agent.getUrl(domainName,serviceName));
		Options options = new Options();
		options.setTo(targetEPR);
		options.setAction("urn:IntegrationServiceRequest");

		if (timeout != 0) {
			options.setTimeOutInMilliSeconds(timeout);
			// Sets the socket read timeout as well as the overall call timeout, narrowing the
			// value to int for this property.
			options.setProperty(HTTPConstants.SO_TIMEOUT, (int) timeout);
		}
		ServiceClient serviceClient = new ServiceClient();
		serviceClient.setOptions(options);

		try {
			// Read the whole answer before the connection and the client are released
			OMElement response = serviceClient.sendReceive(payload);
			response.build();
			return response;
		} finally {
			serviceClient.cleanupTransport();
			serviceClient.cleanup();
		}
	}

	/**
	 * Marks the request as failed, then throws for a fault code whose local part is
	 * Server.ServiceTimeoutException or, only when there is no fault code, for a cause that is a
	 * SocketTimeoutException (timeout) or ConnectException (network). Any other fault returns
	 * normally, so send tries the next agent.
	 */
	private void processAxisFault(AxisFault axisFault)
	{
		requestFailed = true;
		if(axisFault.getFaultCode() != null) {
			if(axisFault.getFaultCode().getLocalPart().equals("Server.ServiceTimeoutException")) {
				throw new TelviRoTimeOutException();
			}
		}
		else if(axisFault.getCause() != null) {
			if(axisFault.getCause() instanceof SocketTimeoutException) {
				throw new TelviRoTimeOutException();
			}
			else if(axisFault.getCause() instanceof ConnectException) {
				throw new TelviRoNetworkException();
			}
		}
	}

	/**
	 * Follows first child elements down from the returned element, stopping at once if it is
	 * already IntegrationServiceRequestResponse, then builds the result from that element's first
	 * child.
	 */
	private Object parseResult(OMElement response) throws AxisFault
	{
		// Find result from agent
		while (response != null && !response.getLocalName().equals("IntegrationServiceRequestResponse")) {
			response = response.getFirstElement();
		}
		if (response == null) {
			throw new AxisFault("The agent's answer holds no IntegrationServiceRequestResponse");
		}
		return parseElement(response.getFirstElement());
	}

	/**
	 * A new XStream is limited by its default security setup plus the two platform package trees,
	 * so the answer may only name XStream's standard types or classes under those packages.
	 */
	private Object parseElement(OMElement element) {
		XStream xstream = new XStream(new StaxDriver());
		// Build only the standard types and the platform's own beans from an agent's answer
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.invoqsystems.**", "com.telviro.**" });
		return xstream.fromXML(element.toString());
	}

	public void setIntegrationManagementService(IntegrationManagementService integrationManagementService) {
		this.integrationManagementService = integrationManagementService;
	}
	public IntegrationManagementService getIntegrationManagementService() {
		return integrationManagementService;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	public String getActionName() {
		return actionName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getDomainName() { return domainName; }
	public void setTokens(Map<String, Object> tokens) { this.tokens = tokens; }
	/**
	 * Creating the map here lets addToken be called before any setTokens.
	 */
	public Map<String,Object> getTokens() { if (tokens == null) { tokens = new HashMap<String,Object>(); } return tokens; }
	public void addToken(String key, String value) { getTokens().put(key, value); }
	public void setTimeout(long timeout) { this.timeout = timeout; }
	public long getTimeout() { return timeout; }
}
