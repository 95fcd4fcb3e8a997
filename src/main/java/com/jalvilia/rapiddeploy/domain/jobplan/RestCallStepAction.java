package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A step that calls a REST service, polling until the response is the expected, failure or skip response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestCallStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String restServiceUrl;

	@XmlElement
	private String restHttpMethod;

	@XmlElement
	private String requestContentType;

	@XmlElement(name = "headerParam")
	private List<RestServiceParam> headerParams = new ArrayList<>();

	@XmlElement(name = "queryParam")
	private List<RestServiceParam> queryParams = new ArrayList<>();

	@XmlElement(name = "postParam")
	private List<RestServiceParam> postParams = new ArrayList<>();

	@XmlElement
	private String expectedResponse;

	@XmlElement
	private String expectedFailureResponse;

	@XmlElement
	private String expectedSkipResponse;

	@XmlElement
	private Integer numberOfTries;

	@XmlElement
	private Integer pollingInterval;

	@XmlElement
	private String pollingIntervalMode;

	public String getRestServiceUrl() {
		return restServiceUrl;
	}

	public void setRestServiceUrl(String restServiceUrl) {
		this.restServiceUrl = restServiceUrl;
	}

	public String getRestHttpMethod() {
		return restHttpMethod;
	}

	public void setRestHttpMethod(String restHttpMethod) {
		this.restHttpMethod = restHttpMethod;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public void setRequestContentType(String requestContentType) {
		this.requestContentType = requestContentType;
	}

	public List<RestServiceParam> getHeaderParams() {
		return headerParams;
	}

	public void setHeaderParams(List<RestServiceParam> headerParams) {
		this.headerParams = headerParams;
	}

	public List<RestServiceParam> getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(List<RestServiceParam> queryParams) {
		this.queryParams = queryParams;
	}

	public List<RestServiceParam> getPostParams() {
		return postParams;
	}

	public void setPostParams(List<RestServiceParam> postParams) {
		this.postParams = postParams;
	}

	public String getExpectedResponse() {
		return expectedResponse;
	}

	public void setExpectedResponse(String expectedResponse) {
		this.expectedResponse = expectedResponse;
	}

	public String getExpectedFailureResponse() {
		return expectedFailureResponse;
	}

	public void setExpectedFailureResponse(String expectedFailureResponse) {
		this.expectedFailureResponse = expectedFailureResponse;
	}

	public String getExpectedSkipResponse() {
		return expectedSkipResponse;
	}

	public void setExpectedSkipResponse(String expectedSkipResponse) {
		this.expectedSkipResponse = expectedSkipResponse;
	}

	public Integer getNumberOfTries() {
		return numberOfTries;
	}

	public void setNumberOfTries(Integer numberOfTries) {
		this.numberOfTries = numberOfTries;
	}

	public Integer getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(Integer pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public String getPollingIntervalMode() {
		return pollingIntervalMode;
	}

	public void setPollingIntervalMode(String pollingIntervalMode) {
		this.pollingIntervalMode = pollingIntervalMode;
	}
}
