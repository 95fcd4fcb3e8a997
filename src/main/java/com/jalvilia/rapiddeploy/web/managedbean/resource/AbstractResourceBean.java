/*
 * Base backing bean for resource pages. On post-construct it loads the resource list, sets a blank
 * resource, and restores saved faces messages and the page mode before calling the subclass init.
 * The selected tab index is stored in the session rather than on the bean, under a key built from
 * the request path and the page mode. Deletion checks project references and then server
 * references. It can remove the resource's plugin data before removing the list entry, and it
 * reports every outcome as messages.
 */
package com.jalvilia.rapiddeploy.web.managedbean.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.annotation.PostConstruct;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.TabChangeEvent;

public abstract class AbstractResourceBean extends AbstractBackingBean {
	private static final long serialVersionUID = -8937522143876960015L;
	private static final Log log = LogFactory.getLog(AbstractResourceBean.class);
	protected String id;
	protected ResourceList resourceList;
	protected Resource resource;
	/**
	 * When true, deleteResource also asks the resource's plugin manager to delete the resource
	 * data before the list entry is removed; it is on unless a page turns it off.
	 */
	private boolean deleteResourceData = true;

	public AbstractResourceBean() {
		// If tab index comes with the URL, that value would be retain and not the default value from the getDefaultTabIndex().
		try {
			// NumberFormat parses the leading number with the default locale, so "2" gives 2,
			// while text with no leading number throws and lands in the catch, which stores the
			// default index.
			if (!StringUtils.isBlank(FacesUtils.getParameterString("tabIndex"))) {
				setSelectedTabIndex(NumberFormat.getInstance().parse(FacesUtils.getParameterString("tabIndex")).intValue());
			}
		} catch (Exception e) {
			setSelectedTabIndex(getDefaultTabIndex());
		}
	}

	protected int getDefaultTabIndex() {
		return 0;
	}

	@PostConstruct
	@Override
	public void initBean() {
		// These steps run before init, so subclasses always start with a loaded resource list and
		// a blank resource.
		setResourceList(getResourceService().getResourceList());
		setResource(new Resource());
		FacesUtils.restoreFacesMessages();
		restorePageMode();
		// Run the current BackingBean Class
		init();
	}

	@Override
	protected abstract void init();

	public String getId() {
		// Fall back to the "id" request parameter when not set.
		if (StringUtils.isBlank(id)) {
			id = FacesUtils.getParameterString("id");
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ResourceList getResourceList() {
		return resourceList;
	}

	public void setResourceList(ResourceList resourceList) {
		this.resourceList = resourceList;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	// --- TAB INDEXING MANAGEMENT --- //

	public void setSelectedTabIndex(Integer selectedTabIndex) {
		if (selectedTabIndex != null) {
			// The key joins the hash of the request path info with the page mode, as in
			// "<hash>.<mode>.selectedTabIndex", so each page and mode remembers its own tab; a
			// null index removes the key instead.
			FacesUtils.putObjectOnSession(FacesUtils.getRequestPathInfo().hashCode() + "." + getPageMode() + ".selectedTabIndex", selectedTabIndex);
		} else {
			FacesUtils.removeObjectFromSession(FacesUtils.getRequestPathInfo().hashCode() + "." + getPageMode() + ".selectedTabIndex");
		}
	}

	public Integer getSelectedTabIndex() {
		return getSelectedTabIndex(String.valueOf(getPageMode()));
	}

	/**
	 * Reads the tab stored for an explicit mode, which may differ from the current page mode, yet
	 * a page in create mode still yields the default.
	 */
	protected Integer getSelectedTabIndex(String mode) {
		Integer selectedTabIndex = (Integer) FacesUtils.getObjectFromSession(FacesUtils.getRequestPathInfo().hashCode() + "." + mode + ".selectedTabIndex");
		if (selectedTabIndex == null || isCreateMode()) {
			// If tab index is not already set on the current session,
			// set the default tab as the current active index.
			// Create Mode is always on the default Tab.
			selectedTabIndex = getDefaultTabIndex();
			setSelectedTabIndex(selectedTabIndex);
		}
		return selectedTabIndex;
	}

	public void onTabChangeListener(TabChangeEvent<?> event) {
		if (log.isDebugEnabled()) {
			log.debug("onTabChange");
		}
		int activeIndex = ((TabView) event.getComponent()).getActiveIndex();
		if (log.isDebugEnabled()) {
			log.debug("Active Tab Index: " + activeIndex);
		}
		// The tab view reports -1 when no tab is active; skipping it keeps the index already
		// stored.
		if (activeIndex != -1) {
			setSelectedTabIndex(activeIndex);
		}
	}

	/**
	 * Returns messages instead of throwing: projects are checked first, then servers, and the
	 * first check that finds references returns a single error without touching data or the list.
	 */
	protected List<Message> deleteResource(Resource resource) {
		List<Message> msgs = new ArrayList<Message>();
		List<String> projectNames = getResourceService().validateProjectReferences(resource, true);
		if (CollectionUtils.isNotEmpty(projectNames)) {
			msgs.add(new Message(Severity.ERROR, "Delete Resource", "Unable to deleted Resource [" + resource.getName() + "] referenced by Projects [" + StringUtils.join(projectNames, ", ") + "]."));
			return msgs;
		}

		List<String> serverNames = getResourceService().validateServerReferences(resource);
		if (CollectionUtils.isNotEmpty(serverNames)) {
			msgs.add(new Message(Severity.ERROR, "Delete Resource", "Unable to deleted Resource [" + resource.getName() + "] referenced by Servers [" + StringUtils.join(serverNames, ", ") + "]"));
			return msgs;
		}

		// Delete resource data by default.
		if (isDeleteResourceData()) {
			// Data is deleted only when the flag is set, a plugin is found, it has a manager and
			// canDelete is true; otherwise only the list entry goes. Manager messages precede
			// those from the list removal.
			IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
			if (resourcePlugin != null) {
				ResourceManager resourceManager = resourcePlugin.getResourceManager();
				if (resourceManager != null && resourceManager.canDelete()) {
					msgs.addAll(resourceManager.delete());
				}
			}
		}
		msgs.addAll(getResourceService().deleteResource(getResourceList(), resource));
		return msgs;
	}

	public boolean isDeleteResourceData() {
		return deleteResourceData;
	}

	public void setDeleteResourceData(boolean deleteResourceData) {
		this.deleteResourceData = deleteResourceData;
	}

	@SuppressWarnings("rawtypes")
	public boolean canDeleteResourceData() {
		// Works on the bean's current resource, not a parameter, and answers false whenever no
		// plugin or manager is found.
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(getResource());
		if (resourcePlugin != null) {
			ResourceManager resourceManager = resourcePlugin.getResourceManager();
			if (resourceManager != null) {
				return resourceManager.canDelete();
			}
		}
		return false;
	}
}
