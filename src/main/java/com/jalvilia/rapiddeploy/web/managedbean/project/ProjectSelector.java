package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.deploy.Project;

import java.util.Collection;
import java.util.List;

/**
 * Gives access to a collection of projects and the selected one.
 */
public interface ProjectSelector
{
    /**
     * Holds the projects offered for selection and the one currently chosen.
     */
    public void setProjects(Collection<Project> projects);
    public Collection<Project> getProjects();
    public void setSelectedProject(Project selectedProject);
    public Project getSelectedProject();
    public void loadProjects();
    /**
     * Returns the project labels that match the typed query, for an autocomplete field.
     */
    public List<String> completeProject(String query);
    
}
