/*
 * Turns the latest deployed target jobs into JSON trees for five views (servers, installations,
 * targets, projects and versions), plus a list of dependency arcs, for the page to draw. init
 * loads the deployments and an empty filter once. Each JSON getter asks a service to build its
 * tree from those deployments and the current filter, converts the tree with createJSONObj and
 * caches the resulting string. The filter actions null the cached strings so the next getter call
 * rebuilds them, and onPrintView gathers all six strings into a transfer object in the session
 * map.
 */
package com.jalvilia.rapiddeploy.web.managedbean.user;

import com.jalvilia.rapiddeploy.domain.deploy.ArcNode;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.print.OperationsViewTO;

import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.AjaxBehaviorEvent;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.shaded.json.JSONArray;
import org.primefaces.shaded.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("operationsViewBean")
@Scope(value="view", proxyMode=ScopedProxyMode.TARGET_CLASS)
public class OperationsViewBean extends AbstractBackingBean {

	private static final long serialVersionUID = 3968817451889529387L;
    private static final Log log = LogFactory.getLog(OperationsViewBean.class);

	/**
	 * Every tree builder reads this filter. The page binds its criteria here, but cached JSON only
	 * reflects a change after a reset action clears it.
	 */
	private ViewFilter filter;
	/**
	 * Loaded once in init and not refreshed by this bean, so every view is built from the same
	 * snapshot of deployments.
	 */
	private Collection<JobRequest> latestDeployments;
	
	/**
	 * Each JSON field is a lazy cache. Null means the tree has not been built yet, was built with
	 * no content, or was cleared by a filter action.
	 */
	private String serversJSON;
	private String environmentsJSON;
	private String targetsJSON;
	private String projectsJSON;
	private String versionsJSON;
	private String dependenciesJSON;
	
	@Override
	protected void init() {
		setFilter(new ViewFilter());
		setLatestDeployments(getJobService().listAllLatestDeployedTargetJobs());
	}

	public ViewFilter getFilter() {
		return filter;
	}

	public void setFilter(ViewFilter filter) {
		this.filter = filter;
	}

	private Collection<JobRequest> getLatestDeployments() {
		return latestDeployments;
	}

	private void setLatestDeployments(Collection<JobRequest> latestDeployments) {
		this.latestDeployments = latestDeployments;
	}

	public String getServersJSON() {
		// The string is stored only when the tree has children. A null or childless tree leaves
		// the field null, so this getter returns null and asks the service again on its next call.
		if (serversJSON == null) {
		    ViewNode serversMainNode = getServerService().buildServersTreeView("Servers View", getLatestDeployments(), getFilter());
		    if (serversMainNode != null && CollectionUtils.isNotEmpty(serversMainNode.getChildren())) {
	            // The same label goes to the builder and to createJSONObj, which marks the node
	            // whose name equals it with "root": true. If the two strings differ, no node is
	            // marked as root.
	            JSONObject serversJSONObj = createJSONObj("Servers View", serversMainNode);
				setServersJSON(serversJSONObj.toString());
		    }
		}
		return serversJSON;
	}

	public void setServersJSON(String serversJSON) {
		this.serversJSON = serversJSON;
	}

	public String getEnvironmentsJSON() {
		if (environmentsJSON == null) {
		    ViewNode envsMainNode = getEnvironmentService().buildEnvironmentsTreeView("Installations View", getLatestDeployments(), getFilter());
		    if (envsMainNode != null && CollectionUtils.isNotEmpty(envsMainNode.getChildren())) {

	            JSONObject environmentsJSONObj = createJSONObj("Installations View", envsMainNode);
				setEnvironmentsJSON(environmentsJSONObj.toString());
			}
		}
		return environmentsJSON;
	}

	public void setEnvironmentsJSON(String environmentsJSON) {
		this.environmentsJSON = environmentsJSON;
	}

	public String getTargetsJSON() {
		if (targetsJSON == null) {
		    ViewNode targetsMainNode = getTargetService().buildTargetsTreeView("Targets View", getLatestDeployments(), getFilter());
		    if (targetsMainNode != null && CollectionUtils.isNotEmpty(targetsMainNode.getChildren())) {

	            JSONObject targetsJSONObj = createJSONObj("Targets View", targetsMainNode);
				setTargetsJSON(targetsJSONObj.toString());
			}
		}
		return targetsJSON;
	}

	public void setTargetsJSON(String targetsJSON) {
		this.targetsJSON = targetsJSON;
	}

    public String getProjectsJSON() {
        if (projectsJSON == null) {
            ViewNode projectsMainNode = getProjectService().buildProjectsTreeView("Projects View", getLatestDeployments(), getFilter());
            if (projectsMainNode != null && CollectionUtils.isNotEmpty(projectsMainNode.getChildren())) {

                JSONObject projectsJSONObj = createJSONObj("Projects View", projectsMainNode);
                setProjectsJSON(projectsJSONObj.toString());
            }
        }
        return projectsJSON;
    }

    public void setProjectsJSON(String projectsJSON) {
        this.projectsJSON = projectsJSON;
    }

    public String getVersionsJSON() {
        if (versionsJSON == null) {
            
            ViewNode versionsMainNode = getDeploymentPackageService().buildVersionsTreeView("Versions View", getLatestDeployments(), getFilter());
            if (versionsMainNode != null && CollectionUtils.isNotEmpty(versionsMainNode.getChildren())) {

                JSONObject versionsJSONObj = createJSONObj("Versions View", versionsMainNode);
                setVersionsJSON(versionsJSONObj.toString());
            }
        }
        return versionsJSON;
    }

    public void setVersionsJSON(String versionsJSON) {
        this.versionsJSON = versionsJSON;
    }

    
    public String getDependenciesJSON() {
        if (dependenciesJSON == null) {
            // Unlike the tree views, this ignores the filter and the deployments, and no filter
            // action clears its cache, so it is built once per bean instance.
            ArcNode[] dependencyNodes = getDeploymentPackageService().buildExpectedDependenciesArcView();
            if (dependencyNodes != null && dependencyNodes.length > 0) {
                JSONArray dependenciesArray = createJSONArray(dependencyNodes);
                setDependenciesJSON(dependenciesArray.toString());
            }
        }
        return dependenciesJSON;
    }

    public void setDependenciesJSON(String dependenciesJSON) {
        this.dependenciesJSON = dependenciesJSON;
    }

    /**
     * A null varargs array gives an empty JSON array instead of failing.
     */
    private JSONArray createJSONArray(ArcNode... nodes) {
        JSONArray array = new JSONArray();
        if (nodes != null) {
            for (ArcNode node : nodes) {
                array.put(createJSONObj(node));
            }
            return array;
        }
        return array;
    }

    /**
     * Produces {"name": ..., "imports": [...]}. "imports" is always present and is empty when the
     * node has no dependencies, while "name" is omitted when blank.
     */
    private JSONObject createJSONObj(ArcNode node) {
        JSONObject obj = new JSONObject();
        if (StringUtils.isNotBlank(node.getName())) {
            obj.put("name", node.getName());
        }
        JSONArray array = new JSONArray();
        if (CollectionUtils.isNotEmpty(node.getDependencies())) {
            for (String dependency : node.getDependencies()) {
                array.put(dependency);
            }
        }
        obj.put("imports", array);
        return obj;
    }

    /**
     * Recursively copies a ViewNode tree into nested JSON objects and passes the root label down
     * unchanged. Example: an expanded node "Servers View" with one collapsed child "srv1" that has
     * two children gives {"name":"Servers
     * View","root":true,"children":[{"name":"srv1","_children":[two objects]}]}, with title and
     * filled on each named node.
     */
    private JSONObject createJSONObj(String rootNodeLabel, ViewNode node) {
        JSONObject obj = new JSONObject();
        // name, title, filled and root are written only for nodes with a non-blank name.
        if (StringUtils.isNotBlank(node.getName())) {
            obj.put("name", node.getName());
            obj.put("title", node.getDescription());
            obj.put("filled", node.isFilled());
            // Compared by name at every level of the recursion, not by position in the tree.
            if (node.getName().equals(rootNodeLabel)) {
                obj.put("root", true);
            }
        }
        if (StringUtils.isNotBlank(node.getColour())) {
            obj.put("colour", node.getColour());
        }
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            JSONArray array = new JSONArray();
            for (ViewNode child : node.getChildren()) {
                array.put(this.createJSONObj(rootNodeLabel, child));
            }
            // Collapsed nodes keep their children under "_children", so the children are still in
            // the JSON but held apart from the "children" key.
            if (node.isExpanded()) {
                obj.put("children", array);
            } else {
                obj.put("_children", array);
            }
        }
        return obj;
    }

    
	/**
	 * Nulls the five tree caches but keeps the filter, so the next getter calls rebuild with
	 * whatever criteria the page has bound. The dependencies string stays cached because it does
	 * not use the filter.
	 */
	public void onApplyFiltersButton(ActionEvent event) { 
	    if (log.isDebugEnabled()) log.debug("onApplyFiltersButton");
	    // reset the JSON representations.
	    this.setServersJSON(null);
	    this.setEnvironmentsJSON(null);
	    this.setTargetsJSON(null);
	    this.setProjectsJSON(null);
	    this.setVersionsJSON(null);
	}


	public void onClearFiltersButton(ActionEvent event) {
	    if (log.isDebugEnabled()) log.debug("onClearFiltersButton");
	    // A fresh ViewFilter drops every criterion before the caches are cleared, so the rebuilt
	    // views show the unfiltered deployments.
	    this.setFilter(new ViewFilter());
	    // reset the JSON representations.
	    this.setServersJSON(null);
	    this.setEnvironmentsJSON(null);
	    this.setTargetsJSON(null);
	    this.setProjectsJSON(null);
	    this.setVersionsJSON(null);
	}

	
	/**
	 * Clears only the servers, targets, projects and versions caches. The installations and
	 * dependency strings stay as already built.
	 */
	public void applyServerDisplayNameFilter(AjaxBehaviorEvent evernt) {
        if (log.isDebugEnabled()) log.debug("applyServerDisplayNameFilter");
	    // reset the JSON representations.
        this.setServersJSON(null);
        this.setTargetsJSON(null);
        this.setProjectsJSON(null);
        this.setVersionsJSON(null);
	}


	public void onPrintView(ActionEvent event) {
	    if (log.isDebugEnabled()) log.debug("onPrintView");
	    try {
	        // data for the printed charts is passed on
	        // using the session map.

	        getSessionMap().remove("Data4OperationViewPrintingBean");

	        OperationsViewTO item = new OperationsViewTO();
	        // Each getter builds its string if it is still null, so printing also covers views the
	        // page has not requested yet. A view with no data is passed as null.
	        item.setServersJSON(getServersJSON());
	        item.setEnvironmentsJSON(getEnvironmentsJSON());
	        item.setTargetsJSON(getTargetsJSON());
	        item.setProjectsJSON(getProjectsJSON());
	        item.setVersionsJSON(getVersionsJSON());
	        item.setDependenciesJSON(getDependenciesJSON());
	        
	        getSessionMap().put("Data4OperationViewPrintingBean", item);
	        
	    } catch (Exception e) {
	        // The error is logged and shown as a page message instead of propagating, and the
	        // session entry stays removed.
	        log.error(e.getMessage(),e);
            addErrorMessage("Print View",e);
            FacesUtils.saveFacesMessages();
	    }
	}
	
}
