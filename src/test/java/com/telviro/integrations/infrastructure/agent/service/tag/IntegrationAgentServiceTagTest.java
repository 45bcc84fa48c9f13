/*
 * Drives the three integration-agent JSP tags through their tag lifecycle against a
 * MockPageContext. Its servlet context holds a Spring root context with the in-memory management
 * service registered as webIntegrationManagementService, and its session holds the
 * IntegrationAgentService the tags send through. The run helper plays the page: it sets action,
 * service and domain, starts the tag, feeds one ArgumentTag per name, type and body triple, then
 * ends the tag. The tests then read the result page attribute, the written output, the session
 * service's tokens, or the options handed to a parent Select.
 */
package com.telviro.integrations.infrastructure.agent.service.tag;

import static com.telviro.integrations.infrastructure.agent.service.IntegrationAgentServiceTest.*;
import static org.junit.Assert.*;

import com.invoqsystems.apex.agent.StandInAgent;
import com.invoqsystems.apex.model.agent.integration.IntegrationServiceStatus;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.telviro.integrations.infrastructure.agent.service.IntegrationAgentService;
import com.telviro.integrations.infrastructure.agent.service.IntegrationServiceResponse;
import com.telviro.integrations.infrastructure.interfaces.OptionContainer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class IntegrationAgentServiceTagTest {
	/**
	 * These are name, type and body triples for run: untyped arguments a to d carrying Porto,
	 * Faro, Lisbon and Porto. StandInAgent echoes them ordered by name, so results keep that order
	 * and hold Porto twice.
	 */
	private static final String[] CITIES = { "a", null, "Porto", "b", null, "Faro", "c", null, "Lisbon", "d", null, "Porto" };
	private StandInAgent agent = new StandInAgent();
	private IntegrationManagementService management = new IntegrationManagementService();
	private MockPageContext page;
	/**
	 * This service sits in session scope under INTEGRATION_AGENT_SERVICE, so a test can read the
	 * tokens a tag placed on it.
	 */
	private IntegrationAgentService sessionService = new IntegrationAgentService();

	@Before
	public void startAgent() throws Exception {
		agent.setPassword(PASSWORD);
		agent.start();
		useAgentAt("http://127.0.0.1:" + agent.getPort());
		StaticWebApplicationContext root = new StaticWebApplicationContext();
		root.getBeanFactory().registerSingleton("webIntegrationManagementService", management);
		MockServletContext servletContext = new MockServletContext();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		page = new MockPageContext(servletContext);
		// Removing this session attribute in failuresWriteTheirMessages is what makes the tag
		// throw JspTagException.
		page.setAttribute(IntegrationAgentService.INTEGRATION_AGENT_SERVICE, sessionService, PageContext.SESSION_SCOPE);
	}

	@After
	public void stopAgent() {
		agent.stop();
	}

	private void useAgentAt(String address) {
		management.setIntegrationServices(Collections.singletonList(echoService(IntegrationServiceStatus.ACTIVE, agentAt(address, PASSWORD))));
	}

	/** Runs the tag through its lifecycle, with an argument tag for each name, type and body given. */
	private void run(IntegrationAgentServiceTag tag, String service, String... arguments) throws Exception {
		tag.setPageContext(page);
		tag.setAction("echo");
		tag.setService(service);
		tag.setDomain("Lab");
		tag.doStartTag();
		// The loop steps by three, so arguments.length must be a multiple of three, or arguments[i
		// + 2] runs past the array's end.
		for (int i = 0; i < arguments.length; i += 3) {
			ArgumentTag argument = new ArgumentTag();
			argument.setPageContext(page);
			argument.setParent(tag);
			argument.setName(arguments[i]);
			argument.setType(arguments[i + 1]);
			argument.doStartTag();
			// The body content is set between doStartTag and doAfterBody, in the order a container
			// would use.
			argument.setBodyContent(new MockBodyContent(arguments[i + 2], page.getOut()));
			argument.doAfterBody();
			argument.doEndTag();
		}
		tag.doEndTag();
	}

	private String output() throws Exception {
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}

	private List<String> resultValues() {
		List<String> values = new ArrayList<String>();
		// This assumes result holds the echoed list, which is why
		// serviceTagSendsTypedArgumentsAndSetsTheResult swaps the response for its list before
		// calling it.
		for (Object item : (List<?>) page.getAttribute("result")) {
			values.add(((StandInAgent.Argument) item).getValue());
		}
		return values;
	}

	@Test
	public void serviceTagSendsTypedArgumentsAndSetsTheResult() throws Exception {
		// A null type leaves Lisbon a String, while int, float and boolean must arrive in the
		// tokens as Integer 3, Float 1.5f and Boolean true.
		run(new IntegrationAgentServiceTag(), "Echo", "city", null, "Lisbon", "count", "int", "3", "ratio", "float", "1.5", "urgent", "boolean", "true");
		IntegrationServiceResponse response = (IntegrationServiceResponse) page.getAttribute("result");
		assertEquals(IntegrationServiceResponse.IntegrationServiceResponseCode.SUCCESSFUL, response.getResponseCode());
		Map<String, Object> sent = new HashMap<String, Object>();
		sent.put("city", "Lisbon");
		sent.put("count", 3);
		sent.put("ratio", 1.5f);
		sent.put("urgent", true);
		// Map equality compares values by equals, so a Double 1.5 in place of the Float would fail
		// the check.
		assertEquals(sent, sessionService.getTokens());
		page.setAttribute("result", response.getResponse());
		// The echo comes back ordered by name (city, count, ratio, urgent), with each value turned
		// back into text.
		assertEquals(Arrays.asList("Lisbon", "3", "1.5", "true"), resultValues());
		// A successful send writes nothing to the page.
		assertEquals("", output());
	}

	@Test
	public void failuresWriteTheirMessages() throws Exception {
		// An unknown service writes a warning div instead of throwing.
		run(new IntegrationAgentServiceTag(), "Unknown");
		assertEquals("<div class=\"msg-warning\">Undefined service</div>", output());
		try (ServerSocket socket = new ServerSocket(0)) {
			useAgentAt("http://127.0.0.1:" + socket.getLocalPort());
		}
		run(new IntegrationAgentServiceTag(), "Echo");
		// The check uses endsWith because the first run's warning is still in the same response.
		assertTrue(output().endsWith("<div class=\"msg-error\">Network failure</div>"));
		page.removeAttribute(IntegrationAgentService.INTEGRATION_AGENT_SERVICE, PageContext.SESSION_SCOPE);
		try {
			run(new IntegrationAgentServiceTag(), "Echo");
			fail("no integrationAgentService in the session");
		} catch (JspTagException expected) {
		}
	}

	@Test
	public void filteredTagKeepsTheItemsThatPassEachOperator() throws Exception {
		// The operators are given in mixed case. The expected lists show STARTS WITH p and
		// contains IS matching case-insensitively, ends with O matching Porto, Faro, Porto, and
		// matches faro matching only Faro.
		String[][] filters = { { "STARTS WITH", "p" }, { "ends with", "O" }, { "matches", "faro" }, { "contains", "IS" } };
		String[][] expected = { { "Porto", "Porto" }, { "Porto", "Faro", "Porto" }, { "Faro" }, { "Lisbon" } };
		for (int i = 0; i < filters.length; i++) {
			IntegrationAgentServiceFilteredTag tag = new IntegrationAgentServiceFilteredTag();
			tag.setValueField("value");
			tag.setFilterOperator(filters[i][0]);
			tag.setFilterValue(filters[i][1]);
			run(tag, "Echo", CITIES);
			assertEquals(filters[i][0], Arrays.asList(expected[i]), resultValues());
		}
		// With no filter set and an unknown service, the result is an empty list rather than null.
		run(new IntegrationAgentServiceFilteredTag(), "Unknown");
		assertEquals(Collections.EMPTY_LIST, page.getAttribute("result"));
	}

	@Test
	public void optionTagWritesSortedDistinctOptionsOrHandsThemToItsParent() throws Exception {
		IntegrationAgentServiceOptionTag tag = new IntegrationAgentServiceOptionTag();
		tag.setKeyField("value");
		tag.setValueField("value");
		// The selected value is lisbon in lower case, yet it still selects Lisbon.
		tag.setSelectedValue("lisbon");
		run(tag, "Echo", CITIES);
		// Duplicates drop out, so Porto appears once, and the options sort by their visible text,
		// the field JspOption.compareTo compares.
		String options = "<option value=\"Faro\">Faro</option>\n<option value=\"Lisbon\" selected=\"selected\">Lisbon</option>\n<option value=\"Porto\">Porto</option>\n";
		// Line endings are normalised so the comparison holds for either separator.
		assertEquals(options, output().replace("\r\n", "\n"));

		Select select = new Select();
		tag.setParent(select);
		tag.setAddToParent(true);
		tag.setId("City");
		run(tag, "Echo", CITIES);
		// The output is unchanged from the first run: with addToParent set, the tag writes nothing
		// more and hands its options to Select.
		assertEquals(options, output().replace("\r\n", "\n"));
		// The id City is stored under city in lower case, and List.toString prints the same three
		// options in order.
		assertEquals("[" + options.trim().replace("\n", ", ") + "]", select.getOptionMap().get("city").toString());

		// With doNotRun set, the tag sends nothing and sets no result attribute.
		tag.setDoNotRun(true);
		page.removeAttribute("result");
		run(tag, "Echo", CITIES);
		assertNull(page.getAttribute("result"));
	}

	/** A parent tag that takes the options, as a page's own select tag would. */
	private static class Select extends TagSupport implements OptionContainer {
		private Map<String, List<JspOption>> optionMap = new HashMap<String, List<JspOption>>();

		public Map<String, List<JspOption>> getOptionMap() { return optionMap; }
	}
}
