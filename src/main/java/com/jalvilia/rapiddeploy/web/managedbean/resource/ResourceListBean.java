/*
 * Backs the resource library page: it shows every resource in a lazily paged table, optionally
 * pre-filtered by name. It warns about each resource whose plugin cannot be loaded. Single or
 * multiple selected resources are deleted through the base class's deleteResource, and the table
 * is rebuilt afterwards. A button upgrades resource plugins and then forwards back to this page
 * with the resulting messages kept.
 */
package com.jalvilia.rapiddeploy.web.managedbean.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;

import jakarta.faces.event.ActionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("resourceListBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ResourceListBean extends AbstractResourceBean {
	/**
	 * Forward target after a plugin upgrade, which reloads this same list page.
	 */
	public static final String RESOURCE_LIST_FORWARD = "/secured/administration/resource/library";
	private static final long serialVersionUID = -3186912224348642301L;
	// Listing Filtering, Pagination
	private LazyDataModel<Resource> lazyModel;
	/**
	 * Rows ticked in the table; removeResources deletes these, while removeResource uses the
	 * single resource from the base class.
	 */
	private Resource[] resources;

	@Override
	public void init() {
		FacesUtils.restoreFacesMessages();

		// Must come before the name filter, which casts the model to ArrayListLazyDataModel to
		// edit its filters.
		reloadTableResourceModel();

		// Pre-filter the listing by the "name" request parameter.
		String selectedName = FacesUtils.getParameterString("name");
		if (StringUtils.isNotBlank(selectedName)) {
			Collection<FilterMeta> filterBy = ((ArrayListLazyDataModel<Resource>) getLazyPropertyModel()).getFilterBy();
			// Clearing first leaves the name filter as the only one applied.
			filterBy.clear();
			filterBy.add(FilterMeta.builder().field("name").filterValue(URLDecoder.decodeQuietly(selectedName)).build());
		}

		if (getResourceList() != null) {
			// Each resource without a plugin gets its own warning, and one summary warning follows
			// if any was missing.
			boolean needUpdgrade = false;
			for (Resource resource : getResourceList().getResources()) {
				IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
				if (resourcePlugin == null) {
					needUpdgrade = true;
					addWarningMessage("Unable to load resource plugin", "Resource [" + resource.getName() + "] Type  [" + resource.getResourceType() + "] not found.");
				}
			}

			if (needUpdgrade) {
				addWarningMessage("Action Required", "Please upgrade all resource/s plugin.");
			}
		}
	}
	
	/**
	 * Rebuilds the table from the current resource list and clears both selections, which also
	 * replaces the blank resource set by initBean with null.
	 */
	private void reloadTableResourceModel() {
		setLazyPropertyModel(new ArrayListLazyDataModel<Resource>("parameter-list-parameters", getResourceList().getResources()));
		setResource(null);
		setResources(null);
	}

	public LazyDataModel<Resource> getLazyPropertyModel() {
		return this.lazyModel;
	}

	public void setLazyPropertyModel(LazyDataModel<Resource> lazyModel) {
		this.lazyModel = lazyModel;
	}

	public Resource[] getResources() {
		return resources;
	}

	public void setResources(Resource[] resources) {
		this.resources = resources;
	}

	public void removeResource() {
		if (getResource() != null) {
			List<Message> msgs = deleteResource(getResource());
			convertMessages(msgs);
			
			// Rebuilding drops the deleted row and the now-stale selection.
			reloadTableResourceModel();
		}
	}

	public void removeResources() {
		if (!ArrayUtils.isEmpty(getResources())) {
			List<Message> msgs = new ArrayList<Message>();
			// Each resource is deleted on its own, so one blocked by references adds an error
			// while the rest still proceed; all messages are shown together.
			for (Resource resource : getResources()) {
				msgs.addAll(deleteResource(resource));
			}
			convertMessages(msgs);
			
			reloadTableResourceModel();
		}
	}

	public String getRowStyleClass(Resource res) {
		return "ui-widget-content";
	}

	// --------- UPGRADE BUTTON -------//
	public void upgradeButtonActionListener(ActionEvent event) {
		convertMessages(getMigrationService().upgradeResourcePlugins());
		// Saving the messages lets the forwarded page's init restore them.
		FacesUtils.saveFacesMessages();
		forward(null, RESOURCE_LIST_FORWARD, true);
	}
}
