/*
 * Backs a PrimeFaces pick list for a project's classpath, with non-classpath files as the source
 * list and classpath entries as the target. The jars holding the project's orchestration task
 * classes are found by loading each task class and reading where its code came from. When the
 * model is built, those jars are moved to the classpath side. Removing one from the classpath
 * raises a warning naming the tasks that need it. The model is built once in init and afterwards
 * replaced through the setter.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import jakarta.faces.application.FacesMessage;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.TransferEvent;
import org.primefaces.model.DualListModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("classpathBean")
@Scope(value="view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ClasspathBean extends AbstractProjectEditorBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(ClasspathBean.class);
	
	protected void init() {
		if(getProject() != null) {
    		setClasspathListModel(getProject());
    	}
	}

	/**
	 * Starts with two empty lists so the pick list still renders when init builds nothing because
	 * the project is null.
	 */
	private DualListModel<ClasspathEntry> classpathFilePaths = new DualListModel<>(new ArrayList<>(), new ArrayList<>());
	
	public DualListModel<ClasspathEntry> getClasspathFilePaths() {
		return classpathFilePaths;
	}
	
	public void setClasspathFilePaths(DualListModel<ClasspathEntry> classpathFilePaths) {
		this.classpathFilePaths = classpathFilePaths;
	}
	
	/**
	 * Loads each task class with Class.forName and takes the absolute file path of its code source
	 * location. A class that can't be found is logged and skipped, so its jar is left out. Returns
	 * an empty set when any part of the orchestration chain or the task list is missing.
	 */
	private Set<String> getTaskJarPaths(Project project) {
		
		Set<String> taskJarPaths = new HashSet<>();
		if(project.getOrchestration() == null || project.getOrchestration() == null || project.getOrchestration().getBatchDefinition() == null || project.getOrchestration().getBatchDefinition().getMvTasks() == null) {
			return taskJarPaths;
		}
		List<MvTask> tasks = project.getOrchestration().getBatchDefinition().getMvTasks().getTask();
		if(tasks == null || tasks.isEmpty()) {
			return taskJarPaths;
		}
		for(MvTask task : tasks) {
			
			String jarPath;
			try {
				
				jarPath = new File(Class.forName(task.getClazz()).getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
				// Several tasks loaded from one jar yield a single path.
				if(!taskJarPaths.contains(jarPath)) {
					taskJarPaths.add(jarPath);
				}
				
			} catch (ClassNotFoundException | URISyntaxException e) {
				log.error("Project [" + project.getName() + "] orchestration task class [" + task.getClazz() + "] not found in classpath.  Please check all plugins are installed or the orchestration task class name is correct.", e);
			}
		}
		return taskJarPaths;
	}
	
	private void setClasspathListModel(Project project) {
		
		List<ClasspathEntry> nonClasspathFiles = new ArrayList<>();
		List<ClasspathEntry> classpathFiles = new ArrayList<>();
		if(project.getClasspath() != null) {
			
			// Every existing classpath entry stays on the target side, whatever the tasks need.
			for(ClasspathEntry classpathEntry : project.getClasspath().getClasspathEntries()) {
				classpathFiles.add(classpathEntry);
			}
			
			if(project.getClasspath().getNonClasspathFiles() != null && project.getClasspath().getNonClasspathFiles().length > 0) {
				// Entries holding orchestration task classes are shown on the classpath side
				Set<String> taskJarPaths = getTaskJarPaths(project);
				for(ClasspathEntry nonClasspathEntry : project.getClasspath().getNonClasspathFiles()) {
					boolean isAdded = false;
					// Matching is exact string equality. For example, a task class loaded from
					// /opt/plugins/x.jar moves a non-classpath entry whose path is exactly
					// /opt/plugins/x.jar to the target list, while a relative or differently
					// written path stays in the source list.
					for(String taskJarPath : taskJarPaths) {
						if(taskJarPath.equals(nonClasspathEntry.getPath())) {
							classpathFiles.add(nonClasspathEntry);
							isAdded = true;
						}
					}
					if(!isAdded) {
						nonClasspathFiles.add(nonClasspathEntry);
					}
				}
			}
		}
		// Source first, target second: non-classpath files, then classpath files.
		classpathFilePaths = new DualListModel<>(nonClasspathFiles, classpathFiles);
	}
	
	public void onClasspathTransfer(TransferEvent event) {

		// Only removals from the classpath side are checked, so additions return at once.
		if(!event.isRemove()) {
			return;
		}
    	
    	// For each removed entry matching a task jar, it loads every task class again to collect
    	// the names of the tasks in that jar, then adds one warning. This listener only warns and
    	// does not move the entry back.
    	Set<String> taskJarPaths = getTaskJarPaths(getProject());

    	for(Object item : event.getItems()) {
    		
    		if(item instanceof ClasspathEntry) {
    			ClasspathEntry classpathEntry = (ClasspathEntry)item;
    			
    			for(String taskJarPath : taskJarPaths) {
					if(taskJarPath.equals(classpathEntry.getPath())) {
						
						String jarPath;
						List<String> taskNames = new ArrayList<String>();
						
						// Reached only when taskJarPaths is non-empty, which required the whole
						// orchestration chain to be present.
						List<MvTask> tasks = getProject().getOrchestration().getBatchDefinition().getMvTasks().getTask();
						if(tasks != null && !tasks.isEmpty()) {
							for(MvTask task : tasks) {
								try {
									jarPath = new File(Class.forName(task.getClazz()).getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
									if(jarPath.equals(classpathEntry.getPath())) {
										taskNames.add(task.getName());
									}

								} catch (ClassNotFoundException | URISyntaxException e) {
									log.error("Project [" + getProject().getName() + "] orchestration task class [" + task.getClazz() + "] not found in classpath.  Please check all plugins are installed or the orchestration task class name is correct.", e);
									// Unlike getTaskJarPaths, a missing class here also adds an
									// error message to the page.
									FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Orchestration Task Error", "Orchestration task class [" + task.getClazz() + "] not found in classpath.  Please check all plugins are installed or the orchestration task class name is correct.");
								}
							}
						}
						// The detail is built as HTML markup, with line breaks and a thumbnail
						// image named after the jar file. The task list is joined with ", " and
						// can be empty if no class resolved.
						FacesUtils.addMessage(FacesMessage.SEVERITY_WARN, "Change Classpath Warning", "</br>Removing required classpath entry:</br>" 
								+ "<img height=\"24\" title=\"Plugin\" src=\"" + "/JalviLia/ws/streamer/jarfile/thumbnail/" + classpathEntry.getFilename() + "\"></img>"
								+ "</br>File: " + classpathEntry.getPath() + ".</br>Is required for task(s): " + StringUtils.join(taskNames, ", "));
					}
				}
    		}
    	}
	}
	
}
