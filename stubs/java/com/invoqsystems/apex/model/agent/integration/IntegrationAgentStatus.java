package com.invoqsystems.apex.model.agent.integration;

/**
 * Stand-in for the platform's IntegrationAgentStatus (the platform cannot be had here).
 */
public enum IntegrationAgentStatus {
	ACTIVE, INACTIVE
}
