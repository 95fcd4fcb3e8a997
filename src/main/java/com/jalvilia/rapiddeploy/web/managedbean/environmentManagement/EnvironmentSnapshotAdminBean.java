/*
 * JSF backing bean for a wizard that creates a deployment target in a project from a stored
 * snapshot. Picking a snapshot row loads the full Snapshot and prefills the server and environment
 * names. The configuration text in leftData is uploaded or edited, and moving from the template
 * tab to the environment tab turns its delimited tokens into selectedList. create expands the
 * snapshot and saves those properties into the project data dictionary. It then copies the
 * snapshot files into the environment's template directory, writes each configuration entry as a
 * file and rediscovers the target, always closing the CM operation and compacting the snapshot
 * afterwards.
 */
package com.jalvilia.rapiddeploy.web.managedbean.environmentManagement;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentPropertyFileServices;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;
import com.jalvilia.rapiddeploy.web.model.SnapshotNoDataLazyDataModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.faces.event.ActionEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.FlowEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;

public class EnvironmentSnapshotAdminBean extends AbstractCrudBackingBean<SnapshotNoData, SnapshotNoData> {

	private static final long serialVersionUID = -6402604369818407102L;

	private static final Log log = LogFactory.getLog(EnvironmentSnapshotAdminBean.class);

	/**
	 * Regex for CRLF, CR or LF; CRLF is tried first, so "a\r\nb" splits into two lines rather than
	 * three with an empty middle one.
	 */
	private static final String SPLIT_STRING = "\r\n|\r|\n";
	
	/**
	 * Dictionary properties rebuilt by onFlowProcess from the tokens in leftData; create passes
	 * them to saveDataDictionary.
	 */
	private List<EnvironmentProperty> selectedList = new ArrayList<EnvironmentProperty>();

	private final UserDetail userDetail;
	
	private Project selectedProject = null;

	private String server;
	private String environment;
	private String application;

	private UploadedFile uploadedFile;
	/**
	 * Configuration text: parsed as ConfigurationData XML in create, split into lines in
	 * onFlowProcess and streamed back in getDownloadFile.
	 */
	private String leftData;

	private boolean compareLeft;
	/**
	 * Set by localEditActionListener and cleared when the wizard steps from createTempTab back to
	 * namesTab.
	 */
	private boolean localEdit = false;

	private Environment selectedEnvironment;

	/**
	 * Full snapshot loaded in setAdditionalObjectParams; null until a row with an id is chosen,
	 * and the first wizard step will not advance while it is null.
	 */
	private Snapshot selectedSnapshot;
	
	private StreamedContent downloadFile = null;

	/**
	 * Token delimiters read from PropertyCache; they are public and settable, and onFlowProcess
	 * uses the current values.
	 */
	public String startDelim = PropertyCache.getProperty("data.dictionary.delim.start");
	public String endDelim = PropertyCache.getProperty("data.dictionary.delim.end");
	public String allowedPlaceholderCharacters = PropertyCache.getProperty("data.dictionary.allowed.characters");

	//For auto complete
	private List<String> serverNames =null;
	/**
	 * Filled by onServerSelect; reset to null when a server query matches nothing, which makes
	 * completeEnvironment return an empty list.
	 */
	private List<String> environmentNames = null;

	/**
	 * Loads the current user once per bean and sets up the lazy snapshot table model.
	 */
	public EnvironmentSnapshotAdminBean() {
		super();
		userDetail = getSecurityService().loadCurrentUser();

		setLazyPropertyModel(new SnapshotNoDataLazyDataModel(
				"environment-snapshot-admin-snapshots"
				,true
		));
	}

	@Override
	protected void init() {
		// Starts from an empty SnapshotNoData, then picks the project from a session hand-off or
		// from the request.
		reset();
		getRequiredObjectsFromSessionAndClear();
		EnvironmentBean environmentBean = (EnvironmentBean) getSessionMap().get("environmentBeanOnSession");
		if (environmentBean != null) {
			// The session entry is removed so it is used for only one page load.
			getSessionMap().remove("environmentBeanOnSession");
			setSelectedProject(environmentBean.getSelectedProject());
		} else {
			// Fallback: the URL-encoded projectName request parameter. If it is blank too,
			// selectedProject keeps its current value.
			String projectName = FacesUtils.getParameterString("projectName");
				if (StringUtils.isNotBlank(projectName)) {
					setSelectedProject(getProjectService()
							.loadProjectByName(URLDecoder.decodeQuietly(projectName), true, false, false));
				}
		}
	}

	@Override
	public void reset() {
		setSelectedProperty(new SnapshotNoData());
	}

	@Override
	public boolean create() {
		if (log.isDebugEnabled()) {
			log.debug("in create");
		}
		// The CM handler and dictionary file are resolved outside the try blocks because the
		// finally block needs both.
		IPluginScm handler = CmHandlerFactory.getCmType(selectedProject);
		File dictFile = ProjectFilesHelper.getDictionaryFile(selectedProject);
		try {
			try { 
				// The snapshot is expanded first so that its file path has content for the copy
				// below; the finally block compacts it again.
				getSnapshotService().expandSnapshot(selectedSnapshot, false);
				
				if (log.isDebugEnabled()) { 
					for (EnvironmentProperty prop : selectedList) {
						log.debug("Property: " + prop.getKey() + " " + ((prop.isPasswordFormat()) ? "********" : prop.getValue())); 
					}
				}
				
				// mkdirs' return value is ignored; canWrite is false both when the directory is
				// read-only and when it could not be created, so both cases abort.
				File dataDir = new File(ProjectFilesHelper.getProjectRoot(selectedProject) + File.separator + "data"); 
				dataDir.mkdirs();
				if (!dataDir.canWrite()) { 
					throw new RuntimeException("Could not create: " + dataDir.getAbsolutePath());
				}
				// The CM operation is opened before any checkout; completeCmOperation in the
				// finally block runs even if a later step fails.
				handler.startCmOperation(dictFile, "RapidDeploy");
				saveDataDictionary(handler, dictFile, selectedList);

				// Template directory is the templates root plus the environment name.
				File file = new File(ProjectFilesHelper.getTemplatesDirectoryRoot(getSelectedProject()) + File.separatorChar +
						getEnvironment());
				file.mkdirs();
				// Copies the snapshot contents into the template directory with failOnError and
				// overwrite set, and with empty include and exclude patterns.
				antCopyFiles(selectedSnapshot.getFilePath(), null, file.getAbsolutePath(), true, true, "", "");
				// Each configuration entry's key is a path relative to the template directory and
				// its value is the file content.
				ConfigurationData configurationData = XMLFileToObjectReader.xmlToObject(ConfigurationData.class, getLeftData());
				if (configurationData != null) {
					// The trailing separator keeps a sibling such as "env2" from passing as inside
					// "env"; a key like "../x" resolves outside the root and ends creation.
					String templateRoot = file.getCanonicalPath() + File.separator;
					for (EnvironmentProperty environmentProperty : configurationData.getConfigurationList()) {
						String relativeFilePath = environmentProperty.getKey();
						String data = environmentProperty.getValue();
						File targetFile = new File(file.getAbsolutePath() + File.separatorChar + relativeFilePath);
						if (!targetFile.getCanonicalPath().startsWith(templateRoot)) {
							throw new IOException("File path is outside the template directory: " + relativeFilePath);
						}
						// Creates intermediate folders for nested keys such as
						// "conf/app.properties".
						targetFile.getParentFile().mkdirs();
						writeFile(handler, targetFile, data);
					}
				}

				//Refresh the target tree
				if (log.isDebugEnabled()) {
					log.debug("Populate environment config for: " + environment);
				}
				List<Message> msgs = new ArrayList<Message>();
				// Rediscovers the new target by name so the project's environment tree shows it;
				// the service's messages are shown as faces messages.
				getProjectEnvironmentDiscoveryService().discoverSingleTarget(getTarget(), getSelectedProject(), msgs);
				convertMessages(msgs);

			} catch (Exception e) {
                // Any failure in the steps above is logged and reported, and false is returned;
                // the finally block still runs afterwards.
                log.error("Error occurred during the template creation operation: " + ExceptionHelper.stack2string(e));
				addErrorMessage("Error occurred during the template creation operation: ", e.getMessage() + " " + e.getCause());
				return false;
			}
		} finally {
			try {
				// Runs on success and on failure. An exception here returns false, which replaces
				// an earlier true result.
				handler.completeCmOperation(dictFile, "RapidDeploy");
				getSnapshotService().compactSnapshot(selectedSnapshot, true);
				
			} catch (Exception e) {
                log.error("Error occurred during the template creation Complete CM operation: " +
                		ExceptionHelper.stack2string(e));
                addErrorMessage("Error occurred during the template creation Complete CM  operation: " +
                		"", e.getMessage() + " " + e.getCause());
                return false;
			}
		}
		return true;

	}


	/**
	 * Checkout, write, then checkin; if writing throws, the checkin is skipped and the exception
	 * reaches create's catch.
	 */
	private void writeFile(IPluginScm handler, File file, String data) throws Exception {
		handler.checkout(file, "RapidDeploy");
		FileServices.setContents(file, data);
		handler.checkin(file, "RapidDeploy");
	}


	/**
	 * Loads the project dictionary and saves the target's properties through the service's NoSCM
	 * path, wrapped in a checkout and checkin of the dictionary file.
	 */
	private void saveDataDictionary(IPluginScm handler, File dictFile, List<EnvironmentProperty> dataDictionaryProperties) throws Exception {
		handler.checkout(dictFile,"RapidDeploy");
		DataDictionary dataDictionary = ProjectFilesHelper.loadDictionaryQuietly(selectedProject);
		getTargetService().saveTargetDataDictionaryNoSCM(dataDictionary, getTarget(), dataDictionaryProperties);
		handler.checkin(dictFile,"RapidDeploy");
	}

	/**
	 * Thin wrapper that uses a fresh AntBasedCopy for each call.
	 */
	private void antCopyFiles(String source, String targetFile, String targetDir, Boolean failOnError, Boolean overwrite, String filesetIncludes, String filesetExcludes) throws RapidDeployBusinessException {
		AntBasedCopy antBasedCopy = new AntBasedCopy();
		antBasedCopy.doCopy(source, targetFile, targetDir, failOnError, overwrite, filesetIncludes, filesetExcludes);
	}

	@Override
	public boolean update() {
		// Only creation is handled; update and delete always report failure.
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}


	public void cloneEnvironmentActionListener(ActionEvent event) {
		// On success, confirms and forwards to the project page; on failure, reports and stays on
		// the wizard.
		boolean result = create();
		if (result) {
			addInfoMessage("Success", "The object: " + getTarget() + " was created.");
			forward(null, getBackUrl(), false);
		} else {
			addErrorMessage("Failed", "The object: " + getTarget() + " was not created.");
		}
	}

	public void localEditActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in localEditActionListener");
		}
		setLocalEdit(true);
	}

	/**
	 * Target name built from server, environment and application; create uses it as the dictionary
	 * target and for discovery.
	 */
	public String getTarget() {
		return ProjectFilesHelper.constructTargetName(getServer(), getEnvironment(), getApplication());
	}

	@Override
	public String redirectToDetailForm() {
		return null;
	}

	@Override
	public void setTitle() {
	}

	@Override
	public String getTitle() {
		return "Add Target";
	}

	@Override
	public SnapshotNoData setAdditionalObjectParams(SnapshotNoData selectedProperty,
			boolean restoredFromSession) {
		// Prefills the environment name and the server display name from the chosen snapshot's
		// environment.
		if (selectedProperty != null && selectedProperty.getEnvironment() != null) {
			setEnvironment(selectedProperty.getEnvironment().getName());
			setServer(selectedProperty.getEnvironment().getServer().getDisplayname());
		}
		// The table row carries no data, so the full Snapshot is fetched by id; no id yields null,
		// which blocks the first wizard step.
		selectedSnapshot = selectedProperty != null && selectedProperty.getId() != null
				? (Snapshot) getSnapshotService().findById(selectedProperty.getId(), true) : null;
		return selectedProperty;
	}

	/**
	 * @return the selectedProject
	 */
	public Project getSelectedProject() {
		return selectedProject;
	}

	/**
	 * @param selectedProject the selectedProject to set
	 */
	public void setSelectedProject(Project selectedProject) {
		this.selectedProject = selectedProject;
	}
	
	/**
	 * Both debug blocks only log; the list is returned as is, not copied.
	 */
	public List<EnvironmentProperty> getSelectedList() {
		if (log.isDebugEnabled()) {
			log.debug("in getSelectedList");
		}
		if (log.isDebugEnabled()) {
			log.debug("List size: " + selectedList.size());
		}
		return selectedList;
	}
	
	@Override
	public String onFlowProcess (FlowEvent event) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Current wizard step:" + event.getOldStep());
			}
			if (log.isDebugEnabled()) {
				log.debug("Next step:" + event.getNewStep());
			}
			//the first tab must have a snapshot selection or we stay put
			if (event.getOldStep().equals("snapshotTab") && event.getNewStep().equals("namesTab") &&
					(selectedSnapshot == null)) {
				addErrorMessage("Please select a snapshot before clicking the Next button.", "Error");
				return event.getOldStep();
			}
			//going from the template tab to the names tab leaves local edit mode
			if (event.getOldStep().equals("createTempTab") && event.getNewStep().equals("namesTab")) {
				this.localEdit = false;
			}
			if (event.getOldStep().equals("createTempTab") && event.getNewStep().equals("envTab")) {
				// Rebuilt from scratch each time the environment tab is entered, so earlier edits
				// to the list are dropped. If leftData is null, split throws, the catch logs it
				// and the list stays empty.
				selectedList = new ArrayList<EnvironmentProperty>();
				String[] dictionaryInstances = getLeftData().split(SPLIT_STRING);
				List<EnvironmentProperty> tokenList = EnvironmentPropertyFileServices.getKeysFromTokenizedStringArray(
						dictionaryInstances, this.startDelim, this.endDelim);
				// Add the tokens found in the data
				selectedList.addAll(tokenList); 
			}
		} catch (Exception e) {
            // Errors are only logged; the wizard still advances to the requested step.
            log.error("Error occurred during flow process: " + ExceptionHelper.stack2string(e));
		}
		return event.getNewStep();
	}

	/**
	 * @param selectedList the selectedList to set
	 */
	public void setSelectedList(List<EnvironmentProperty> selectedList) {

		this.selectedList = selectedList;
	}

	public StreamedContent getDownloadFile() {
		if (log.isDebugEnabled()) {
			log.debug("getFile");
		}
		if (selectedSnapshot != null) {
			if (getLeftData() != null) {
				if (log.isDebugEnabled()) {
					log.debug("Retrieve left data.");
				}
				try {
					// The content is leftData encoded as UTF-8 and named after the snapshot's file
					// path. Every failed branch below returns whatever downloadFile held before,
					// which is null if none was ever built.
					InputStream is = new ByteArrayInputStream(getLeftData().getBytes("UTF-8"));
					downloadFile = DefaultStreamedContent.builder()
							.contentType("text/html")
							.name(selectedSnapshot.getFilePath())
							.stream(() -> is)
							.build();
				} catch (IOException e) {
					log.error(e);
					addErrorMessage("IO Exception",
							"Error reading snapshot xml data: " + e.getMessage());
				}
			} else {
				log.error("No snapshot entry in the snapshot record.");
				addErrorMessage("Snapshot file not available", 
						"No snapshot entry in the snapshot record.");
			}
		} else {
			log.error("No selected property.");
			addErrorMessage("Log file not available", "No selected property.");
		}

		if (log.isDebugEnabled()) {
			log.debug("Returning stream.");
		}
		return downloadFile;
	}
	/**
	 * Returns the flag; nothing in this bean sets it.
	 */
	public boolean isCompareLeft() {
		log.debug("isCompareLeft");
		return compareLeft;
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public void upload() {
		// Needs a file with a non-blank name and a size above zero. The content is decoded with
		// the platform default charset and replaces leftData.
		if (getUploadedFile() != null && StringUtils.isNotBlank(getUploadedFile().getFileName())
				&& getUploadedFile().getSize() > 0) {
			setLeftData(new String(uploadedFile.getContent()));
			addInfoMessage("Uploaded: ", uploadedFile.getFileName());
		} else {
			addErrorMessage("File Upload:", "Uploaded file is empty.!!");
		}
	}

	public String getLeftData() {
		if (log.isDebugEnabled()) {
			log.debug("getLeftData: " + leftData);
		}
		return leftData;
	}

	public void setLeftData(String leftData) {
		if (log.isDebugEnabled()) {
			log.debug("setLeftData: " + leftData);
		}
		this.leftData = leftData;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @param server the server to set
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * @return the environment
	 */
	public String getEnvironment() {
		return environment;
	}

	/**
	 * @param environment the environment to set
	 */
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	/**
	 * @return the application
	 */
	public String getApplication() {
		return application;
	}

	/**
	 * @param application the application to set
	 */
	public void setApplication(String application) {
		this.application = application;
	}

	/**
	 * @return the startDelim
	 */
	public String getStartDelim() {
		return startDelim;
	}

	/**
	 * @return the endDelim
	 */
	public String getEndDelim() {
		return endDelim;
	}

	/**
	 * @param startDelim the startDelim to set
	 */
	public void setStartDelim(String startDelim) {
		this.startDelim = startDelim;
	}

	/**
	 * @param endDelim the endDelim to set
	 */
	public void setEndDelim(String endDelim) {
		this.endDelim = endDelim;
	}

	/**
	 * @return the allowedPlaceholderCharacters
	 */
	public String getAllowedPlaceholderCharacters() {
		return allowedPlaceholderCharacters;
	}

	/**
	 * @param allowedPlaceholderCharacters the allowedPlaceholderCharacters to set
	 */
	public void setAllowedPlaceholderCharacters(
			String allowedPlaceholderCharacters) {
		this.allowedPlaceholderCharacters = allowedPlaceholderCharacters;
	}

	/**
	 * Last element of the snapshot path; selectedSnapshot must be non-null.
	 */
	public String getSnapshotFileName() {
		return new File(selectedSnapshot.getFilePath()).getName();
	}

	/**
	 * @return the localEdit
	 */
	public boolean isLocalEdit() {
		return localEdit;
	}

	/**
	 * @param localEdit the localEdit to set
	 */
	public void setLocalEdit(boolean localEdit) {
		this.localEdit = localEdit;
	}

	/**
	 * @return the userDetail
	 */
	public UserDetail getUserDetail() {
		return userDetail;
	}

	public Collection<Project> getAvailableProjects() {
		// Sorted by name: two projects with the same name count as duplicates and only one is
		// kept, and a comparison with null also returns 0.
		SortedSet<Project> availableProjects = new TreeSet<Project>(new Comparator<Project>() {
			@Override
			public int compare(Project arg0, Project arg1) {
				if (arg0 != null && arg1!=null) {
					return arg0.getName().compareTo(arg1.getName());
				}
				return 0;
			}
		});
		// Every project is listed only once a project is selected; before that the set stays
		// empty.
		if (getSelectedProject()!=null) {
			Collection<Project> projects = getProjectService().findAll(true);
			for (Project project : projects) {
				availableProjects.add(project);
			}
			return availableProjects;
		} else {
			return availableProjects; 
		}
	}

	public String cancelAction() {
		return getBackUrl();
	}

	@Override
	public String getSelectedPropertyType() {
		return "Environment";
	}

	@Override
	public String getSelectedPropertyKey() {
		return null;
	}

	public String getBackUrl() {
		String projectName = null;
		if (getSelectedProject() != null && StringUtils.isNotBlank(getSelectedProject().getName())) {
			projectName = URLEncoder.encodeQuietly(getSelectedProject().getName());
			// Side effect: the project is put in the session under "currentRequest" for the detail
			// page. The URL opens edit mode on tab index 4.
			this.getSessionMap().put("currentRequest", getSelectedProject());
			return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName +
					"&pageMode=" + AbstractBackingBean.MODE.EDIT + "&tabIndex=4";
		} else {
			// With no project, or one with a blank name, the user goes back to the project list.
			return "/secured/administration/project/projectList?faces-redirect=true";
		}
	}

	public String getProjectRootDirectory() {
		return ProjectFilesHelper.getProjectRoot(getSelectedProject());
	}
	
	public List<String> completeServer(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeServer -> query: " + query);
		}
		if (serverNames == null) {
			serverNames = getServerService().findAllServerDisplayNames();
		}
		// Filtering a copy leaves the cached serverNames intact; a blank query returns every name.
		List<String> result = new ArrayList<String>(serverNames);
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(result, new StartWithPredicate(query));
			if (result.isEmpty()) {
				// No server matches, so environment suggestions are cleared until a server is
				// selected again.
				environmentNames = null;
			}
		}
		return result;
	}

	public void onServerSelect(SelectEvent<String> event) {
		if (log.isDebugEnabled()) {
			log.debug("onServerSelect");
		}
		// A blank selection leaves the previous environment list in place.
		if (StringUtils.isNotBlank(event.getObject())) {
			environmentNames = new ArrayList<String>();
			for (Environment environment : getEnvironmentService()
					.loadEnvironmentsByServerDisplayName(event.getObject())) {
				// Only environments where the user may create project environments for the
				// selected project are offered.
				if (getSecurityService().isCurrentUserAuthorized(getSelectedProject(), environment, Permissions.PROJECT_ENV_CREATE)) {
					environmentNames.add(environment.getName());
				}
			}
		}
	}

	public List<String> completeEnvironment(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeEnvironment -> query: " + query);
		}
		// Empty until onServerSelect has filled environmentNames; the filter works on a copy.
		List<String> result = new ArrayList<String>();
		if (environmentNames != null) {
			result.addAll(environmentNames);
			if (StringUtils.isNotBlank(query)) {
				CollectionUtils.filter(result, new StartWithPredicate(query));
			}
		}
		return result;
	}

	/**
	 * Only logs; the selected name reaches the bean through setEnvironment.
	 */
	public void onEnvironmentSelect(SelectEvent<?> event) {
		if (log.isDebugEnabled()) {
			log.debug("onEnvironmentSelect");
		}
	}
}
