/*
 * Reads and deletes Server entities, keyed by display name, through JPA criteria queries built on
 * the inherited base repository helpers. Entity queries left-join fetch the plugin data set.
 * Several lookups then call getters on lazy collections such as environment properties and
 * environments before returning, so that those are loaded while the helper's persistence context
 * can still serve them. The list queries share one ordering rule on display name, and the enabled
 * filter means the serverEnabled flag equals TRUE. findById is routed to findByName, so lookups by
 * id get the same loading.
 */
package com.jalvilia.rapiddeploy.repository.admin.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent_;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.Server_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repository implementation to handle Server entity.
 */
@Named("serverRepository")
public class ServerRepositoryImpl extends JpaBaseImpl<Server> implements ServerRepository {

	private static final Log log = LogFactory.getLog(ServerRepositoryImpl.class);
	private static final long serialVersionUID = 1944473840044073474L;

	/**
	 * Returns the server matching the display name, with its plugin data, environment properties,
	 * environments and each environment's plugin data accessed.
	 */
	@Override
	public Server loadServerObjectTreeByDisplayName(String serverDisplayName) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		from.fetch(Server_.pluginDataSet, JoinType.LEFT);
		criteria.select(from).where(builder.equal(from.get(Server_.displayname), serverDisplayName));
		Server server = doInJpaForSingleResult(criteria);
		// touch the lazy collections so they are loaded
		CollectionUtils.isNotEmpty(server.getEnvironmentProperties());
		// The isNotEmpty guard skips the loop when the environments collection is null or empty.
		if (CollectionUtils.isNotEmpty(server.getEnvironments())) {
			for (Environment environment : server.getEnvironments()) {
				environment.getPluginDataSet();
			}
		}
		return server;
	}

	/**
	 * Deletes directly with the display name as the id, without loading the server first.
	 */
	@Override
	public void deleteServer(String serverDisplayName) {
		super.deleteById(serverDisplayName);
	}

	@Override
	public List<Server> findAllServers() {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		from.fetch(Server_.pluginDataSet, JoinType.LEFT);
		// When isDB2() is false the display name is lower-cased for sorting, so "web2" and "DB1"
		// order as DB1, web2; otherwise the stored value is compared as it is.
		criteria.select(from).orderBy(builder.asc(
				!isDB2().booleanValue() ? builder.lower(from.get(Server_.displayname)) : from.get(Server_.displayname)));
		List<Server> servers = doInJpaForList(criteria);
		// Touches only each returned server's environment properties; its environments are not
		// accessed.
		if (CollectionUtils.isNotEmpty(servers)) {
			for (Server server : servers) {
				// touch the lazy collection so it is loaded
				CollectionUtils.isNotEmpty(server.getEnvironmentProperties());
			}
		}

		return servers;
	}

	@Override
	public List<String> findAllServerDisplayNames() {
		return this.findAllServerDisplayNames(false);
	}

	/**
	 * Selects only the display name column, so no entity or association is loaded; with
	 * checkIsEnabled false, all servers are listed.
	 */
	@Override
	public List<String> findAllServerDisplayNames(boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<String> criteria = builder.createQuery(String.class);
		Root<Server> from = criteria.from(Server.class);
		criteria.select(from.get(Server_.displayname));
		if (checkIsEnabled) {
			criteria.where(builder.equal(from.get(Server_.serverEnabled), Boolean.TRUE));
		}
		criteria.orderBy(builder.asc(
				!isDB2().booleanValue() ? builder.lower(from.get(Server_.displayname)) : from.get(Server_.displayname)));
		return doInJpaForStringList(criteria);
	}

	@Override
	public List<Server> findAll(boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();

		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		from.fetch(Server_.pluginDataSet, JoinType.LEFT);

		criteria.select(from);

		if (checkIsEnabled) {
			criteria.where(builder.equal(from.get(Server_.serverEnabled), Boolean.TRUE));
		}

		criteria.orderBy(builder.asc(
				!isDB2().booleanValue() ? builder.lower(from.get(Server_.displayname)) : from.get(Server_.displayname)));
		return doInJpaForList(criteria);
	}

	/**
	 * Returns the servers whose display name is in serverNames, optionally only the enabled ones,
	 * in display-name order.
	 */
	@Override
	public List<Server> findByNames(boolean checkIsEnabled, List<String> serverNames) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		from.fetch(Server_.pluginDataSet, JoinType.LEFT);

		// Each name is added as one more value of the same IN predicate, so names ["a","b"] give
		// displayname IN ('a','b'); a duplicate name just repeats a value.
		CriteriaBuilder.In<String> inClause = builder.in(from.get(Server_.displayname));
		for (String serverName : serverNames) {
			inClause = inClause.value(serverName);
		}

		criteria.select(from);
		// The enabled check is combined with AND, so both conditions must hold.
		if (checkIsEnabled) {
			criteria.where(builder.and(inClause, builder.equal(from.get(Server_.serverEnabled), Boolean.TRUE)));
		} else {
			criteria.where(inClause);
		}
		criteria.orderBy(builder.asc(
				!isDB2().booleanValue() ? builder.lower(from.get(Server_.displayname)) : from.get(Server_.displayname)));
		return doInJpaForList(criteria);
	}

	@Override
	public Server findByName(String serverDisplayName) {
		log.debug("findByName");
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		from.fetch(Server_.pluginDataSet, JoinType.LEFT);
		Predicate condition = builder.equal(from.get(Server_.displayname), serverDisplayName);
		criteria.select(from).where(condition);
		Server server = doInJpaForSingleResult(criteria);

		// touch the lazy collections so they are loaded
		CollectionUtils.isNotEmpty(server.getEnvironmentProperties());
		// Besides each environment's plugin data, this loop also reads each environment's server
		// reference.
		if (CollectionUtils.isNotEmpty(server.getEnvironments())) {
			for (Environment environment : server.getEnvironments()) {
				environment.getServer();
				environment.getPluginDataSet();
			}
		}
		return server;
	}

	/**
	 * A null id is passed on as a null display name rather than turned into the string "null".
	 */
	@Override
	public Server findById(Object id) {
		return findByName(id != null ? id.toString() : null);
	}

	/**
	 * Loads the same associations as the single-argument findByName; with checkIsEnabled true, a
	 * disabled server does not match.
	 */
	@Override
	public Server findByName(String serverDisplayName, boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		from.fetch(Server_.pluginDataSet, JoinType.LEFT);
		Predicate conditionDisplayName = builder.equal(from.get(Server_.displayname), serverDisplayName);
		Predicate conditionServerEnabled = builder.equal(from.get(Server_.serverEnabled), Boolean.TRUE);
		Predicate condition = checkIsEnabled ? builder.and(conditionDisplayName, conditionServerEnabled)
				: conditionDisplayName;
		criteria.select(from).where(condition);
		Server server = doInJpaForSingleResult(criteria);

		// touch the lazy collections so they are loaded
		CollectionUtils.isNotEmpty(server.getEnvironmentProperties());
		if (CollectionUtils.isNotEmpty(server.getEnvironments())) {
			for (Environment environment : server.getEnvironments()) {
				environment.getServer();
				environment.getPluginDataSet();
			}
		}
		return server;
	}

	/**
	 * Counts the matching rows instead of loading entities, and returns true when the count is at
	 * least one.
	 */
	@Override
	public boolean validatebyName(String serverDisplayName, boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
		Root<Server> from = criteria.from(Server.class);
		Predicate conditionDisplayName = builder.equal(from.get(Server_.displayname), serverDisplayName);
		Predicate conditionServerEnabled = builder.equal(from.get(Server_.serverEnabled), Boolean.TRUE);
		Predicate condition = checkIsEnabled ? builder.and(conditionDisplayName, conditionServerEnabled)
				: conditionDisplayName;
		criteria.select(builder.count(from)).where(condition);
		return doInJpaGetSingleResult(criteria) > 0;
	}

	/**
	 * Sums the hostnames over all enabled servers, e.g. two enabled servers with 2 and 3 hostnames
	 * give 5; disabled servers add nothing.
	 */
	@Override
	public int countAllActiveNodes() {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> from = criteria.from(Server.class);
		// The criteria has no explicit select; with a single root JPA returns that root, so the
		// list holds Server entities.
		criteria.where(builder.equal(from.get(Server_.serverEnabled), Boolean.TRUE));
		int counter = 0;
		List<Server> servers = doInJpaForList(criteria);
		for (Server server : servers) {
			// Hostnames are not fetched in the query; each server's collection is read one at a
			// time here.
			counter += server.getHostnames().size();
		}
		return counter;
	}

	/**
	 * Loads the servers with their environments, each environment's deployment components, and
	 * each component's deployable component and project in one query, ordered by display name, so
	 * the full server tree can be walked.
	 */
	@Override
	public Collection<Server> findAllServers4HierarchyView() {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> server = criteria.from(Server.class);
		Fetch<Environment, DeploymentComponent> environmentsDC = server.fetch(Server_.environments, JoinType.LEFT)
				.fetch(Environment_.deploymentComponents, JoinType.LEFT);
		environmentsDC.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
		environmentsDC.fetch(DeploymentComponent_.project, JoinType.LEFT);
		criteria.select(server).orderBy(builder.asc(
				!isDB2().booleanValue() ? builder.lower(server.get(Server_.displayname)) : server.get(Server_.displayname)));
		return doInJpaForList(criteria);
	}

	/**
	 * Loads the servers with their environments fetched in the same query, ordered by display
	 * name.
	 */
	@Override
	public List<Server> findServers4Infrastructureview() {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Server> criteria = builder.createQuery(Server.class);
		Root<Server> server = criteria.from(Server.class);
		server.fetch(Server_.environments, JoinType.LEFT);
		// distinct(true) keeps each server once, even though the environment fetch join yields one
		// row per environment, so a server with three environments is not returned three times.
		criteria.distinct(true).select(server).orderBy(builder.asc(
				!isDB2().booleanValue() ? builder.lower(server.get(Server_.displayname)) : server.get(Server_.displayname)));
		return doInJpaForList(criteria);
	}

}
