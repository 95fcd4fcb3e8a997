package com.jalvilia.rapiddeploy.plugins.scm.bitbucket;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task which queries targeted Bitbucket instance and gets information about branches in specified repository.
 * Required parameters :
 * parameters passed to {@link AbstractBitbucketRestCallBasedTask} as well as :
 * <ul>
 * <li>"resultOutputParameter" - name of parameter which will be used to store comma separated branch 
 * list</li>
 * </ul>
 */
public class ListBranchesTask extends AbstractBitbucketRestCallBasedTask {

	@Override
	protected void specifyWhichTaskParametersAreRequired() {
		super.specifyWhichTaskParametersAreRequired();
		getRequiredTaskParams().add("resultOutputParameter");
	}

	@Override
	public String generateFullRestServiceUrl() {
		StringBuilder restServiceUrlBuilder = new StringBuilder();
		restServiceUrlBuilder
		     .append(trimURL(getTaskParameter("bitbucketInstanceUrl"))).append(REPOSITORY_WS_PATH)
		     .append(getTaskParameter("repoUser")).append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("repoName")).append(URL_PATH_SEPARATOR)
		     .append(BRANCHES_WS_PATH);
		return restServiceUrlBuilder.toString();
	}

	/**
	 * The parameter holds an output name, so it is kept out of value replacement.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("resultOutputParameter");
	}

	@Override
	protected void handleRestResponse() throws Throwable {
		String resultOutputParameter = getTaskParameterAsString("resultOutputParameter");
		
		// Only the "values" array of this single response is read, so branches on other result
		// pages are not included.
		JSONObject jsonObject = new JSONObject(getRestCallResult());
		JSONArray values = jsonObject.getJSONArray("values");
		StringBuilder resultBuilder = new StringBuilder();
		for(int i = 0;i<values.length();i++) {
			// A comma is added before every entry except the first, for example "main,dev". If
			// "values" is empty, an empty string is stored.
			if(!resultBuilder.toString().isEmpty()) {
				resultBuilder.append(",");
			}
			JSONObject obj = values.getJSONObject(i);
			resultBuilder.append(obj.getString("name"));
		}
		getJobParams().put(resultOutputParameter,resultBuilder.toString());
	}
}
