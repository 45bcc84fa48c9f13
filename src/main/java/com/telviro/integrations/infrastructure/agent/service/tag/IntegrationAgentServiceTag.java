/*
 * A JSP tag that, when its end tag is reached, takes the integration agent service stored in
 * session scope and sets it up with the tag's action, service, domain, optional company and
 * argument map. It then sends the request and stores the response in page scope under "result".
 * Send failures and unsuccessful response codes are written into the page as HTML message divs
 * rather than thrown. Only I/O errors and a missing session service become a JspTagException. The
 * reflective getValue helper caches getter methods in a map that doStartTag resets for each use of
 * the tag.
 */
package com.telviro.integrations.infrastructure.agent.service.tag;

import com.telviro.integrations.infrastructure.agent.service.IntegrationAgentService;
import com.telviro.integrations.infrastructure.agent.service.IntegrationServiceResponse;
import com.invoqsystems.apex.exceptions.TelviRoDatabaseException;
import com.invoqsystems.apex.exceptions.TelviRoException;
import com.invoqsystems.apex.exceptions.TelviRoNetworkException;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class IntegrationAgentServiceTag extends TagSupport {
    static final long serialVersionUID = 0L;
    /**
     * action, service and domain must all be set for doEndTag to send anything; company is
     * optional and only applied when non-null.
     */
    private String action, service, domain, company;
    /**
     * Created on first access by getArguments, so the service always receives a map, empty when no
     * arguments were set.
     */
    private Map<String, Object> arguments;
    /**
     * Keyed only by getter name such as "getName", not by the object's class, so within one tag
     * use the same name maps to the first method found.
     */
    private Map<String, Method> methodMap = new HashMap<String, Method>();

    public IntegrationAgentServiceTag() {
        super();
    }
    
    /**
     * Reset the cached getter methods and include the tag body.
     */
    @Override
    public int doStartTag() {
        // A fresh cache per start tag means a reused tag instance cannot carry getters over from
        // an earlier use.
        methodMap = new HashMap<String, Method>();
        return EVAL_BODY_INCLUDE;
    }
    
    /**
     * Send the request to the integration agent and make the response available via page-scoped result attribute
     *
     * @throws JspTagException
     */
    @Override
    public int doEndTag() throws JspTagException {
    	
    	// With any required attribute missing, the tag ends silently and no "result" attribute is
    	// set.
    	if (action == null || service == null || domain == null) {
    		return EVAL_PAGE;
    	} else {
            IntegrationAgentService integrationService = (IntegrationAgentService) pageContext.getAttribute(IntegrationAgentService.INTEGRATION_AGENT_SERVICE, PageContext.SESSION_SCOPE);
            // Spring's getRequired variant throws IllegalStateException when no web application
            // context is registered; this lookup runs before the session service is checked.
            WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(pageContext.getServletContext());
            IntegrationManagementService integrationManagementService = (IntegrationManagementService) wac.getBean("webIntegrationManagementService");
            if (integrationService != null) {
            	integrationService.setIntegrationManagementService(integrationManagementService);
                integrationService.setActionName(action);
                integrationService.setServiceName(service);
                integrationService.setDomainName(domain);
                if (company != null) {
                    integrationService.setCompanyName(company);
                }
                
                // The map itself is handed over, so entries added to it later through getArguments
                // are the same object the service holds.
                integrationService.setTokens(getArguments());
                try {
                    // The attribute is set even when an error message was written, holding either
                    // the returned response or the placeholder from getResult.
                    pageContext.setAttribute("result", getResult(integrationService));
                } catch (IOException e) {
                    throw new JspTagException(e);
                }
                
                return EVAL_PAGE;
            }
            
            // Reached only when the session holds no service under the agent's attribute name.
            throw new JspTagException("Unauthorized access.  Unable to find SubscriptionIntegrationService to submit request.");
        }
    }
    
    /**
     * Get response from the integration agent
     *
     * @throws IOException
     */
    private IntegrationServiceResponse getResult(IntegrationAgentService integrationService) throws IOException {
        JspWriter out = pageContext.getOut();
        // Placeholder built with null, returned as the result when send throws one of the TelviRo
        // exceptions caught below.
        IntegrationServiceResponse response = new IntegrationServiceResponse(null);
        try {
            response = integrationService.send();
            // Runs only when send returned normally, so a response that came back with an error
            // code still gets a message.
            checkResponse(response);
        } catch (TelviRoDatabaseException e) {
            out.write("<div class=\"msg-error\">Unable to connect to the database</div>");
        } catch (TelviRoNetworkException e) {
            out.write("<div class=\"msg-error\">Network failure</div>");
        } catch (TelviRoTimeOutException e) {
            out.write("<div class=\"msg-error\">Network time out</div>");
        } catch (TelviRoException e) {
            // Catches TelviRoException and any of its subtypes not caught by the branches above.
            out.write("<div class=\"msg-error\">Unable to form the request</div>");
        }
        return response;
    }

    /**
     * Write a message for any unsuccessful response code of the integration agent
     *
     * @throws IOException
     */
    private void checkResponse(IntegrationServiceResponse response) throws IOException {
        JspWriter out = pageContext.getOut();
        // Each listed code writes exactly one message; a SUCCESSFUL code writes nothing.
        if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.UNAUTHORIZED) {
        	out.write("<div class=\"msg-error\">Unauthorized</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.UNDEFINED_SERVICE) {
        	out.write("<div class=\"msg-warning\">Undefined service</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.INACTIVE_SERVICE) {
        	out.write("<div class=\"msg-warning\">Inactive service</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.SUSPENDED_SERVICE) {
        	out.write("<div class=\"msg-error\">Suspended service</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.SERVICE_SHUTDOWN) {
        	out.write("<div class=\"msg-error\">Service shutdown</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.NO_AGENT) {
        	out.write("<div class=\"msg-error\">No agent</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.FAILOVER) {
        	out.write("<div class=\"msg-error\">Failover</div>");
        } else if (response.getResponseCode() == IntegrationServiceResponse.IntegrationServiceResponseCode.ERROR) {
        	out.write("<div class=\"msg-error\">Error</div>");
        } else if (response.getResponse() == null && response.getResponseCode() != IntegrationServiceResponse.IntegrationServiceResponseCode.SUCCESSFUL) {
        	out.write("<div class=\"msg-error\">Unknown Server Error</div>");
        }
    }
    
    /**
     * Get value method
     *
     * @throws JspTagException
     */
    protected Object getValue(Object obj, String propertyName) throws JspTagException {
        Object value = null;
        try {
            // For propertyName "domain" this builds "getDomain".
            String methodName = "get" + convertProperty(propertyName);
            Method method = methodMap.get(methodName);
            if (method == null) {
                // getMethod finds only public methods, and here only ones with no parameters; a
                // missing getter surfaces as a JspTagException.
                method = obj.getClass().getMethod(methodName, new Class[0]);
                methodMap.put(methodName, method);
            }
            value = method.invoke(obj, new Object[0]);
        } catch (NoSuchMethodException e) {
            throw new JspTagException(e);
        } catch (IllegalAccessException e) {
            throw new JspTagException(e);
        } catch (InvocationTargetException e) {
            throw new JspTagException(e);
        }
        return value;
    }
    
    /**
     * Converting a property
     *
     * @param propertyName
     */
    protected String convertProperty(String propertyName) {
    	// Upper-cases only the first character, e.g. "companyName" becomes "CompanyName"; an empty
    	// name makes substring throw and a null name throws NullPointerException.
    	String first = propertyName.substring(0,1).toUpperCase();
    	return first + propertyName.substring(1);
    }
    
    /**
     * Getters and Setters
     *
     * @param action, service, domain, company
     */
    public void setAction(String action) { this.action = action; }
    public void setService(String service) { this.service = service; }
    public void setDomain(String domain) { this.domain = domain; }
    public void setCompany(String company) { this.company = company; }
    public void setArguments(Map<String, Object> arguments) { this.arguments = arguments; }
    public Map<String, Object> getArguments() {
    	// Lazily created so callers can add entries even when no arguments attribute was set.
    	if (arguments == null) {
    		arguments = new HashMap<String, Object>();
    	}
    	return arguments;
    }
}
