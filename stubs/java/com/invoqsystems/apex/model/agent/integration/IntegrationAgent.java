package com.invoqsystems.apex.model.agent.integration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's IntegrationAgent (the platform cannot be had here):
 * an agent's base address and password, its heartbeat state, its status and its status
 * for each service, keyed "domain/service".
 */
public class IntegrationAgent {
	private String address;
	private String password;
	private boolean heartbeatStale;
	private IntegrationAgentStatus status = IntegrationAgentStatus.ACTIVE;
	private Map<String, IntegrationServiceStatus> serviceStatus = new HashMap<String, IntegrationServiceStatus>();

	/** This agent's endpoint for the service: its base address followed by domain and service. */
	public String getUrl(String domain, String service) {
		return address + "/" + domain + "/" + service;
	}

	public IntegrationServiceStatus getStatus(String domain, String service) {
		return serviceStatus.get(domain + "/" + service);
	}

	public void setAddress(String address) { this.address = address; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public boolean isHeartbeatStale() { return heartbeatStale; }
	public void setHeartbeatStale(boolean heartbeatStale) { this.heartbeatStale = heartbeatStale; }
	public IntegrationAgentStatus getStatus() { return status; }
	public void setStatus(IntegrationAgentStatus status) { this.status = status; }
	public void setServiceStatus(Map<String, IntegrationServiceStatus> serviceStatus) { this.serviceStatus = serviceStatus; }
}
