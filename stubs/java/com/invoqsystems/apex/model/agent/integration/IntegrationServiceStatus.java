package com.invoqsystems.apex.model.agent.integration;

/**
 * Stand-in for the platform's IntegrationServiceStatus (the platform cannot be had here).
 */
public enum IntegrationServiceStatus {
	ACTIVE, INACTIVE, SUSPENDED, SHUTDOWN
}
