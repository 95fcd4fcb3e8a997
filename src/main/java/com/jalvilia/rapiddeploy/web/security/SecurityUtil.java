package com.jalvilia.rapiddeploy.web.security;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.exceptions.AllowedNodesLicenseException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.service.security.authentication.ActiveDirectoryAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.service.security.authentication.LdapAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.service.security.authentication.TwoStepsLdapAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.faces.FacesException;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ComponentSystemEvent;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.stereotype.Component;

/**
 * Static helpers for permission, login, license and telemetry checks, also exposed as the
 * "security" bean for pages.
 */
@Component("security")
public class SecurityUtil {

	public static final String ATTRIBUTE_LOGIN_PAGE = "web.secfilter.authenticator.showLogin";

	private static final Log log = LogFactory.getLog(SecurityUtil.class);

	private static Map<String, String> manifestDetails = null;

	/**
	 * Has the authority to perform an action - Check All the given actions on the same project and environment.
	 *
	 * @param project
	 *            Project to check against, or null
	 * @param environment
	 *            Environment whose type is checked, or null
	 * @param actionsId
	 *            Action ids. Format "Action1,Action2,Action3,..."
	 * @return true only if the user is allowed for all the given actions
	 */
	public static boolean checkAll(final Project project, final Environment environment, final String actionsId) {
		boolean ret = true;

		// A null or empty list of action ids counts as not allowed, never as vacuously allowed.
		if (actionsId != null && !actionsId.isEmpty()) {
			// Ids are split on commas without trimming, so "A, B" checks " B" with its leading
			// space.
			for (String actionId : actionsId.split(",")) {
				// Stops at the first denied action.
				if (!check(project, environment, actionId)) {
					ret = false;
					break;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Has the authority to perform an action - Check All the given actions on the same project for all the environments.
	 *
	 * @param project
	 *            Project to check against, or null
	 * @param actionsId
	 *            Action ids. Format "Action1,Action2,Action3,..."
	 * @return true only if the user is allowed for all the given actions
	 */
	public static boolean checkAll(final Project project, final String actionsId) {
		return checkAll(project, null, actionsId);
	}

	/**
	 * Has the authority to perform an action - Check All the given actions on all projects and environments.
	 *
	 * @param actionsId
	 *            Action ids. Format "Action1,Action2,Action3,..."
	 * @return true only if the user is allowed for all the given actions
	 */
	public static boolean checkAll(final String actionsId) {
		return checkAll(null, null, actionsId);
	}

	/**
	 * Has the authority to perform an action - Check Any of the given actions on the same project and environment.
	 *
	 * @param project
	 *            Project to check against, or null
	 * @param environment
	 *            Environment whose type is checked, or null
	 * @param actionsId
	 *            Action ids. Format "Action1,Action2,Action3,..."
	 * @return true if the user is allowed for any of the given actions
	 */
	public static boolean checkAny(final Project project, final Environment environment, final String actionsId) {
		if (actionsId != null && !actionsId.isEmpty()) {
			for (String actionId : actionsId.split(",")) {
				if (check(project, environment, actionId)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Has the authority to perform an action - Check Any of the given actions on the same project and all environments.
	 *
	 * @param project
	 *            Project to check against, or null
	 * @param actionsId
	 *            Action ids. Format "Action1,Action2,Action3,..."
	 * @return true if the user is allowed for any of the given actions
	 */
	public static boolean checkAny(final Project project, final String actionsId) {
		return checkAny(project, null, actionsId);
	}

	/**
	 * Has the authority to perform an action - Check Any of the given actions on all projects and environments.
	 *
	 * @param actionsId
	 *            Action ids. Format "Action1,Action2,Action3,..."
	 * @return true if the user is allowed for any of the given actions
	 */
	public static boolean checkAny(final String actionsId) {
		return checkAny(null, null, actionsId);
	}

	/**
	 * Has the authority to perform an action - Check an action given a specific project and environment.
	 *
	 * @param project
	 *            Project to check against, or null
	 * @param environment
	 *            Environment whose type is checked, or null
	 * @param actionId
	 *            Id of the action to check.
	 * @return true only if the user is allowed for the given action
	 */
	public static boolean check(final Project project, final Environment environment, final String actionId) {
		// A null project or environment is passed as a null name, which widens the check to all
		// projects or environment types.
		return getSecurityService().isCurrentUserAuthorized(project != null ? project.getName() : null,
				environment != null ? environment.getEnvTypeName() : null, actionId);
	}

	/**
	 * Has the authority to perform an action - Check an action given a specific environment type on all projects.
	 *
	 * @param environmentType
	 *            Name of the environment type
	 * @param actionId
	 *            Id of the action to check.
	 * @return true only if the user is allowed for the given action
	 */
	public static boolean checkByEnvType(final String environmentType, final String actionId) {
		return getSecurityService().isCurrentUserAuthorized(null, environmentType, actionId);
	}

	/**
	 * Has the authority to perform an action - Check an action given a specific project on all environments.
	 *
	 * @param project
	 *            Project to check against, or null
	 * @param actionId
	 *            Id of the action to check.
	 * @return true only if the user is allowed for the given action
	 */
	public static boolean check(final Project project, final String actionId) {
		return check(project, null, actionId);
	}

	/**
	 * Has the authority to perform an action - Check an action given a specific project on all environments.
	 *
	 * @param projectName
	 *            Name of the project
	 * @param actionId
	 *            Id of the action to check.
	 * @return true only if the user is allowed for the given action
	 */
	public static boolean checkByProject(final String projectName, final String actionId) {
		return getSecurityService().isCurrentUserAuthorized(projectName, null, actionId);
	}

	/**
	 * Has the authority to perform an action - Check an action on all projects and environments.
	 *
	 * @param actionId
	 *            Id of the action to check.
	 * @return true only if the user is allowed for the given action
	 */
	public static boolean check(final String actionId) {
		return check(null, null, actionId);
	}

	/**
	 * Returns "Guest" when there is no authentication or it is the anonymous user, so the result
	 * is never null.
	 */
	public static String getLoggedInUserName() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && !authentication.getName().equals("anonymousUser")) {
			return authentication.getName();
		}
		return "Guest";
	}

	public boolean isLoggedInUser(final String username) {
		// getLoggedInUserName never returns null, so only the username check has any effect here.
		if (getLoggedInUserName() != null && username != null) {
			return getLoggedInUserName().equals(username);
		}
		return false;
	}

	public static boolean isSuperUser() {
		if (log.isTraceEnabled()) {
			log.trace("isSuperUser");
		}
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			// Any non-null authentication is compared by name, including the anonymous one.
			return getGlobalConfig().getSuperUserName().equals(authentication.getName());
		}
		return false;
	}

	public static boolean isSuperUser(String userName) {
		if (log.isTraceEnabled()) {
			log.trace("isSuperUser(userName)");
		}
		if (userName != null && getGlobalConfig().getSuperUserName().equals(userName)) {
			return true;
		}
		return false;
	}

	/**
	 * Only a username/password token counts as logged in, so an anonymous authentication does not.
	 */
	public static boolean isUserLoggedIn() {
		return hasUsernamePasswordCredentials();
	}

	public static boolean isLDAPAuthenticationEnabled() {
		// LDAP counts as enabled when the configured provider class is any one of the three
		// directory providers.
		if (ActiveDirectoryAuthenticationProviderImpl.class.getName()
				.equals(getGlobalConfig().getAuthenticationProviderClass()) || LdapAuthenticationProviderImpl.class.getName()
				.equals(getGlobalConfig().getAuthenticationProviderClass()) || TwoStepsLdapAuthenticationProviderImpl.class.getName()
				.equals(getGlobalConfig().getAuthenticationProviderClass())) {
			return true;
		}
		return false;
	}

	public static boolean isAuthenticationAddNewUser() {
		return getGlobalConfig().isAuthenticationAddNewUser();
	}

	/**
	 * Not logged in goes to the login page; logged in without a valid license goes to the license
	 * page. The telemetry check runs in either case.
	 */
	public static void forwardToLoginIfNotLoggedIn(final ComponentSystemEvent cse) {
		FacesContext fc = FacesContext.getCurrentInstance();
		if (!isUserLoggedIn()) {
			forwardToLoginPage(fc);
		} else if (!hasValidLicense()) {
			fc.getApplication().getNavigationHandler().handleNavigation(fc, null, "/license/submission?faces-redirect=true");
		}
		if (isSuperUser() && getGlobalConfig().isTelemetryEnabled() && getSecurityService().isTelemetryPending(getManifestDetails())) {
			PrimeFaces.current().executeScript("PF('telemetryDialog_widget').show();");
		}
	}

	public static void forwardToWelcomeIfLoggedIn(final ComponentSystemEvent cse) {
		FacesContext fc = FacesContext.getCurrentInstance();
		if (isUserLoggedIn()) {
			fc.getApplication().getNavigationHandler().handleNavigation(fc, null, "/public/welcome?faces-redirect=true");
		}
	}

	private static void forwardToLoginPage(final FacesContext fc) {
		ExternalContext ec = fc.getExternalContext();
		try {
			Map<String, String> paramsMap = new HashMap<>();
			// Any request parameters suggest a postback from an expired session, so the login page
			// is told to show that message.
			if (ec.getRequestParameterMap() != null && !ec.getRequestParameterMap().isEmpty()) {
				paramsMap.put("errorMsg", FacesUtils.getBundleKey("msg", "session.expired"));
			}

			// Get the context value from parameter "target_url"
			String targetUrl = ((ServletRequest) ec.getRequest()).getParameter("target_url");
			// Falls back to the current request URL so the user returns to it after logging in.
			if (StringUtils.isBlank(targetUrl)) {
				// Get the url from request
				final HttpServletRequest httpReq = (HttpServletRequest) ec.getRequest();
				targetUrl = UrlUtils.buildFullRequestUrl(httpReq);
			}
			if (StringUtils.isNotBlank(targetUrl)) {
				paramsMap.put("target_url", targetUrl);
			}

			String userName = ((ServletRequest) ec.getRequest()).getParameter("user_name");
			if (StringUtils.isNotBlank(userName)) {
				paramsMap.put("user_name", userName);
			}

			// Construct params
			StringBuilder params = new StringBuilder();
			// Builds key=value pairs joined by "&", with each value URL-encoded; the order follows
			// the HashMap.
			for (Map.Entry<String, String> param : paramsMap.entrySet()) {
				if (params.length() > 0) {
					params.append("&");
				}
				params.append(param.getKey())
						.append("=")
						.append(URLEncoder.encodeQuietly(param.getValue()));

			}

			// Construct url
			StringBuilder url = new StringBuilder("/login.html");

			if (params.length() > 0) {
				url.append("?").append(params);
			}

			ec.redirect(ec.getRequestContextPath() + url);
			return;

		} catch (Throwable t) {
			// Any redirect failure is rethrown as a FacesException.
			throw new FacesException("Session timeout", t);
		}
	}

	public static boolean hasUsernamePasswordCredentials() {
		try {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication == null) {
				return false;
			}
			return authentication instanceof UsernamePasswordAuthenticationToken;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	public static boolean hasValidLicense() {
		try {
			final SecurityService securityService = getSecurityService();
			securityService.checkLicense();
			return true;
		} catch (AllowedNodesLicenseException e) {

			// Exceeding the allowed node count is not fatal here: active nodes are reduced, and
			// the license counts as valid when that produces no error messages.
			final List<Message> msgs = getServerService().reduceActiveNodes();
			FacesUtils.addMessages(msgs);

			return !Message.hasAnyError(msgs);

		} catch (Exception e) {
			log.warn(e.getMessage());
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Invalid License", e.getMessage());
			// Saves the messages so they survive the redirect to the license page.
			FacesUtils.saveFacesMessages();

			return false;
		}
	}

	public static boolean isCommunityLicense() {
		final SecurityService securityService = getSecurityService();
		return securityService.isCommunityLicense();
	}

	public static void doLogout() {
		FacesContext fc = FacesContext.getCurrentInstance();
		try {
			ExternalContext eContext = fc.getExternalContext();
			String logoutURL = eContext.getRequestScheme() + "://" + eContext.getRequestServerName() + ":" + Integer.toString(
					eContext.getRequestServerPort()) + eContext.getRequestContextPath() + "/logout";
			eContext.redirect(logoutURL);
		} catch (final Exception e) {
			log.error(e.getMessage(), e);
			// If the redirect fails, falls back to the login page.
			forwardToLoginPage(fc);
		}
	}

	public static void refreshUserSecurity() {
		getSecurityService().reloadCurrentUserSecurity();
	}

	public static GlobalConfig getGlobalConfig() {
		return AppContext.get().getBean("globalConfig", GlobalConfig.class);
	}

	public static SecurityService getSecurityService() {
		return AppContext.get().getBean("securityService", SecurityService.class);
	}

	public static ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}

	public static void onAcceptTelemetry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onAcceptTelemetry");
		}
		try {
			getSecurityService().acceptTelemetry();
		} catch (Exception e) {
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Telemetry Agreement", e.getMessage());
		}
	}

	public static void onRejectTelemetry(ActionEvent event) {

		if (log.isDebugEnabled()) {
			log.debug("onRejectTelemetry");
		}
		try {
			getSecurityService().rejectTelemetry(getManifestDetails());

		} catch (Exception e) {
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Telemetry Agreement", e.getMessage());
		}
	}

	/**
	 * Reads the manifest once and caches it statically; the first call needs a current
	 * FacesContext with a servlet context.
	 */
	public static final Map<String, String> getManifestDetails() {
		if (manifestDetails == null) {
			ServletContext sc = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
			manifestDetails = ManifestUtil.getManifestDetails(sc.getResourceAsStream("/META-INF/MANIFEST.MF"));
		}
		return manifestDetails;
	}
}
