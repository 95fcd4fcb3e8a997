package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface ServerService {

	Server loadServerByDisplayname(String displayname, boolean loadPluginData, boolean loadEnvironments);

	/** The server with its environments and their deployment components. */
	Server loadServerObjectTreeByDisplayName(String displayname);

	List<Server> findAllServers();

	List<String> findAllServerDisplayNames();

	List<String> findAllServerDisplayNames(boolean enabledOnly);

	Collection<Project> getProjects(String displayname);

	List<Message> createServer(Server server);

	List<Message> updateServer(Server server);

	List<Message> deleteServer(String displayname);

	List<Message> enableDisableServer(String displayname);

	List<Message> discoverServer(Server server);

	List<Message> updateServerPlugin(String displayname, ResourceFormat resourceFormat, Collection<DynamicField> changes);

	/** True when a server of this display name exists already (and is enabled, with checkIsEnabled). */
	boolean validatebyName(String displayname, boolean checkIsEnabled);

	/** Disables servers beyond the licence's allowed nodes. */
	List<Message> reduceActiveNodes();

	ViewNode buildServersTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter);

	List<Server> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	Server fetchEntry(String displayname);
}
