/*
 * Implements the Environment repository by building JPA Criteria queries over Environment,
 * reaching its server through the Environment_ and Server_ metamodel attributes. The queries are
 * handed to the inherited runners doInJpaForList, doInJpaForSingleResult, doInJpaForStringList and
 * doInJpaGetSingleResult. Most entity lookups left-fetch-join the server, often with plugin data
 * sets too, and some read environment properties or deployment components before returning. Name
 * ordering switches on isDB2(). Insert first checks for an existing environment with the same name
 * and server, and the name-based deletes resolve entities and remove each through deleteById.
 */
package com.jalvilia.rapiddeploy.repository.admin.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Server_;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;

import jakarta.inject.Named;
import jakarta.persistence.EntityExistsException;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@Named("environmentRepository")
public class EnvironmentRepositoryImpl extends JpaBaseImpl<Environment> implements EnvironmentRepository {
	private static final long serialVersionUID = -7732587113684723561L;
	
	@Override
	public Environment insert(Environment environment) {
		// Inserts through the one-argument form are always audited.
		return insert(environment, true);
	}

    @Override
    public Environment insert(Environment environment, boolean audit) {
        // Duplicate guard: the environment's hostname is passed as the server name, so it is
        // compared with the server's display name. The null test that follows treats no result as
        // no duplicate.
        Environment loadedEnvironment = loadEnvironmentByDisplayNameAndServerName(environment.getName(), environment.getHostname(), true);

        if (loadedEnvironment != null) {
            // Example: inserting name qa with hostname host1, while an environment qa already sits
            // on a server displayed as host1, throws here and super.insert is never reached.
            throw new EntityExistsException("Installation with name [" + environment.getName() + "]"
            								+ " and Server name [" + environment.getHostname() + "]"
            								+ " already exist.");
        }
       
        // Reached only when no match was found; auditing follows the caller's flag.
        return super.insert(environment, audit);
    }

    @Override
    public Environment loadEnvironmentById(Number id) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        // LEFT fetch joins load the server, its plugin data set and the environment's own plugin
        // data set in the same query. They still return an environment whose server or plugin data
        // is absent.
        environmentRoot.fetch(Environment_.server, JoinType.LEFT).fetch(Server_.pluginDataSet, JoinType.LEFT);
        environmentRoot.fetch(Environment_.pluginDataSet, JoinType.LEFT);

        Predicate environmentIdPredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.id), id);
        environmentCriteriaQuery.select(environmentRoot).where(environmentIdPredicate);

        return doInJpaForSingleResult(environmentCriteriaQuery);
    }

    @Override
    public List<Environment> loadEnvironmentByDisplayName(String displayName) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        Predicate byDisplayName = criteriaBuilder.equal(environmentRoot.get(Environment_.name), displayName);

        environmentCriteriaQuery.select(environmentRoot)
                                .where(byDisplayName)
                           .orderBy(new Order[]{criteriaBuilder.asc(isDB2() ? environmentRoot.get(Environment_.name)
                        		   								: criteriaBuilder.lower(environmentRoot.get(Environment_.name)))});

        return doInJpaForList(environmentCriteriaQuery);
    }

    @Override
    public Environment loadEnvironmentByDisplayNameAndServerName(String displayName, String serverName) {
        // Passes allowNullResult false, then sets parent links that the three-argument form leaves
        // alone.
        Environment loadedEnvironment = loadEnvironmentByDisplayNameAndServerName (displayName, serverName, false);

        // isNotEmpty is false for a null collection as well as an empty one, so both skip the
        // loop.
        if (loadedEnvironment != null && CollectionUtils.isNotEmpty(loadedEnvironment.getDeploymentComponents())) {
            for (DeploymentComponent thisDeploymentComponent : loadedEnvironment.getDeploymentComponents()) {
            	// Each component gets the environment as parent, and that parent is then given the
            	// environment's server, so each component reaches the server through its parent.
            	thisDeploymentComponent.setParent(loadedEnvironment);
                thisDeploymentComponent.getParent().setParent(loadedEnvironment.getServer());
            }
        }

        return loadedEnvironment;
    }

    @Override
    public Environment loadEnvironmentByDisplayNameAndServerName(String displayName, String serverName, boolean allowNullResult) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);
        environmentRoot.fetch(Environment_.server, JoinType.LEFT).fetch(Server_.pluginDataSet, JoinType.LEFT);
        environmentRoot.fetch(Environment_.pluginDataSet, JoinType.LEFT);

        // Despite the variable name, both the environment name and its server's display name must
        // match.
        Predicate byDisplayName = criteriaBuilder.and(criteriaBuilder.equal(environmentRoot.get(Environment_.name), displayName),
        											  criteriaBuilder.equal(environmentRoot.get(Environment_.server).get(Server_.displayname),
        											  serverName));
        
        environmentCriteriaQuery.select(environmentRoot).where(byDisplayName);

        Environment loadedEnvironment = doInJpaForSingleResult(environmentCriteriaQuery, allowNullResult);

        // touch lazy collections so they are loaded while the session is open
        if (loadedEnvironment != null) {
            // The boolean is discarded; the call exists only to read the collection.
            CollectionUtils.isNotEmpty(loadedEnvironment.getEnvironmentProperties());

            if (CollectionUtils.isNotEmpty(loadedEnvironment.getDeploymentComponents())) {
                for (DeploymentComponent deploymentComponent : loadedEnvironment.getDeploymentComponents()) {
                	// The return value is unused; the call only reads each component's deployable
                	// component.
                	deploymentComponent.getDeployableComponent();
                }
            }
        }
        return loadedEnvironment;
    }

    @Override
    public List<Environment> loadEnvironmentsByServerDisplayName(String displayName) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);
        // Only the server and the environment's plugin data set are fetched here, not the server's
        // plugin data set as in loadEnvironmentById.
        environmentRoot.fetch(Environment_.server, JoinType.LEFT);
        environmentRoot.fetch(Environment_.pluginDataSet, JoinType.LEFT);

        Predicate byDisplayName = criteriaBuilder.equal(environmentRoot.get(Environment_.server).get(Server_.displayname), displayName);
        environmentCriteriaQuery.select(environmentRoot).where(byDisplayName);

        List<Environment> loadedEnvironmentList = doInJpaForList(environmentCriteriaQuery);

        // Reads each environment's properties; an empty result list skips the loop.
        for (Environment loadedEnvironment : loadedEnvironmentList) {
            CollectionUtils.isNotEmpty(loadedEnvironment.getEnvironmentProperties());
        }
        return loadedEnvironmentList;
    }

    @Override
    public List<String> loadEnvironmentsNamesByServerDisplayName(String displayName) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<String> environmentCriteriaQuery = criteriaBuilder.createQuery(String.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        Predicate byDisplayName = criteriaBuilder.equal(environmentRoot.get(Environment_.server).get(Server_.displayname), displayName);
        // Selects just the name column with distinct, so if several servers share the display
        // name, their environments named qa give one qa. No order is set.
        environmentCriteriaQuery.select(environmentRoot.get(Environment_.name)).distinct(true).where(byDisplayName);

        return doInJpaForStringList(environmentCriteriaQuery);
    }

    @Override
    public void deleteByDisplayName(String displayName) {
        // Matches on environment name only, so environments of that name on every server are
        // deleted, each through its own deleteById; no match deletes nothing.
        List<Environment> loadedEnvironmentList = loadEnvironmentByDisplayName(displayName);

        for (Environment environment : loadedEnvironmentList) {
            deleteById(environment.getId());
        }
    }
    
    @Override
    public List<Environment> findAll() {
    	CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        // Only the server is fetched, and no enabled filter applies, unlike findAll(boolean).
        environmentRoot.fetch(Environment_.server, JoinType.LEFT);

        environmentCriteriaQuery.select(environmentRoot).orderBy(new Order[]{criteriaBuilder.asc(isDB2() ? environmentRoot.get(Environment_.name)
                                                                                                             				: criteriaBuilder.lower(environmentRoot.get(Environment_.name)))});

        return doInJpaForList(environmentCriteriaQuery);
    }

    @Override
    public List<Environment> findAll(final boolean checkIsEnabled) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        environmentRoot.fetch(Environment_.server, JoinType.LEFT);

        environmentCriteriaQuery.select(environmentRoot);
            
        // With false, no where clause is added and every environment is returned, still ordered by
        // name.
        if (checkIsEnabled) {
            environmentCriteriaQuery.where(criteriaBuilder.equal(environmentRoot.get(Environment_.environmentEnabled), true));
        }
        
        environmentCriteriaQuery.orderBy(new Order[]{criteriaBuilder.asc(isDB2() ? environmentRoot.get(Environment_.name) : criteriaBuilder.lower(environmentRoot.get(Environment_.name)))});

        return doInJpaForList(environmentCriteriaQuery);
    }

    @Override
    public void deleteEnvironment(String environmentName, String serverName) {
    	// Looks the environment up by name and server display name, then deletes it by id rather
    	// than deleting the loaded instance.
    	Environment selectedEnvironment = loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, true);
        deleteById(selectedEnvironment.getId());
    }
    
    @Override
    public Environment findEnvironmentByNameAndServerName(String environmentName, String serverName, boolean checkIsEnabled) {
    	CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        environmentRoot.fetch(Environment_.server, JoinType.LEFT);
        environmentRoot.fetch(Environment_.pluginDataSet, JoinType.LEFT);
        
        Predicate environmentNamePredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.name), environmentName);
        // checkIsEnabled adds only the environment's enabled flag; the server's serverEnabled is
        // not tested here, unlike in validateByNameAndServerName.
        Predicate environmentEnabledPredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.environmentEnabled), true);
        Predicate serverNamePredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.server).get(Server_.displayname), serverName);
        
        environmentCriteriaQuery.select(environmentRoot).where((checkIsEnabled)
        							? criteriaBuilder.and(environmentNamePredicate, environmentEnabledPredicate, serverNamePredicate) 
        							: criteriaBuilder.and(environmentNamePredicate, serverNamePredicate));
        
    	Environment loadedEnvironment = doInJpaForSingleResult(environmentCriteriaQuery);
    	CollectionUtils.isNotEmpty(loadedEnvironment.getEnvironmentProperties());
    	return loadedEnvironment;
    }
    
    @Override
    public boolean validateByNameAndServerName(String environmentNameToValidate, String serverName, boolean checkIsEnabled) {
        // true when at least one matching environment exists
        boolean result = false;

        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Long> environmentCriteriaQuery = criteriaBuilder.createQuery(Long.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        Predicate environmentNamePredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.name), environmentNameToValidate);
        Predicate environmentEnabledPredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.environmentEnabled), true);
        Predicate environmentServerNamePredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.server).get(Server_.displayname), serverName);
        // The server's enabled flag is used only on the checkIsEnabled path.
        Predicate environmentServerEnabledPredicate = criteriaBuilder.equal(environmentRoot.get(Environment_.server).get(Server_.serverEnabled), true);
        
        // Example: an enabled environment qa on a disabled server host1 counts 0 with
        // checkIsEnabled true, giving false, and 1 with false, giving true.
        Predicate where = (checkIsEnabled) 
        					? criteriaBuilder.and(environmentNamePredicate, environmentEnabledPredicate, environmentServerNamePredicate, environmentServerEnabledPredicate)
        					: criteriaBuilder.and(environmentNamePredicate, environmentServerNamePredicate);
        
        environmentCriteriaQuery.select(criteriaBuilder.count(environmentRoot)).where(where);

        // The Long is unboxed for the comparison; any positive count means found, so several
        // matches also give true.
        if (doInJpaGetSingleResult(environmentCriteriaQuery) > 0L) {
            result = true;
        }

        return result;
    }

    @Override
    public List<Environment> loadEnvironmentsByEnvType(final EnvType envType) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        // Compares the stored envTypeName with envType.getName(). envType is dereferenced while
        // the query is built, so a null argument throws NullPointerException before any query
        // runs.
        Predicate byEnvType = criteriaBuilder.equal(environmentRoot.get(Environment_.envTypeName), envType.getName());
        // distinct drops repeated Environment rows from the result.
        environmentCriteriaQuery.select(environmentRoot).distinct(true).where(byEnvType);

        return doInJpaForList(environmentCriteriaQuery);
    }

    @Override
    public List<Environment> findEnabledByServerNames(List<String> serverNames) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<Environment> environmentCriteriaQuery = criteriaBuilder.createQuery(Environment.class);
        Root<Environment> environmentRoot = environmentCriteriaQuery.from(Environment.class);

        // One IN predicate on the server display name collects every requested server.
        CriteriaBuilder.In<String> isMemberOfServers = criteriaBuilder.in(environmentRoot.get(Environment_.server).get(Server_.displayname));

        // value() adds one candidate per name, so [s1, s2] gives displayname in (s1, s2).
        for (String serverName : serverNames) {
            isMemberOfServers = isMemberOfServers.value(serverName);
        }

        environmentRoot.fetch(Environment_.server, JoinType.LEFT);
        environmentRoot.fetch(Environment_.pluginDataSet, JoinType.LEFT);

        environmentCriteriaQuery.select(environmentRoot);
        // Only the environment's enabled flag is checked here, not the server's.
        environmentCriteriaQuery.where(criteriaBuilder.and(isMemberOfServers, criteriaBuilder.equal(environmentRoot.get(Environment_.environmentEnabled), true)));
        environmentCriteriaQuery.orderBy(new Order[]{criteriaBuilder.asc(isDB2() ? environmentRoot.get(Environment_.name) : criteriaBuilder.lower(environmentRoot.get(Environment_.name)))});

        return doInJpaForList(environmentCriteriaQuery);
    }
}
