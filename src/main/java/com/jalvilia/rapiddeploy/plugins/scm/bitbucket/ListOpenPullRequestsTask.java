package com.jalvilia.rapiddeploy.plugins.scm.bitbucket;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task which queries targeted Bitbucket instance and gets list of all the open pull requests for specified repository.
 * Required parameters :
 * parameters passed to {@link AbstractBitbucketRestCallBasedTask} as well as :
 * <ul>
 * <li>"resultOutputParameter" - name of parameter which will be used to store comma separated open pull 
 * request list in format : [ID:title],[ID2:title2] etc.</li>
 * </ul>
 */
public class ListOpenPullRequestsTask extends AbstractBitbucketRestCallBasedTask {

	
	@Override
	protected void specifyWhichTaskParametersAreRequired() {
		super.specifyWhichTaskParametersAreRequired();
		getRequiredTaskParams().add("resultOutputParameter");
	}
	
	@Override
	protected String generateQueryParamsValue() {
		// Produces "state=OPEN,", with a trailing comma that matches the queryParamsSplitRegex set
		// in the base class.
		StringBuffer queryParamsValue = new StringBuffer();
		queryParamsValue.append("state").append(QUERY_PARAM_KEY_VALUE_SPLIT_REGEX)
		                .append("OPEN").append(PARAMS_SPLIT_REGEX);
		return queryParamsValue.toString();
	}
	
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("resultOutputParameter");
	}

	@Override
	protected void handleRestResponse() throws Throwable {
		String resultOutputParameter = getTaskParameterAsString("resultOutputParameter");
		
		// Only the first page of the response is read; an empty "values" array stores an empty
		// string.
		JSONObject jsonObject = new JSONObject(getRestCallResult());
		JSONArray values = jsonObject.getJSONArray("values");
		StringBuilder resultBuilder = new StringBuilder();
		for(int i = 0;i<values.length();i++) {
			if(!resultBuilder.toString().isEmpty()) {
				resultBuilder.append(PARAMS_SPLIT_REGEX);
			}
			JSONObject obj = values.getJSONObject(i);
			// Each entry looks like "[42:Fix login]". Titles that contain ':' or ',' make the
			// combined result ambiguous to split.
			resultBuilder
			     .append("[").append(obj.get("id"))
			     .append(KEY_VALUE_SPLIT_REGEX).append(obj.getString("title"))
			     .append("]");
		}
		getJobParams().put(resultOutputParameter,resultBuilder.toString());
	}

	@Override
	protected String generateFullRestServiceUrl() {
		StringBuilder restServiceUrlBuilder = new StringBuilder();
		restServiceUrlBuilder
		     .append(trimURL(getTaskParameter("bitbucketInstanceUrl"))).append(REPOSITORY_WS_PATH)
		     .append(getTaskParameter("repoUser")).append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("repoName")).append(URL_PATH_SEPARATOR)
		     .append(PULL_REQUEST_WS_PATH);
		return restServiceUrlBuilder.toString();

	}
}
