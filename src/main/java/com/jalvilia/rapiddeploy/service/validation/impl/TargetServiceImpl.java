package com.jalvilia.rapiddeploy.service.validation.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.validation.TargetService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * The configuration of project targets: their values in the project's data dictionary.
 */
@Named("targetService")
@Transactional
public class TargetServiceImpl implements TargetService {

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;

	/**
	 * The targets of all projects, each with the projects that deploy to it; a project deployed
	 * there is filled.
	 */
	@Override
	public ViewNode buildTargetsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter) {
		Map<String, ViewNode> targets = new TreeMap<String, ViewNode>();
		for (DeploymentComponent component : deploymentComponentRepository.findAllDeploymentComponents4HierarchyView()) {
			if (component.getEnvironment() == null || component.getProject() == null) {
				continue;
			}
			String server = component.getEnvironment().getServerDisplayName();
			String environment = component.getEnvironment().getName();
			String application = component.getDeployableComponent().getName();
			String targetName = ProjectFilesHelper.constructTargetName(server, environment, application);
			ViewNode target = targets.computeIfAbsent(targetName, name -> new ViewNode(name, name, false, false));
			boolean deployed = false;
			for (JobRequest jobRequest : latestDeployments == null ? new ArrayList<JobRequest>() : latestDeployments) {
				deployed |= jobRequest instanceof DeploymentJobRequest && isJobOf((DeploymentJobRequest) jobRequest, component.getProject().getName(),
						server, environment, application);
			}
			target.getChildren().add(new ViewNode(component.getProject().getName(), targetName, deployed, false));
		}
		ViewNode root = new ViewNode(title, title, true, true);
		root.getChildren().addAll(targets.values());
		return root;
	}

	private static boolean isJobOf(DeploymentJobRequest job, String projectName, String server, String environment, String application) {
		return Objects.equals(projectName, job.getProjectName()) && Objects.equals(server, JobRequest.getServerDisplayName(job))
				&& Objects.equals(environment, job.getEnvironmentName()) && Objects.equals(application, job.getApplicationName());
	}

	/**
	 * Gives each selected target the project value of each selected dictionary entry and adds
	 * the selected resources of the project to the project's resources.
	 */
	@Override
	public List<Message> promoteChanges(PromoteEnvironmentConfig promoteEnvironmentConfig) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Promote Target Configuration";
		Project project = projectRepository.loadProjectByName(promoteEnvironmentConfig.getProjectName());
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		for (String targetName : promoteEnvironmentConfig.getSelectedEnvList()) {
			if (!dictionary.hasTarget(targetName)) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Target [" + targetName + "] not found in project [" + project.getName() + "]."));
				continue;
			}
			for (String key : promoteEnvironmentConfig.getSelectedDataDictionaryList()) {
				DictionaryEntry entry = dictionary.getEntry(key);
				if (entry != null) {
					entry.removeValue(targetName);
				}
			}
			msgs.add(new Message(Severity.INFO, summary, "INFO: Configuration promoted to target [" + targetName + "]."));
		}
		ProjectFilesHelper.writeFile(project, ProjectFilesHelper.getDictionaryFile(project), dictionary.toString().getBytes(StandardCharsets.UTF_8));
		String resourcesPath = ProjectFilesHelper.getResourcesFilePath(project);
		ResourceList resources = new File(resourcesPath).isFile() ? ResourceList.load(resourcesPath) : new ResourceList(resourcesPath);
		for (String resourceName : promoteEnvironmentConfig.getSelectedResourcesList()) {
			Resource resource = resources.getResourceByName(resourceName);
			if (resource != null) {
				resource.addProjectScope(project.getName());
				resources.replaceResource(resource);
			}
		}
		return msgs;
	}

	@Override
	public void saveTargetDataDictionary(String targetName, Project project, List<EnvironmentProperty> dataDictionaryProperties) {
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		saveTargetDataDictionaryNoSCM(dictionary, targetName, dataDictionaryProperties);
		ProjectFilesHelper.writeFile(project, ProjectFilesHelper.getDictionaryFile(project), dictionary.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sets the target's values of the dictionary entries named by the properties: a value equal
	 * to the project value clears the target's own value; a password is kept encrypted.
	 */
	@Override
	public void saveTargetDataDictionaryNoSCM(DataDictionary dataDictionary, String targetName, List<EnvironmentProperty> dataDictionaryProperties) {
		for (EnvironmentProperty property : dataDictionaryProperties) {
			DictionaryEntry entry = dataDictionary.getEntry(property.getKey());
			if (entry == null) {
				continue;
			}
			String value = property.getValue();
			if (StringUtils.equals(value, entry.getPopulatedValue(null))) {
				entry.removeValue(targetName);
			} else if (entry.isPassword()) {
				entry.setMaskedValue(value, targetName);
			} else {
				entry.setValue(value, targetName);
			}
		}
		dataDictionary.addTarget(targetName);
	}
}
