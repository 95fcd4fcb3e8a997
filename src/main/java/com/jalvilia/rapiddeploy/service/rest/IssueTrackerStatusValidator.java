package com.jalvilia.rapiddeploy.service.rest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compares the status of a ticket, read from the tracker's JSON answer, with the expected status
 * (case is ignored). A JSON text without a status fails with the parser's exception.
 */
public class IssueTrackerStatusValidator {

	private static final Log log = LogFactory.getLog(IssueTrackerStatusValidator.class);

	private final IssueTrackerStatusRetriever retriever;

	public IssueTrackerStatusValidator(IssueTrackerStatusRetriever retriever) {
		this.retriever = retriever;
	}

	public Boolean validateIssueStatus(String ticketJson, String expectedStatus) {
		String status = retriever.retrieveStatus(ticketJson);
		log.info("Ticket status is [" + status + "], expected [" + expectedStatus + "]");
		return Boolean.valueOf(status.equalsIgnoreCase(expectedStatus));
	}
}
