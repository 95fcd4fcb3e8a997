/*
 * Reads and maintains Project entities through JPA criteria queries built on the inherited base
 * repository helpers, plus one native SQL query that returns environment rows. Most entity lookups
 * left-join fetch the owner and the plugin data set, so callers get both loaded with the project,
 * and the list queries order by project name. A name clash is checked by a lookup before creation.
 * Deletion first loads the project and then deletes it by its own name.
 */
package com.jalvilia.rapiddeploy.repository.admin.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent_;
import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Project_;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.UserDetail_;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Repository implementation to handle Project entity.
 */
@Named("projectRepository")
public class ProjectRepositoryImpl extends JpaBaseImpl<Project> implements ProjectRepository {

	private static final Log log = LogFactory.getLog(ProjectRepositoryImpl.class);
	private static final long serialVersionUID = 3329295356632422490L;

	/**
	 * Returns normally when no project with the name exists, and throws UniqueNameException when
	 * one is found.
	 */
	@Override
	public void checkProjectName(String projectName) throws UniqueNameException {
		Project project;
		try {
			// A UsernameNotFoundException from the lookup is treated the same as a missing
			// project, so only a non-null result counts as a clash.
			project = this.findById(projectName, true);
		} catch (UsernameNotFoundException e) {
			project = null;
		}
		if (project != null) {
			throw new UniqueNameException("The name: " + projectName + " already exists.");
		}
	}

	@Override
	public List<Project> findAll() {
		return this.findAll(false);
	}

	/**
	 * With checkIsEnabled true, only projects whose enabled flag is TRUE are returned; with false,
	 * every project is returned.
	 */
	@Override
	public List<Project> findAll(boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Project> criteria = builder.createQuery(Project.class);
		Root<Project> from = criteria.from(Project.class);
		// Left fetch joins keep projects that have no owner or no plugin data, while still loading
		// those associations in the same query.
		from.fetch(Project_.owner, JoinType.LEFT);
		from.fetch(Project_.pluginDataSet, JoinType.LEFT);
		criteria.select(from);
		if (checkIsEnabled) {
			criteria.where(builder.equal(from.get(Project_.enabled), Boolean.TRUE));
		}
		// When isDB2() is false the sort key is the lower-cased name, so "beta" and "Alpha" come
		// out as Alpha, beta; otherwise the name is sorted as stored.
		criteria.orderBy(
				builder.asc(!isDB2().booleanValue() ? builder.lower(from.get(Project_.name)) : from.get(Project_.name)));
		return doInJpaForList(criteria);
	}

	@Override
	public List<Project> findProjectsByOwner(String ownername, boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Project> criteria = builder.createQuery(Project.class);
		Root<Project> from = criteria.from(Project.class);
		from.fetch(Project_.owner, JoinType.LEFT);
		from.fetch(Project_.pluginDataSet, JoinType.LEFT);

		Predicate enabledPredicate = builder.equal(from.get(Project_.enabled), Boolean.TRUE);
		// Compares the owner's username to ownername through a left join; a project with no owner
		// has a null username there and so never matches.
		Predicate ownerPredicate = builder
				.equal(from.join(Project_.owner, JoinType.LEFT).get(UserDetail_.username), ownername);

		// checkIsEnabled adds the enabled test with AND; otherwise only the owner test filters the
		// rows.
		criteria.select(from).where(checkIsEnabled ? builder.and(enabledPredicate, ownerPredicate) : ownerPredicate)
				.orderBy(builder.asc(
						!isDB2().booleanValue() ? builder.lower(from.get(Project_.name)) : from.get(Project_.name)));
		return doInJpaForList(criteria);
	}

	/**
	 * Loads the project first and passes its own name to deleteById.
	 */
	@Override
	public void deleteProject(String projectName) {
		Project project = this.findById(projectName);
		if (log.isDebugEnabled()) {
			log.debug("deleteProjectFromDeploymentComponent ...");
		}
		if (log.isDebugEnabled()) {
			log.debug("deleteById (project) ...");
		}
		this.deleteById(project.getName());
	}

	@Override
	public Project findByName(String projectName) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Project> criteria = builder.createQuery(Project.class);
		Root<Project> from = criteria.from(Project.class);
		from.fetch(Project_.pluginDataSet, JoinType.LEFT);
		from.fetch(Project_.owner, JoinType.LEFT);
		// Matches the name column exactly and hands the query to the single-result helper.
		Predicate condition = builder.equal(from.get(Project_.name), projectName);
		criteria.select(from).where(condition);
		return doInJpaForSingleResult(criteria);
	}

	/**
	 * Filters only on the given user's username, so any UserDetail with the same username yields
	 * the same list; unlike findAll, no ordering is applied.
	 */
	@Override
	public List<Project> findByOwner(UserDetail user) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Project> criteria = builder.createQuery(Project.class);
		Root<Project> from = criteria.from(Project.class);
		from.fetch(Project_.pluginDataSet, JoinType.LEFT);
		from.fetch(Project_.owner, JoinType.LEFT);
		Predicate condition = builder.equal(from.get(Project_.owner).get(UserDetail_.username), user.getUsername());
		criteria.select(from).where(condition);
		return doInJpaForList(criteria);
	}

	@Override
	public Project loadProjectByName(String projectName) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Project> criteria = builder.createQuery(Project.class);
		Root<Project> from = criteria.from(Project.class);
		Predicate condition = builder.equal(from.get(Project_.name), projectName);
		from.fetch(Project_.owner, JoinType.LEFT);
		from.fetch(Project_.pluginDataSet, JoinType.LEFT);
		criteria.select(from).where(condition);
		return doInJpaForSingleResult(criteria);
	}

	/**
	 * Runs native SQL with projectName bound as positional parameter 1 and returns one Object[]
	 * per deployment component row, holding the environment hostname at index 0 and its name at
	 * index 1.
	 */
	@Override
	public List<Object[]> loadProjectEnvironments(String projectName) {
		return this.doInJpaForObjectList(this.createNativeQuery(
				"SELECT e.hostname, e.name FROM deployment_component dc JOIN environments e ON dc.environment_id = e.id WHERE dc. project_id = ?1",
				projectName));
	}

	/**
	 * Loads every project together with its deployment components, each component's environment,
	 * that environment's server and each component's deployable component in one query, so a
	 * hierarchy view can walk the whole tree; no filter or ordering is applied.
	 */
	@Override
	public Collection<Project> findAllProjects4HierarchyView() {
		final CriteriaBuilder builder = getCriteriaBuilder();
		final CriteriaQuery<Project> criteria = builder.createQuery(Project.class);
		Root<Project> from = criteria.from(Project.class);
		final Fetch<Project, DeploymentComponent> joinProjectsDC = from.fetch(Project_.deploymentComponents,
				JoinType.LEFT);
		joinProjectsDC.fetch(DeploymentComponent_.environment, JoinType.LEFT).fetch(Environment_.server, JoinType.LEFT);
		joinProjectsDC.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
		criteria.select(from);
		return doInJpaForList(criteria);
	}

}
