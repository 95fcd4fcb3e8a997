/*
 * Answers each PluginDataSet lookup with a JPA Criteria query built from the typed metamodel
 * attributes (the classes ending in an underscore). Three lookups start from the owning entity
 * (Project, Server or Environment), filter it on one attribute, and select that entity's
 * pluginDataSet path, so the query returns the plugin data set rather than the owner. The fourth
 * queries PluginDataSet directly. Every lookup hands its query to the inherited
 * doInJpaForSingleResult to run it.
 */
package com.jalvilia.rapiddeploy.repository.plugin.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Project_;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.Server_;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.plugin.PluginDataSetRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

/**
 * Registered under the name pluginDataSetRepository for injection by name.
 */
@Named("pluginDataSetRepository")
public class PluginDataSetRepositoryImpl extends JpaBaseImpl<PluginDataSet> implements PluginDataSetRepository {

	private static final long serialVersionUID = -339623414689035370L;

	@Override
	public PluginDataSet findPluginDataSetByNameAndVersion(String pluginName, String pluginVersion) {
	
		
		CriteriaBuilder criteriaBuilder = getCriteriaBuilder();

		CriteriaQuery<PluginDataSet> criteriaQuery = criteriaBuilder.createQuery(PluginDataSet.class);
		Root<PluginDataSet> pluginData = criteriaQuery.from(PluginDataSet.class);
		// Both the plugin name and the version must match exactly, so the same name with a
		// different version is not returned.
		Predicate condition = criteriaBuilder.and(criteriaBuilder.equal(pluginData.get(PluginDataSet_.pluginName), pluginName),
				criteriaBuilder.equal(pluginData.get(PluginDataSet_.pluginVersion), pluginVersion));										
		criteriaQuery.select(pluginData).where(condition);
		
		// This lookup passes true as a second argument to doInJpaForSingleResult, while the three
		// owner-based lookups use the one-argument form.
		return doInJpaForSingleResult(criteriaQuery, true);
	}

	@Override
	public PluginDataSet loadPluginDataSetByProjectName(String projectName) {

		CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
		CriteriaQuery<PluginDataSet> criteriaQuery = criteriaBuilder.createQuery(PluginDataSet.class);
		// The root is the Project, but the select below navigates to its pluginDataSet, so the
		// query's result type stays PluginDataSet.
		Root<Project> rootProject = criteriaQuery.from(Project.class);

		criteriaQuery.select(rootProject.get(Project_.pluginDataSet)).where(criteriaBuilder.equal(rootProject.get(Project_.name), projectName));

		return doInJpaForSingleResult(criteriaQuery);
	}

	@Override
	public PluginDataSet loadPluginDataSetByServerName(String serverDisplayName) {

		CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
		CriteriaQuery<PluginDataSet> criteriaQuery = criteriaBuilder.createQuery(PluginDataSet.class);
		Root<Server> rootServer = criteriaQuery.from(Server.class);

		// The filter is on the server's displayname attribute.
		criteriaQuery.select(rootServer.get(Server_.pluginDataSet)).where(criteriaBuilder.equal(rootServer.get(Server_.displayname), serverDisplayName));

		return doInJpaForSingleResult(criteriaQuery);
	}

	@Override
	public PluginDataSet loadPluginDataSetEnvironmentId(Integer environmentId) {

		CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
		CriteriaQuery<PluginDataSet> criteriaQuery = criteriaBuilder.createQuery(PluginDataSet.class);
		Root<Environment> rootEnvironment = criteriaQuery.from(Environment.class);

		// The filter is on the environment's id, so at most one environment is matched.
		criteriaQuery.select(rootEnvironment.get(Environment_.pluginDataSet)).where(criteriaBuilder.equal(rootEnvironment.get(Environment_.id), environmentId));

		return doInJpaForSingleResult(criteriaQuery);
	}


}
