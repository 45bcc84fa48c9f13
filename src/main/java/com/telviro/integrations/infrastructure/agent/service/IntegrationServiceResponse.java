/*
 * Carries the outcome of a send: a response code and, for SUCCESSFUL and FAILOVER, the object
 * parsed from the agent's answer; the code-only constructor leaves that object null.
 */
package com.telviro.integrations.infrastructure.agent.service;

public class IntegrationServiceResponse {
	private IntegrationServiceResponseCode responseCode;
	private Object response;

	public enum IntegrationServiceResponseCode {
		UNAUTHORIZED,
		UNDEFINED_SERVICE,
		INACTIVE_SERVICE,
		SUSPENDED_SERVICE,
		SERVICE_SHUTDOWN,
		NO_AGENT,
		FAILOVER,
		ERROR,
		SUCCESSFUL;

		public String toString() { return this.getName(); }

		public String getName() { return this.name(); }
	}

	public IntegrationServiceResponse(Object response, IntegrationServiceResponseCode responseCode) {
		this.response = response;
		this.responseCode = responseCode;
	}

	public IntegrationServiceResponse(IntegrationServiceResponseCode responseCode) {
		this.response = null;
		this.responseCode = responseCode;
	}

	public IntegrationServiceResponseCode getResponseCode() { return responseCode; }
	public Object getResponse() { return response; }
}
