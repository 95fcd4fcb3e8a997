/*
 * Extends the Spring SAML entry point so that, before the inherited SAML flow starts, each request
 * carries the login form URL given at construction as a request attribute.
 */
package com.jalvilia.rapiddeploy.web.security.saml;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;

public class SAMLEntryPoint extends org.springframework.security.saml.SAMLEntryPoint {

    /**
     * Set once in the constructor; if it is null, setAttribute acts like removeAttribute, so no
     * URL is exposed.
     */
    private final String loginFormUrl;

    public SAMLEntryPoint(String loginFormUrl) {
        this.loginFormUrl = loginFormUrl;
    }

    @Override
    public void commence(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException e)
            throws IOException, ServletException {
        // Expose the login form URL to the security filter before starting the SAML flow
        request.setAttribute("web.secfilter.authenticator.showLogin", getLoginFormUrl());

        super.commence(request, response, e);
    }

    private String getLoginFormUrl() {
        return loginFormUrl;
    }
}
