/*
 * Guards the restore view phase with two checks made before the view is rebuilt. When a security
 * filter has set a login-page request attribute, or an AJAX request to a /secured/ path has no
 * authenticated user, it queues a session expired warning, saves the messages for the next request
 * and redirects to the login page. Otherwise, if the session looks expired and the request targets
 * the login URI, it forwards to /login.html, passing an error message and any target_url and
 * user_name parameters along. The redirect path depends on FacesUtils message saving being paired
 * with RestoreMessagesPhaseListener.
 */
package com.jalvilia.rapiddeploy.faces.event;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;

import jakarta.faces.FacesException;
import jakarta.faces.FactoryFinder;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.PartialResponseWriter;
import jakarta.faces.context.ResponseWriter;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;
import jakarta.faces.render.RenderKit;
import jakarta.faces.render.RenderKitFactory;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityPhaseListener implements PhaseListener {
	private static final long serialVersionUID = -8894128940223883447L;

	private static final Log log = LogFactory.getLog(SecurityPhaseListener.class);

	/**
	 * Read once when the class loads and used both as the redirect fallback and to recognise login
	 * page requests.
	 */
	private static final String LOGIN_PAGE_URI = PropertyCache.getProperty("login.page.uri");

	
	@Override
	public void afterPhase(PhaseEvent event) {
		// NOP
	}

	@Override
	public void beforePhase(PhaseEvent event) {
		FacesContext fc = event.getFacesContext();
		
		// The login check runs first; the session-timeout handling runs only when no login is
		// required.
		if (isLoginRequired(fc)) {
			doLoginRedirect(fc);
		} else if (isSessionTimeout(fc)) {
			ExternalContext ec = fc.getExternalContext();
			if (ec.getRequestPathInfo().endsWith(LOGIN_PAGE_URI)) {
				restoreLoginView(fc);
			}
		}
	}

	@Override
	public PhaseId getPhaseId() {
		// Running before RESTORE_VIEW means no view root exists yet, which restoreLoginView relies
		// on.
		return PhaseId.RESTORE_VIEW;
	}
	
	private boolean isLoginRequired(FacesContext fc) {
		// A non-blank value of this request attribute forces a login redirect regardless of
		// request type or path.
		if (StringUtils.isNotBlank((String) fc.getExternalContext().getRequestMap().get("web.secfilter.authenticator.showLogin"))) {
			return true;
		}

		// 1. Restrict to AJAX partial requests
		if (!fc.getPartialViewContext().isAjaxRequest()) {
			return false;
		}

		// 2. Only intercept the /secured/ path
		String pathInfo = fc.getExternalContext().getRequestPathInfo();
		// A null path info, as for requests not mapped by path, is never intercepted.
		if (pathInfo != null && pathInfo.startsWith("/secured/")) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (auth == null || auth instanceof AnonymousAuthenticationToken) {
				if (log.isDebugEnabled()) {
					log.debug("Anonymous AJAX request to " + pathInfo + " — forcing login redirect (auth=" + (auth == null ? "null" : auth.getClass().getSimpleName()) + ")");
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * The message is added and then saved so it survives the redirect, because the redirect starts
	 * a new request with a new FacesContext.
	 */
	public void doLoginRedirect(FacesContext fc) throws FacesException {
		ExternalContext ec = fc.getExternalContext();
		String loginPage = (String) ec.getRequestMap().get("web.secfilter.authenticator.showLogin");

		// A blank or missing attribute falls back to the configured login URI.
		if (loginPage == null || loginPage.trim().length() == 0) {
			loginPage = LOGIN_PAGE_URI;
		}

		FacesUtils.addWarningMessage(FacesUtils.getBundleKey("msg", "session.expired"));
		FacesUtils.saveFacesMessages();

		try {
			// If the response is already committed nothing is written and the method returns
			// without error.
			if (!ec.isResponseCommitted()) {
				// For AJAX partial requests a PartialResponseWriter is installed so the redirect
				// is sent as a partial-response redirect instruction the client script can follow,
				// instead of an HTTP redirect status.
				if (fc.getPartialViewContext().isPartialRequest() && fc.getPartialViewContext().isAjaxRequest()) {
					HttpServletRequest request = (HttpServletRequest) ec.getRequest();
					HttpServletResponse response = (HttpServletResponse) ec.getResponse();
					response.setCharacterEncoding(request.getCharacterEncoding());

					RenderKitFactory factory = (RenderKitFactory) FactoryFinder.getFactory(FactoryFinder.RENDER_KIT_FACTORY);
					RenderKit renderKit = factory.getRenderKit(fc, fc.getApplication().getViewHandler().calculateRenderKitId(fc));
					ResponseWriter responseWriter = renderKit.createResponseWriter(response.getWriter(), null, request.getCharacterEncoding());
					fc.setResponseWriter(new PartialResponseWriter(responseWriter));
				}

				// For example, context path "/app" with login page "login.html" gives
				// "/app/login.html", and "/login.html" gives the same result.
				ec.redirect(ec.getRequestContextPath() + (loginPage.startsWith("/") ? loginPage : "/" + loginPage));
			}
			return;
		} catch (IOException e) {
			log.error("Redirect to the specified page '" + loginPage + "' failed");
			throw new FacesException(e);
		}
	}

	private boolean isSessionTimeout(FacesContext fc) {
		ExternalContext ec = fc.getExternalContext();
		HttpSession session = (HttpSession) ec.getSession(false);
		
		// A timeout is assumed when there is no session at all, or when a freshly created session
		// arrives with request parameters, as a form post after expiry would.
		if (session == null || ( session.isNew() && !ec.getRequestParameterMap().isEmpty()) ) {
			return true;
		}
		
		return false;
	}

	private void restoreLoginView(FacesContext fc) {
		// Forwarding only happens before any view is restored, so a later call in the same request
		// does nothing.
		if (fc != null && fc.getViewRoot() == null) {
			try {
				ExternalContext ec = fc.getExternalContext();
				String targetUrl;
				String userName;
				Map<String, String> paramsMap = new HashMap<String, String>();
				
				
				// An error message is added only when the request carried parameters.
				if (ec.getRequestParameterMap() != null && !ec.getRequestParameterMap().isEmpty()) {
					paramsMap.put("errorMsg", FacesUtils.getBundleKey("msg", "session.expired"));
				}
				
				targetUrl = ((ServletRequest)ec.getRequest()).getParameter("target_url");
				if (StringUtils.isNotBlank(targetUrl)) {
					paramsMap.put("target_url", targetUrl);
				}
				
				userName = ((ServletRequest)ec.getRequest()).getParameter("user_name");
				if (StringUtils.isNotBlank(userName)) {
					paramsMap.put("user_name", userName);
				}
				
				StringBuilder params = new StringBuilder();
				// The HashMap gives no fixed parameter order, so the query string order can vary
				// between requests.
				for (Map.Entry<String, String> param : paramsMap.entrySet()) {
					if (params.length() > 0) {
						params.append("&");
					}
					// Each value is URL encoded, so a target_url of "/a b" is sent as an encoded
					// value under the key target_url.
					params.append(param.getKey()).append("=").append(URLEncoder.encodeQuietly(param.getValue()));
				}
				
				StringBuilder url = new StringBuilder("/login.html");
				if (params.length() > 0) {
					url.append("?").append(params);
				}
				
				RequestDispatcher dispatcher = ((ServletRequest)ec.getRequest()).getRequestDispatcher(url.toString());
				dispatcher.forward((ServletRequest)ec.getRequest(), (ServletResponse)ec.getResponse());
				// Marking the response complete stops the remaining lifecycle phases from
				// rendering over the forwarded page.
				fc.responseComplete();
				return;
			} catch (Throwable t) {
				// Any failure, including a failed forward, is rethrown wrapped in a
				// FacesException.
				throw new FacesException("Session timeout", t);
			}
		}
	}

}
