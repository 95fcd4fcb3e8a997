package com.jalvilia.rapiddeploy.plugins.scm.bitbucket;

/**
 * Task which updates Bitbucket Pull Request by performing specified action on it.
 * Required parameters :
 * parameters passed to {@link AbstractBitbucketRestCallBasedTask} as well as :
 * <ul>
 * <li>"action" - which type of action should be performed on a Pull Request - it is appended
 * to the request URL as the last path segment</li>
 * <li>"pullRequestID" - id value of the pull request which will be updated</li>
 * </ul>
 */
public class UpdatePullRequestTask extends AbstractBitbucketRestCallBasedTask {
	
	
	@Override
	protected void specifyWhichTaskParametersAreRequired() {
		super.specifyWhichTaskParametersAreRequired();
		getRequiredTaskParams().add("pullRequestID");
		getRequiredTaskParams().add("action");
	}
	
	/**
	 * Updates are sent as POST; every other task here uses the default GET.
	 */
	@Override
	protected String getHTTPMethod() {
		return "POST";
	}

	/**
	 * The response body is ignored, so success depends only on RESTCallTask not throwing.
	 */
	@Override
	protected void handleRestResponse() throws Throwable {
	}

	@Override
	public String generateFullRestServiceUrl() {
		StringBuilder restServiceUrlBuilder = new StringBuilder();
		// Builds, for example, ".../repositories/team/repo/pullrequests/42/<action>", with the
		// action used as the last path segment.
		restServiceUrlBuilder
		     .append(trimURL(getTaskParameter("bitbucketInstanceUrl"))).append(REPOSITORY_WS_PATH)
		     .append(getTaskParameter("repoUser")).append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("repoName")).append(URL_PATH_SEPARATOR)
		     .append(PULL_REQUEST_WS_PATH).append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("pullRequestID")).append(URL_PATH_SEPARATOR)
		     .append(getTaskParameter("action"));
		return restServiceUrlBuilder.toString();
	}
}
