package com.jalvilia.rapiddeploy.service.rest;

/**
 * Reads the status name of a ticket from the JSON text that an issue tracker's REST API returns.
 */
public interface IssueTrackerStatusRetriever {

	String retrieveStatus(String ticketJson);
}
