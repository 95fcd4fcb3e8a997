package com.jalvilia.rapiddeploy.orchestration.tasks.rest.redmine;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.rest.RESTCallTask;
import com.jalvilia.rapiddeploy.service.rest.IssueTrackerStatusValidator;
import com.jalvilia.rapiddeploy.service.rest.redmine.RedmineTicketStatusRetriever;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks a Redmine issue status; the API key is sent as a query parameter, so no auth header is
 * set.
 */
public class CheckRedmineTicketStatusTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(CheckRedmineTicketStatusTask.class);

    /**
     * The context type of the request. The value is "application/json".
     */
    private static final String CONTEXT_TYPE = "application/json";

    private static final String PARAMS_SPLIT_REGEX = ",";

    /**
     * REST path of an issue on a Redmine instance.
     */
    private static final String TICKET_WS_SUFFIX = "/issues/";

    /**
     * Response data format.
     */
    private static final String RESPONSE_FORMAT = "json";

    private static final String QUERY_PARAM_KEY_VALUE_SPLIT_REGEX = "=";

    /**
     * Also the required task param name, so both must stay in step.
     */
    private static final String INSTANCE_URL_PROPERTY = "redmineInstanceUrl";

    /**
     * Both the REST output param and the job param read in step 2, tying the two steps together.
     */
    private static final String TICKET_STATUS_PROPERTY = "redmineTicketStatus";

    private RESTCallTask restCallTask = null;

    private IssueTrackerStatusValidator statusValidator;

    public CheckRedmineTicketStatusTask() {
        restCallTask = new RESTCallTask();
        statusValidator = new IssueTrackerStatusValidator(new RedmineTicketStatusRetriever());

        getRequiredTaskParams().add("authKey");
        getRequiredTaskParams().add("redmineInstanceUrl");
        getRequiredTaskParams().add("issueNumber");
        getRequiredTaskParams().add("expectedStatus");
    }

    /*
     redmineInstanceUrl     = REQUIRED (String)
     authKey                = REQUIRED (String)
     issueNumber            = REQUIRED (String)
     expectedStatus         = REQUIRED (String)
     resultOutputParameter  = (String; IGNORE Env Replacement)
     logResponseBody        = (TRUE/FALSE)
     */
    @Override
    public void runTask(Map<String, Object> jobParams) throws Throwable {

        hasRequiredTaskParams();

        String resultOutputParameter = getTaskParameterAsString("resultOutputParameter");
        restCallTask.setTaskParams(prepareTaskParamsForRestCallTask());
        restCallTask.initTask(jobParams);

        /*
         * Step 1: Call WS to get Issue(ticket) json data in String format
         * Will send Req Context Type "application/json"; Resp Type set "Json"
         * Output param is json containing Ticket information
         */
        restCallTask.runTask(jobParams);

        /*
         * Step 2: parse, filter and compare json response of #step 1 using status of provided Redmine Ticket
         */
        try {
            // A failing REST call is not covered by this try, only the parse and compare.
            Boolean validationResult = statusValidator.validateIssueStatus(getJobParameter(TICKET_STATUS_PROPERTY), getTaskParameter("expectedStatus"));
            getJobParams().put(resultOutputParameter, String.valueOf(validationResult));
        } catch (Exception e) {
            if (getFailOnError()) {
                throw e;
            }
            // With fail-on-error off, an exception becomes the text "false" in the output param.
            getJobParams().put(resultOutputParameter, String.valueOf(false));
        }
        
        // Logged even when validation failed or threw and was suppressed.
        log.info("Validation of the state of requested ticket has been performed successfully");
    }

    public Map<String, Object> prepareTaskParamsForRestCallTask() {
        Map<String, Object> resourcesForRestCallTask = new HashMap<String, Object>();
        // Prepare resources
        resourcesForRestCallTask.put("restServiceURL", generateFullRestServiceUrl(getTaskParameter(INSTANCE_URL_PROPERTY), getTaskParameter("issueNumber")));
        resourcesForRestCallTask.put("restHttpMethod", "GET");
        resourcesForRestCallTask.put("connectionTimeoutSecs", Integer.valueOf(15));

        // Yields "key=<authKey>,", split on "," then "=" by RESTCallTask.
        resourcesForRestCallTask.put("queryParamsValue", generateQueryParamsValue());

        resourcesForRestCallTask.put("queryParamsSplitRegex", PARAMS_SPLIT_REGEX);
        resourcesForRestCallTask.put("queryKeyValueSplitRegex", QUERY_PARAM_KEY_VALUE_SPLIT_REGEX);
        resourcesForRestCallTask.put("requestContentType", getContextType());
        resourcesForRestCallTask.put("logResponseBody", Boolean.valueOf(getTaskParameterAsString("logResponseBody")));
        // Must match TICKET_STATUS_PROPERTY read back in runTask.
        resourcesForRestCallTask.put("responseTextOutputParam", TICKET_STATUS_PROPERTY);

        return resourcesForRestCallTask;

    }

    protected String getContextType() {
        return CONTEXT_TYPE;
    }

    protected String generateFullRestServiceUrl(String redmineInstanceUrl, String issueNumber) {

        StringBuilder restServiceUrlBuilder = new StringBuilder();

        restServiceUrlBuilder
                .append(redmineInstanceUrl)
                .append(TICKET_WS_SUFFIX)
                .append(issueNumber)
                .append(".")
                .append(RESPONSE_FORMAT);

        return restServiceUrlBuilder.toString();
    }

    /**
     * Returns the URL query param value, e.g. "key=&lt;authKey&gt;,".
     * If more than one provided add query params as NAME=VALUE pairs separated by commas.
     * @return the query params value
     */
    protected String generateQueryParamsValue() {
        StringBuffer queryParamsValue = new StringBuffer();

        queryParamsValue
                .append("key")
                .append(QUERY_PARAM_KEY_VALUE_SPLIT_REGEX)
                .append(getTaskParameterAsString("authKey"))
                .append(PARAMS_SPLIT_REGEX);

        return queryParamsValue.toString();
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // The output name must stay literal, so it is excluded from replacement.
        return Arrays.asList(new String[]{"resultOutputParameter"});
    }
}
