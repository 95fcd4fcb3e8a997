package com.jalvilia.rapiddeploy.orchestration.tasks.rest.jira;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.rest.RESTCallTask;
import com.jalvilia.rapiddeploy.service.rest.BasicAuthenticationTokenGenerator;
import com.jalvilia.rapiddeploy.service.rest.IssueTrackerStatusValidator;
import com.jalvilia.rapiddeploy.service.rest.jira.JiraTicketStatusRetriever;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to call JIRA REST service and verify ticket status.
 *
 */
public class CheckJiraTicketStatusTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(CheckJiraTicketStatusTask.class);

    /**
     * The context type of the request. The value is "application/json".
     */

    private static final String CONTEXT_TYPE = "application/json";

    private static final String KEY_VALUE_SPLIT_REGEX = ":";

    private static final String QUERY_PARAM_KEY_VALUE_SPLIT_REGEX = "=";

    private static final String PARAMS_SPLIT_REGEX = ",";

    /**
     * REST path of an issue on a JIRA instance.
     */
    private static final String TICKET_WS_SUFFIX = "/rest/api/2/issue/";

    private RESTCallTask restCallTask = null;

    private BasicAuthenticationTokenGenerator basicAuthenticationTokenGenerator;

    private IssueTrackerStatusValidator statusValidator;

    /**
     * Creates a new instance and registers the required task parameters.
     */
    public CheckJiraTicketStatusTask() {
        restCallTask = new RESTCallTask();
        basicAuthenticationTokenGenerator = new BasicAuthenticationTokenGenerator();
        statusValidator = new IssueTrackerStatusValidator(new JiraTicketStatusRetriever());

        getRequiredTaskParams().add("username");
        getRequiredTaskParams().add("password");
        getRequiredTaskParams().add("jiraInstanceUrl");
        getRequiredTaskParams().add("issueNumber");
        getRequiredTaskParams().add("expectedStatus");
    }

    @Override
    public void runTask(Map<String, Object> jobParams) throws Throwable {

        hasRequiredTaskParams();
        String resultOutputParameter = getTaskParameterAsString("resultOutputParameter");
        // The REST sub-task is configured and initialised against the same job params before it
        // runs, so its output lands where the validation step reads it.
        restCallTask.setTaskParams(prepareTaskParamsForRestCallTask());
        restCallTask.initTask(jobParams);
        /*
         * Step 1: Call WS to get Issue(ticket) json data in String format
         */
        restCallTask.runTask(jobParams);

        // Only the validation step is guarded; a failure of the REST call itself propagates
        // regardless of the fail-on-error setting.
        try {
            /*
             * Step 2: parse, filter and compare json response of #step 1 using status of provided Jira Ticket
             */
            Boolean validationResult = statusValidator.validateIssueStatus(getJobParamsAsString().get("jiraTicketStatus"), getTaskParameter("expectedStatus"));
            // The result is stored as the text "true" or "false", not as a Boolean, under the name
            // given by resultOutputParameter.
            getJobParams().put(resultOutputParameter, String.valueOf(validationResult));
        } catch (Exception e) {
            if (getFailOnError()) {
                throw e;
            }
            // With fail-on-error off, any validation exception is reported as the text "false"
            // rather than stopping the task.
            getJobParams().put(resultOutputParameter, String.valueOf(false));
        }
        
        // This is logged on both the success and the suppressed-failure paths, so it does not mean
        // the status matched.
        log.info("Validation of the state of requested ticket has been performed successfully");
    }

    /**
     * Builds the parameter map for RESTCallTask; the key names must match what that task reads.
     */
    public Map<String, Object> prepareTaskParamsForRestCallTask() {
        Map<String, Object> resourcesForRestCallTask = new HashMap<String, Object>();
        // Prepare resources
        resourcesForRestCallTask.put("restServiceURL", generateFullRestServiceUrl(getTaskParameter("jiraInstanceUrl"), getTaskParameter("issueNumber")));
        resourcesForRestCallTask.put("restHttpMethod", "GET");
        resourcesForRestCallTask.put("connectionTimeoutSecs", Integer.valueOf(15));
        // The Basic token is followed by a trailing comma so the header string splits on
        // PARAMS_SPLIT_REGEX into one key:value pair.
        resourcesForRestCallTask.put("headerParamsValue", generateHeaderAuthenticationParamValue(
                basicAuthenticationTokenGenerator.generateHeaderAuthenticationParamValue(getTaskParameter("username"),
                        getTaskParameter("password"))));

        // Headers are split first on "," into pairs and then on ":" into key and value.
        resourcesForRestCallTask.put("headerKeyValueSplitRegex", KEY_VALUE_SPLIT_REGEX);
        resourcesForRestCallTask.put("headerParamsSplitRegex", PARAMS_SPLIT_REGEX);

        // Yields "fields=status,", which limits the response to the status field.
        resourcesForRestCallTask.put("queryParamsValue", generateQueryParamsValue());

        resourcesForRestCallTask.put("queryParamsSplitRegex", PARAMS_SPLIT_REGEX);
        resourcesForRestCallTask.put("queryKeyValueSplitRegex", QUERY_PARAM_KEY_VALUE_SPLIT_REGEX);
        resourcesForRestCallTask.put("requestContentType", getContextType());
        resourcesForRestCallTask.put("logResponseBody", Boolean.valueOf(getTaskParameterAsString("logResponseBody")));
        // The response body is stored in the job param "jiraTicketStatus", which runTask reads
        // back in step 2.
        resourcesForRestCallTask.put("responseTextOutputParam", "jiraTicketStatus");
        
        return resourcesForRestCallTask;

    }

    protected String getContextType() {
        return CONTEXT_TYPE;
    }

    /**
     * Builds HTTP Header authentication param value String 
     * for use in request Header, by appending the params separator
     * to the given authentication param.
     * @param authenticationParam the authentication header param
     * @return the header params value
     */
    protected String generateHeaderAuthenticationParamValue(String authenticationParam) {
        
        // For a token "Authorization:Basic abc" this yields "Authorization:Basic abc,".
        StringBuffer headerParamsValue = new StringBuffer();
        headerParamsValue.append(authenticationParam);
        headerParamsValue.append(PARAMS_SPLIT_REGEX);
        return headerParamsValue.toString();
    }

    /**
     * Generates the full REST web-service URL, e.g.
     * "http://jira.example/rest/api/2/issue/1234"
     * @param jiraInstanceUrl for generation
     * @param issueNumber the issue to look up
     * @return a full URL to a REST service.
     */
    protected String generateFullRestServiceUrl(String jiraInstanceUrl, String issueNumber) {

        // No slash is trimmed, so an instance URL ending in "/" gives a double slash before
        // "rest".
        StringBuilder restServiceUrlBuilder = new StringBuilder();

        restServiceUrlBuilder.append(jiraInstanceUrl).append(TICKET_WS_SUFFIX).append(issueNumber);

        return restServiceUrlBuilder.toString();
    }

    /**
     * Returns the URL query param value "fields=status,".
     * If more than one provided add query params as NAME=VALUE pairs separated by commas.
     * @return the query params value
     */
    protected String generateQueryParamsValue() {
        // The trailing comma matches the params split regex used by RESTCallTask.
        StringBuffer queryParamsValue = new StringBuffer();

        queryParamsValue.append("fields").append(QUERY_PARAM_KEY_VALUE_SPLIT_REGEX).append("status").append(PARAMS_SPLIT_REGEX);

        return queryParamsValue.toString();
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // The output name must stay literal, so it is not put through variable replacement.
        return Arrays.asList(new String[]{"resultOutputParameter"});
    }
}
