package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.OrchestrationNode;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.integration.IntegrationHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationElement;
import com.jalvilia.rapiddeploy.web.model.ProjectLazyDataModel;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.TransferEvent;
import org.primefaces.model.DualListModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {

	private static final Log	log							= LogFactory.getLog(ProjectAdminBean.class);


		
	public Integer getSelectedOrchTabIndex(){
		// get selected orchestration tab from session
		Integer selectedOrchTabIndex = (Integer)FacesUtils.getObjectFromSession(FacesUtils.getRequestPathInfo().hashCode()+"."+getPageMode()+".selectedOrchTabIndex");
		if(selectedOrchTabIndex==null || isCreateMode())
			setSelectedOrchTabIndex(0);
		return selectedOrchTabIndex;
	}

	@Override
	protected void restorePageMode() {
		super.restorePageMode();
		if(isViewMode()){
			Map<String,String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			String projectId = paramMap.get("id");
			if (StringUtils.isBlank(projectId)) {
				projectId = FacesUtils.getParameterString("projectName");
			}
			if(StringUtils.isNotBlank(projectId) && 
					getSecurityService().isCurrentUserAuthorized(projectId, null, Permissions.PROJECT_EDIT)){
				toMode(AbstractBackingBean.MODE.EDIT, paramMap);
			}
		}
	}

	@Override
	protected int getDefaultTabIndex() {
		if (isEditMode() && StringUtils.isBlank(FacesUtils.getParameterString("tabIndex"))) {
			return 1;
		}
		return super.getDefaultTabIndex();
	}
	
	// true if the node wraps a target
	public boolean isThisEnvironment(OrchestrationNode<?> document) {
		if (document == null) {
			return false;
		}
		return document.getOriginalObject() instanceof MvTarget;
	}
	
	public boolean isThisCondition(OrchestrationNode<?> document) {
		if (document == null) {
			return false;
		}
		return document.getOriginalObject() instanceof MvCondition;
	}

	public String retrieveNameFromProjectEnvironment(String envString, int index) {

		if (envString == null) {
			return "";
		}
		String[] envGroup = envString.split("\\.");
		if (envGroup.length != 3) {
			return "Can not retrieve name";
		}
		return envGroup[index];
	}

	private String	selectedTargetName;
	
	public String getSelectedTargetName() {
		return selectedTargetName;
	}

	public void setSelectedTargetName(String selectedTargetName) {
		this.selectedTargetName = selectedTargetName;
	}

	private MvTarget selectedTarget;
	
	public MvTarget getSelectedTarget() {
		return selectedTarget;
	}

	public void setSelectedTarget(MvTarget selectedTarget) {
		this.selectedTarget = selectedTarget;
	}

	
	private String selectedConditionName;

	public String getSelectedConditionName() {
		return selectedConditionName;
	}

	public void setSelectedConditionName(String selectedConditionName) {
		this.selectedConditionName = selectedConditionName;
	}

	private MvCondition selectedCondition;

	public MvCondition getSelectedCondition() {
		return selectedCondition;
	}

	public void setSelectedCondition(MvCondition selectedCondition) {
		this.selectedCondition = selectedCondition;
	}

	private List<String> orchestrationTargetNames;

	public void updateOrchestrationTargets() {
		this.orchestrationTargetNames = null;
		getOrchestrationTargetNames();
	}
	
	public List<String> getOrchestrationTargetNames(){
		if (orchestrationTargetNames == null) {
			orchestrationTargetNames = new ArrayList<String>(
					getDataDictionaryService().retrieveAllTargets(getSelectedProject()));
		}
		return orchestrationTargetNames;
	}
	
	public List<String> completeTargetName(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeTarget -> query: " + query);
		}
		List<String> result = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(getOrchestrationTargetNames())) {
			result.addAll(getOrchestrationTargetNames());
			List<MvTarget> targets = getOrchestrationDiagramManager().getSelectedElementTargets();
			if (CollectionUtils.isNotEmpty(targets)) {
				for (MvTarget target : targets) {
					Iterator<String> iterator = result.iterator();
					while (iterator.hasNext()) {
						if (target.getName().equals(iterator.next())) {
							iterator.remove();
							break;
						}
					}
				}
			}
			if (StringUtils.isNotBlank(query)) {
				CollectionUtils.filter(result, new StartWithPredicate(query));
			}
		}
		return result;
	}

	public List<String> completeIfConditionName(String query) {
		List<String> result = new ArrayList<String>();
		result.addAll(OrchestrationElement.getConditionNames());
		List<MvCondition> conditions = getOrchestrationDiagramManager().getSelectedElementConditions();
		if (CollectionUtils.isNotEmpty(conditions)) {
			for (MvCondition condition : conditions) {
				Iterator<String> iterator = result.iterator();
				while (iterator.hasNext()) {
					if (condition.getName().equals(iterator.next())) {
						iterator.remove();
						break;
					}
				}
			}
		} else {
			return result;
		}
		return result;
	}	
	
	public void addTargetActionListener(ActionEvent event) {
		if (StringUtils.isNotBlank(getSelectedTargetName())) {
			try {
				MvTarget newTarget = new MvTarget();
				newTarget.setName(getSelectedTargetName());
				getOrchestrationDiagramManager().addOrchestrationTarget(newTarget);
				setSelectedTargetName(null);
			} catch (RapidDeployBusinessException e) {
				log.error(e.getMessage(), e);
				addErrorMessage("Adding new Task", "ERROR: " + e.getMessage());
			}
		}
	}
		
	public void addConditionActionListener(ActionEvent event) {
		addConditionToOrchestration(getSelectedConditionName());
	}
	
	private void addConditionToOrchestration(String conditionName){
		if (StringUtils.isNotBlank(conditionName)) {
			try {
				MvCondition newCondition = new MvCondition();
				newCondition.setName(conditionName);
				getOrchestrationDiagramManager().addOrchestrationCondition(newCondition);
				setSelectedConditionName(null);
			} catch (RapidDeployBusinessException e) {
				log.error(e.getMessage(), e);
				addErrorMessage("Adding new Task", "ERROR: " + e.getMessage());
			}
		}		
	}
	

	
	//##################################################
	// DIAGRAM ORCHESTRATION
	//##################################################
		
	
	private OrchestrationDiagramManager	orchestrationDiagramManager	= null;

	public float getOrchestrationDiagramHeight() {
		return getOrchestrationDiagramManager().getHeight();
	}
	
	public float getOrchestrationDiagramWidth() {
		return getOrchestrationDiagramManager().getWidth();
	}

	public OrchestrationDiagramManager getOrchestrationDiagramManager(){
		if(orchestrationDiagramManager==null){
			orchestrationDiagramManager = new OrchestrationDiagramManager(getSelectedProject(),true);
		}
		return orchestrationDiagramManager;
	}
	
	//##################################################
	// KEYS AND SELECTION ACTIONS
	//##################################################	
	
	public void onArrowLeftKeyCommand(ActionEvent event){
		getOrchestrationDiagramManager().selectElementArrowLeft();
		setSelectedTaskDiagramManager(null);
	}
	
	public void onArrowUpKeyCommand(ActionEvent event){
		getOrchestrationDiagramManager().selectElementArrowUp();
		setSelectedTaskDiagramManager(null);
	}
	
	public void onArrowRightKeyCommand(ActionEvent event){
		getOrchestrationDiagramManager().selectElementArrowRight();
		setSelectedTaskDiagramManager(null);
	}
	
	public void onArrowDownKeyCommand(ActionEvent event){
		getOrchestrationDiagramManager().selectElementArrowDown();
		setSelectedTaskDiagramManager(null);
	}
	
	public void onElementClick(ActionEvent event){
		final String elementId = (String)
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
				.get("elementId");
		if(StringUtils.isNotBlank(elementId)){
			int beginIndex = elementId.indexOf(OrchestrationElement.class.getSimpleName());
			if(beginIndex != -1){
				getOrchestrationDiagramManager().selectElement(elementId.substring(beginIndex));
				setSelectedTaskDiagramManager(null);
			}
		}
	}
	
	public void onElementClickWithCtrl(ActionEvent event){
		final String elementId = (String)
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
				.get("elementId");
		if(StringUtils.isNotBlank(elementId)){
			int beginIndex = elementId.indexOf(OrchestrationElement.class.getSimpleName());
			if(beginIndex != -1){
				getOrchestrationDiagramManager().multipleSelectElement(elementId.substring(beginIndex));
			}
		}
		
	}
	
	public void onNewElementAdded(ActionEvent event){
		final String elementId = getOrchestrationDiagramManager().getElementIdToClick();
		if(StringUtils.isNotBlank(elementId)){
			int beginIndex = elementId.indexOf(OrchestrationElement.class.getSimpleName());
			if(beginIndex != -1){
				getOrchestrationDiagramManager().selectElement(elementId.substring(beginIndex));
				setSelectedTaskDiagramManager(null);
			}
		}			
	}
	
	public String getSelectedElementId(){
		final StringBuilder sb = new StringBuilder("'");
		if(getOrchestrationDiagramManager().getSelectedElement()!=null)
			sb.append(getOrchestrationDiagramManager().getSelectedElement().getId());
		sb.append("'");
		return sb.toString();
	}

	public void onEnableDisableTask(ActionEvent event) {
		final MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
		selectedTask.setActive(String.valueOf(!BooleanUtils.toBoolean(selectedTask.getActive())));
		getOrchestrationDiagramManager().updateSelectedElement();
		getOrchestrationDiagramManager().resetModel();
	}
	
	public void onEnableDisableFailOnError(MvParam mvParam) {
		if(mvParam != null) {
			mvParam.setValue(String.valueOf(!BooleanUtils.toBoolean(mvParam.getValue())));
			getOrchestrationDiagramManager().updateSelectedElement();
			getOrchestrationDiagramManager().resetModel();
		}
	}
	
	public boolean isFailOnErrorType(MvParam param) {
		if(param == null || !Strings.CS.equals(param.getName(), "failOnError")) {
			return false;
		} else {
			return true;
		}
	}
	
	//##################################################
	// PROJECT BEAN CODE
	//##################################################	
	
	private boolean					createDeploymentPackage		= false;
	
	private IPluginIntegration		chefHandler;
	private String					chefCookbookVersion;
	private DualListModel<ClasspathEntry> classpathFilePaths = new DualListModel<ClasspathEntry>(new ArrayList<ClasspathEntry>(), new ArrayList<ClasspathEntry>());

	private DualListModel<Resource> libraryFilePaths = new DualListModel<Resource>(new ArrayList<Resource>(), new ArrayList<Resource>());
	private DualListModel<Resource> dictionaryFilePaths = new DualListModel<Resource>(new ArrayList<Resource>(), new ArrayList<Resource>());
	private Resource resource;

	public ProjectAdminBean() {
		setLazyPropertyModel(new ProjectLazyDataModel("project-admin-projects"));
	}

	public boolean isChefPluginEnabled() {
		if(getChefHandler()!=null && getChefHandler().isBuildRecipesEnabled())
			return true;
		else
			return false;
	}
	
	public DualListModel<ClasspathEntry> getClasspathFilePaths() {
		return classpathFilePaths;
	}
	
	public void setClasspathFilePaths(DualListModel<ClasspathEntry> classpathFilePaths) {
		this.classpathFilePaths = classpathFilePaths;
	}	
	

	public DualListModel<Resource> getLibraryFilePaths() {
		return libraryFilePaths;
	}

	public void setLibraryFilePaths(DualListModel<Resource> libraryFilePaths) {
		this.libraryFilePaths = libraryFilePaths;
	}

	public DualListModel<Resource> getDictionaryFilePaths() {
		return dictionaryFilePaths;
	}

	public void setDictionaryFilePaths(DualListModel<Resource> dictionaryFilePaths) {
		this.dictionaryFilePaths = dictionaryFilePaths;
	}
	

	@SuppressWarnings("unchecked")
	public void onClasspathTransfer(TransferEvent event) {

		try {
			for (ClasspathEntry classpathEntry : (List<ClasspathEntry>) event.getItems()) {
				if (event.isAdd()) {
					getSelectedProject().getClasspath().getClasspathEntries().add(classpathEntry);
				} else {
					getSelectedProject().getClasspath().getClasspathEntries().remove(classpathEntry);
				}
			}
			sortEntries(getClasspathFilePaths().getSource());
			sortEntries(getClasspathFilePaths().getTarget());

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Change Classpath Error", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onResourceTransfer(TransferEvent event) {

		try {
			for (Resource resource : (List<Resource>) event.getItems()) {
				if (event.isAdd()) {
					resource.addProjectScope(getSelectedProject().getName());
					getProjectService().getResourceList(getSelectedProject()).replaceResource(resource);
				} else {
					resource.removeProjectScope(getSelectedProject().getName());
					getProjectService().getResourceList(getSelectedProject()).removeResource(resource);
				}

				if (resource.getResourceFormat().equals(ResourceFormat.Dictionary)) {
					convertMessages(getDataDictionaryService().discoverResourceEntries(getSelectedProject(),
							getDictionaryBean().getSelectedEntryList()));
					getDictionaryBean().setLazyEntryModel(null);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Change Resource Error", e);
		}
	}

	public IPluginIntegration getChefHandler() {
		if (chefHandler == null) {
			for (IPluginFunction plugin : getPluginService().getPluginsByType(PluginType.integration)) {
				IPluginIntegration pi = (IPluginIntegration) plugin;
				if (pi.isChefIntegration()) {
					chefHandler = (IPluginIntegration) plugin;
					chefHandler = IntegrationHandlerFactory.loadIntegrationPlugin(chefHandler.getPluginName(), null);
				}
			}
		}
		return chefHandler;
	}

	public void buildRecipes() {
		
		if(isChefPluginEnabled()){
			
			Integer version;
			
			try {
				 version = Integer.parseInt(chefCookbookVersion);
			} catch (NumberFormatException e) {
				addErrorMessage("Chef error", "Chef version must be a number!");
				return;
			}
			
			
			List<Message> envMessages  = getProjectService().listProjectEnvironments(getSelectedProject().getName());
			
			final List<String> environments =new ArrayList<String>();
			for(Message m : envMessages){
				environments.add(m.getDetail());
			}
	
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					chefHandler.buildRecipes(getSelectedProject(), environments, version, ProjectAdminBean.this.getSelectedEnvironmentToExtract(), ProjectAdminBean.this.getRecipeName(), ProjectAdminBean.this.getCookbookName());
					
				}
			}, "Chef-RecipesBuilder");
			
			t.setDaemon(true);
			t.start();
			
			addInfoMessage("Chef", "Recipe upload has started...");
	
		}

	}

	@Override
	protected void init() {
		reset();

		// import project from file
		if(isImportMode()){
			setImportFilePath(FacesUtils.getParameterString("importFilePath"));
			if (StringUtils.isNotBlank(getImportFilePath()) && getSessionMap().get("currentRequest") == null) {
				try {
					getSessionMap().put("currentRequest", getProjectService().extractExportedProject(new FileInputStream(getImportFilePath())));
				} catch (Exception e) {
					FileUtils.deleteQuietly(new File(getImportFilePath()));
					log.error(e.getMessage(), e);
					addErrorMessage("Import Project", e);
				}
			}
		}

		// get id from url and generate model
		if(selectedPropertyId==null){
			selectedPropertyId = FacesUtils.getParameterString("projectName");
		}
		if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {
			String id = URLDecoder.decodeQuietly(selectedPropertyId);

			try {
				setSelectedProject(new Project(id,null,true));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				reset();
				setPageMode(AbstractBackingBean.MODE.VIEW);
				return;
			}
		}
		// otherwise take the objects stored in the session
		else if (getSessionMap().get("currentRequest") != null) {
			getRequiredObjectsFromSessionAndClear();
		}
		if (isCreateMode() && StringUtils.isNotBlank(getSelectedProject().getName())) {
			setOldProjectName(getSelectedProject().getName());
			if (log.isDebugEnabled()) {
				log.debug("Got old project: " + getOldProjectName());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("No old project: ");
			}
		}
		if (getSelectedProject() != null && StringUtils.isNotBlank(getSelectedProject().getName())) {

			// if edit project do not create deployment package
			if (!isCreateMode() && !isImportMode()) {
				createDeploymentPackage = false;
			}

			String projectRoot = null;
			if(!isImportMode() || StringUtils.isNotBlank(getSelectedProject().getSelectedScmPluginName())) {
				try {
					projectRoot = ProjectFilesHelper.getProjectRoot(selectedProperty);
				}catch (RapidDeployException e) {
					log.error(e.getMessage(), e);
					// show message to show the upgrade button
					if (!isCreateMode() || !isImportMode()) {
						addInfoMessage("How to upgrade the project",
								"Click to the upgrade plugin data button if you want to update all the plugin data for the project ["
										+ selectedProperty.getName() + "].");
						FacesUtils.saveFacesMessages();
					}
				}
			}
			if (projectRoot!=null) {
				
				String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(selectedProperty);
				setOrchestrationFile(new File(orchestrationFilePath));
			}

			if (getOrchestrationFile() != null && getOrchestrationFile().exists()) {
				readOrchestrationFile();
			} else if (!isCreateMode() && !isImportMode()) {
				addWarningMessage("Could not read the project orchestration file.",
						"The project could not find the file: " + (getOrchestrationFile() != null ? FilenameUtils.separatorsToUnix(getOrchestrationFile().getAbsolutePath()) : "null"));
			}
		}

		// save the current PageMode
		getSessionMap().put("sourceMode", getPageMode().toString());
	}

	public Project getSelectedProject() {
		return (Project) getSelectedProperty();
	}

	public void setSelectedProject(Project project) {
		if(log.isDebugEnabled())
			log.debug("setSelectedProject");
		project.setOwner(getCurrentUser());
		setSelectedProperty(project);
	}
}
