/*
 * Exercises IntegrationAgentService.send against a local StandInAgent. Each test fills the
 * in-memory IntegrationManagementService with one Echo service of the Lab domain, whose agents
 * point at local listeners, then checks the response code, the echoed tokens or the exception
 * thrown. The @Before method starts the agent and wires the sender to action echo, service Echo
 * and domain Lab, and the @After method stops the agent. The static helpers agentAt and
 * echoService are also imported by the tag tests.
 */
package com.telviro.integrations.infrastructure.agent.service;

import static com.telviro.integrations.infrastructure.agent.service.IntegrationServiceResponse.IntegrationServiceResponseCode.*;
import static org.junit.Assert.*;

import com.invoqsystems.apex.agent.StandInAgent;
import com.invoqsystems.apex.exceptions.TelviRoDatabaseException;
import com.invoqsystems.apex.exceptions.TelviRoNetworkException;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgent;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgentStatus;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;
import com.invoqsystems.apex.model.agent.integration.IntegrationServiceStatus;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException;
import com.sun.net.httpserver.HttpServer;
import com.telviro.integrations.infrastructure.agent.service.IntegrationServiceResponse.IntegrationServiceResponseCode;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DataRetrievalFailureException;

public class IntegrationAgentServiceTest {
	/**
	 * Both the running StandInAgent and the agents built by agentAt use this password, and
	 * StandInAgent answers a SOAP fault to any other.
	 */
	public static final String PASSWORD = "secret";
	/**
	 * No port is set, so start binds port 0 and getPort reports whichever free port the system
	 * chose.
	 */
	private StandInAgent agent = new StandInAgent();
	private IntegrationManagementService management = new IntegrationManagementService();
	private IntegrationAgentService sender = new IntegrationAgentService();

	@Before
	public void startAgent() throws Exception {
		agent.setPassword(PASSWORD);
		agent.start();
		sender.setIntegrationManagementService(management);
		sender.setActionName("echo");
		// These names must match the service built by echoService, or the management lookup finds
		// nothing.
		sender.setServiceName("Echo");
		sender.setDomainName("Lab");
	}

	@After
	public void stopAgent() {
		agent.stop();
	}

	/** An ACTIVE agent at that address, ACTIVE for the Echo service of the Lab domain. */
	public static IntegrationAgent agentAt(String address, String password) {
		IntegrationAgent agent = new IntegrationAgent();
		agent.setAddress(address);
		agent.setPassword(password);
		// The key has the domain/service form that IntegrationAgent.getStatus(domain, service)
		// looks up, and without it the agent's status for Echo would be null.
		agent.setServiceStatus(Collections.singletonMap("Lab/Echo", IntegrationServiceStatus.ACTIVE));
		return agent;
	}

	/** The Echo service of the Lab domain in the Default Company, with those agents. */
	public static IntegrationService echoService(IntegrationServiceStatus status, IntegrationAgent... agents) {
		IntegrationService service = new IntegrationService();
		service.setCompany("Default Company");
		service.setName("Echo");
		service.setDomain("Lab");
		service.setStatus(status);
		service.setAgents(Arrays.asList(agents));
		return service;
	}

	private IntegrationServiceResponse send(IntegrationAgent... agents) throws Exception {
		// This replaces the whole service list on each call, so a service from an earlier send in
		// the same test never lingers.
		management.setIntegrationServices(Collections.singletonList(echoService(IntegrationServiceStatus.ACTIVE, agents)));
		return sender.send();
	}

	private IntegrationAgent standIn(String password) {
		// This points at the running StandInAgent, and only the password decides whether the agent
		// echoes or faults.
		return agentAt("http://127.0.0.1:" + agent.getPort(), password);
	}

	@Test
	public void twoTokensAreEchoedByTheAgent() throws Exception {
		sender.addToken("region", "north");
		// An Integer goes straight into the token map beside addToken's String, so that both ways
		// of adding a token reach the agent.
		sender.getTokens().put("count", 3);
		IntegrationServiceResponse response = send(standIn(PASSWORD));
		assertEquals(SUCCESSFUL, response.getResponseCode());
		List<?> echoed = (List<?>) response.getResponse();
		// StandInAgent orders params by name through a TreeMap, so count comes before region
		// although it was added second, and its Integer 3 comes back as String.valueOf text "3".
		assertEquals(2, echoed.size());
		assertEquals("count", ((StandInAgent.Argument) echoed.get(0)).getName());
		assertEquals("3", ((StandInAgent.Argument) echoed.get(0)).getValue());
		assertEquals("region", ((StandInAgent.Argument) echoed.get(1)).getName());
		assertEquals("north", ((StandInAgent.Argument) echoed.get(1)).getValue());
	}

	@Test
	public void unusableServicesAndAgentsReturnEarly() throws Exception {
		// Nothing has been given to management yet, so the lookup finds no service.
		assertEquals(UNDEFINED_SERVICE, sender.send().getResponseCode());
		IntegrationServiceStatus[] statuses = { IntegrationServiceStatus.INACTIVE, IntegrationServiceStatus.SUSPENDED, IntegrationServiceStatus.SHUTDOWN };
		IntegrationServiceResponseCode[] codes = { INACTIVE_SERVICE, SUSPENDED_SERVICE, SERVICE_SHUTDOWN };
		// Each non-ACTIVE service status must yield its own code, paired by index across the two
		// arrays.
		for (int i = 0; i < statuses.length; i++) {
			management.setIntegrationServices(Collections.singletonList(echoService(statuses[i], standIn(PASSWORD))));
			assertEquals(codes[i], sender.send().getResponseCode());
		}
		// Each of the three agents is unusable for one reason: a stale heartbeat, an INACTIVE
		// agent status, or SUSPENDED for Lab/Echo. With none left, the expected code is NO_AGENT.
		IntegrationAgent stale = standIn(PASSWORD);
		stale.setHeartbeatStale(true);
		IntegrationAgent inactive = standIn(PASSWORD);
		inactive.setStatus(IntegrationAgentStatus.INACTIVE);
		IntegrationAgent suspendedForEcho = standIn(PASSWORD);
		suspendedForEcho.setServiceStatus(Collections.singletonMap("Lab/Echo", IntegrationServiceStatus.SUSPENDED));
		assertEquals(NO_AGENT, send(stale, inactive, suspendedForEcho).getResponseCode());
	}

	@Test
	public void aFailedAgentFailsOverToTheNext() throws Exception {
		sender.addToken("region", "north");
		Set<IntegrationServiceResponseCode> seen = EnumSet.noneOf(IntegrationServiceResponseCode.class);
		// The wrong-password agent faults and the other echoes, giving SUCCESSFUL when the good
		// agent is tried first and FAILOVER when it follows the failed one. The loop sends up to
		// 40 times until both codes appear, so the test needs the agent tried first to vary
		// between sends.
		for (int i = 0; i < 40 && seen.size() < 2; i++) {
			IntegrationServiceResponse response = send(standIn("wrong"), standIn(PASSWORD));
			seen.add(response.getResponseCode());
			// Either way, the single region token is echoed back.
			assertEquals(1, ((List<?>) response.getResponse()).size());
		}
		assertEquals(EnumSet.of(SUCCESSFUL, FAILOVER), seen);
		// With no agent accepting the password, the code is ERROR.
		assertEquals(ERROR, send(standIn("wrong"), standIn("wrong")).getResponseCode());
		assertEquals(SUCCESSFUL, send(standIn(PASSWORD)).getResponseCode());
	}

	@Test
	public void networkTimeOutAndDatabaseFailuresAreThrown() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			send(agentAt("http://127.0.0.1:" + closedPort, PASSWORD));
			fail("nothing listens there");
		} catch (TelviRoNetworkException expected) {
		}
		// This socket stays open but never accepts or answers, so the connection can complete in
		// the backlog while the reply never comes, and only the 1500 ms timeout ends the wait.
		try (ServerSocket silent = new ServerSocket(0)) {
			sender.setTimeout(1500);
			long start = System.currentTimeMillis();
			try {
				send(agentAt("http://127.0.0.1:" + silent.getLocalPort(), PASSWORD));
				fail("the listener never answers");
			} catch (TelviRoTimeOutException expected) {
				// This bounds the wait, showing that the timeout cut the call short rather than
				// letting it hang.
				assertTrue(System.currentTimeMillis() - start < 10000);
			}
		}
		// The override throws Spring's unchecked DataRetrievalFailureException, and the test
		// expects send to surface it as the checked TelviRoDatabaseException.
		sender.setIntegrationManagementService(new IntegrationManagementService() {
			public IntegrationService getIntegrationService(String company, String service, String domain) {
				throw new DataRetrievalFailureException("database down");
			}
		});
		try {
			sender.send();
			fail("the lookup failed");
		} catch (TelviRoDatabaseException expected) {
		}
	}

	@Test
	public void anAnswerNamingAClassOutsideThePlatformIsRefused() throws Exception {
		// A well-formed SOAP answer whose response element names a class outside the platform's
		// packages, served by a bare HttpServer in place of an agent.
		final byte[] answer = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><IntegrationServiceRequestResponse>"
				+ "<org.apache.commons.httpclient.NameValuePair><name>a</name><value>b</value></org.apache.commons.httpclient.NameValuePair></IntegrationServiceRequestResponse></s:Body></s:Envelope>").getBytes("UTF-8");
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		other.start();
		try {
			send(agentAt("http://127.0.0.1:" + other.getAddress().getPort(), PASSWORD));
			// The test expects the sender's XStream to reject that class with
			// ForbiddenClassException instead of building an object from it.
			fail("a NameValuePair was built from the agent's answer");
		} catch (ForbiddenClassException expected) {
		} finally {
			// The server stops with no delay whether or not the send threw.
			other.stop(0);
		}
	}
}
