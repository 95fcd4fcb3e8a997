package com.jalvilia.rapiddeploy.service.rest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the HTTP Basic authentication header in the "name:value" form that RESTCallTask splits
 * into a request header.
 */
public class BasicAuthenticationTokenGenerator {

	public String generateHeaderAuthenticationParamValue(String username, String password) {
		String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		return "Authorization:Basic " + token;
	}
}
