package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.JobPlanLazyDataModel;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.model.SelectItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * <p>
 * The backing bean used by the job plan administration views. This class
 * will be used as a view-scoped Spring aware managed bean in Spring container.
 * </p>
 * 
 */
@Component("jobPlanAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class JobPlanAdminBean extends
		AbstractCrudBackingBean<JobPlan, JobPlan> {

	/**
	 * <p>
	 * Represents Serial Version ID for <code>JobPlanAdminBean</code> class
	 * for serialization purposes.
	 * </p>
	 */
	private static final long serialVersionUID = -6402604369818407102L;

	/**
	 * <p>
	 * Represents Log for <code>JobPlanAdminBean</code> class for debug and
	 * error purposes.
	 * </p>
	 */
	private static final Log log = LogFactory.getLog(JobPlanAdminBean.class);

	/**
	 * Class member variables
	 */
	private List<Group> allGroups = null;
	private List<UserDetail> allUsers = null;

	/**
	 * <p>
	 * The default constructor of class <code>JobPlanAdminBean</code>.
	 * </p>
	 * <p>
	 * Setting LazyPropertyModel to <code>JobPlanLazyDataModel</code>
	 * </p>
	 */

	public JobPlanAdminBean() {
		// The lazy model is keyed "job-plan-admin-job-plans"; each instance of this view-scoped
		// bean builds its own model under that key.
		setLazyPropertyModel(new JobPlanLazyDataModel("job-plan-admin-job-plans"));
	}

	@Override
	protected void restorePageMode() {
		// The parent restores the page mode first; this override then only upgrades a view-mode
		// request that carries an "id" parameter.
		super.restorePageMode();
		if (isViewMode()
				&& StringUtils.isNotEmpty(FacesUtils.getParameterString("id"))) {
			String planId = FacesUtils.getParameterString("id");
			if (getSecurityService().isCurrentUserAuthorized(
					Permissions.RESOURCES_PLAN_EDIT)) {
				// Users holding RESOURCES_PLAN_EDIT skip view mode and open the plan in edit mode,
				// with the same id passed on; other users stay in view mode.
				toMode(AbstractBackingBean.MODE.EDIT, "id", planId);
			}
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean#init()
	 */
	@Override
	protected void init() {
		// Start from an empty JobPlan so the selected property is never null, even when neither
		// branch below runs.
		this.reset();

		// A plan is loaded by id only when no "currentRequest" is parked in the session; a parked
		// request wins and is restored instead.
		if (this.selectedPropertyId != null
				&& getSessionMap().get("currentRequest") == null) {
			try {
				// Integer.valueOf throws on a non-numeric id, and that lands in the catch below
				// like a failed load.
				setSelectedJobPlan(getJobPlanService().loadPlanById(
						Integer.valueOf(this.selectedPropertyId)));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// On any load failure the page falls back to an empty plan rather than a stale or
				// null one.
				setSelectedJobPlan(new JobPlan());
			}
		} else if (getSessionMap().get("currentRequest") != null) {
			getRequiredObjectsFromSessionAndClear();
		}
	}

	/**
	 * <p>
	 * Gets the selected <code>JobPlan</code> instance from backing bean.
	 * </p>
	 * @return <code>JobPlan</code> instance.
	 */
	public JobPlan getSelectedJobPlan() {
		return this.getSelectedProperty();
	}

	/**
	 * <p>
	 * Sets the selected <code>JobPlan</code> to backing bean.
	 * </p>
	 * @param jobPlan
	 *            <code>JobPlan</code> instance.
	 */
	public void setSelectedJobPlan(JobPlan jobPlan) {
		this.setSelectedProperty(jobPlan);
	}

	// CrudService Methods
	/**
	 * <p>
	 * Reset the selected <code>JobPlan</code> instance.
	 * </p>
	 */
	@Override
	public void reset() {
		this.setSelectedProperty(new JobPlan());
	}

	/**
	 * <p>
	 * Creates a new <code>JobPlan</code> instance to the Database.
	 * </p>
	 * @return <code>boolean</code> value depending upon either
	 *         <code>JobPlan</code> instance is created or not.
	 */
	@Override
	public boolean create() {
		try {
			log.debug("SelectedProperty: "
					+ this.getSelectedProperty().toString());
			// The id is cleared so the insert always creates a new row, even if the selected plan
			// was copied from an existing one.
			this.getSelectedProperty().setId(null);
			getJobPlanService().insertPlan(this.getSelectedProperty());
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every exception from the insert is reported to the user as a name conflict, whatever
			// its actual cause.
			this.addErrorMessage("Name Conflict",
					"The deployment plan: "
							+ this.getSelectedProperty().getName()
							+ " already exists.");
			return false;
		}
	}

	/**
	 * <p>
	 * Updates the selected <code>JobPlan</code> instance.
	 * </p>
	 * @return <code>boolean</code> value depending upon
	 *         <code>JobPlan</code> instance is Updated or not.
	 */
	@Override
	public boolean update() {
		getJobPlanService().updatePlan(this.getSelectedProperty());
		return true;
	}

	/**
	 * <p>
	 * Deletes the selected <code>JobPlan</code> instance.
	 * </p>
	 * @return <code>boolean</code> value depending upon
	 *         <code>JobPlan</code> instance is Deleted or not.
	 */
	@Override
	public boolean delete() {
		getJobPlanService().removePlan(this.getSelectedProperty());
		return true;
	}

	/**
	 * <p>
	 * Redirects to <code>JobPlan</code> details page.
	 * </p>
	 * @return <code>String</code> value URL of <code>JobPlan</code>
	 *         details page.
	 */
	@Override
	public String redirectToDetailForm() {
		// The selected objects are put in the session before redirecting; init() later finds
		// "currentRequest" there and restores them.
		addRequiredObjectsToSession();
		// A plan with an id goes to its detail page in the current page mode; an unsaved plan
		// (null id) goes back to the list.
		if (this.getSelectedProperty().getId() != null) {
			return "/secured/administration/jobPlan/job-plan-details?id="
					+ String.valueOf(this.getSelectedProperty().getId())
					+ "&pageMode=" + this.pageMode + "&faces-redirect=true";
		} else {
			return "/secured/administration/jobPlan/jobPlanList?faces-redirect=true";
		}
	}

	// Methods for views
	@Override
	public void setTitle() {

	}

	@Override
	public String getTitle() {
		return "Job Plan";
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#setAdditionalObjectParams(java.lang.Object,
	 *      boolean)
	 */
	@Override
	public JobPlan setAdditionalObjectParams(JobPlan selectedProperty,
			boolean restoredFromSession) {
		if (selectedProperty != null) {
			log.debug("Selected Property: " + selectedProperty.getName());
		}
		return selectedProperty;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#getSelectedPropertyType()
	 */
	@Override
	public String getSelectedPropertyType() {
		return "Deployment Plan";
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#getSelectedPropertyKey()
	 */
	@Override
	public String getSelectedPropertyKey() {
		if (this.getSelectedProperty() != null) {
			// String.valueOf keeps a null name or id readable, e.g. "Nightly (ID=42)" or "null
			// (ID=null)".
			return String.valueOf(this.getSelectedProperty().getName())
					+ " (ID="
					+ String.valueOf(this.getSelectedProperty().getId()) + ")";
		}
		return null;
	}

	/**
	 * Additional methods
	 */

	/**
	 * <p>
	 * Gets Security Name Information by <code>JobPlan</code> instance.
	 * </p>
	 * @param jobPlan
	 *            <code>JobPlan</code> instance.
	 * @return <code>String</code> value of Security Name Information
	 */
	public String getSecurityInfo(JobPlan jobPlan) {
		// A blank security name means the plan is public; that case, and a name matching no group
		// or user, both end on the "Public" label.
		if (StringUtils.isNotBlank(jobPlan.getSecurityName())) {
			ExternalContext context = FacesContext.getCurrentInstance()
					.getExternalContext();
			String name = jobPlan.getSecurityName();

			// Groups are checked before users, so a name used by both a group and a user is shown
			// as the group.
			for (Group group : getAllGroups()) {
				if (group.getName().equals(name)) {
					// The name is HTML-escaped and URL-encoded for the link, and the caller
					// has to render this as markup.
					return "Group [<a style=\"color: blue;\" title=\"Click here to view the group: "
							+ StringEscapeUtils.escapeHtml4(name)
							+ "\" href=\""
							+ context.getRequestContextPath()
							+ context.getRequestServletPath()
							+ "/secured/security/groups.xhtml?id=" + URLEncoder.encodeQuietly(name) + "\">" + StringEscapeUtils.escapeHtml4(name) + "</a>]";
				}
			}

			for (UserDetail user : getAllUsers()) {
				if (user.getUsername().equals(name)) {
					return "User [<a style=\"color: blue;\" title=\"Click here to view the user: "
							+ StringEscapeUtils.escapeHtml4(name)
							+ "\" href=\""
							+ context.getRequestContextPath()
							+ context.getRequestServletPath()
							+ "/secured/security/users.xhtml?id=" + URLEncoder.encodeQuietly(name) + "\">" + StringEscapeUtils.escapeHtml4(name) + "</a>]";
				}
			}
		}
		return "Public [all users]";
	}

	/**
	 * <p>
	 * Gets the API arrays of selected able security options.
	 * </p>
	 * @return <code>SelectItem</code> array of all security options available.
	 */
	public SelectItem[] getAllSecurityOptions() {
		List<SelectItem> selectItems = new ArrayList<SelectItem>();
		// The null-valued entry stands for "public" and is always first; disabled groups and users
		// are left out of the choices.
		selectItems.add(new SelectItem(null, "Public [all users]"));
		for (Group group : getAllGroups()) {
			if (group.isEnabled()) {
				selectItems.add(new SelectItem(group.getName(), "Group ["
						+ group.getName() + "]"));
			}
		}
		for (UserDetail user : getAllUsers()) {
			if (user.isEnabled()) {
				selectItems.add(new SelectItem(user.getUsername(), "User ["
						+ user.getUsername() + "]"));
			}
		}
		return selectItems.toArray(new SelectItem[selectItems.size()]);
	}

	/**
	 * <p>
	 * Lazy Loads all <code>Group</code> instances which are present in the
	 * Database.
	 * </p>
	 * @return list of <code>Group</code> instances fetched from Database.
	 */
	private List<Group> getAllGroups() {
		// Cached for the life of the view, so groups or users added elsewhere appear only in a new
		// view.
		if (allGroups == null) {
			allGroups = getGroupService().findAll();
		}
		return allGroups;
	}

	/**
	 * <p>
	 * Lazy Loads all <code>UserDetail</code> instances which are present in
	 * the Database.
	 * </p>
	 * @return list of <code>UserDetail</code> instances fetched from Database.
	 */
	private List<UserDetail> getAllUsers() {
		if (allUsers == null) {
			allUsers = getUserService().findAll();
		}
		return allUsers;
	}
}
