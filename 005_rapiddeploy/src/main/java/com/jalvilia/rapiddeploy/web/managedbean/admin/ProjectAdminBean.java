package com.jalvilia.rapiddeploy.web.managedbean.admin;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.DictionaryBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationDiagramManager;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import jakarta.faces.event.ActionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.DualListModel;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean
		extends AbstractCrudBackingBean<Project, Project>
{

	/**
	 * Project-scoped dictionary that layers per-target overrides ("server.environment" style ids)
	 * on top of project values. It checks the user's environment permissions and pending approvals
	 * before allowing edits.
	 */
	public final class ProjectDictionaryBean
			extends DictionaryBean
	{

		private static final long serialVersionUID = 2640277875794229846L;

		private Map<String, Boolean> editableEnvsMap = new HashMap<>();

		private Map<String, Boolean> removableEnvsMap = new HashMap<>();

		private Set<String> pendingChangeTargets;

		// Targets with changes awaiting approval; these cannot be edited or removed
		private Set<String> getPendingChangeTargets()
		{
			// Built once per bean instance and never refreshed, so approvals added or resolved
			// later in the same view are not reflected until the bean is recreated.
			if (pendingChangeTargets == null)
			{
				pendingChangeTargets = new HashSet<>();
				List<EnvConfigPendingChange> pendingChanges = ProjectAdminBean.this.getApprovalService().findPendingChangesByProjectName(ProjectAdminBean.this.getSelectedProjectName());
				if (CollectionUtils.isNotEmpty(pendingChanges))
				{
					for (EnvConfigPendingChange change : pendingChanges)
					{
						// A PROMOTE change stores its targets in the serialized promote config, so
						// the XML is parsed to collect every selected environment. Other change
						// types contribute one "server.environment.component" name built from the
						// change's own nodes.
						if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE))
						{
							PromoteEnvironmentConfig peConfig = (PromoteEnvironmentConfig) XMLFileToObjectReader.xmlToObject(PromoteEnvironmentConfig.class, change.getEnvironmentConfiguration());
							if (peConfig != null && !ArrayUtils.isEmpty(peConfig.getSelectedEnvList()))
							{
								for (String env : peConfig.getSelectedEnvList())
								{
									pendingChangeTargets.add(env);
								}
							}
						}
						else
						{
							pendingChangeTargets.add(change.getEnvironment().getParent().getSelectableNodeName() + "." + change.getEnvironment().getSelectableNodeName() + "." + change.getDeploymentComponent().getSelectableNodeName());
						}
					}
				}
			}
			return pendingChangeTargets;
		}

		/**
		 * With a target selected, its value is returned. Otherwise the project-level value is
		 * returned.
		 */
		@Override
		public String getEntryValue(DictionaryEntry entry)
		{
			if (entry != null)
			{
				if (getSelectedResource() != null)
				{
					return entry.getValue(getSelectedResource().getId());
				}
				else
				{
					return entry.getValue();
				}
			}
			return null;
		}

		/**
		 * With a target selected, the target's plain value is returned rather than a masked one.
		 */
		@Override
		public String getMaskedValue(DictionaryEntry entry)
		{
			if (entry != null)
			{
				if (getSelectedResource() != null)
				{
					return entry.getValue(getSelectedResource().getId());
				}
				else
				{
					return entry.getMaskedValue();
				}
			}
			return null;
		}

		/**
		 * External entries report RESOURCE scope, others PROJECT, and null reports EMPTY. The
		 * colour methods use the same branches.
		 */
		@Override
		public String getScopeValue(DictionaryEntry entry)
		{
			if (entry != null)
			{
				if (entry.isExternal())
				{
					return "RESOURCE";
				}
				else
				{
					return "PROJECT";
				}
			}
			else
			{
				return "EMPTY";
			}
		}

		@Override
		public String getScopeValue(DictionaryEntry entry, EntryResource resource)
		{

			// Falls back to the entry-level scope when no target is given or the entry has no
			// override for it.
			if (entry != null)
			{
				if (resource == null || entry.getResource(resource.getId()) == null)
				{
					return getScopeValue(entry);
				}
				else
				{
					if (resource.isExternal())
					{
						return "RESOURCE";
					}
					else
					{
						return "TARGET";
					}
				}
			}
			else
			{
				return "EMPTY";
			}
		}

		@Override
		public String getScopeColour(DictionaryEntry entry)
		{
			if (entry != null)
			{
				if (entry.isExternal())
				{
					return "#BAAD28";
				}
				else
				{
					return "#1E3B83";
				}
			}
			else
			{
				return "#C5191A";
			}
		}

		@Override
		public String getScopeColour(DictionaryEntry entry, EntryResource resource)
		{

			if (entry != null)
			{
				if (resource == null || entry.getResource(resource.getId()) == null)
				{
					return getScopeColour(entry);
				}
				else
				{
					if (resource.isExternal())
					{
						return "#BAAD28";
					}
					else
					{
						return "#39870A";
					}
				}
			}
			else
			{
				return "#C5191A";
			}
		}

		/**
		 * Builds one row per available target, caches it per entry, and reuses it until
		 * invalidated. Targets without an override get a transient, non-external resource carrying
		 * the entry's project value, so every target is listed.
		 */
		@Override
		public LazyDataModel<DictionaryResource> getLazyResourceModel(DictionaryEntry entry)
		{
			if (entry != null)
			{
				// Raw cast: the inherited map stores models untyped.
				LazyDataModel<DictionaryResource> lazyDataModel = (LazyDataModel) getLazyResourceModelMap().get(entry);
				if (lazyDataModel == null)
				{
					List<DictionaryResource> dictionaryResources = new ArrayList<>();
					for (String target : ProjectAdminBean.this.getAvailableTargets())
					{
						EntryResource resource = entry.getResource(target);
						if (resource != null)
						{
							dictionaryResources.add(new DictionaryResource(resource));
						}
						else
						{
							dictionaryResources.add(new DictionaryResource(new EntryResource(target, entry.getValue(), null, false, entry)));
						}
					}
					lazyDataModel = new ArrayListLazyDataModel<>(getResourcesDataModelId(), dictionaryResources);
					getLazyResourceModelMap().put(entry, lazyDataModel);
					return lazyDataModel;
				}
				else
				{
					return lazyDataModel;
				}
			}
			else
			{
				return new ArrayListLazyDataModel<>(getResourcesDataModelId());
			}
		}

		@Override
		protected String getEntriesDataModelId()
		{
			return "dictionary-entries";
		}

		@Override
		protected String getResourcesDataModelId()
		{
			return "dictionary-parameters";
		}

		@Override
		public String getEditionMode()
		{
			if (getSelectedResource() != null)
			{
				return "target";
			}
			else
			{
				return "project";
			}
		}

		/**
		 * Permission results are cached per "server.environment" key for the life of this bean, so
		 * the environment service is consulted at most once per environment. If the target name
		 * does not yield both a server and an environment, it is treated as not editable.
		 */
		private boolean isResourceEditable(String targetName)
		{
			String serverName = Server.parseDisplayName(targetName);
			String envName = Environment.parseName(targetName);
			if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(envName))
			{
				String envKey = serverName + "." + envName;
				if (!editableEnvsMap.containsKey(envKey))
				{
					editableEnvsMap.put(envKey, ProjectAdminBean.this.getEnvironmentService().isUserAbleToEditProjectEnvironment(ProjectAdminBean.this.getSelectedProject(), envName, serverName));
				}
				return editableEnvsMap.get(envKey);
			}
			return false;
		}

		@Override
		public boolean canEditResource(DictionaryEntry entry, EntryResource resource)
		{
			if (entry != null && resource != null)
			{
				// A target is editable only when the user may edit its environment and no approval
				// is pending for it.
				if (isResourceEditable(resource.getId()) && !getPendingChangeTargets().contains(resource.getId()))
				{
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * Mirrors isResourceEditable but checks removal permission, with its own cache.
		 */
		private boolean isResourceRemovable(String targetName)
		{
			String serverName = Server.parseDisplayName(targetName);
			String envName = Environment.parseName(targetName);
			if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(envName))
			{
				String envKey = serverName + "." + envName;
				if (!removableEnvsMap.containsKey(envKey))
				{
					removableEnvsMap.put(envKey, ProjectAdminBean.this.getEnvironmentService().isUserAbleToRemoveProjectEnvironment(ProjectAdminBean.this.getSelectedProject(), envName, serverName));
				}
				return removableEnvsMap.get(envKey);
			}
			return false;
		}

		@Override
		public boolean canDeleteResource(DictionaryEntry entry, EntryResource resource)
		{
			// Only a target that has its own override can be deleted. External overrides, targets
			// without remove permission, and targets with pending approval are excluded.
			if (entry != null && resource != null && entry.getResource(resource.getId()) != null)
			{
				if (!resource.isExternal() && isResourceRemovable(resource.getId()) && !getPendingChangeTargets().contains(resource.getId()))
				{
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * External entries cannot be deleted from the project dictionary.
		 */
		@Override
		public boolean canDeleteEntry(DictionaryEntry entry)
		{
			if (entry != null)
			{
				return !entry.isExternal();
			}
			return false;
		}

		@Override
		public void selectionEntryAction(ActionEvent event)
		{
			EntryResource resource = (EntryResource) event.getComponent().getAttributes().get("resource");
			if (resource != null)
			{
				setSelectedResource(resource);
			}
			else
			{
				setSelectedResource(null);
			}
			super.selectionEntryAction(event);
		}

		@Override
		public void saveEntryActionListener(ActionEvent event)
		{
			try
			{
				DictionaryEntry entry;
				if (getSelectedEntryMode().equals(AbstractBackingBean.MODE.CREATE))
				{
					entry = new DictionaryEntry(getSelectedPropKey(), getSelectedPropValue(), getSelectedPropType(), isSelectedPropEncrypted(), getSelectedHelpText());
					if (entry.isPassword())
					{
						entry.setMaskedValue(getSelectedPwdValue());
					}

					getSelectedEntryList().add(entry);

					setLazyEntryModel(null);
				}
				else
				{
					entry = getSelectedEntry();
					if (entry != null)
					{
						// UPDATE ORCHESTRATION
						if (!entry.getKey().equals(getSelectedPropKey()) && ProjectAdminBean.this.getOrchestration() != null)
						{
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							ProjectAdminBean.this.getOrchestration().getBatchDefinition().generateXml(os);
							Pattern pattern = Pattern.compile(entry.getKey());
							Matcher matcher = pattern.matcher(new String(os.toByteArray()));
							ProjectAdminBean.this.getOrchestration().setBatchDefinition(BatchDefinition.newInstance(matcher.replaceAll(getSelectedPropKey())));
							ProjectAdminBean.this.getOrchestrationDiagramManager().resetModel();
							ProjectAdminBean.this.getOrchestrationDiagramManager().updateSelectedElement();
						}

						EntryResource resource = getSelectedResource();
						if (resource != null)
						{
							if (entry.isPassword())
							{
								entry.setExternal(false, resource.getId());
								entry.setMaskedValue(getSelectedPwdValue(), resource.getId());
							}
							else
							{
								// The target value is only touched when it actually changed. An
								// edit that matches the inherited (external or project) value
								// drops the target override rather than storing a duplicate.
								if (!Strings.CS.equals(resource.getValue(), getSelectedPropValue()))
								{
									String currentValue = entry.getExternalValue(resource.getId());
									if (StringUtils.isEmpty(currentValue))
									{
										currentValue = entry.getValue();
									}
									if (!Strings.CS.equals(currentValue, getSelectedPropValue()))
									{
										entry.setValue(getSelectedPropValue(), resource.getId());
										entry.setExternal(false, resource.getId());
									}
									else
									{
										entry.removeValue(resource.getId());
									}
								}
							}
						}
						else
						{
							// A project-level edit clears the project value when it equals the
							// external value. It also removes any target override that now equals
							// the new value and has no external value of its own, so targets fall
							// back to inheritance.
							entry.update(getSelectedPropKey(), getSelectedPropValue(), getSelectedPropExternalValue(), getSelectedPropType(), isSelectedPropEncrypted(), false, getSelectedHelpText());
							if (!entry.isPassword())
							{
								if (Strings.CS.equals(getSelectedPropExternalValue(), getSelectedPropValue()))
								{
									entry.removeValue();
								}

								for (String id : entry.getResourceIds())
								{
									if (StringUtils.isEmpty(entry.getExternalValue(id)) && Strings.CS.equals(entry.getValue(id), getSelectedPropValue()))
									{
										entry.removeValue(id);
									}
								}
							}
							else
							{
								entry.setMaskedValue(getSelectedPwdValue());
							}
						}
						// Drops the cached per-target model for this entry so the next
						// getLazyResourceModel call rebuilds it from the updated values.
						getLazyResourceModelMap().remove(entry);
					}
				}
				// When the dialog was opened from a task parameter or task entry, the saved key is
				// written back into it. The selection is then cleared so it is applied only once.
				if (entry != null)
				{
					if (getSelectedTaskParameter() != null)
					{
						getSelectedTaskParameter().setValue(entry.getKey());
						setSelectedTaskParameter(null);
					}
					if (getSelectedTaskEntry() != null)
					{
						getSelectedTaskEntry().setValue(entry.getKey());
						setSelectedTaskEntry(null);
					}
				}
				setSelectedEntry(null);
				setSelectedResource(null);
			}
			catch (Exception e)
			{
				ProjectAdminBean.log.error(e.getMessage(), e);
				ProjectAdminBean.this.addErrorMessage("Save Dictionary Entry", "ERROR: " + (e.getCause() != null ? ExceptionUtils.getRootCauseMessage(e) : e.getMessage()));
			}
		}

		@Override
		public void copyEntryActionListener(ActionEvent event)
		{
			DictionaryEntry selectedEntry = getSelectedEntry();
			if (selectedEntry != null)
			{
				// Strips the configured start and end delimiters from the key before building the
				// copy name. The key must contain both delimiters, with the end after the start,
				// or substring throws.
				String selectedKey = selectedEntry.getKey().substring(selectedEntry.getKey().indexOf(ProjectAdminBean.this.startDelimiter) + ProjectAdminBean.this.startDelimiter.length(), selectedEntry.getKey().lastIndexOf(ProjectAdminBean.this.endDelimiter));
				String copyKey = selectedKey + "_COPY";
				int counter = 1;
				boolean found;
				// Finds the first free numbered copy key. For example, if KEY_COPY1 and KEY_COPY2
				// already exist, the new key is KEY_COPY3. Each match restarts the scan, so list
				// order does not matter.
				do
				{
					found = false;
					for (DictionaryEntry entry : getSelectedEntryList())
					{
						if (entry.getKey().equals(ProjectAdminBean.this.startDelimiter + copyKey + counter + ProjectAdminBean.this.endDelimiter))
						{
							found = true;
							counter++;
							break;
						}
					}
				}
				while (found);
				getSelectedEntryList().add(new DictionaryEntry(ProjectAdminBean.this.startDelimiter + copyKey + counter + ProjectAdminBean.this.endDelimiter, selectedEntry.getValue(), selectedEntry.getType(), selectedEntry.isEncrypted(), selectedEntry.getHelpText()));
				setLazyEntryModel(null);
				setSelectedEntry(null);
			}
		}

		/**
		 * Deletes a target override when a target is given. Otherwise it clears the project value
		 * and also removes the entry from the list unless it is external.
		 */
		@Override
		public void deleteEntryActionListener(ActionEvent event)
		{
			if (ProjectAdminBean.log.isDebugEnabled())
			{
				ProjectAdminBean.log.debug("in deleteEntryActionListener");
			}

			// Each call re-reads the target from the component, so a stale selection from an
			// earlier action is not used.
			EntryResource resource = (EntryResource) event.getComponent().getAttributes().get("resource");
			if (resource != null)
			{
				setSelectedResource(resource);
			}
			else
			{
				setSelectedResource(null);
			}

			DictionaryEntry entry = getSelectedEntry();
			if (entry != null)
			{
				if (getSelectedResource() != null)
				{
					entry.removeValue(getSelectedResource().getId());
				}
				else
				{
					entry.removeValue();
					if (!entry.isExternal())
					{
						if (getSelectedEntryList() != null)
						{
							getSelectedEntryList().remove(entry);
							setLazyEntryModel(null);
						}
					}
				}
				getLazyResourceModelMap().remove(entry);
			}
			setSelectedEntry(null);
			setSelectedResource(null);
		}

	}

	private static final long serialVersionUID = -6402604369818407102L;
	public static final String PROJECT_DETAIL_FORWARD = "/secured/administration/project/projectDetail";
	public static final String PROJECT_LIST_FORWARD = "/secured/administration/project/projectList";
	private static final String SUCCESS_ACTION_FORWARD = PROJECT_LIST_FORWARD;
	private static final Log log = LogFactory.getLog(ProjectAdminBean.class);
	private boolean createDeploymentPackage = false;
	/**
	 * Delimiters surrounding dictionary keys, read from configuration once when the bean is
	 * constructed.
	 */
	private final String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
	private final String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
	private IPluginIntegration chefHandler;
	public List<String> allUsers = null;
	public List<ProjectGroup> allCurrentProjectGroups = null;
	private List<String> selectedParameters;
	private File orchestrationFile;
	private Task selectedTaskMetadata;
	private String emailNotificationAddress;
	private boolean emailEnabled;
	private String emailHost;
	private String emailPort;
	private Boolean emailTls;
	private String emailSender;
	private String emailCredentials;
	private String collectionTypeName = null;
	private String pluginTypeName = null;
	private String log4jLevel;
	private String oldProjectName = null;
	private String selectedProjectName;
	private String selectedScmPluginName;
	private PluginData selectedScmPluginData;
	private final Map<String, PluginData> scmPluginDataMap = new HashMap<String, PluginData>();
	private String selectedArtifactPluginName;
	private PluginData selectedArtifactPluginData;
	private final Map<String, PluginData> artifactPluginDataMap = new HashMap<String, PluginData>();
	private String customParameterName = null;
	private String chefCookbookVersion;
	private String selectedEnvironmentToExtract;
	private String recipeName = null;
	private String cookbookName = null;
	private String server;
	private String environment;
	private String application;
	private IPluginTemplate templatePlugin = null;
	private String selectedTemplatePluginName;
	private PluginData selectedTemplatePluginData;
	private LazyDataModel<SelectableNode> lazyNodeModel;
	private DualListModel<ClasspathEntry> classpathFilePaths = new DualListModel<ClasspathEntry>(new ArrayList<ClasspathEntry>(), new ArrayList<ClasspathEntry>());
	private DualListModel<Resource> libraryFilePaths = new DualListModel<Resource>(new ArrayList<Resource>(), new ArrayList<Resource>());
	private DualListModel<Resource> dictionaryFilePaths = new DualListModel<Resource>(new ArrayList<Resource>(), new ArrayList<Resource>());
	private Resource resource;
	private ResourceList mainResourceList = null;
	private List<String> serverNames = null;
	private List<String> environmentNames = null;
	private String upgradeId = null;

	public static final String PROJECT_NAME = "projectName";
	private boolean purgePluginData = false;

	private List<ProjectGroup> allProjectGroups;
	private LazyDataModel<ProjectGroup> availableProjectGroups = null;
	private List<ProjectGroup> selectedProjectGroups = new ArrayList<ProjectGroup>();
	private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

	private UploadedFile uploadedFile;
	private static final String IMPORT_FILE_PATH = "importFilePath";
	private String importFilePath;
	private DictionaryBean dictionaryBean;

	private MvParam selectedTaskParameter;
	private String selectedTaskEntryType;
	private String selectedTaskEntryKey;
	private String selectedTaskEntryValue;
	private MvEntry selectedTaskEntry;
	private List<MvEntry> selectedTaskEntries;
	private List<MvEntry> copiedTaskEntries;
	private MvTarget selectedTarget;
	private String selectedTargetName;
	private MvCondition selectedCondition;
	private String selectedConditionName;
	private List<String> orchestrationTargetNames;
	private String dictionaryResourceName;
	private boolean discoverDataDictionaryOnSave = true;

	private OrchestrationDiagramManager orchestrationDiagramManager = null;
	private OrchestrationDiagramManager selectedTaskDiagramManager = null;

	private List<String> selectedTargets2Download = null;

	private Map<String, String> codeMirrorModes = null;
	private Map<String, OrchestrationDiagramManager> diagramManagersMap;
	private Map<String, List<SelectableNode>> targetNodesMap;
	private Map<String, Project> loadedProjectsMap;
	private Map<String, Server> loadedServersMap;
	private Map<String, Map<String, Environment>> loadedEnvironmentsMap;
	private LazyDataModel<JobPlan> selectedProjectJobPlans = null;
	private String selectedMigrationPluginName;

	/**
	 * The tab index is kept in the session under a key derived from the request path hash and page
	 * mode, so each page and mode remembers its own tab. A null index removes the stored value.
	 */
	public void setSelectedOrchTabIndex(Integer selectedOrchTabIndex)
	{
		if (selectedOrchTabIndex != null)
		{
			FacesUtils.putObjectOnSession(FacesUtils.getRequestPathInfo().hashCode() + "." + getPageMode() + ".selectedOrchTabIndex", selectedOrchTabIndex);
		}
		else
		{
			FacesUtils.removeObjectFromSession(FacesUtils.getRequestPathInfo().hashCode() + "." + getPageMode() + ".selectedOrchTabIndex");
		}
	}

}
