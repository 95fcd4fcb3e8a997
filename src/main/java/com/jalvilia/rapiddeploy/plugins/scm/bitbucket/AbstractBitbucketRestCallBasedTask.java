package com.jalvilia.rapiddeploy.plugins.scm.bitbucket;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.rest.RESTCallTask;
import com.jalvilia.rapiddeploy.service.rest.BasicAuthenticationTokenGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class which allows implementation of RestCall based tasks calling Bitbucket web services.
 * It prepares necessary structures and objects and requires below mandatory task parameters :
 * <ul>
 * <li>"bitbucketInstanceUrl" - URL of the bitbucket instance</li>
 * <li>"repoUser" - users who own the repository</li>
 * <li>"repoName" - name of required repository</li>
 * <li>"username" - name of user who will be used for authentication</li>
 * <li>"password" - password of user used for authentication</li>
 * </ul>
 */
public abstract class AbstractBitbucketRestCallBasedTask extends AbstractDeploymentTask {
	
	protected static final String CONTEXT_TYPE = "application/json";
	
	protected static final String KEY_VALUE_SPLIT_REGEX = ":";
	
	protected static final String QUERY_PARAM_KEY_VALUE_SPLIT_REGEX = "=";
	
	protected static final String PARAMS_SPLIT_REGEX = ",";
	
	protected static final String REPOSITORY_WS_PATH = "/repositories/";
	
	protected static final String PULL_REQUEST_WS_PATH = "pullrequests";
	
	protected static final String BRANCHES_WS_PATH = "refs/branches";  
	
	protected static final String URL_PATH_SEPARATOR = "/";
	
	private RESTCallTask restCallTask = null;
	
	private BasicAuthenticationTokenGenerator basicAuthenticationTokenGenerator;

	private String restCallResult;
	
	
	/**
	 * The constructor registers the required parameters, so overrides of
	 * specifyWhichTaskParametersAreRequired run before subclass fields are initialised and must
	 * not depend on them.
	 */
	public AbstractBitbucketRestCallBasedTask() {
		super();
		restCallTask = new RESTCallTask();
		basicAuthenticationTokenGenerator = new BasicAuthenticationTokenGenerator();
		specifyWhichTaskParametersAreRequired();
	}

	protected void specifyWhichTaskParametersAreRequired() {
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
		getRequiredTaskParams().add("bitbucketInstanceUrl");
		getRequiredTaskParams().add("repoUser");
		getRequiredTaskParams().add("repoName");
	}


	/**
	 * Order matters: task params must be set before initTask, and the response is read only after
	 * runTask has stored it under "bitbucketPR".
	 */
	public void runTask(Map<String, Object> jobParams) throws Throwable {
		restCallTask.setTaskParams(prepareTaskParamsForRestCallTask());
		restCallTask.initTask(jobParams);
		restCallTask.runTask(jobParams);
		// This key must match "responseTextOutputParam" below; if they differ, the result is null
		// and the subclass JSON parsing fails.
		setRestCallResult(getJobParamsAsString().get("bitbucketPR"));
		handleRestResponse();
	}

	/**
	 * Handles Rest service response - extracts required values from json and puts them into 
	 * <code>jobParams</code>.
	 * 
	 * @throws Throwable
	 */
	protected abstract void handleRestResponse() throws Throwable;

	/**
	 * Prepares task params for new RestCallTask object.
	 * 
	 * @return - Map&lt;String, Object&gt;
	 */
	protected Map<String, Object> prepareTaskParamsForRestCallTask() {
		// The split values given here must agree with the separators used in the header and query
		// strings built by this class and its subclasses.
		Map<String,Object> taskParamsForRestCallTask = new HashMap<String,Object>();
		taskParamsForRestCallTask.put("restServiceURL",generateFullRestServiceUrl());
		taskParamsForRestCallTask.put("restHttpMethod",getHTTPMethod());
		// A fixed 15 second connection timeout applies to every Bitbucket call made by these
		// tasks.
		taskParamsForRestCallTask.put("connectionTimeoutSecs",15);
		// The username and password are turned into a basic authentication header value, and a
		// trailing comma is then appended so the header list can be parsed.
		taskParamsForRestCallTask.put("headerParamsValue", generateHeaderAuthenticationParamValue(
				basicAuthenticationTokenGenerator.generateHeaderAuthenticationParamValue(getTaskParameter("username"), getTaskParameter("password"))
				));
		// These literals duplicate KEY_VALUE_SPLIT_REGEX and PARAMS_SPLIT_REGEX, so a change to
		// either constant must also be made here.
		taskParamsForRestCallTask.put("headerKeyValueSplitRegex",":");
		taskParamsForRestCallTask.put("headerParamsSplitRegex",",");
		taskParamsForRestCallTask.put("queryParamsValue",generateQueryParamsValue());
		// These literals duplicate PARAMS_SPLIT_REGEX and QUERY_PARAM_KEY_VALUE_SPLIT_REGEX.
		taskParamsForRestCallTask.put("queryParamsSplitRegex",",");
		taskParamsForRestCallTask.put("queryKeyValueSplitRegex","=");
		taskParamsForRestCallTask.put("requestContentType",getContextType());
		taskParamsForRestCallTask.put("logResponseBody",true);
		taskParamsForRestCallTask.put("responseTextOutputParam","bitbucketPR");
		return taskParamsForRestCallTask;
	}

	/**
	 * Returns Web Services content type, default type is "application/json" which 
	 * is used by numerous tasks
	 * and thus - shouldn't be re-implemented in child classes unless necessary.
	 * 
	 * @return - basic web services context type
	 */
	protected String getContextType() {
		return CONTEXT_TYPE;
	}
	
	/**
	 * Returns http method which should be used to call RestService - GET by default.
	 * 
	 * @return - <code>String</code> representing http method
	 */
	protected String getHTTPMethod() {
		return "GET";
	}

	/**
     * Prepares a string which can be used in {@link RESTCallTask} for authentication of various Bitbucket
     * services calls.
     */
    protected String generateHeaderAuthenticationParamValue(String authenticationParam) {
        // Gives "<authValue>," so that each header entry is terminated by the params separator.
        StringBuffer headerParamsValue = new StringBuffer();
        headerParamsValue.append(authenticationParam);
        // added for parsing of values in RestCallTask 
        headerParamsValue.append(PARAMS_SPLIT_REGEX);
        return headerParamsValue.toString();
    }

	/**
	 * Generates full REST service URL for further processing in {@link RESTCallTask}.
	 * 
	 * @return - <code>String</code> representing Rest Service URL
	 */
	protected abstract String generateFullRestServiceUrl();

	/**
	 * Generates Http query params string value which is ready for {@link RESTCallTask} - 
	 * this method is used to add query params to url, 
	 * e.g. users can add query parameter in following way :
	 * user_id=123,&lt;another_param&gt;=&lt;value&gt; or things like state=OPEN etc.
	 * 
	 * @return - Http query params ready for {@link RESTCallTask}
	 */
	protected String generateQueryParamsValue() {
		// By default no query parameters are sent; subclasses return entries such as
		// "state=OPEN,".
		return new String();
	}

	/**
	 * Accepts URL string and if it is necessary - removes "/" from end of the URL -
	 * as currently constructed URLs don't expect any characters at the end.
	 * 
	 * @param url
	 *      <code>String</code> representing URL which should be trimmed
	 * @return trimmed url
	 */
	protected static String trimURL(String url) {
		if(url.endsWith("/")) {
			url = url.substring(0, url.length()-1);
		}
		return url;
	}

	public void setRestCallResult(String restCallResult) {
		this.restCallResult = restCallResult;
	}

	public String getRestCallResult() {
		return restCallResult;
	}
}
