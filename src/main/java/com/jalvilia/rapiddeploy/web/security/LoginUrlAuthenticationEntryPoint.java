/*
 * Sends unauthenticated requests to the login form. Before delegating to Spring Security, it
 * records the login URL as a request attribute. When a target parameter name is set, it also adds
 * the full requested URL, URL-encoded, to the login URL.
 */
package com.jalvilia.rapiddeploy.web.security;

import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.util.UrlUtils;

public class LoginUrlAuthenticationEntryPoint extends org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint {

	/**
	 * Stays null until the setter is called, and while it is null or blank, the login URL is
	 * returned unchanged.
	 */
	private String targetUrlParameter = null;

	public LoginUrlAuthenticationEntryPoint(String loginFormUrl) {
		super(loginFormUrl);
	}

	@Override public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
			throws IOException, ServletException {
		// Set before super.commence so it is already on the request when the redirect or forward
		// happens.
		request.setAttribute(SecurityUtil.ATTRIBUTE_LOGIN_PAGE, this.getLoginFormUrl());
		super.commence(request, response, authException);
	}

	@Override protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) {
		String loginFormURL = super.determineUrlToUseForThisRequest(request, response, exception);
		String requestedUrl = UrlUtils.buildFullRequestUrl(request);

		if (StringUtils.isNotBlank(requestedUrl) && StringUtils.isNotBlank(getTargetUrlParameter())) {
			return loginFormURL + "?" + getTargetUrlParameter() + "=" + URLEncoder.encodeQuietly(requestedUrl);
		}
		return loginFormURL;
	}

	public void setTargetUrlParameter(String targetUrlParameter) {
		this.targetUrlParameter = targetUrlParameter;
	}

	protected String getTargetUrlParameter() {
		return this.targetUrlParameter;
	}
}
