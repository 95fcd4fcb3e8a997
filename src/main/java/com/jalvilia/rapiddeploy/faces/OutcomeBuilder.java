package com.jalvilia.rapiddeploy.faces;

/**
 * Builds a JSF navigation outcome from a base outcome, request parameters and the redirect flag.
 */
public interface OutcomeBuilder {

	OutcomeBuilder facesRedirect();

	OutcomeBuilder addParam(String key, String value);

	String build();
}
