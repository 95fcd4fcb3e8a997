// Stand-in for the Spring Security SAML 1.x extension entry point (javax era, its dependencies not on Maven Central): compile-time surface only; calls fail without the vendor library.
package org.springframework.security.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;

public class SAMLEntryPoint {

	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException e)
			throws IOException, ServletException {
		throw new ServletException("The Spring Security SAML extension library is required to start SAML single sign-on");
	}
}
