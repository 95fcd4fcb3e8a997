package com.jalvilia.rapiddeploy.service.rest.redmine;

import com.jalvilia.rapiddeploy.service.rest.IssueTrackerStatusRetriever;

import org.json.JSONObject;

/**
 * Reads issue.status.name of a Redmine issue (GET /issues/{id}.json).
 */
public class RedmineTicketStatusRetriever implements IssueTrackerStatusRetriever {

	@Override
	public String retrieveStatus(String ticketJson) {
		return new JSONObject(ticketJson).getJSONObject("issue").getJSONObject("status").getString("name");
	}
}
