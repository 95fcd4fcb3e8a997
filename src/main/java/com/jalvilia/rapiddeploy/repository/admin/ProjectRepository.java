/*
 * Adds Project lookups on top of JpaBase: by name, by owner given as a String or a UserDetail, and
 * with an enabled filter. It also provides a name check that declares UniqueNameException and a
 * delete by name.
 */
package com.jalvilia.rapiddeploy.repository.admin;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor= Exception.class)
public interface ProjectRepository extends JpaBase<Project> {
    public abstract void checkProjectName(String projectName) throws UniqueNameException;

    public abstract void deleteProject(String projectName);

    public abstract @Override List<Project> findAll();

    public abstract List<Project> findAll(final boolean checkIsEnabled);

    public abstract List<Project> findProjectsByOwner(final String owner, final boolean checkIsEnabled);

    public abstract Project findByName(String project);

    /**
     * Takes the owner as a UserDetail, while findProjectsByOwner takes it as a String plus an
     * enabled flag.
     */
    public abstract List<Project> findByOwner(UserDetail owner);

    public abstract Project loadProjectByName(String name);
    /**
     * Returns untyped rows, so callers read each Object[] column by position.
     */
    public abstract List<Object[]> loadProjectEnvironments(String projectName);

    public abstract Collection<Project> findAllProjects4HierarchyView();
}
