/*
 * Maps a RestCallStepAction to and from PluginData fields for a REST call step. These fields cover
 * the service URL, HTTP method, content type, expected responses, retry and polling settings, and
 * three key/value parameter lists. Scalar fields map one-to-one by the key constants. The header,
 * query and post lists pass through setEntries and getParams, which convert between
 * RestServiceParam and DynamicEntry and log a JSONException instead of throwing it. validateAction
 * checks required values and ranges on the converted action.
 */
package com.jalvilia.rapiddeploy.plugins.step.restcall;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.RestCallStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.RestServiceParam;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicEntry;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

public class RestCallPipelineStep extends AbstractPipelineStepHandler<RestCallStepAction> {
	/**
	 * Keys compared with DynamicField.getFieldKey(); a field whose key matches none of these is
	 * left untouched in both conversions.
	 */
	private static final String POST_PARAMS = "postParams";
	private static final String QUERY_PARAMS = "queryParams";
	private static final String HEADER_PARAMS = "headerParams";
	private static final String POLLING_INTERVAL_MODE = "pollingIntervalMode";
	private static final String POLLING_INTERVAL = "pollingInterval";
	private static final String NUMBER_OF_TRIES = "numberOfTries";
	private static final String EXPECTED_SKIP_RESPONSE = "expectedSkipResponse";
	private static final String EXPECTED_FAILURE_RESPONSE = "expectedFailureResponse";
	private static final String EXPECTED_RESPONSE = "expectedResponse";
	private static final String REQUEST_CONTENT_TYPE = "requestContentType";
	private static final String REST_HTTP_METHOD = "restHttpMethod";
	private static final String REST_SERVICE_URL = "restServiceUrl";
	
	private static final String PLUGIN_NAME = "Rest Call Step";
	private static final String SHORT_NAME = "Rest";
	
	private static final long serialVersionUID = 2552404060819155604L;
	
	/**
	 * Used only by setEntries and getParams to record a JSONException.
	 */
	private static final Log log = LogFactory.getLog(RestCallPipelineStep.class);
	
	@Override
	public String getPluginName() {
		return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
	}

	@Override
	public String getShortName() {
		return SHORT_NAME;
	}

	@Override
	public String getShortInfo(AbstractStepAction stepAction) {
		StringBuilder sb = new StringBuilder(PLUGIN_NAME);
		
		if(stepAction instanceof RestCallStepAction) {
			RestCallStepAction restCallStepAction = (RestCallStepAction) stepAction;
			if(StringUtils.isNotBlank(restCallStepAction.getRestServiceUrl())) {
				sb.append("\nURL: ").append(restCallStepAction.getRestServiceUrl());
			}
			
			if(StringUtils.isNotBlank(restCallStepAction.getRestHttpMethod())) {
				sb.append("\nMethod: ").append(restCallStepAction.getRestHttpMethod());
			}
		}
		
		return sb.toString();	
	}

	@Override
	public boolean isPluginType(AbstractStepAction stepAction) {
		if(stepAction instanceof RestCallStepAction) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
		// init() runs before the template is read; the returned object is the DeepCopy.copy
		// result, filled from the action. Blank or null scalar values leave the template's value
		// in place.
		init();
		PluginData pluginData = DeepCopy.copy(getPluginData());
		
		if(pluginData != null) {
			for(DynamicField dynamicField : pluginData.getFields()) {
				
				if(stepAction instanceof RestCallStepAction) {
					RestCallStepAction restCallStepAction = (RestCallStepAction) stepAction;
					if(dynamicField.getFieldKey().equals(REST_SERVICE_URL) && StringUtils.isNotBlank(restCallStepAction.getRestServiceUrl())) {
						dynamicField.setFieldValue(restCallStepAction.getRestServiceUrl());
					} else if(dynamicField.getFieldKey().equals(REST_HTTP_METHOD) && StringUtils.isNotBlank(restCallStepAction.getRestHttpMethod())) {
						dynamicField.setFieldValue(restCallStepAction.getRestHttpMethod());
					} else if(dynamicField.getFieldKey().equals(REQUEST_CONTENT_TYPE) && StringUtils.isNotBlank(restCallStepAction.getRequestContentType())) {
						dynamicField.setFieldValue(restCallStepAction.getRequestContentType());
					}  else if(dynamicField.getFieldKey().equals(EXPECTED_RESPONSE) && StringUtils.isNotBlank(restCallStepAction.getExpectedResponse())) {
						dynamicField.setFieldValue(restCallStepAction.getExpectedResponse());
					} else if(dynamicField.getFieldKey().equals(EXPECTED_FAILURE_RESPONSE) && StringUtils.isNotBlank(restCallStepAction.getExpectedFailureResponse())) {
						dynamicField.setFieldValue(restCallStepAction.getExpectedFailureResponse());
					} else if(dynamicField.getFieldKey().equals(EXPECTED_SKIP_RESPONSE) && StringUtils.isNotBlank(restCallStepAction.getExpectedSkipResponse())) {
						dynamicField.setFieldValue(restCallStepAction.getExpectedSkipResponse());
					} else if(dynamicField.getFieldKey().equals(NUMBER_OF_TRIES) && restCallStepAction.getNumberOfTries() != null) {
						dynamicField.setFieldValue(restCallStepAction.getNumberOfTries().toString());
					} else if(dynamicField.getFieldKey().equals(POLLING_INTERVAL) && restCallStepAction.getPollingInterval() != null) {
						dynamicField.setFieldValue(restCallStepAction.getPollingInterval().toString());
					} else if(dynamicField.getFieldKey().equals(POLLING_INTERVAL_MODE) && StringUtils.isNotBlank(restCallStepAction.getPollingIntervalMode())) {
						dynamicField.setFieldValue(restCallStepAction.getPollingIntervalMode());
					} else if(dynamicField.getFieldKey().equals(HEADER_PARAMS)) {
						setEntries(dynamicField, restCallStepAction.getHeaderParams());
					} else if(dynamicField.getFieldKey().equals(QUERY_PARAMS)) {
						setEntries(dynamicField, restCallStepAction.getQueryParams());
					} else if(dynamicField.getFieldKey().equals(POST_PARAMS)) {
						setEntries(dynamicField, restCallStepAction.getPostParams());
					}
				}
			}
		}
		
		return pluginData;
	}

	@Override
	public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
		// Every matching field is copied with no blank check, so a blank URL, method or content
		// type reaches the action as is, and validateAction reports it. NumberUtils.toInt turns a
		// blank or non-numeric tries or interval value into 0. That 0 passes validateAction's
		// not-negative check.
		RestCallStepAction restCallStepAction = new RestCallStepAction();
		
		if(pluginData != null) {
			for(DynamicField dynamicField : pluginData.getFields()) {
				
				if(dynamicField.getFieldKey().equals(REST_SERVICE_URL)) {
					restCallStepAction.setRestServiceUrl(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(REST_HTTP_METHOD)) {
					restCallStepAction.setRestHttpMethod(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(REQUEST_CONTENT_TYPE)) {
					restCallStepAction.setRequestContentType(dynamicField.getFieldValue());
				}  else if(dynamicField.getFieldKey().equals(EXPECTED_RESPONSE)) {
					restCallStepAction.setExpectedResponse(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(EXPECTED_FAILURE_RESPONSE)) {
					restCallStepAction.setExpectedFailureResponse(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(EXPECTED_SKIP_RESPONSE)) {
					restCallStepAction.setExpectedSkipResponse(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(NUMBER_OF_TRIES)) {
					restCallStepAction.setNumberOfTries(NumberUtils.toInt(dynamicField.getFieldValue()));
				} else if(dynamicField.getFieldKey().equals(POLLING_INTERVAL)) {
					restCallStepAction.setPollingInterval(NumberUtils.toInt(dynamicField.getFieldValue()));
				} else if(dynamicField.getFieldKey().equals(POLLING_INTERVAL_MODE)) {
					restCallStepAction.setPollingIntervalMode(dynamicField.getFieldValue());
				} else if(dynamicField.getFieldKey().equals(HEADER_PARAMS)) {
					restCallStepAction.setHeaderParams(getParams(dynamicField));
				} else if(dynamicField.getFieldKey().equals(QUERY_PARAMS)) {
					restCallStepAction.setQueryParams(getParams(dynamicField));
				} else if(dynamicField.getFieldKey().equals(POST_PARAMS)) {
					restCallStepAction.setPostParams(getParams(dynamicField));
				}
			}
		}
		
		return restCallStepAction;
	}
	
	@Override
	public List<Message> validateAction(AbstractStepAction stepAction) {
		List<Message> msgs = new ArrayList<Message>();
		if(stepAction instanceof RestCallStepAction) {
			RestCallStepAction restCallStepAction = (RestCallStepAction) stepAction;
			if(StringUtils.isBlank(restCallStepAction.getRestServiceUrl())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, REST Service URL is Required."));
			}
			if(StringUtils.isBlank(restCallStepAction.getRestHttpMethod())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, REST HTTP Method is Required."));
			}
			if(StringUtils.isBlank(restCallStepAction.getRequestContentType())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Request Content Type is Required."));
			}
			// Zero is accepted; only null or negative values fail.
			if(restCallStepAction.getNumberOfTries() == null || restCallStepAction.getNumberOfTries().intValue() < 0) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Max number of calls is invalid."));
			}
			if(restCallStepAction.getPollingInterval() == null || restCallStepAction.getPollingInterval().intValue() < 0) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Polling Interval Value is invalid."));
			}
			// The blank check comes first so the equals calls never run on null. The match is
			// case-sensitive, so "Seconds" fails while "seconds" passes.
			if(StringUtils.isBlank(restCallStepAction.getPollingIntervalMode()) 
				|| (!restCallStepAction.getPollingIntervalMode().equals("seconds") 
				&& !restCallStepAction.getPollingIntervalMode().equals("minutes") 
				&& !restCallStepAction.getPollingIntervalMode().equals("hours") 
				&& !restCallStepAction.getPollingIntervalMode().equals("days"))) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Polling Interval Mode is invalid."));
			}
		} else {
			msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
		}
		
		return msgs;
	}
	
	/**
	 * Replaces the field's entries with one DynamicEntry per param, keeping the param order. A
	 * JSONException is logged and not rethrown, so the caller's loop goes on with the next field.
	 */
	private void setEntries(DynamicField dynamicField, List<RestServiceParam> params) {
		try {
			List<DynamicEntry> entries = new ArrayList<DynamicEntry>();
			if(CollectionUtils.isNotEmpty(params)) {
				params.stream().forEach(p -> entries.add(new DynamicEntry(p.getKey(), p.getValue())));
			}
			dynamicField.setEntries(entries);
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Never returns null: no entries or a logged JSONException give an empty or partly filled
	 * list.
	 */
	private List<RestServiceParam> getParams(DynamicField dynamicField) {
		List<RestServiceParam> params = new ArrayList<RestServiceParam>();
		try {
			List<DynamicEntry> entries = dynamicField.getEntries();
			if(CollectionUtils.isNotEmpty(entries)) {
				entries.stream().forEach(e -> params.add(new RestServiceParam(e.getKey(), e.getValue())));
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		
		return params;
	}
}
