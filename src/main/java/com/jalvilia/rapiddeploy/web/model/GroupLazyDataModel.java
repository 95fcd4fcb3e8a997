/*
 * Backs a PrimeFaces lazy table of groups, leaving paging, sorting, filtering and counting to the
 * group service. The constructors fix one of five modes: all groups, groups linked to a project,
 * enabled groups not linked to it, groups holding a user, or enabled groups not holding that user.
 * count and load branch on the same fields. Each mode pairs a join fragment with a where fragment
 * whose named parameters are written into the shared whereParams map just before the service call.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class GroupLazyDataModel extends AbstractLazyDataModel<Group> {

    private static final long serialVersionUID = 3290125594708231678L;
    private static final Log log = LogFactory.getLog(GroupLazyDataModel.class);
    /**
     * Each constructor assigns at most one of project and userDetail. count and load test project
     * first, and with neither set they list every group the service matches.
     */
    private Project project = null;
    private UserDetail userDetail = null;
    /**
     * When true, the model lists enabled groups that are not linked to the project or user,
     * instead of the linked ones. It has no effect without a project or user.
     */
    private boolean available = false;
    /**
     * Holds the named parameters for the current mode. Each where-condition builder clears and
     * refills it, so the builder must run before the map is handed to the service.
     */
    private final Map<String, Object> whereParams = new HashMap<String, Object>();

    /**
     * Constructor
     * @param dataModelId
     */
    public GroupLazyDataModel(String dataModelId, Project project) {
        this(dataModelId, project, false);
    }
    
    /**
     * Constructor
     * @param dataModelId
     */
    public GroupLazyDataModel(String dataModelId, Project project, boolean available) {
        // Delegates to the single-argument constructor first, so the base model is set up before
        // the mode fields are assigned.
        this(dataModelId);
        this.project = project;
        this.available = available;
    }
    
    /**
     * Constructor
     * @param dataModelId
     */
    public GroupLazyDataModel(String dataModelId, UserDetail userDetail) {
        this(dataModelId, userDetail, false);
    }
    
    /**
     * Constructor
     * @param dataModelId
     */
    public GroupLazyDataModel(String dataModelId, UserDetail userDetail, boolean available) {
        this(dataModelId);
        this.userDetail = userDetail;
        this.available = available;
    }
    
    /**
     * Constructor
     * @param dataModelId
     */
    public GroupLazyDataModel(String dataModelId) {
        super(dataModelId);
    }

    @Override
    public int count() {
        Long rowCount = null;
        if(this.project != null) {
            if(this.available) {
                // The where fragment is built first because building it refills whereParams. The
                // available variants send a single space as the join fragment, because their
                // subquery does its own join.
                String wc = getAvailableByProjectWhereConditions();
                rowCount = getGroupService().countAllByLazyDataModelParams(this.filters, "name", " ", wc, whereParams);
            } else {
                String wc = getByProjectWhereConditions();
                rowCount = getGroupService().countAllByLazyDataModelParams(this.filters, "name", getByProjectLeftJoinConditions(), wc, whereParams);
            }
        } else if(this.userDetail != null) {
            if(this.available) {
                String wc = getAvailableByUserWhereConditions();
                rowCount = getGroupService().countAllByLazyDataModelParams(this.filters, "name", " ", wc, whereParams);
            } else {
                String wc = getByUserWhereConditions();
                rowCount = getGroupService().countAllByLazyDataModelParams(this.filters, "name", getByUserLeftJoinConditions(), wc, whereParams);
            }
        } else {
            // Without a project or user, no where fragment or parameter map is sent, and the
            // four-argument overload is used.
            rowCount = getGroupService().countAllByLazyDataModelParams(this.filters, "name", " ", null);
        }
        // A null count leaves the earlier row count in place, so that earlier value is returned
        // rather than zero.
        if (rowCount != null){
            this.setRowCount(rowCount.intValue()); 
        }
        log.debug("Current Row Count: " + this.getRowCount());
        return this.getRowCount();
    }

    @Override
    public List<Group> load(final int first, final int pageSize){
        // Uses the same branch order as count, so the page and the total come from the same query
        // shape.
        if(this.project != null) {
            if(this.available) {
                return loadAvailableByProject(first, pageSize);
            } else {
                return loadByProject(first, pageSize);
            }
        } else if(this.userDetail != null) {
            if(this.available) {
                return loadAvailableByUser(first, pageSize);
            } else {
                return loadByUser(first, pageSize);
            }
        } else {
            return loadList(first, pageSize);
        }
    }
    
    private List<Group> loadByProject(final int first, final int pageSize) {
        if (log.isDebugEnabled()) {
            log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
    	}
    	List<Group> resultSet = new ArrayList<Group>();

        String wc = getByProjectWhereConditions();

        // Without a chosen sort field, the page is sorted by name ascending and sortOrder is
        // ignored. With one, both the field and its order are passed.
        resultSet = getGroupService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "name"), 
            FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.ASCENDING)), this.filters, "name", getByProjectLeftJoinConditions(), wc, whereParams);
        
        if (log.isDebugEnabled()) {
    	    log.debug("Displaying returned rows: " + resultSet.size());
        }
        return resultSet;
    }

    /**
     * Joins the group's projects under the alias gp, which the fragment from
     * getByProjectWhereConditions tests, so the two must be used together.
     */
    private String getByProjectLeftJoinConditions() {
        return "LEFT JOIN p.projects gp ";
    }
    
    /**
     * For a project named web, the map becomes {projectName=web}, and only enabled groups whose
     * joined project has that name are kept.
     */
    private String getByProjectWhereConditions() {
        this.whereParams.clear();
        this.whereParams.put("projectName", this.project.getName());
        return " AND p.enabled = true AND gp.name = :projectName";
    }
    
    private List<Group> loadAvailableByProject(final int first, final int pageSize) {
        if (log.isDebugEnabled()) {
            log.debug("Loading the lazy available data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
        }
        List<Group> resultSet = new ArrayList<Group>();
        
        String wc = getAvailableByProjectWhereConditions();
 
        resultSet = getGroupService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "name"), 
            FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.ASCENDING)), this.filters, "name", " ", wc, whereParams);
        
        if (log.isDebugEnabled()) {
            log.debug("Displaying returned rows: " + resultSet.size());
        }
        return resultSet;
    }
    
    private String getAvailableByProjectWhereConditions() {
        this.whereParams.clear();
        this.whereParams.put("projectName", this.project.getName());
        // The subquery collects the names of enabled groups linked to the project, and the outer
        // query excludes them. For example, with A linked, B unlinked and C disabled, only B is
        // listed.
        return " AND p.enabled = true AND p.name NOT IN ( " + 
            "SELECT p2.name FROM " + Group.class.getSimpleName() + " p2 " + 
            "LEFT JOIN p2.projects gp2 " +
            " WHERE p2.enabled = true AND gp2.name = :projectName)";
    }
    
    private List<Group> loadByUser(final int first, final int pageSize) {
        if (log.isDebugEnabled()) {
            log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
        }
        List<Group> resultSet = new ArrayList<Group>();

        String wc = getByUserWhereConditions();

        resultSet = getGroupService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "name"), 
            FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.ASCENDING)), this.filters, "name", getByUserLeftJoinConditions(), wc, whereParams);
        
        if (log.isDebugEnabled()) {
            log.debug("Displaying returned rows: " + resultSet.size());
        }
        return resultSet;
    }
    
    /**
     * Joins the group's users under the alias u for getByUserWhereConditions. The available mode
     * does not use this join.
     */
    private String getByUserLeftJoinConditions() {
        return "LEFT JOIN p.users u ";
    }
    
    private String getByUserWhereConditions() {
        this.whereParams.clear();
        this.whereParams.put("username", this.userDetail.getUsername());
        // Keeps enabled groups that contain a user whose username equals the bound username
        // parameter.
        return " AND p.enabled = true AND u.username = :username";
    }
    
    private List<Group> loadAvailableByUser(final int first, final int pageSize) {
        if (log.isDebugEnabled()) {
            log.debug("Loading the lazy available data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
        }
        List<Group> resultSet = new ArrayList<Group>();
        
        String wc = getAvailableByUserWhereConditions();
 
        resultSet = getGroupService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "name"), 
            FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.ASCENDING)), this.filters, "name", " ", wc, whereParams);
        
        if (log.isDebugEnabled()) {
            log.debug("Displaying returned rows: " + resultSet.size());
        }
        return resultSet;
    }
    
    private String getAvailableByUserWhereConditions() {
        this.whereParams.clear();
        this.whereParams.put("username", this.userDetail.getUsername());
        // Uses the same exclusion as the project case, but keyed on membership: an enabled group
        // is listed only when the user is not among its members.
        return " AND p.enabled = true AND p.name NOT IN ( " + 
            "SELECT p2.name FROM " + Group.class.getSimpleName() + " p2 " + 
            "LEFT JOIN p2.users gu2 " +
            "WHERE p2.enabled = true AND gu2.username = :username)";
    }
    
    private List<Group> loadList(final int first, final int pageSize){
        log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
        List<Group> resultSet = new ArrayList<Group>();

        // Lists every group the service finds, passing null in place of a where fragment and no
        // parameter map.
        resultSet =  getGroupService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "name"), 
        		FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.ASCENDING)), this.filters, "name", " ", null);
        log.debug("Displaying returned rows: " + resultSet.size());
        return resultSet;
    }
    
    @Override
    public String getRowKey(Group group) {
        // Row selection identifies a group by its name, which getRowData sends back to fetchEntry.
        // A group without a name gets a null key.
        if(group != null && group.getName() != null) {
            return group.getName().toString();
        }
        return null;
    }

    @Override
    public Group getRowData(String rowKey) {
        // Also rejects the literal text "null", which is what a null key becomes when turned into
        // a string, so no lookup is made for it.
        if(rowKey != null && !rowKey.trim().equals("null")){
            return getGroupService().fetchEntry(rowKey);
        } else {
            return null;
        }
    }
}
