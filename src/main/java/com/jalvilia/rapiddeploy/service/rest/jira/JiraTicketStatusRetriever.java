package com.jalvilia.rapiddeploy.service.rest.jira;

import com.jalvilia.rapiddeploy.service.rest.IssueTrackerStatusRetriever;

import org.json.JSONObject;

/**
 * Reads fields.status.name of a Jira issue (GET /rest/api/2/issue/{key}?fields=status).
 */
public class JiraTicketStatusRetriever implements IssueTrackerStatusRetriever {

	@Override
	public String retrieveStatus(String ticketJson) {
		return new JSONObject(ticketJson).getJSONObject("fields").getJSONObject("status").getString("name");
	}
}
