package com.invoqsystems.apex.services;

import com.invoqsystems.apex.model.agent.integration.IntegrationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's IntegrationManagementService (the platform cannot be had here).
 * The platform's reads its database; this one holds the services it is given, in memory.
 */
public class IntegrationManagementService {
	private List<IntegrationService> integrationServices = new ArrayList<IntegrationService>();

	/** The configured service of that company with that name in that domain, or null. */
	public IntegrationService getIntegrationService(String company, String service, String domain) {
		for (IntegrationService candidate : integrationServices) {
			if (candidate.getCompany().equals(company) && candidate.getName().equals(service) && candidate.getDomain().equals(domain)) {
				return candidate;
			}
		}
		return null;
	}

	public void setIntegrationServices(List<IntegrationService> integrationServices) { this.integrationServices = integrationServices; }
}
