/*
 * Base class for JSF backing beans. It gives them a page mode, helpers for the JSF scopes, message
 * handling, navigation, and lookups of Spring services. On construction, initBean first restores
 * pageMode from the request parameter or the view map. It then calls the subclass's init, except
 * when there is no FacesContext or when the bean is being created inside a UIData event broadcast.
 * No service getter stores what it finds: each call looks the bean up again through AppContext by
 * name, so the serializable bean keeps no service references in fields.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.IntegrationService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.deploy.EnvironmentPropertyService;
import com.jalvilia.rapiddeploy.service.deploy.environment.EnvConfigPendingChangeService;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.environment.ProjectEnvironmentDiscoveryService;
import com.jalvilia.rapiddeploy.service.event.EventRecordService;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.report.ChartService;
import com.jalvilia.rapiddeploy.service.report.ReportingService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.service.validation.TargetService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.Flash;
import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationManager;

public abstract class AbstractBackingBean implements Serializable {
	/**
	 * UI states a page can be in; restorePageMode converts the pageMode request parameter or view
	 * value to one of these by exact constant name.
	 */
	public static enum MODE {
		VIEW, EDIT, CREATE, DELETE, PROMOTE, APPROVE, EXIT, RUN, IMPORT
	};

	/**
	 * Session key under which getReleaseDate caches the release date once it is found.
	 */
	private static final String KEY_RELEASE_DATE = "RELEASE_DATE";

	private static final long serialVersionUID = -7984042885442067841L;
	private static final Log log = LogFactory.getLog(AbstractBackingBean.class);

	/**
	 * Used both as the request parameter name and as the view map key that restorePageMode reads
	 * and writes.
	 */
	public static final String PAGE_MODE = "pageMode";
	public static final String CURRENT_REQUEST = "currentRequest";
	public static final String TAB_INDEX = "tabIndex";
	public static final String ID = "id";
	/**
	 * Session key holding the client's time zone offset, stored as a String.
	 */
	public static final String CLIENT_TZ_OFFSET = "tzOffSet";

	/**
	 * Keep track of UI's state
	 */
	protected MODE pageMode;

	public MODE getPageMode() {
		return pageMode;
	}

	/**
	 * Accepts null; the debug log line is skipped in that case, and every isXxxMode check then
	 * returns false.
	 */
	public void setPageMode(final MODE mode) {
		if (log.isDebugEnabled() && mode != null) {
			log.debug("in setPageMode: " + mode.toString());
		}
		this.pageMode = mode;
	}

	/**
	 * Determines whether a page is in edit mode.
	 * 
	 * @return boolean
	 */
	public boolean isEditMode() {
		// The null guard is needed because Enum.compareTo(null) throws NullPointerException;
		// compareTo returns 0 only for the same constant, so this is an identity check.
		return pageMode == null ? false : MODE.EDIT.compareTo(pageMode) == 0;
	}

	/**
	 * Determines whether a page is in view mode.
	 * 
	 * @return boolean
	 */
	public boolean isViewMode() {
		return pageMode == null ? false : MODE.VIEW.compareTo(pageMode) == 0;
	}

	/**
	 * Determines whether a page is in create mode.
	 * 
	 * @return boolean
	 */
	public boolean isCreateMode() {
		return pageMode == null ? false : MODE.CREATE.compareTo(pageMode) == 0;
	}

	public boolean isExitMode() {
		return pageMode == null ? false : MODE.EXIT.compareTo(pageMode) == 0;
	}

	public boolean isRunMode() {
		return pageMode == null ? false : MODE.RUN.compareTo(pageMode) == 0;
	}

	/**
	 * Determines whether a page is in delete mode.
	 * 
	 * @return boolean
	 */
	public boolean isDeleteMode() {
		return pageMode == null ? false : MODE.DELETE.compareTo(pageMode) == 0;
	}

	/**
	 * Determines whether a page is in approve mode.
	 * 
	 * @return boolean
	 */
	public boolean isApproveMode() {
		return pageMode == null ? false : MODE.APPROVE.compareTo(pageMode) == 0;
	}

	/**
	 * Determines whether a page is in promote mode.
	 * 
	 * @return boolean
	 */
	public boolean isPromoteMode() {
		return pageMode == null ? false : MODE.PROMOTE.compareTo(pageMode) == 0;
	}

	public boolean isImportMode() {
		return pageMode == null ? false : MODE.IMPORT.compareTo(pageMode) == 0;
	}

	protected UserDetail getCurrentUser() {
		// Resolves the securityService through the Faces managed bean lookup rather than
		// AppContext, then asks it for the current user.
		UserDetail user = FacesUtils.getManagedBean("securityService", SecurityService.class).loadCurrentUser();
		if (log.isDebugEnabled()) {
			log.debug("Got current user: " + user.getUsername());
		}
		return user;
	}

	protected String getCurrentUsername() {
		return SecurityUtil.getLoggedInUserName();
	}

	protected boolean isUserLoggedIn() {
		// True only if the session map has a "currentUser" key; it does not consult SecurityUtil
		// as getCurrentUsername does.
		return this.getSessionMap().containsKey("currentUser");
	}

	protected Map<String, Object> getApplicationMap() {
		return FacesContext.getCurrentInstance().getExternalContext()
				.getApplicationMap();
	}

	protected String getServletPath() {
		// Returns the request context path, for example "/app", not the servlet path.
		ExternalContext externalContext = FacesContext.getCurrentInstance()
				.getExternalContext();
		if (log.isDebugEnabled()) {
			log.debug("Servlet path: " + externalContext.getRequestContextPath());
		}
		return externalContext.getRequestContextPath();
	}

	protected void putOnApplication(String key, Object value) {
		this.getApplicationMap().put(key, value);
	}

	protected Map<String, Object> getSessionMap() {
		return FacesContext.getCurrentInstance().getExternalContext()
				.getSessionMap();
	}

	protected void putOnSession(String key, Object value) {
		this.getSessionMap().put(key, value);
	}

	protected Map<String, Object> getViewMap() {
		// Uses the current view root's map, so it needs a view to exist, and the values last only
		// as long as that view.
		return FacesContext.getCurrentInstance().getViewRoot().getViewMap();
	}

	protected void putOnView(String key, Object value) {
		this.getViewMap().put(key, value);
	}

	protected Map<String, Object> getRequestMap() {
		return FacesContext.getCurrentInstance().getExternalContext()
				.getRequestMap();
	}

	protected void putOnRequest(String key, Object value) {
		this.getRequestMap().put(key, value);
	}

	protected Flash getFlash() {
		return FacesContext.getCurrentInstance().getExternalContext().getFlash();
	}

	protected void putOnFlash(String key, Object value) {
		this.getFlash().put(key, value);
	}

	/**
	 * Flash values normally last into the next request only; keep marks this key to be held for
	 * one more request as well, for example across a redirect.
	 */
	protected void putOnFlashKeep(String key, Object value) {
		this.putOnFlash(key, value);
		this.getFlash().keep(key);
	}

	protected void addErrorMessage(String summary, String detail) {
		FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, summary, detail);
	}

	protected void addErrorMessage(String summary, Exception e) {
		// When the exception has a cause, the detail is the root cause's message as formatted by
		// ExceptionUtils (short class name plus message); otherwise it is the exception's own
		// message, which may be null.
		FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, summary,
				e.getCause() != null ? ExceptionUtils.getRootCauseMessage(e) : e.getMessage());
	}

	protected void addInfoMessage(String summary, String detail) {
		FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, summary, detail);
	}

	protected void addWarningMessage(String summary, String detail) {
		FacesUtils.addMessage(FacesMessage.SEVERITY_WARN, summary, detail);
	}

	/**
	 * A message is dropped when its severity equals any of the excludes. With no excludes, every
	 * message is added. For example, excludes {INFO} with messages [ERROR, INFO, WARN] adds ERROR
	 * and WARN.
	 */
	protected void convertMessages(List<Message> msgs,
	                               Severity... excludes) {
		// A null or empty list adds nothing; the excludes array is not consulted.
		if (msgs == null || msgs.isEmpty())
			return;

		for (Message message : msgs) {
			boolean exclude = false;
			for (Severity severity : excludes) {
				if (message.getSeverity().equals(severity)) {
					exclude = true;
					break;
				}
			}
			if (!exclude)
				this.convertMessage(message);
		}
	}

	protected void convertMessages(final List<Message> msgs) {
		if (CollectionUtils.isNotEmpty(msgs)) {
			for (Message message : msgs) {
				this.convertMessage(message);
			}
		} else
			return;
	}

	protected void convertMessage(Message message) {
		FacesUtils.addMessage(message);
	}

	/**
	 * Adds every message to the Faces context, even after an error is seen. It returns false if at
	 * least one message reports isError, and true for a null or empty list. For example, [INFO,
	 * ERROR, WARN] adds all three and returns false.
	 */
	protected boolean convertMessagesAndReturn(final List<Message> msgs) {
		boolean returnVal = true;
		if (CollectionUtils.isNotEmpty(msgs)) {
			for (Message message : msgs) {
				// Once returnVal is false, it stays false; the short-circuit stops isError from
				// being called again.
				if (returnVal && message.isError()) {
					returnVal = false;
				}
				this.convertMessage(message);
			}
			return returnVal;
		} else
			return returnVal;
	}

	protected boolean hasAnyErrorMessage(final List<Message> msgs) {
		return Message.hasAnyError(msgs);
	}

	/**
	 * Builds a navigation outcome and hands it to the application's NavigationHandler; a null url
	 * does nothing. For example, url "/p.xhtml?x=1", redirect true, params "id=5" gives
	 * "/p.xhtml?x=1&faces-redirect=true&id=5".
	 */
	protected void forward(String fromAction, String url, boolean redirect, String params) {
		if (url != null) {
			StringBuilder outcome = new StringBuilder();
			outcome.append(url);
			// If the url already asks for a redirect, the flag is not added twice; control falls
			// to the else branch, so params are still appended.
			if (redirect && !url.contains("faces-redirect=true")) {
				outcome.append(url.contains("?") ? "&" : "?")
						.append("faces-redirect=true");
				if (params != null)
					outcome.append("&").append(params);
			} else if (params != null)
				outcome.append(url.contains("?") ? "&" : "?").append(params);

			FacesContext facesContext = FacesContext.getCurrentInstance();
			facesContext.getApplication().getNavigationHandler()
					.handleNavigation(facesContext, fromAction, outcome.toString());
		}
	}

	protected void forward(String fromAction, String url, boolean redirect) {
		this.forward(fromAction, url, redirect, null);
	}

	public static String getAppUrl() {
		ExternalContext eContext = FacesContext.getCurrentInstance()
				.getExternalContext();
		return eContext.getRequestScheme() + "://"
				+ eContext.getRequestServerName() + ":"
				+ Integer.toString(eContext.getRequestServerPort())
				+ eContext.getRequestContextPath();
	}

	public String getAppVersion() {
		ServletContext sc = ((ServletContext) FacesContext.getCurrentInstance()
				.getExternalContext().getContext());
		// Reads the web application's own /META-INF/MANIFEST.MF through the servlet context.
		Map<String, String> mfMap = ManifestUtil
				.getManifestDetails(sc.getResourceAsStream("/META-INF/MANIFEST.MF"));
		// Returns null if the manifest has no Implementation-Version entry.
		return mfMap.get("Implementation-Version");
	}

	public boolean isChrome() {
		// Each browser check lowercases the User-Agent header and looks for a substring anywhere
		// in it, so more than one check can be true for the same header.
		String userAgent = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestHeaderMap().get("User-Agent");

		if (userAgent.toLowerCase().indexOf("chrome") >= 0) {
			return true;
		}
		return false;
	}

	public boolean isIE() {
		String userAgent = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestHeaderMap().get("User-Agent");

		if (userAgent.toLowerCase().indexOf("msie") >= 0) {
			return true;
		}
		return false;
	}

	public boolean isFirefox() {
		String userAgent = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestHeaderMap().get("User-Agent");

		if (userAgent.toLowerCase().indexOf("firefox") >= 0) {
			return true;
		}
		return false;
	}

	@PostConstruct
	public void initBean() {
		if (log.isDebugEnabled()) {
			log.debug("initBean");
		}
		// Runs before init so that subclasses see the restored pageMode when init runs.
		this.restorePageMode();
		// skip init when the bean is created while a UIData component broadcasts an event
		if(FacesContext.getCurrentInstance() != null && !this.isDataModelBroadcast()) {
			this.init();
		}
	}

	@PreDestroy
	public void destroyBean() { //NOPMD
		if (log.isDebugEnabled()) {
			log.debug("destroyBean");
		}
	}

	/**
	 * Throws and catches an exception only to capture the current call stack. It returns true if
	 * any frame is UIData.broadcast. This walk is paid on every bean construction that has a
	 * FacesContext.
	 */
	private boolean isDataModelBroadcast() {
		try {
			throw new Exception();
		} catch (Exception e) {
			for (StackTraceElement ste : e.getStackTrace()) {
				if (ste.getClassName().equals("jakarta.faces.component.UIData")
						&& ste.getMethodName().equals("broadcast")) {
					if (log.isDebugEnabled()) {
						log.debug("isDataModelBroadcast -> TRUE");
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The request parameter takes precedence and is copied into the view map, so later postbacks
	 * without the parameter keep the same mode. If neither source has a non-blank value, the mode
	 * falls back to VIEW.
	 */
	protected void restorePageMode() {
		if (FacesContext.getCurrentInstance() == null) {
			this.pageMode = MODE.VIEW;
			return;
		}
		String mode = FacesUtils.getParameterString(PAGE_MODE);
		if (StringUtils.isNotBlank(mode)) {
			// Enum.valueOf throws IllegalArgumentException unless the string matches a constant
			// exactly, so "EDIT" works but "edit" does not.
			this.pageMode = Enum.valueOf(MODE.class, mode);
			this.getViewMap().put(PAGE_MODE, mode);
		} else {
			// The cast assumes the view map holds a String under PAGE_MODE, as the branch above
			// writes it.
			mode = (String) this.getViewMap().get(PAGE_MODE);
			if (StringUtils.isNotBlank(mode)) {
				this.pageMode = Enum.valueOf(MODE.class, mode);
			} else {
				this.pageMode = MODE.VIEW;
			}
		}
	}

	public void setClientTzOffset(int tzOffset) {
		// Stored as a String; for example, -300 becomes "-300".
		FacesUtils.putObjectOnSession(CLIENT_TZ_OFFSET, Integer.toString(tzOffset));
	}

	public int getClientTzOffset() {
		// NumberUtils.toInt returns 0 when the session value is missing or not a valid integer, so
		// an unset offset reads as 0.
		return NumberUtils
				.toInt((String) FacesUtils.getObjectFromSession(CLIENT_TZ_OFFSET));
	}

	/** Methods for dependent classes to override **/

	protected abstract void init();

	/**
	 * If loading the registry fails with IOException, the error is logged and an empty Tasks is
	 * returned, so this path never gives callers null.
	 */
	protected Tasks getTasksMeta() {
		try {
			return Tasks.getTaskRegistry();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return new Tasks();
	}

	/**
	 * Manifest details as provided by SecurityUtil
	 *
	 * @return Map
	 */
	protected final Map<String, String> getManifestDetails() {
		return SecurityUtil.getManifestDetails();
	}

	protected Date getReleaseDate(Map<String, String> manifestDetails) {
		// The session value is checked first; the security service is asked only when nothing is
		// cached.
		Date releaseDate = (Date) this.getSessionMap().get(KEY_RELEASE_DATE);
		if (releaseDate == null) {
			releaseDate = this.getSecurityService().findReleaseDate(
					manifestDetails);
			// A null result is not cached, so each later call queries the service again until it
			// finds a date.
			if (releaseDate != null) {
				this.putOnSession(KEY_RELEASE_DATE, releaseDate);
			}
		}
		return releaseDate;
	}

	protected ApprovalService getApprovalService() {
		return AppContext.get().getBean("approvalService",
				ApprovalService.class);
	}

	protected JobService getJobService() {
		return AppContext.get().getBean("jobService", JobService.class);
	}

	protected SecurityService getSecurityService() {
		return AppContext.get().getBean("securityService", SecurityService.class);
	}

	protected ProjectService getProjectService() {
		return AppContext.get().getBean("projectService", ProjectService.class);
	}

	protected DeploymentPackageService getDeploymentPackageService() {
		return AppContext.get().getBean("deploymentPackageService",
				DeploymentPackageService.class);
	}

	protected JobPlanService getJobPlanService() {
		return AppContext.get().getBean("jobPlanService", JobPlanService.class);
	}

	protected ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}

	protected EnvironmentService getEnvironmentService() {
		return AppContext.get().getBean("environmentService",
				EnvironmentService.class);
	}

	protected EnvironmentValidationService getEnvironmentValidationService() {
		return AppContext.get().getBean("environmentValidationService",
				EnvironmentValidationService.class);
	}

	protected UserService getUserService() {
		return AppContext.get().getBean("userService", UserService.class);
	}

	protected GroupService getGroupService() {
		return AppContext.get().getBean("groupService", GroupService.class);
	}

	protected MigrationService getMigrationService() {
		return AppContext.get().getBean("migrationService", MigrationService.class);
	}

	protected ResourceService getResourceService() {
		return AppContext.get().getBean("resourceService", ResourceService.class);
	}

	protected SnapshotService getSnapshotService() {
		return AppContext.get().getBean("snapshotService", SnapshotService.class);
	}

	protected ProjectEnvironmentDiscoveryService getProjectEnvironmentDiscoveryService() {
		return AppContext.get().getBean("projectEnvironmentDiscoveryService",
				ProjectEnvironmentDiscoveryService.class);
	}

	protected IntegrationService getIntegrationService() {
		return AppContext.get().getBean("integrationService", IntegrationService.class);
	}

	protected ReportingService getReportingService() {
		return AppContext.get().getBean("reportingService", ReportingService.class);
	}

	protected AuthenticationManager getAuthenticationManager() {
		return AppContext.get().getBean("authenticationManager", AuthenticationManager.class);
	}

	public GlobalConfig getGlobalConfig() {
		return AppContext.get().getBean("globalConfig", GlobalConfig.class);
	}

	public PropertyCache getPropertyCache() {
		return AppContext.get().getBean("propertyCache", PropertyCache.class);
	}

	protected EnvironmentPropertyService getEnvironmentPropertyService() {
		return AppContext.get().getBean("environmentPropertyService", EnvironmentPropertyService.class);
	}

	protected EventRecordService getEventRecordService() {
		return AppContext.get().getBean("eventRecordService", EventRecordService.class);
	}

	protected IPluginService getPluginService() {
		// Obtained from PluginServiceFactory rather than from the Spring context, unlike the other
		// service getters.
		return PluginServiceFactory.createPluginService();
	}

	protected EnvConfigPendingChangeService getEnvConfigPendingChangeService() {
		return AppContext.get().getBean("envConfigPendingChangeService", EnvConfigPendingChangeService.class);
	}

	protected DataDictionaryService getDataDictionaryService() {
		return AppContext.get().getBean("dataDictionaryService", DataDictionaryService.class);
	}

	protected EmailService getEmailService() {
		return AppContext.get().getBean("emailService", EmailService.class);
	}

	protected TargetService getTargetService() {
		return AppContext.get().getBean("targetService", TargetService.class);
	}

	protected ChartService getChartService() {
		return AppContext.get().getBean("chartService", ChartService.class);
	}

	protected BlackoutService getBlackoutService() {
		return AppContext.get().getBean("blackoutService", BlackoutService.class);
	}

	protected JobManager getJobManager() {
		return AppContext.get().getBean("jobManager", JobManager.class);
	}
}
