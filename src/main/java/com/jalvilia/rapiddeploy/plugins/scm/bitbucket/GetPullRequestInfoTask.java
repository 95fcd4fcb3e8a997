package com.jalvilia.rapiddeploy.plugins.scm.bitbucket;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Task which queries targeted Bitbucket instance and gets information about specified pull request.
 * Required parameters :
 * parameters passed to {@link AbstractBitbucketRestCallBasedTask} as well as :
 * <ul>
 * <li>"pullRequestID" - pull request ID being looked for on Bitbucket</li>
 * <li>"authorUserNameOutputParameter" - name of parameter which will be used to store username of Pull Request
 * author value which is gathered from Bitbucket</li>
 * <li>"destinationBranchOutputParameter" - name of parameter which will be used to store destination branch name
 * value which is gathered from Bitbucket</li>
 * <li>"sourceBranchOutputParameter" - name of parameter which will be used to store source branch name
 * value which is gathered from Bitbucket</li>
 * </ul>
 */
public class GetPullRequestInfoTask extends AbstractBitbucketRestCallBasedTask {

	/**
	 * The parent constructor calls this override, so these parameters are always required together
	 * with the base ones.
	 */
	@Override
	protected void specifyWhichTaskParametersAreRequired() {
		super.specifyWhichTaskParametersAreRequired();
		getRequiredTaskParams().add("pullRequestID");
		getRequiredTaskParams().add("authorUserNameOutputParameter");
		getRequiredTaskParams().add("destinationBranchOutputParameter");
		getRequiredTaskParams().add("sourceBranchOutputParameter");
	}

	@Override
	public String generateFullRestServiceUrl() {
		StringBuilder restServiceUrlBuilder = new StringBuilder();
		restServiceUrlBuilder
		     .append(trimURL(getTaskParameter("bitbucketInstanceUrl")))
		     .append(REPOSITORY_WS_PATH)
		     .append(getTaskParameter("repoUser"))
		     .append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("repoName"))
		     .append(URL_PATH_SEPARATOR)
		     .append(PULL_REQUEST_WS_PATH)
		     .append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("pullRequestID"));
		return restServiceUrlBuilder.toString();
	}

	/**
	 * These parameters hold output parameter names, so they are excluded from value replacement to
	 * keep them literal.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(
			     "authorUserNameOutputParameter",
			     "destinationBranchOutputParameter",
			     "sourceBranchOutputParameter"
			  );
	} 
	
	@Override
	protected void handleRestResponse() throws Throwable {
		String authorUserNameOutputParameter = getTaskParameterAsString("authorUserNameOutputParameter");
		String destinationBranchOutputParameter = getTaskParameterAsString("destinationBranchOutputParameter");
		String sourceBranchOutputParameter = getTaskParameterAsString("sourceBranchOutputParameter");
		
		// Any missing "author", "source.branch" or "destination.branch" object throws a
		// JSONException and fails the task.
		JSONObject jsonObject = new JSONObject(getRestCallResult());
		JSONObject authorObject = jsonObject.getJSONObject("author");
		JSONObject sourceBranchObject = jsonObject
				.getJSONObject("source")
				.getJSONObject("branch");
		JSONObject destinationBranchObject = jsonObject
				.getJSONObject("destination")
				.getJSONObject("branch");
		
		// The output parameter values are used as job parameter keys; the values are the raw JSON
		// values, not strings.
		getJobParams().put(authorUserNameOutputParameter,authorObject.get("username"));
		getJobParams().put(destinationBranchOutputParameter,destinationBranchObject.get("name"));
		getJobParams().put(sourceBranchOutputParameter,sourceBranchObject.get("name"));
	}
}
