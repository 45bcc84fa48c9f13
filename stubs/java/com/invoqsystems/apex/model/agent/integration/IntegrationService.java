package com.invoqsystems.apex.model.agent.integration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's IntegrationService (the platform cannot be had here):
 * a service of a company in a domain, and the agents that serve it.
 */
public class IntegrationService {
	private String company;
	private String name;
	private String domain;
	private IntegrationServiceStatus status = IntegrationServiceStatus.ACTIVE;
	private List<IntegrationAgent> agents = new ArrayList<IntegrationAgent>();

	public String getCompany() { return company; }
	public void setCompany(String company) { this.company = company; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public IntegrationServiceStatus getStatus() { return status; }
	public void setStatus(IntegrationServiceStatus status) { this.status = status; }
	public List<IntegrationAgent> getAgents() { return agents; }
	public void setAgents(List<IntegrationAgent> agents) { this.agents = agents; }
}
