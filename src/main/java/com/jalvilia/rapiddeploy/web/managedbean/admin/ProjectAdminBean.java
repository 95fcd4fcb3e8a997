/*
 * Backs the project administration pages: the creation wizard, the import flow, and the detail
 * page where a deployment project is viewed and edited. init resolves which project to show, from
 * an import file, a name in the request or objects a previous page left in the session.
 * setAdditionalObjectParams then fills the classpath, resource, dictionary, plugin and
 * project-group models, and create or update send the edited Project to the project service,
 * turning its messages into faces messages. Orchestration editing goes through a lazily built
 * OrchestrationDiagramManager, whose selected task most task, parameter and entry handlers act on,
 * while the inner ProjectDictionaryBean edits dictionary values per project and per target. SCM
 * and artifact plugin data are cached per plugin name so switching choices keeps typed data, and
 * users, servers, environments, projects and diagram managers are memoised in fields for the life
 * of the view-scoped bean.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.OrchestrationNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.DynamicParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.InputTextParameterType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntryType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotificationEmail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvNotifications;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ProjectResourceScope;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.faces.Functions;
import com.jalvilia.rapiddeploy.orchestration.tasks.RunRDDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.TargetSpecificOrchestrationTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.AndTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.ForEachTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.OrTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.WhileTask;
import com.jalvilia.rapiddeploy.service.admin.impl.ProjectServiceImpl;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.integration.IntegrationHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.task.parameter.MapParameterType;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.DictionaryBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationTaskVerificator;
import com.jalvilia.rapiddeploy.web.managedbean.print.OrchestrationTO;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.ProjectLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.SelectableListDataModel;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;
import com.jalvilia.rapiddeploy.web.validation.ArtifactPluginPathValidator;
import com.jalvilia.rapiddeploy.web.validation.ProjectPluginPathValidator;
import com.jalvilia.rapiddeploy.web.validation.ScmPluginPathValidator;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIInput;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.AjaxBehaviorEvent;
import jakarta.faces.event.ValueChangeEvent;
import jakarta.faces.model.SelectItem;
import jakarta.faces.validator.ValidatorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FlowEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TransferEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.DualListModel;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.DiagramModel;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;

/**
 * ProjectAdminBean class, design to build new Project for Wizard form, to view, edit
 * and revision.
 * 
 */
@SuppressWarnings("serial")
@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean
		extends AbstractCrudBackingBean<Project, Project>
{

	/**
	 * Dictionary editor tied to the outer bean's project. Each entry has a project-level value
	 * plus optional per-target values (EntryResource objects keyed by a target id of three
	 * dot-separated names, server, environment and component, as built in
	 * getPendingChangeTargets). Editing or deleting a target value depends on environment
	 * permissions and on approval changes still pending. As a non-static inner class it reads the
	 * outer bean's selected project, orchestration and available targets, and writes saved keys
	 * back into the outer bean's selected task parameter or task entry.
	 */
	public final class ProjectDictionaryBean
			extends DictionaryBean
	{

		private static final long serialVersionUID = 2640277875794229846L;

		/**
		 * Memo of the edit permission per "server.environment" key, so the environment service is
		 * asked once per environment for the life of this dictionary bean rather than once for
		 * every rendered table cell.
		 */
		private Map<String, Boolean> editableEnvsMap = new HashMap<>();

		/**
		 * Same memo as editableEnvsMap, but for the remove permission checked by
		 * canDeleteResource.
		 */
		private Map<String, Boolean> removableEnvsMap = new HashMap<>();

		/**
		 * Target ids with an approval change waiting; filled on first use by
		 * getPendingChangeTargets, and nothing in this class resets it afterwards, so it reflects
		 * the pending changes seen at that first read.
		 */
		private Set<String> pendingChangeTargets;

		// Targets with changes awaiting approval; these cannot be edited or removed
		private Set<String> getPendingChangeTargets()
		{
			// The set is built only once; on later calls the stored set is returned without asking
			// the approval service again.
			if (pendingChangeTargets == null)
			{
				pendingChangeTargets = new HashSet<>();
				List<EnvConfigPendingChange> pendingChanges = ProjectAdminBean.this.getApprovalService().findPendingChangesByProjectName(ProjectAdminBean.this.getSelectedProjectName());
				if (CollectionUtils.isNotEmpty(pendingChanges))
				{
					for (EnvConfigPendingChange change : pendingChanges)
					{
						// A PROMOTE change keeps its list of targets inside its XML environment
						// configuration, so that XML is parsed and every listed target is blocked;
						// any other change type blocks only the one target it was raised on.
						if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE))
						{
							PromoteEnvironmentConfig peConfig = XMLFileToObjectReader.xmlToObject(PromoteEnvironmentConfig.class, change.getEnvironmentConfiguration());
							// A configuration that does not parse, or parses with no selected
							// targets, blocks nothing for that change.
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
							// The id is rebuilt as server.environment.component from the change's
							// environment, the environment's parent and the deployment component,
							// which matches the EntryResource ids later tested in canEditResource
							// and canDeleteResource. Example: server S1, environment DEV and
							// component APP give "S1.DEV.APP".
							pendingChangeTargets.add(change.getEnvironment().getParent().getSelectableNodeName() + "." + change.getEnvironment().getSelectableNodeName() + "." + change.getDeploymentComponent().getSelectableNodeName());
						}
					}
				}
			}
			return pendingChangeTargets;
		}

		/**
		 * When a target row is selected in the editor, the value shown is the one DictionaryEntry
		 * resolves for that target id; otherwise the project-level value. A null entry gives null.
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
		 * With a target selected this returns entry.getValue for that target id, the same text
		 * getEntryValue gives; only without a target does it use the entry's masked value.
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
		 * Classifies an entry for display: RESOURCE when it comes from an external dictionary
		 * resource, PROJECT when it is defined in the project itself, and EMPTY when there is no
		 * entry.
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

		/**
		 * Per-target variant. With no target, or no override for it on the entry, it falls back to
		 * the entry-level scope; an existing override is RESOURCE when external and TARGET when
		 * set on this project.
		 */
		@Override
		public String getScopeValue(DictionaryEntry entry, EntryResource resource)
		{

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

		/**
		 * Colour paired with getScopeValue: one fixed colour for external entries, another for
		 * project-level entries and a third when there is no entry.
		 */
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

		/**
		 * Per-target colour, following the same fallback as the per-target getScopeValue; a local
		 * target override gets a colour of its own, distinct from the three entry-level ones.
		 */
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
		 * Builds one table row per available target, using the entry's stored override where one
		 * exists and otherwise a placeholder carrying the project-level value with external false,
		 * so every target is listed. The model is cached per entry in the lazy resource map; save
		 * and delete remove that map entry so the rows are rebuilt. Example: targets A and B with
		 * only A overridden give rows [A override, B placeholder].
		 */
		@Override
		public LazyDataModel<DictionaryResource> getLazyResourceModel(DictionaryEntry entry)
		{
			if (entry != null)
			{
				LazyDataModel<DictionaryResource> lazyDataModel = (LazyDataModel) getLazyResourceModelMap().get(entry);
				if (lazyDataModel == null)
				{
					List<DictionaryResource> dictionaryResources = new ArrayList<>();
					// getAvailableTargets asks the dictionary service on every call, so the row
					// list reflects the targets known when this entry's model is first built.
					for (String target : ProjectAdminBean.this.getAvailableTargets())
					{
						EntryResource resource = entry.getResource(target);
						if (resource != null)
						{
							dictionaryResources.add(new DictionaryResource(resource));
						}
						else
						{
							// The placeholder is not attached to the entry here, so
							// entry.getResource still returns null for its id and
							// canDeleteResource refuses it.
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
				// A null entry gets an empty model that is not cached.
				return new ArrayListLazyDataModel<>(getResourcesDataModelId());
			}
		}

		/**
		 * Fixed ids for the lazy models of the entry table and the per-target table, passed to
		 * ArrayListLazyDataModel.
		 */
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

		/**
		 * Tells the page which form to show: "target" while a target row is selected, "project"
		 * otherwise.
		 */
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
		 * Parses the server and environment out of a target id with the domain parsers and asks
		 * the environment service whether the current user may edit that project environment,
		 * caching the answer per "server.environment". An id from which either part cannot be
		 * parsed is never editable.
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

		/**
		 * A target value can be edited only when the user has edit rights on its environment and
		 * no approval change is waiting for that exact target id; a null entry or resource is not
		 * editable.
		 */
		@Override
		public boolean canEditResource(DictionaryEntry entry, EntryResource resource)
		{
			if (entry != null && resource != null)
			{
				if (isResourceEditable(resource.getId()) && !getPendingChangeTargets().contains(resource.getId()))
				{
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * Mirror of isResourceEditable for the remove permission, cached in removableEnvsMap.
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

		/**
		 * Deletion needs a real override stored on the entry (placeholders from
		 * getLazyResourceModel fail the first test), an override that is not external, remove
		 * rights on the environment, and no pending change on the target.
		 */
		@Override
		public boolean canDeleteResource(DictionaryEntry entry, EntryResource resource)
		{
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
		 * Entries that come from an external dictionary resource cannot be deleted from the
		 * project; a null entry cannot either.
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

		/**
		 * The clicked row's target, if any, arrives as the component attribute "resource". Storing
		 * it, or clearing it, before delegating switches getEditionMode, getEntryValue and
		 * saveEntryActionListener between target editing and project editing.
		 */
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

		/**
		 * Writes the editor fields into the in-memory entry list only; update() on the outer bean
		 * later sends the list to the dictionary service. CREATE adds a new entry. Otherwise a
		 * renamed key is also renamed in the orchestration, a selected target gains or loses a
		 * per-target override, and a project-level edit updates the entry and drops overrides that
		 * now match. Any exception is logged and shown as a faces error instead of propagating.
		 */
		@Override
		public void saveEntryActionListener(ActionEvent event)
		{
			try
			{
				DictionaryEntry entry;
				// The mode comes from the inherited editor state set when the dialog was opened,
				// CREATE for a new entry.
				if (getSelectedEntryMode().equals(AbstractBackingBean.MODE.CREATE))
				{
					entry = new DictionaryEntry(getSelectedPropKey(), getSelectedPropValue(), getSelectedPropType(), isSelectedPropEncrypted(), getSelectedHelpText());
					// A password entry keeps its secret as the masked value, taken from the
					// separate password field rather than the plain value field.
					if (entry.isPassword())
					{
						entry.setMaskedValue(getSelectedPwdValue());
					}

					// The new entry is added to the list without a duplicate-key check in this
					// method.
					getSelectedEntryList().add(entry);

					// Clearing the lazy entry model makes the entry table rebuild with the new row
					// on the next render.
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
							// Resetting the model and refreshing the selected element makes the
							// diagram and the side panel show the rebuilt task objects.
							ProjectAdminBean.this.getOrchestrationDiagramManager().resetModel();
							ProjectAdminBean.this.getOrchestrationDiagramManager().updateSelectedElement();
						}

						// A selected target means this save edits only that target's value, not
						// the project-level one.
						EntryResource resource = getSelectedResource();
						if (resource != null)
						{
							// For a password, the target is marked as a local override (external
							// false) and the new secret is stored for that target id.
							if (entry.isPassword())
							{
								entry.setExternal(false, resource.getId());
								entry.setMaskedValue(getSelectedPwdValue(), resource.getId());
							}
							else
							{
								// Nothing changes when the submitted value equals what the row
								// already showed.
								if (!Strings.CS.equals(resource.getValue(), getSelectedPropValue()))
								{
									// The value the target would otherwise have is its external
									// value if set, else the project value. A new value different
									// from that is stored as a local override; an equal one
									// removes the override so the target falls back. Example:
									// project value 8080, no external value, user types 8080 for
									// target A: A's override is removed.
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
							// Project-level edit: key, value, external value, type, encryption
							// flag and help text are replaced in place on the same entry object.
							entry.update(getSelectedPropKey(), getSelectedPropValue(), getSelectedPropExternalValue(), getSelectedPropType(), isSelectedPropEncrypted(), false, getSelectedHelpText());
							if (!entry.isPassword())
							{
								// A project value equal to the external resource value adds
								// nothing, so the local value is removed and the external one
								// applies.
								if (Strings.CS.equals(getSelectedPropExternalValue(), getSelectedPropValue()))
								{
									entry.removeValue();
								}

								// Removes target overrides that have no external value and now
								// equal the new project value. Example: new value 5, target B had
								// 5 and target C had 7: B's override is removed, C's stays.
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
								// For passwords only the masked secret is replaced; overrides are
								// left as they are.
								entry.setMaskedValue(getSelectedPwdValue());
							}
						}
						// Invalidates the cached per-target rows for this entry so
						// getLazyResourceModel rebuilds them with the new values.
						getLazyResourceModelMap().remove(entry);
					}
				}
				if (entry != null)
				{
					// When the dialog was opened by exporting a task parameter or task entry, the
					// saved key becomes that field's value, and the link is cleared so a later
					// save does not overwrite the field again.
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
				// Clearing both selections closes the edit context; the next selection starts
				// fresh.
				setSelectedEntry(null);
				setSelectedResource(null);
			}
			catch (Exception e)
			{
				// Error text prefers the root cause message when the exception wraps another one.
				ProjectAdminBean.log.error(e.getMessage(), e);
				ProjectAdminBean.this.addErrorMessage("Save Dictionary Entry", "ERROR: " + (e.getCause() != null ? ExceptionUtils.getRootCauseMessage(e) : e.getMessage()));
			}
		}

		/**
		 * Duplicates the selected entry under a new key. The bare name is the text between the
		 * first start delimiter and the last end delimiter; "_COPY" and the first unused counter
		 * from 1 are appended and the delimiters added back. Example: bare name PORT tries
		 * PORT_COPY1, then PORT_COPY2 if that exists. Only value, type, encryption flag and help
		 * text are copied, not target overrides.
		 */
		@Override
		public void copyEntryActionListener(ActionEvent event)
		{
			DictionaryEntry selectedEntry = getSelectedEntry();
			if (selectedEntry != null)
			{
				String selectedKey = selectedEntry.getKey().substring(selectedEntry.getKey().indexOf(ProjectAdminBean.this.startDelimiter) + ProjectAdminBean.this.startDelimiter.length(), selectedEntry.getKey().lastIndexOf(ProjectAdminBean.this.endDelimiter));
				String copyKey = selectedKey + "_COPY";
				int counter = 1;
				boolean found;
				// After each hit the whole list is scanned again, because an earlier element may
				// hold the incremented key.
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
				// The copy is appended at the end of the list and the entry table is rebuilt.
				getSelectedEntryList().add(new DictionaryEntry(ProjectAdminBean.this.startDelimiter + copyKey + counter + ProjectAdminBean.this.endDelimiter, selectedEntry.getValue(), selectedEntry.getType(), selectedEntry.isEncrypted(), selectedEntry.getHelpText()));
				setLazyEntryModel(null);
				setSelectedEntry(null);
			}
		}

		/**
		 * With a target row, only that target's override is removed. Without one, the
		 * project-level value is removed, and the entry leaves the list only when it is not
		 * external; an external entry stays and relies on its resource value.
		 */
		@Override
		public void deleteEntryActionListener(ActionEvent event)
		{
			if (ProjectAdminBean.log.isDebugEnabled())
			{
				ProjectAdminBean.log.debug("in deleteEntryActionListener");
			}

			// The target comes from the clicked row's "resource" attribute, as in
			// selectionEntryAction, because delete can be pressed without selecting the row first.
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
				// The cached per-target rows are dropped whichever case applied, so the table
				// rebuilds.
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
	/**
	 * Commons logging logger shared by the outer bean and the inner dictionary bean.
	 */
	private static final Log log = LogFactory.getLog(ProjectAdminBean.class);
	/**
	 * Wizard choice read by create(); init sets it to false whenever an existing project is opened
	 * outside create and import mode.
	 */
	private boolean createDeploymentPackage = false;
	/**
	 * Delimiters that wrap dictionary keys, read from configuration once when the bean is built;
	 * used to build and parse keys in copyEntryActionListener and in the export-as-entry actions.
	 */
	private final String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
	private final String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
	/**
	 * Integration handler found lazily by getChefHandler; stays null while no integration plugin
	 * reports isChefIntegration.
	 */
	private IPluginIntegration chefHandler;
	/**
	 * User names cached by getAllUsers for the owner autocomplete.
	 */
	public List<String> allUsers = null;
	public List<ProjectGroup> allCurrentProjectGroups = null;
	/**
	 * Parameter names picked in the add-parameter pop-up; addParameterActionListener consumes and
	 * clears them.
	 */
	@Getter
	private List<String> selectedParameters;
	/**
	 * Orchestration file of the selected project on disk; set in init and update, and compared
	 * with the project's configured file name to detect a rename.
	 */
	private File orchestrationFile;
	/**
	 * Memo of the task metadata for the selected diagram task, refreshed in
	 * getSelectedTaskMetadata when the selected task's class changes.
	 */
	private Task selectedTaskMetadata;
	/**
	 * This and the following email fields mirror the last value read or written; the getters and
	 * setters always go to the orchestration's batch definition when it exists.
	 */
	private String emailNotificationAddress;
	private boolean emailEnabled;
	private String emailHost;
	private String emailPort;
	private Boolean emailTls;
	private String emailSender;
	private String emailCredentials;
	private String collectionTypeName = null;
	private String pluginTypeName = null;
	/**
	 * Project log level, null until getLog4jLevel reads it from the project service.
	 */
	private String log4jLevel;
	/**
	 * Name of the project a create flow was started from; in create(), a new name different from
	 * it makes the project a copy of that one.
	 */
	@Getter
	@Setter
	private String oldProjectName = null;
	/**
	 * Name typed in the form; setSelectedProjectName also writes it into the selected Project.
	 */
	private String selectedProjectName;
	private String selectedScmPluginName;
	private PluginData selectedScmPluginData;
	/**
	 * Plugin data per SCM plugin name, so switching the SCM choice away and back restores what was
	 * typed for that plugin; cleared when the project name changes.
	 */
	private final Map<String, PluginData> scmPluginDataMap = new HashMap<String, PluginData>();
	private String selectedArtifactPluginName;
	private PluginData selectedArtifactPluginData;
	/**
	 * Same per-name cache as scmPluginDataMap, for artifact repository plugins.
	 */
	private final Map<String, PluginData> artifactPluginDataMap = new HashMap<String, PluginData>();
	/**
	 * Name typed for a parameter that is not in the task metadata; added to the task by
	 * addParameterActionListener.
	 */
	@Getter
	@Setter
	private String customParameterName = null;
	/**
	 * Text from the form; buildRecipes requires it to parse as an integer.
	 */
	@Getter
	private String chefCookbookVersion;
	@Getter
	@Setter
	private String selectedEnvironmentToExtract;
	/**
	 * Recipe and cookbook names default to the project name on first read.
	 */
	private String recipeName = null;
	private String cookbookName = null;
	/**
	 * Server, environment and application typed for an optional first target in the wizard;
	 * create() uses them only when all three are filled, and validateEnvironment requires all or
	 * none.
	 */
	@Setter
	@Getter
	private String server;
	@Setter
	@Getter
	private String environment;
	@Getter
	@Setter
	private String application;
	/**
	 * Template plugin loaded by changeTemplatePlugin; create() passes it to the project service,
	 * or null when no template data is selected.
	 */
	private IPluginTemplate templatePlugin = null;
	private String selectedTemplatePluginName;
	private PluginData selectedTemplatePluginData;
	private LazyDataModel<SelectableNode> lazyNodeModel;
	/**
	 * Left list holds jars available but not on the project classpath, right list those on it;
	 * rebuilt by setClasspathListModel.
	 */
	private DualListModel<ClasspathEntry> classpathFilePaths = new DualListModel<ClasspathEntry>(new ArrayList<ClasspathEntry>(), new ArrayList<ClasspathEntry>());
	/**
	 * Library and dictionary pick lists: left holds global resources not scoped to this project,
	 * right those that are.
	 */
	private DualListModel<Resource> libraryFilePaths = new DualListModel<Resource>(new ArrayList<Resource>(), new ArrayList<Resource>());
	private DualListModel<Resource> dictionaryFilePaths = new DualListModel<Resource>(new ArrayList<Resource>(), new ArrayList<Resource>());
	private Resource resource;
	/**
	 * Global resource list fetched once for viewResource.
	 */
	private ResourceList mainResourceList = null;
	/**
	 * Server display names fetched once for completeServer; environmentNames is rebuilt by
	 * onServerSelect and cleared when no server matches.
	 */
	private List<String> serverNames = null;
	private List<String> environmentNames = null;
	/**
	 * Name of a project whose SCM or artifact handler could not be resolved; while set, the
	 * upgrade dialog targets that one project.
	 */
	private String upgradeId = null;

	public static final String PROJECT_NAME = "projectName";
	/**
	 * Passed to the migration service by upgradeButtonActionListener; reset to false by
	 * resetUpgradeId.
	 */
	private boolean purgePluginData = false;

	/**
	 * All project groups, fetched once per bean and cleared by reset().
	 */
	private List<ProjectGroup> allProjectGroups;
	/**
	 * Group table model rebuilt by setAdditionalObjectParams; selected groups are listed first on
	 * every load.
	 */
	private LazyDataModel<ProjectGroup> availableProjectGroups = null;
	/**
	 * Groups ticked for this project; create() and update() send their names to the project
	 * service.
	 */
	private List<ProjectGroup> selectedProjectGroups = new ArrayList<ProjectGroup>();
	/**
	 * Root of the group detail tree built by showProjectGroupDetails.
	 */
	private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

	/**
	 * File received by the upload dialogs; uploadEntry and upload delete its data when done.
	 */
	private UploadedFile uploadedFile;
	private static final String IMPORT_FILE_PATH = "importFilePath";
	/**
	 * Temporary archive path of an import; set in init only when it matches the session copy.
	 */
	private String importFilePath;
	/**
	 * Created on first call to getDictionaryBean and kept for the life of this bean.
	 */
	private DictionaryBean dictionaryBean;

	/**
	 * Task parameter the dictionary dialog was opened for; a selected or saved entry key is
	 * written into its value and the link is then cleared.
	 */
	private MvParam selectedTaskParameter;
	/**
	 * Fields of the add-task-entry form, cleared after a successful add.
	 */
	private String selectedTaskEntryType;
	private String selectedTaskEntryKey;
	private String selectedTaskEntryValue;
	/**
	 * Task entry the dictionary dialog was opened for; works like selectedTaskParameter.
	 */
	private MvEntry selectedTaskEntry;
	private List<MvEntry> selectedTaskEntries;
	/**
	 * Entries held by copyAllSelectedTaskEntries until pasted.
	 */
	private List<MvEntry> copiedTaskEntries;
	private MvTarget selectedTarget;
	private String selectedTargetName;
	private MvCondition selectedCondition;
	private String selectedConditionName;
	/**
	 * Project target names cached for autocomplete and validation; updateOrchestrationTargets
	 * reloads them.
	 */
	private List<String> orchestrationTargetNames;
	private String dictionaryResourceName;
	/**
	 * When true, update() rediscovers dictionary keys before saving the entries.
	 */
	private boolean discoverDataDictionaryOnSave = true;

	/**
	 * Diagram manager of the selected project, created on first use; most orchestration handlers
	 * act on its selected element or task.
	 */
	private OrchestrationDiagramManager orchestrationDiagramManager = null;
	/**
	 * Read-only diagram of another project, opened from a run-deployment task; cleared whenever
	 * the main diagram selection moves.
	 */
	private OrchestrationDiagramManager selectedTaskDiagramManager = null;

	/**
	 * Targets included in a download; defaults to all targets and is reset after each download
	 * attempt.
	 */
	private List<String> selectedTargets2Download = null;

	/**
	 * Editor modes read once from the global configuration.
	 */
	private Map<String, String> codeMirrorModes = null;
	/**
	 * Per-view caches keyed by project name (diagram managers, target nodes, loaded projects),
	 * server display name, and server then environment name; reset() clears all of them except the
	 * target nodes map.
	 */
	private Map<String, OrchestrationDiagramManager> diagramManagersMap;
	private Map<String, List<SelectableNode>> targetNodesMap;
	private Map<String, Project> loadedProjectsMap;
	private Map<String, Server> loadedServersMap;
	private Map<String, Map<String, Environment>> loadedEnvironmentsMap;
	/**
	 * Job plans of the selected project, built on first read and cleared when another project is
	 * opened.
	 */
	private LazyDataModel<JobPlan> selectedProjectJobPlans = null;
	private String selectedMigrationPluginName;

	/**
	 * Keeps the orchestration tab index in the HTTP session under a key made of the request path's
	 * hash code and the page mode, so the tab survives a redirect to the same page in the same
	 * mode; null removes the key.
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




		
	/**
	 * Reads the session value. When it is absent, or in create mode, 0 is stored for later calls,
	 * but this call still returns the value it read, which may be null.
	 */
	public Integer getSelectedOrchTabIndex(){
		// get selected orchestration tab from session
		Integer selectedOrchTabIndex = (Integer)FacesUtils.getObjectFromSession(FacesUtils.getRequestPathInfo().hashCode()+"."+getPageMode()+".selectedOrchTabIndex");
		if(selectedOrchTabIndex==null || isCreateMode())
			setSelectedOrchTabIndex(0);
		return selectedOrchTabIndex;
	}

	/**
	 * A view request becomes an edit request when a project id is present (request parameter id,
	 * else projectName) and the current user holds PROJECT_EDIT on it; the request parameters are
	 * passed on to toMode.
	 */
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

	/**
	 * Edit mode opens on tab 1 unless the request names a tabIndex; other modes use the inherited
	 * default.
	 */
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
	
	/**
	 * True when the node wraps a condition; a null node is false.
	 */
	public boolean isThisCondition(OrchestrationNode<?> document) {
		if (document == null) {
			return false;
		}
		return document.getOriginalObject() instanceof MvCondition;
	}

	/**
	 * Splits a dot-separated target id and returns the part at index. Null gives an empty string
	 * and any id without exactly three parts gives a fixed message text. Example: "S1.DEV.APP"
	 * with index 1 gives "DEV"; an index outside 0 to 2 throws.
	 */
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

	
	public String getSelectedTargetName() {
		return selectedTargetName;
	}

	public void setSelectedTargetName(String selectedTargetName) {
		this.selectedTargetName = selectedTargetName;
	}

	
	public MvTarget getSelectedTarget() {
		return selectedTarget;
	}

	public void setSelectedTarget(MvTarget selectedTarget) {
		this.selectedTarget = selectedTarget;
	}

	

	public String getSelectedConditionName() {
		return selectedConditionName;
	}

	public void setSelectedConditionName(String selectedConditionName) {
		this.selectedConditionName = selectedConditionName;
	}


	public MvCondition getSelectedCondition() {
		return selectedCondition;
	}

	public void setSelectedCondition(MvCondition selectedCondition) {
		this.selectedCondition = selectedCondition;
	}


	/**
	 * Drops the cached target names and reloads them at once from the dictionary service.
	 */
	public void updateOrchestrationTargets() {
		this.orchestrationTargetNames = null;
		getOrchestrationTargetNames();
	}
	
	/**
	 * Loaded on first call from the dictionary service for the selected project and kept until
	 * updateOrchestrationTargets.
	 */
	public List<String> getOrchestrationTargetNames(){
		if (orchestrationTargetNames == null) {
			orchestrationTargetNames = new ArrayList<String>(
					getDataDictionaryService().retrieveAllTargets(getSelectedProject()));
		}
		return orchestrationTargetNames;
	}
	
	/**
	 * Autocomplete source: all project targets minus those already on the selected diagram
	 * element, then filtered by the typed prefix. Example: targets [A, AB, C], element already has
	 * AB, query "A" gives [A].
	 */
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
					// Each existing target removes at most one matching name, the first found.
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

	/**
	 * Condition names known to OrchestrationElement minus those already on the selected element;
	 * the query is not used for filtering, and both branches return the same list.
	 */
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
	
	/**
	 * Adds a target with the typed name to the selected diagram element. The field is cleared only
	 * when the manager accepts the target, so a rejected name stays visible next to the error.
	 */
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
	
	/**
	 * Same flow as addTargetActionListener for conditions; a blank name does nothing.
	 */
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
		
	

	public float getOrchestrationDiagramHeight() {
		// Diagram size comes from the manager, which lays out the elements.
		return getOrchestrationDiagramManager().getHeight();
	}
	
	public float getOrchestrationDiagramWidth() {
		return getOrchestrationDiagramManager().getWidth();
	}

	/**
	 * Built once, on first use, from the project selected at that moment; later calls return the
	 * same manager.
	 */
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
		// Keyboard navigation moves the diagram selection; the nested task diagram is dropped in
		// each arrow handler because it belonged to the previous selection.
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
	
	/**
	 * The client sends the DOM id of the clicked shape; only the part from the
	 * OrchestrationElement class name onward is the id the manager knows, so any prefix added by
	 * the page is cut off. Ids without that name are ignored.
	 */
	public void onElementClick(ActionEvent event){
		final String elementId =
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
				.get("elementId");
		if(StringUtils.isNotBlank(elementId)){
			// Example: a DOM id "form:diagram-OrchestrationElement_3" is cut to
			// "OrchestrationElement_3".
			int beginIndex = elementId.indexOf(OrchestrationElement.class.getSimpleName());
			if(beginIndex != -1){
				getOrchestrationDiagramManager().selectElement(elementId.substring(beginIndex));
				setSelectedTaskDiagramManager(null);
			}
		}
	}
	
	/**
	 * Ctrl-click adds the element to a multi-selection through the same id trimming, and keeps the
	 * nested task diagram.
	 */
	public void onElementClickWithCtrl(ActionEvent event){
		final String elementId =
				FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
				.get("elementId");
		if(StringUtils.isNotBlank(elementId)){
			int beginIndex = elementId.indexOf(OrchestrationElement.class.getSimpleName());
			if(beginIndex != -1){
				getOrchestrationDiagramManager().multipleSelectElement(elementId.substring(beginIndex));
			}
		}
		
	}
	
	/**
	 * After an element is added, the manager reports which id to click; selecting it here moves
	 * the selection to the new element.
	 */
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
	
	/**
	 * Returns the id wrapped in single quotes, ready to place in a script; with no selection the
	 * result is two quotes.
	 */
	public String getSelectedElementId(){
		final StringBuilder sb = new StringBuilder("'");
		if(getOrchestrationDiagramManager().getSelectedElement()!=null)
			sb.append(getOrchestrationDiagramManager().getSelectedElement().getId());
		sb.append("'");
		return sb.toString();
	}

	/**
	 * Flips the active flag, stored as text; BooleanUtils.toBoolean treats true-like words as true
	 * and everything else as false, which then becomes "true". The element and model are refreshed
	 * so the diagram shows the new state.
	 */
	public void onEnableDisableTask(ActionEvent event) {
		final MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
		selectedTask.setActive(String.valueOf(!BooleanUtils.toBoolean(selectedTask.getActive())));
		getOrchestrationDiagramManager().updateSelectedElement();
		getOrchestrationDiagramManager().resetModel();
	}
	
	/**
	 * Same toggle for a failOnError parameter value; a null parameter does nothing.
	 */
	public void onEnableDisableFailOnError(MvParam mvParam) {
		if(mvParam != null) {
			mvParam.setValue(String.valueOf(!BooleanUtils.toBoolean(mvParam.getValue())));
			getOrchestrationDiagramManager().updateSelectedElement();
			getOrchestrationDiagramManager().resetModel();
		}
	}
	
	/**
	 * True only for a parameter named exactly failOnError, which the page shows as a toggle.
	 */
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
	
	


	public ProjectAdminBean() {
		// The project list page uses a lazy model with its own id.
		setLazyPropertyModel(new ProjectLazyDataModel("project-admin-projects"));
	}

	/**
	 * True only when an integration handler was found and it reports recipe building enabled.
	 */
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
	

	/**
	 * Mirrors the pick-list move into the project's classpath entries, then re-sorts both sides so
	 * plugin and task jars come first, each group by file name.
	 */
	@SuppressWarnings("unchecked")
	public void onClasspathTransfer(TransferEvent event) {

		try {
			// PrimeFaces hands the moved items as an untyped list; they are the ClasspathEntry
			// objects of the model.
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
	
	/**
	 * Moving a resource to the right adds this project's scope to it and stores it in the
	 * project's resource list; moving it left removes both. Failures are logged and shown as one
	 * error.
	 */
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

				// Dictionary resources change which external entries apply, so external entries
				// are rediscovered into the current entry list and the entry table is rebuilt.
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

	/**
	 * Scans all integration plugins; each one reporting isChefIntegration is reloaded by name
	 * through the factory, so the last such plugin wins. A found handler is cached; a null result
	 * is searched for again on the next call.
	 */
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

	/**
	 * Validates the cookbook version, collects environment names from the detail text of the
	 * service messages, and runs the build on a background thread so the request returns at once.
	 * The info message only reports that the work started; its outcome is not reported to the
	 * page.
	 */
	public void buildRecipes() {
		
		if(isChefPluginEnabled()){
			
			Integer version;
			
			try {
				 // A non-numeric version stops here with an error message and no thread is
				 // started.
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
	
			
			// The thread calls the bean's getters when it runs, which may be after the request
			// that started it has finished.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					chefHandler.buildRecipes(getSelectedProject(), environments, version, ProjectAdminBean.this.getSelectedEnvironmentToExtract(), ProjectAdminBean.this.getRecipeName(), ProjectAdminBean.this.getCookbookName());
					
				}
			}, "Chef-RecipesBuilder");
			
			// Daemon, so the thread does not keep the JVM alive at shutdown.
			t.setDaemon(true);
			t.start();
			
			addInfoMessage("Chef", "Recipe upload has started...");
	
		}

	}

	/**
	 * Runs when the view is set up. It resets to a blank project, then takes the project from, in
	 * order, an import archive, the name in the URL, or objects left in the session by a previous
	 * page, and finally locates and reads the orchestration file. The page mode is stored in the
	 * session as sourceMode.
	 */
	@Override
	protected void init() {
		reset();

		// import project from file
		if(isImportMode()){
			// The importFilePath parameter is used only when it equals the path upload() stored in
			// the session; otherwise the path stays null and no import happens.
			String requestedImportFilePath = FacesUtils.getParameterString(IMPORT_FILE_PATH);
			setImportFilePath(requestedImportFilePath != null && requestedImportFilePath.equals(getSessionMap().get(IMPORT_FILE_PATH)) ? requestedImportFilePath : null);
			// The archive is extracted into a Project once per session request object; if
			// extraction fails the temporary file is deleted and an error is shown.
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
			// The inherited selectedPropertyId falls back to the projectName request parameter.
			selectedPropertyId = FacesUtils.getParameterString("projectName");
		}
		if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {
			String id = URLDecoder.decodeQuietly(selectedPropertyId);

			try {
				// A Project is built from the decoded name; any failure resets the bean, switches
				// to view mode and stops init.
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
			// Takes the objects stored by a previous page and clears them from the session.
			getRequiredObjectsFromSessionAndClear();
		}
		// In create mode a preset name means the wizard started from an existing project; it is
		// kept as oldProjectName so create() copies that project.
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
			// In import mode the project root is resolved only when the imported project names an
			// SCM plugin.
			if(!isImportMode() || StringUtils.isNotBlank(getSelectedProject().getSelectedScmPluginName())) {
				try {
					// getProjectRoot throws when the plugin handlers cannot be resolved; the user
					// is then pointed at the upgrade button, and the message is saved so it
					// survives a redirect.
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
				
				// The orchestration file path is derived from the project only when its root was
				// resolved.
				String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(selectedProperty);
				setOrchestrationFile(new File(orchestrationFilePath));
			}

			// A missing orchestration file warns only for existing projects, since a new or
			// imported project may have none yet.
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
		return getSelectedProperty();
	}

	/**
	 * Every project set here becomes owned by the current user; setSelectedProjectOwner can change
	 * that afterwards.
	 */
	public void setSelectedProject(Project project) {
		if(log.isDebugEnabled())
			log.debug("setSelectedProject");
		project.setOwner(getCurrentUser());
		setSelectedProperty(project);
	}





	/**
	 * Right side: the project's classpath entries plus any candidate jar whose path is one of the
	 * project's task jar paths. Left side: the remaining candidate jars, each with its
	 * dependencies attached. With no classpath entries the default jar set is the candidate list.
	 * A project with no Classpath object gives two empty lists.
	 */
	private void setClasspathListModel(Project project) {
		List<ClasspathEntry> nonClasspathFiles = new ArrayList<>();
		List<ClasspathEntry> classpathFiles = new ArrayList<>();
		if (project.getClasspath() != null) {
			for (ClasspathEntry classpathEntry : project.getClasspath().getClasspathEntries()) {
				classpathFiles.add(classpathEntry);
			}
			// Example: with no entries, a default jar whose path is a task jar path goes right,
			// every other default jar goes left.
			ClasspathEntry[] projNonClassPathFiles = (CollectionUtils.isEmpty(project.getClasspath().getClasspathEntries())) ? Classpath.getDefaultClasspathJars() : project.getClasspath().getNonClasspathFiles();
			if (projNonClassPathFiles != null && projNonClassPathFiles.length > 0) {
				List<String> taskJarPaths = ProjectFilesHelper.getTaskJarPaths(project);
				// entries matching a task jar path go to the classpath side
				classpathFiles: for (ClasspathEntry nonClasspathEntry : projNonClassPathFiles) {
					for (String taskJarPath : taskJarPaths) {
						if (taskJarPath.equals(nonClasspathEntry.getPath())) {
							classpathFiles.add(nonClasspathEntry);
							continue classpathFiles;
						}
					}
					nonClasspathFiles.add(nonClasspathEntry);
				}
			}
		}
		for (ClasspathEntry classpathEntry : nonClasspathFiles) {
			PluginServiceHelper.attachDependecies(classpathEntry);
		}
		// to fix the classpath jar orders, to show the jars regarding to their filenames!
		classpathFilePaths = new DualListModel<>(sortEntries(nonClasspathFiles), sortEntries(classpathFiles));
	}

	/**
	 * Sorts in place and returns the same list: plugin and task jars first, then all others, each
	 * group ordered by file name. The sets compare only file names, so two entries with the same
	 * file name keep one; an entry whose file check throws is logged and left out.
	 */
	private List<ClasspathEntry> sortEntries(List<ClasspathEntry> classpathEntries) {

		Comparator<ClasspathEntry> entryComparator = new Comparator<ClasspathEntry>() {
			public int compare(ClasspathEntry o1, ClasspathEntry o2) {
				return o1.getFilename().compareTo(o2.getFilename());
			}
		};

		Collection<ClasspathEntry> sortedPluginJarEntries = new TreeSet<>(entryComparator);
		Collection<ClasspathEntry> sortedOthersJarEntries = new TreeSet<>(entryComparator);

		for (ClasspathEntry classpathEntry : classpathEntries) {
			try {
				if (RapidDeployFileServices.isPluginJarFile(classpathEntry.getFile()) || RapidDeployFileServices.isTaskJarFile(classpathEntry.getFile())) {
					sortedPluginJarEntries.add(classpathEntry);
				} else {
					sortedOthersJarEntries.add(classpathEntry);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		classpathEntries.clear();
		classpathEntries.addAll(sortedPluginJarEntries);
		classpathEntries.addAll(sortedOthersJarEntries);
		return classpathEntries;
	}

	/**
	 * Right: project resources in Library format scoped to this project. Left: every global
	 * Library resource whose name is not on the right. Example: global [L1, L2, L3], project
	 * scoped [L2] gives left [L1, L3], right [L2].
	 */
	private void setLibraryListModel(Project project) {
		List<Resource> nonResources = new ArrayList<>();
		List<Resource> resources = new ArrayList<>();
		ResourceList resourceList = getProjectService().getResourceList(project);
		Collection<Resource> allResources = getResourceService().getResourceList(new ResourceFormat[] { ResourceFormat.Library });
		for (Resource projectResource : resourceList.getResources()) {
			// split dual list model data
			if (projectResource.getResourceFormat().equals(ResourceFormat.Library) && projectResource.hasScope(new ProjectResourceScope(project.getName()))) {
				resources.add(projectResource);
				for (Iterator<Resource> iterator = allResources.iterator(); iterator.hasNext();) {
					Resource resource = iterator.next();
					if (Strings.CS.equals(resource.getName(), projectResource.getName())) {
						iterator.remove();
					}
				}
			}
		}
		nonResources.addAll(allResources);
		setLibraryFilePaths(new DualListModel<Resource>(nonResources, resources));
	}

	/**
	 * Same split as setLibraryListModel for Dictionary resources; onExportDictionary calls it
	 * again after an export.
	 */
	private void setDictionaryListModel(Project project) {
		List<Resource> nonResources = new ArrayList<>();
		List<Resource> resources = new ArrayList<>();
		ResourceList resourceList = getProjectService().getResourceList(project);
		Collection<Resource> allResources = getResourceService().getResourceList(new ResourceFormat[] { ResourceFormat.Dictionary });
		for (Resource projectResource : resourceList.getResources()) {
			// split dual list model data
			if (projectResource.getResourceFormat().equals(ResourceFormat.Dictionary) && projectResource.hasScope(new ProjectResourceScope(project.getName()))) {
				resources.add(projectResource);
				for (Iterator<Resource> iterator = allResources.iterator(); iterator.hasNext();) {
					Resource resource = iterator.next();
					if (Strings.CS.equals(resource.getName(), projectResource.getName())) {
						iterator.remove();
					}
				}
			}
		}
		nonResources.addAll(allResources);
		setDictionaryFilePaths(new DualListModel<Resource>(nonResources, resources));
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#reset()
	 */
	@Override
	public void reset() {
		// Replaces the selected project with a blank one whose log directory is logs under the
		// installation home, owned by the current user, and clears task, dictionary and group
		// state.
		setAllProjectGroups(null);
		Project project = new Project();
		project.setLogDirectory(OsUtils.getMvHome() + OsUtils.getFileSep() + "logs");
		setSelectedProperty(project);
		getSelectedProperty().setOwner(getCurrentUser());
		setSelectedTaskParameter(null);
		setDiscoverDataDictionaryOnSave(true);
		getDictionaryBean().reset();

		// for copy operation (create a new project from an
		// existing one), these maps keeps data, and mess the editing
		getDiagramManagersMap().clear();
		getLoadedProjectsMap().clear();
		getLoadedServersMap().clear();
		getLoadedEnvironmentsMap().clear();
	}

	/**
	 * Both updates always run, even if the first fails, so both tabs report their errors; true
	 * only when both succeed.
	 */
	private boolean updatePluginDataXml() {
		boolean scm = updateScmPluginDataXml();
		boolean artifact = updateArtifactPluginDataXml();

		if (scm && artifact) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the selected artifact plugin, gives it the edited data with password fields encrypted,
	 * writes that data into the project's plugin XML and installs the handler on the project. Data
	 * with no name writes nothing yet returns true; no data is an error.
	 */
	private boolean updateArtifactPluginDataXml() {
		if (getSelectedArtifactPluginData() != null) {
			if (getSelectedArtifactPluginName() != null) {
				IPluginArtifact artifactHandler = (IPluginArtifact) loadPlugin(getSelectedArtifactPluginName(), PluginType.artifact, null);
				if (artifactHandler == null) {
					addErrorMessage("Artifact Selection", "Error, Artifact repository tool not found.");
					return false;
				}
				artifactHandler.setPluginData(PluginServiceHelper.encryptPasswordFields(getSelectedArtifactPluginData()));
				getSelectedProject().updateXmlfromPlugin(artifactHandler);

				setArfifactHandler(artifactHandler);
			}
			return true;
		} else {
			addErrorMessage("Artifact Selection", "Artifact repository tool is not selected.  Please select an artifact repository option and populate it's mandatory data fields.");
			return false;
		}
	}

	/**
	 * Same steps as updateArtifactPluginDataXml for the SCM plugin.
	 */
	private boolean updateScmPluginDataXml() {
		if (getSelectedScmPluginData() != null) {
			if (getSelectedScmPluginName() != null) {
				IPluginScm scmHandler = (IPluginScm) loadPlugin(getSelectedScmPluginName(), PluginType.scm, null);
				if (scmHandler == null) {
					addErrorMessage("SCM Selection", "Error, SCM tool not found.");
					return false;
				}
				scmHandler.setPluginData(PluginServiceHelper.encryptPasswordFields(getSelectedScmPluginData()));
				getSelectedProject().updateXmlfromPlugin(scmHandler);

				setScmHandler(scmHandler);
			}
			return true;
		} else {
			addErrorMessage("SCM Selection", "SCM tool is not selected.  Please select an SCM option and populate it's mandatory data fields.");
			return false;
		}
	}

	/**
	 * Picks one of three paths: import from the uploaded archive, copy when oldProjectName is set
	 * and differs from the new name, or a fresh project, with a first target when server,
	 * environment and application are all given. Log level, deployment package and project groups
	 * follow, each only while no error was collected. Returns true when no error was reported;
	 * exceptions become faces errors and false.
	 */
	@Override
	public boolean create() {

		if (getSelectedTemplatePluginData() == null) {
			templatePlugin = null;
		}

		Project project = getSelectedProject();
		project.setName(getSelectedProjectName());
		List<Message> msgs = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("SelectedProperty: " + project.toString());
			}

			// Plugin data must be written into the project before any creation path, so a failure
			// here stops creation with the messages already added.
			if (!updatePluginDataXml())
				return false;

			project.getPluginDataSet().setId(null);
			
			if (isImportMode() && getImportFilePath() != null) {
				msgs = getProjectService().importProject(project, new FileInputStream(getImportFilePath()));
				// The archive is deleted only when the import reported no error, so a failed
				// import leaves the file in place.
				if (!hasAnyErrorMessage(msgs)) {
					FileServices.delete(new File(getImportFilePath()), false);
				}
			} else if (StringUtils.isNotBlank(getOldProjectName()) && !Strings.CS.equals(getOldProjectName(), project.getName())) {
				Project oldProject = getProjectService().loadProjectByName(getOldProjectName(), true, true, true);
				if (log.isDebugEnabled()) {
					log.debug("Old project found, copying: " + oldProject.getName());
				}
				msgs = getProjectService().copyProject(project, true, oldProject);
			} else {
				// All three names are needed to create the first target; partial input falls back
				// to a project without one.
				if (StringUtils.isNotBlank(getServer()) && StringUtils.isNotBlank(getEnvironment()) && StringUtils.isNotBlank(getApplication())) {
					msgs = getProjectService().createProject(project, true, getServer(), getEnvironment(), getApplication(), templatePlugin);
				} else {
					msgs = getProjectService().createProject(project, true, templatePlugin);
				}
			}

			if (!hasAnyErrorMessage(msgs)) {
				msgs.addAll(getProjectService().updateProjectLogLevel(project, getLog4jLevel(), Permissions.PROJECT_ADD));
			}
			
			if (!hasAnyErrorMessage(msgs) && isCreateDeploymentPackage()) {
				msgs.addAll(getDeploymentPackageService().createDeploymentPackage(project.getName(), null));
			}
			
			// The page must set canAssignProjGroups in the view map; the selected group names are
			// sent as the project's groups.
			if (!hasAnyErrorMessage(msgs) && BooleanUtils.toBoolean(getViewMap().get("canAssignProjGroups").toString())) {
				List<String> selectedProjectGroupNames = new ArrayList<>();
				for (ProjectGroup projectGroup : getSelectedProjectGroups()) {
					selectedProjectGroupNames.add(projectGroup.getName());
				}
				msgs.addAll(getProjectService().updateProjectGroups(project.getName(), selectedProjectGroupNames));
			}

			return convertMessagesAndReturn(msgs);

		} catch (Exception e) {
			log.error("Could not create project.", e);
			addErrorMessage("Could not create project.", ExceptionUtils.getMessage(e));
			if (e.getCause() != null) {
				addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}
		}
		return false;
	}

	/**
	 * Refreshes the plugin XML, follows an orchestration file rename, saves the project with its
	 * log level, then, if the page allows, discovers and saves dictionary entries and project
	 * groups. An optimistic lock failure adds a message telling the user to reload.
	 */
	@Override
	public boolean update() {
		try {
			if (updatePluginDataXml()) {

				Project project = getSelectedProject();

				// to support renaming of the orchestration file
				if (getOrchestrationFile() != null && getOrchestrationFile().exists() && !getOrchestrationFile().getName().equals(project.getOrchestrationFileName())) {
					File orchestrationFile = new File(ProjectFilesHelper.getOrchestrationFilePath(project));

					if (orchestrationFile.exists()) {
						addInfoMessage("Could not update orchestration filename", "Another file already exists with the specified name. Skipping renaming file.");
					} else if (!getOrchestrationFile().renameTo(orchestrationFile)) {
						addInfoMessage("Could not update orchestration filename",
								"A problem occured when renaming the orchestration file. Please check your file in the file system.");
					}
				}
				// When no file exists yet, the configured path is used and read.
				if (getOrchestrationFile() == null || !getOrchestrationFile().exists()) {
					setOrchestrationFile(new File(ProjectFilesHelper.getOrchestrationFilePath(project)));
					readOrchestrationFile();
				}

				// The name saved is that of the file actually in use, so a skipped rename keeps
				// the old name.
				project.setOrchestrationFileName(getOrchestrationFile().getName());

				List<Message> msgs = getProjectService().updateProject(project, false, getLog4jLevel());

				if (!hasAnyErrorMessage(msgs)) {
					if (BooleanUtils.toBoolean(getViewMap().get("canEditDictionary").toString())) {
						// Discovery runs before updateEntries so newly found keys are saved in the
						// same update.
						if (isDiscoverDataDictionaryOnSave()) {
							msgs.addAll(discoverDataDictionary(false));
						}
						if (getDictionaryBean().getSelectedEntryList() != null) {
							msgs.addAll(getDataDictionaryService().updateEntries(project.getName(), getDictionaryBean().getSelectedEntryList()));
						}
					}

					if (BooleanUtils.toBoolean(getViewMap().get("canAssignProjGroups").toString())) {
						List<String> selectedProjectGroupNames = new ArrayList<>();
						for (ProjectGroup projectGroup : getSelectedProjectGroups()) {
							selectedProjectGroupNames.add(projectGroup.getName());
						}
						msgs.addAll(getProjectService().updateProjectGroups(project.getName(), selectedProjectGroupNames));
					}
				}

				return convertMessagesAndReturn(msgs);

			} else {
				addErrorMessage("Could not update project.", getSelectedProperty().getName());
				addErrorMessage("Cause: ", "SCM and Artifact tabs must be completed.");
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Could not update project.", ExceptionUtils.getMessage(e));
			if (e.getCause() != null) {
				addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}
			if (e instanceof ObjectOptimisticLockingFailureException) {
				addErrorMessage("Record locking exception",
						"There was an error saving this record, it has been updated by another user.  Please reload this record and try again.");
			}
		}

		return false;
	}

	public void renameFile(File file, String newFileName) {
		// Renames within the same directory; the result of renameTo is not checked.
		if (file.exists() && !file.getName().equals(newFileName)) {
			File newFile = new File(file.getAbsoluteFile().getParentFile(), newFileName);
			file.renameTo(newFile);
		}
	}

	@Override
	public void deletePropertyActionListener(ActionEvent event) {
		// On the detail page (edit mode) the selected project is deleted and the list is shown;
		// elsewhere the inherited list behaviour applies.
		if (isEditMode()) {
			if (log.isDebugEnabled()) {
				log.debug("in deletePropertyActionListener");
			}
			try {
				if (delete()) {
					doActionForward("/secured/administration/project/projectList");
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				addErrorMessage("Failed", e.getMessage());
			}
		} else
			super.deletePropertyActionListener(event);
	}

	@Override
	public void deletePropertiesActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in deletePropertiesActionListener");
		}
		// Drops each selected project the user may not delete, with one error per project, before
		// the inherited delete runs on the rest.
		Object[] rawSelected = getSelectedProperties();
		if (ArrayUtils.isEmpty(rawSelected) == false) {
			List<Project> selectedProjects = new ArrayList<>(rawSelected.length);

			for (Object raw : rawSelected) {
				selectedProjects.add((Project) raw);
			}

			for (Iterator<Project> iterator = selectedProjects.iterator(); iterator.hasNext();) {
				Project selectedProject = iterator.next();
				if (!getSecurityService().isCurrentUserAuthorized(selectedProject, null, Permissions.PROJECT_DELETE)) {
					addErrorMessage("Delete Project", "ERROR: Action on Project [" + selectedProject + "] is not allowed!");
					iterator.remove();
				}
			}

			setSelectedProperties(selectedProjects.toArray(new Project[selectedProjects.size()]));
		}
		super.deletePropertiesActionListener(event);
	}

	@Override
	public boolean delete() {
		// Deletes by name; the result reflects whether the service reported an error.
		List<Message> msgs = getProjectService().deleteProject(getSelectedProperty().getName());
		return convertMessagesAndReturn(msgs);
	}

	public void importEnvironmentConfiguration() {
		if (log.isDebugEnabled()) {
			log.debug("importEnvironmentConfiguration");
		}
		try {
			// After the import, the environment bean is re-initialised if one exists, messages are
			// saved across the redirect, and the detail page reopens on the same tab.
			convertMessages(getProjectService().importEnvironmentConfiguration(getSelectedProject()));

			EnvironmentBean environmentBean = FacesUtils.getManagedBean("environmentBean", EnvironmentBean.class);
			if (environmentBean != null) {
				environmentBean.initBean();
			}

			String projectName = URLEncoder.encodeQuietly(getSelectedProject().getName());
			FacesUtils.saveFacesMessages();
			forward("importEnvironmentConfiguration", "/secured/administration/project/projectDetail?faces-redirect=true&id=" +
					projectName + "&pageMode=" + pageMode + "&tabIndex=" + getSelectedTabIndex(), true);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Import Failed", e.getMessage() + " " + e.getCause());
			if (e.getCause() != null) {
				addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}
			addErrorMessage("Import Failed: Check working copy", "Check that the working copy directory either does not exist, "
					+ "or is an SVN working copy (not a flat file or folder structure).");
		}
	}

	public void scmPluginValueChangeListener(ValueChangeEvent event) {
		// A null value means no change was submitted and is ignored.
		if (event.getNewValue() == null)
			return;
		// "none" clears the SCM data; setSelectedScmPluginName ignores null, so the stored name is
		// left as it was.
		if (event.getNewValue().equals("none")) {
			setSelectedScmPluginData(null);
			setSelectedScmPluginName(null);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("scmPluginValueChangeListener");
		}

		String oldName = (String) event.getOldValue();
		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected SCM Plugin: " + name);
		}

		try {
			changeScmPlugin(oldName, name);

			if (!(isCreateMode() || isImportMode())) {
				addWarningMessage("Plugin change warning", "The SCM plugin type has been changed.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
		}
	}

	private void changeScmPlugin(String oldName, String name) {
		// Looks for the data in three places in order: the per-name cache, the project's own XML
		// for that plugin, then the plugin's defaults translated from the project's current SCM
		// data. Only the last path stores into the cache, sets the name and installs a handler;
		// the first two only change the selected data.
		PluginData pluginData = getScmPluginDataMap().get(name);

		if (pluginData == null) {
			pluginData = getSelectedProject().getPluginDataFromXml(name, PluginType.scm, null, false);
		}

		if (pluginData == null) {
			IPluginScm scmHandler = (IPluginScm) loadPlugin(name, PluginType.scm, null);
			if (scmHandler != null) {
				pluginData = scmHandler.getPluginData();
				// The project's current SCM data is the source from which PluginServiceHelper
				// translates fields into the new plugin's data.
				PluginData oldPluginData = getSelectedProject().getPluginDataFromXml(null, PluginType.scm, null, true);
				pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);

				if (pluginData != null) {
					getScmPluginDataMap().put(name, pluginData);

					setSelectedScmPluginName(name);
					setScmHandler(scmHandler);
				}
			}
		}

		setSelectedScmPluginData(pluginData);
	}







    /**
     * Changes the artifact plugin
     *
     * @param event
     */
    public void artifactPluginValueChangeListener(ValueChangeEvent event) {

        // No new value selected
        if (event.getNewValue() == null) {
            return;
            // "none" disables the artifact repository
        } else if (event.getNewValue().equals("none")) {
            setSelectedArtifactPluginData(null);
            setSelectedArtifactPluginName(null);
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("artifactPluginValueChangeListener");
        }

        // Same flow as the SCM listener; the old name lets changeArtifactPlugin translate data
        // from the previous plugin.
        String oldName = (String) event.getOldValue();
        String name = (String) event.getNewValue();
        if (log.isDebugEnabled()) {
            log.debug("Selected Artifact Plugin: " + name);
        }

        try {
            changeArtifactPlugin(oldName, name);
            if (!(isCreateMode() || isImportMode())) {
                addWarningMessage("Plugin change warning", "The artifact plugin type has been changed.");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
        }
    }

    /**
     * Changes the artifact plugin used in the selected project
     *
     * @param name the artifact plugin name
     */
    private void changeArtifactPlugin(String oldName, String name) {

        // find in Map
        PluginData pluginData = getArtifactPluginDataMap().get(name);

        // find PluginData from project
        if (pluginData == null) {
            pluginData = getSelectedProject().getPluginDataFromXml(name, PluginType.artifact, null, false);
        }

        // Get new PluginData from Plugin
        if (pluginData == null) {

            IPluginArtifact artifactHandler = (IPluginArtifact) loadPlugin(name, PluginType.artifact, null);
            if (artifactHandler != null) {

                pluginData = artifactHandler.getPluginData();

                // Translate Properties
                PluginData oldPluginData = getSelectedProject().getPluginDataFromXml(null, PluginType.artifact, null,
                    true);
                pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);

                // Only a freshly translated data set is cached and made the current name and
                // handler.
                if (pluginData != null) {
                    getArtifactPluginDataMap().put(name, pluginData);
                    setSelectedArtifactPluginName(name);
                    setArfifactHandler(artifactHandler);
                }
            }
        }

        setSelectedArtifactPluginData(pluginData);
    }

    private IPluginFunction loadPlugin(String name, PluginType type, String version) {
        // Template plugins are initialised with an extra null argument; all others with the
        // project only. Debug logging prints the plugin data, so it runs only when debug is on.
        IPluginFunction plugin = getPluginService().getPluginByNameAndTypeAndVersion(name, type, version);
        if (plugin != null) {
            if (type != null && type.equals(PluginType.template)) {
                plugin.init(getSelectedProject(), null);
            } else {
                plugin.init(getSelectedProject());
            }
            if (log.isDebugEnabled()) {
                log.debug("Loaded Plugin: " + plugin.getPluginName() + " " + plugin.getPluginType() + " "
                    + plugin.getPluginData().toString());
            }
        }
        return plugin;
    }

    public void setSelectedProjectName(String selectedProjectName) {
        // Keeps the field and the selected Project's name in step.
        this.selectedProjectName = selectedProjectName;
        if (getSelectedProject() != null) {
            getSelectedProject().setName(selectedProjectName);
        }
    }

    public String getSelectedProjectName() {
        return selectedProjectName;
    }

    public String getSelectedScmPluginName() {
        // Side effect: in create or import mode, once a project name is typed and no SCM plugin is
        // chosen, reading the name selects the default SCM plugin and loads its data.
        if ((isCreateMode() || isImportMode()) && StringUtils.isNotBlank(getSelectedProjectName())
            && StringUtils.isBlank(selectedScmPluginName)) {
            selectDefaultScmPlugin();
        }

        return selectedScmPluginName;
    }

    private void selectDefaultScmPlugin() {
        IPluginFunction plugin = getPluginService().getDefaultPluginByType(PluginType.scm);
        if (plugin != null) {
            changeScmPlugin(null, plugin.getPluginName());
        }
    }

    public void setSelectedScmPluginName(String selectedScmPluginName) {
        // Null is ignored, so a chosen plugin name cannot be cleared through this setter.
        if (selectedScmPluginName != null) {
            this.selectedScmPluginName = selectedScmPluginName;
        }
    }

    public PluginData getSelectedScmPluginData() {
        return selectedScmPluginData;
    }

    public void setSelectedScmPluginData(PluginData scmPluginData) {
        this.selectedScmPluginData = scmPluginData;
        if (log.isDebugEnabled()) {
            if (scmPluginData != null) {
                log.debug("Selected SCM PluginData: " + scmPluginData.getDisplayName());
            } else {
                log.debug("Selected SCM PluginData: [Empty]");
            }
        }
    }

    public Map<String, PluginData> getScmPluginDataMap() {
        return scmPluginDataMap;
    }

    public String getSelectedArtifactPluginName() {
        // Same default-selection side effect as getSelectedScmPluginName, for artifact plugins.
        if ((isCreateMode() || isImportMode()) && StringUtils.isNotBlank(getSelectedProjectName())
            && StringUtils.isBlank(selectedArtifactPluginName)) {
            selectDefaultArtifactPlugin();
        }

        return selectedArtifactPluginName;
    }

    private void selectDefaultArtifactPlugin() {
        IPluginFunction plugin = getPluginService().getDefaultPluginByType(PluginType.artifact);
        if (plugin != null) {
            changeArtifactPlugin(null, plugin.getPluginName());
        }
    }

    public void setSelectedArtifactPluginName(String selectedArtifactPluginName) {
        if (selectedArtifactPluginName != null) {
            this.selectedArtifactPluginName = selectedArtifactPluginName;
        }
    }

    public PluginData getSelectedArtifactPluginData() {
        return selectedArtifactPluginData;
    }

    public void setSelectedArtifactPluginData(PluginData artifactPluginData) {
        this.selectedArtifactPluginData = artifactPluginData;
        if (log.isDebugEnabled()) {
            if (artifactPluginData != null) {
                log.debug("Selected Artifact PluginData: " + artifactPluginData.getDisplayName());
            } else {
                log.debug("Selected Artifact PluginData: [Empty]");
            }
        }
    }

    public Map<String, PluginData> getArtifactPluginDataMap() {
        return artifactPluginDataMap;
    }
    public void addTaskActionListener(Task selectedMetaTask) {
        if (log.isDebugEnabled()) {
            log.debug("addTaskActionListener");
        }

        // If, ForEach and While tasks need conditions, so they go through their own methods; every
        // other task is built from its metadata and added to the diagram.
        if (OrchestrationTaskVerificator.isIfTask(selectedMetaTask) ) {
            addIfTaskActionListener(null);
        } else if (OrchestrationTaskVerificator.isForEachTask(selectedMetaTask)) {
            addForEachTaskActionListener(null);
        } else if (OrchestrationTaskVerificator.isWhileTask(selectedMetaTask)) {
            addWhileTaskActionListener(null);
        } else {
            MvTask orchestrationTask = prepareOrchestrationTask(selectedMetaTask);
            addOrchestrationTaskToDiagram(orchestrationTask);
        }
    }

    private void addOrchestrationTaskToDiagram(MvTask orchestrationTask) {
        // A rule refusal from the manager is a warning; any other failure is an error; null means
        // no metadata was found.
        if (orchestrationTask != null) {
            try {
                getOrchestrationDiagramManager().addOrchestrationTask(orchestrationTask);
            } catch (RapidDeployBusinessException e) {
                addWarningMessage("Adding new Task", "WARN: " + e.getMessage());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Adding new Task", "ERROR: " + e.getMessage());
            }
        } else {
            addWarningMessage("Adding new Task", "There is no tasks selected to be added.");
        }
    }

    private MvTask prepareOrchestrationTask(Task selectedMetaTask) {
        // Builds an active task from metadata: class, category, default name, and one parameter
        // per declared parameter with its default value, except hidden names such as
        // skipOnFailure. Null metadata gives null.
        if (selectedMetaTask != null) {
            MvTask newOrchestrationTask = new MvTask();
            newOrchestrationTask.setClazz(selectedMetaTask.getClassname());
            newOrchestrationTask.setCategory(selectedMetaTask.getCategory());
            newOrchestrationTask.setName(selectedMetaTask.getDefaultName());
            newOrchestrationTask.setActive("true");

            if (selectedMetaTask.getParameters() != null
                    && selectedMetaTask.getParameters().getParameter() != null) {
                List<Parameter> parameters = selectedMetaTask.getParameters().getParameter();
                List<MvParam> params = newOrchestrationTask.getParameter();
                for (Parameter parameter : parameters) {
                    if (!skipParameter(parameter)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Add Parameter: " + parameter.getName());
                        }

                        MvParam newParam = new MvParam();
                        newParam.setName(parameter.getName());
                        newParam.setValue(parameter.getDefaultValue());
                        params.add(newParam);
                    }
                }
            }
            return newOrchestrationTask;
        } else {
            return null;
        }
    }

    private boolean skipParameter(Parameter parameter) {
        // The hidden list currently holds one name; such parameters are never copied into a new
        // task.
        Collection<String> hiddenParameterNames = Arrays.asList(new String[] {"skipOnFailure"});

        return hiddenParameterNames.contains(parameter.getName());
    }

    public void addRunRDJobTaskActionListener(ActionEvent event) {
        addTaskActionListener(getMetaTask(RunRDDeploymentTask.class));
    }

    public void addTargetSpecificTaskActionListener(ActionEvent event) {
        addTaskActionListener(getMetaTask(TargetSpecificOrchestrationTask.class));
    }

    public void addIfTaskActionListener(ActionEvent event) {
        // An If task gets a true and a false condition, added to the task object after it is
        // handed to the manager.
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(IfTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);

        MvCondition newCondition = new MvCondition();
        newCondition.setName("true");
        orchestrationTask.getCondition().add(newCondition);

        MvCondition falseCondition = new MvCondition();
        falseCondition.setName("false");
        orchestrationTask.getCondition().add(falseCondition);
    }

    public void addWhileTaskActionListener(ActionEvent event) {
        // A While task gets one condition, true.
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(WhileTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);

        MvCondition newCondition = new MvCondition();
        newCondition.setName("true");
        orchestrationTask.getCondition().add(newCondition);
    }

    public void addForEachTaskActionListener(ActionEvent event) {
        // A ForEach task gets one condition, hasNext?.
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(ForEachTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);

        MvCondition newCondition = new MvCondition();
        newCondition.setName("hasNext?");
        orchestrationTask.getCondition().add(newCondition);
    }

    public void addAndTaskActionListener(ActionEvent event) {
        // And and Or tasks are added without conditions.
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(AndTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);
    }

    public void addOrTaskActionListener(ActionEvent event) {
        MvTask orchestrationTask = prepareOrchestrationTask(getMetaTask(OrTask.class));
        addOrchestrationTaskToDiagram(orchestrationTask);
    }

    private Task getMetaTask(Class<?> clazz) {
        // Finds task metadata by fully qualified class name; null when none matches or no class is
        // given.
        if (clazz != null) {
            for (Task taskMeta : getTasksMeta().getTask()) {
                if (clazz.getName().equals(taskMeta.getClassname())) {
                    return taskMeta;
                }
            }
        }

        return null;
    }

    public void removeElementActionListener(ActionEvent event) {
        try {
            getOrchestrationDiagramManager().removeSelectedElement();
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Remove", "ERROR: " + e.getMessage());
        }
    }

    public void removeSelectedElementsActionListener(ActionEvent event) {
        try {
            getOrchestrationDiagramManager().removeSelectedElements();
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Remove", "ERROR: " + e.getMessage());
        }
    }

    public void copyTaskActionListener(ActionEvent event) {
        try {
            // Copy keeps the element; cut copies with false and then removes it.
            getOrchestrationDiagramManager().copySelectedElement(true);
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Copy Task", "ERROR: " + e.getMessage());
        }
    }

    public void cutTaskActionListener(ActionEvent event) {
        try {
            getOrchestrationDiagramManager().copySelectedElement(false);
            getOrchestrationDiagramManager().removeSelectedElement();
        } catch (RapidDeployBusinessException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Copy Task", "ERROR: " + e.getMessage());
        }
    }

    public void pasteTaskActionListener(ActionEvent event) {
        // Pastes whatever the manager last copied.
        getOrchestrationDiagramManager().pasteCopiedTask();
    }

    public List<IPluginFunction> getAllArtifactPlugins() {
        if (log.isDebugEnabled()) {
            log.debug("getAllArtifactPlugins");
            log.debug("\tClassloader: " + this.getClass().getClassLoader());
        }
        // Any failure is logged and gives null rather than an empty list.
        try {
            return getPluginService().getPluginsByType(PluginType.artifact);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public List<IPluginFunction> getAllScmPlugins() {
        if (log.isDebugEnabled()) {
            log.debug("getAllScmPlugins");
            log.debug("\tClassloader: " + this.getClass().getClassLoader());
        }
        try {
            // In edit mode, unless show.all.scm.plugins is true, only plugins whose name up to the
            // first space prefixes the project's SCM plugin name are kept. Example: project plugin
            // "X 2.0" keeps "X 1.0" and "X 3.0" and drops "Y 1.0".
            List<IPluginFunction> plugins = getPluginService().getPluginsByType(PluginType.scm);
            if (isEditMode() && !StringUtils.isBlank(this.getSelectedProject().getSelectedScmPluginName())
                    && !Boolean.valueOf(PropertyCache.getProperty("show.all.scm.plugins"))) {

                // keep only the plugins of the same family as the project's SCM plugin
                Iterator<IPluginFunction> iterator = plugins.iterator();
                while (iterator.hasNext()) {
                    IPluginFunction plugin = iterator.next();
                    String pluginNameNoVersion = plugin.getPluginName().substring(0, plugin.getPluginName().indexOf(" "));
                    if (!this.getSelectedProject().getSelectedScmPluginName().startsWith(pluginNameNoVersion)) {
                        iterator.remove();
                    }
                }

            }
            return plugins;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public List<String> getAllUsers() {
        if (log.isDebugEnabled()) {
            log.debug("getAllUsers");
        }

        // Loaded once and reused for every autocomplete query.
        if (allUsers == null) {
            allUsers = getUserService().listUsers();
        }
        if (log.isDebugEnabled()) {
            log.debug("getAllUsers returned: " + allUsers.size());
        }
        return allUsers;
    }

    public List<String> completeUser(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeUser -> query: " + query);
        }
        // Works on a copy so filtering does not shrink the cached list.
        List<String> users = new ArrayList<String>(getAllUsers());
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(users, new StartWithPredicate(query));
        }
        return users;
    }

    public void setSelectedProjectOwner(String username) {
        // Loads the user only when the name differs from the current owner; blank names and a
        // missing project are ignored.
        if (this.getSelectedProject() != null && !StringUtils.isEmpty(username)
            && (this.getSelectedProject().getOwner() == null
                || !this.getSelectedProject().getOwner().getUsername().equals(username))) {
            this.getSelectedProject().setOwner(getUserService().loadUserDetailByUsername(username, false));
        }
    }

    public String getSelectedProjectOwner() {
        if (this.getSelectedProject() != null && this.getSelectedProject().getOwner() != null) {
            return this.getSelectedProject().getOwner().getUsername();
        }

        return null;
    }

    public String redirectToPreviousJobs() {
        return redirectToProjectPage("/secured/job/view-previous-jobs", 1);
    }

    public String redirectToDeploymentsForm() {
        return redirectToProjectPage("/secured/job/new-job-plan", null);
    }

    private String redirectToProjectPage(String page, Integer tabIndex) {
        // Example: page P, project name N and tab 1 give
        // P?faces-redirect=true&projectName=N&tabIndex=1, with N URL-encoded.
        StringBuilder path = new StringBuilder();
        path.append(page).append("?faces-redirect=true");

        if (this.getSelectedProject() != null && StringUtils.isNotBlank(this.getSelectedProject().getName())) {
            path.append("&projectName=" + URLEncoder.encodeQuietly(this.getSelectedProject().getName()));
        }

        if (tabIndex != null) {
            path.append("&tabIndex=" + tabIndex);
        }

        return path.toString();
    }

    @Override
    public String redirectToDetailForm() {
        // Puts the current objects in the session for the next page, then for an existing project
        // checks that the SCM and artifact handlers can be resolved. If either fails, the upgrade
        // dialog is opened for this project and null keeps the user on the current page; otherwise
        // it redirects to the detail page with the encoded id and page mode.
        addRequiredObjectsToSession();

        if (isCreateMode() && StringUtils.isBlank(this.getSelectedProject().getName())) {
            // nothing to verify for a new project without a name
        } else {
            boolean isCMEnabled = true;
            try {
                CmHandlerFactory.getCmType(this.getSelectedProject());
            } catch (RapidDeployException e) {
                log.error(e.getMessage(), e);
                isCMEnabled = false;
                addErrorMessage("Error loading project", e);
            }

            boolean isAREnabled = true;
            try {
                ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(this.getSelectedProject());
            } catch (RapidDeployException e) {
                log.error(e.getMessage(), e);
                isAREnabled = false;
                addErrorMessage("Error loading project", e);
            }

            // Both checks run before deciding, so both errors are shown.
            if (!isAREnabled || !isCMEnabled) {
                setUpgradeId(getSelectedProject().getName());
                PrimeFaces.current().ajax().update("confirmUpgradeDialogId");
                return null;
            }
        }

        String id = null;
        if (getSelectedProperty() != null) {
            id = URLEncoder.encodeQuietly(getSelectedProperty().getName());
        }
        if (id == null) {
            return new String("/secured/administration/project/projectDetail?faces-redirect=true&pageMode="
                    + pageMode);
        } else {
            return new String("/secured/administration/project/projectDetail?faces-redirect=true&id=" + id
                    + "&pageMode=" + pageMode);
        }
    }

    public String redirectToWizardForm() {
        // Starts the wizard from a blank project.
        reset();
        addRequiredObjectsToSession();
        return new String(
            "/secured/administration/project/projectWizardDetail?faces-redirect=true&pageMode=" + pageMode);
    }

    @Override
    public void setTitle() {
    }

    @Override
    public String getTitle() {
        return "Add Project";
    }





    /**
     * Metadata for <code>selectedTask</code>.
     * 
     * @see #getSelectedTaskMetadata()
     */

    /**
     * Semicolon-separated email notification addresses, bound to a textbox in the
     * project edit page.
     * 
     * @see #getEmailNotificationAddress()
     * @see #setEmailNotificationAddress(String)
     */

    /**
     * Enables email notifications, bound to a checkbox in the project edit page.
     * 
     * @see #isEmailEnabled()
     * @see #setEmailEnabled(boolean)
     */

    /**
     * Email host, bound to a textbox in the project edit page.
     * 
     * @see #getEmailHost()
     * @see #setEmailHost(String)
     */

    /**
     * Email port, bound to a textbox in the project edit page.
     *
     * @see #getEmailPort()
     * @see #setEmailPort(String)
     */

    /**
     * Enables email starttls, bound to a checkbox in the project edit page.
     *
     * @see #getEmailTls()
     * @see #setEmailTls(Boolean)
     */

    /**
     * Email sender, bound to a textbox in the project edit page.
     *
     * @see #getEmailSender()
     * @see #setEmailSender(String)
     */

    /**
     * Email credential, bound to a textbox in the project edit page.
     *
     * @see #getEmailCredentials()
     * @see #setEmailCredentials(String)
     */

    /**
     * Task parameter type names, bound to a pop-up box with the list of available
     * parameters for the collection type.
     * 
     * @see #getCollectionTypeName()
     * @see #setCollectionTypeName(String)
     */
    
    /**
     * Task parameter type names, bound to a pop-up box with the list of available
     * parameters for the plugin type.
     *
     * @see #getPluginTypeName()
     * @see #setPluginTypeName(String)
     */

    /**
     * Used to cache the project log level so that we won't need to read it more
     * than once.
     * 
     * @see #getLog4jLevel()
     * @see #setLog4jLevel(String)
     */

    /**
     * This variables stores the name of custom parameter written by user on the
     * GUI.
     */

    @Override
    public Project setAdditionalObjectParams(Project selectedProperty, boolean restoredFromSession) {
        // Called with the project being opened. restoredFromSession false reloads it fully from
        // the service; true keeps the session copy and only drops its data dictionary. For a named
        // project it builds the classpath, library, dictionary and group models, the SCM and
        // artifact selections with their caches, and the dictionary entry list. A blank name
        // returns with only the group model set.
        if (log.isDebugEnabled())
            log.debug("setAdditionalObjectParams");
        // Clearing the name and job plans first keeps values of a previously shown project from
        // carrying over.
        setSelectedProjectName(null);
        setSelectedProjectJobPlans(null);
        if (selectedProperty != null) {
            // Populate Project Group list
            final List<ProjectGroup> projectGroups = new ArrayList<ProjectGroup>(getAllProjectGroups());
            setAvailableProjectGroups(new ArrayListLazyDataModel<ProjectGroup>("project-admin-project-groups", projectGroups) {
                private static final long serialVersionUID = 1L;

                // Before each page load the backing list is reordered in place: selected groups
                // first, then the rest in their former order.
                @SuppressWarnings("unchecked")
                @Override
                public List<ProjectGroup> load(int first, int pageSize) {
                    // Reorder the list so that selected groups appear first,
                    // followed by the unselected ones
                    List<ProjectGroup> unselectedList;
                    if (CollectionUtils.isNotEmpty(getSelectedProjectGroups())) {
                        unselectedList = new ArrayList<ProjectGroup>(getDataList());
                        unselectedList.removeAll(getSelectedProjectGroups());
                        getDataList().retainAll(getSelectedProjectGroups());
                        getDataList().addAll(unselectedList);
                    }
                    return super.load(first, pageSize);
                }
            });

            if (StringUtils.isBlank(selectedProperty.getName())) // new property
                return selectedProperty;

            if (restoredFromSession == false) {
                // restored from database
                selectedProperty = getProjectService().loadProjectByName(selectedProperty.getName(), true, true, true);
            } else {
                // restored from session: null the dataDictionary for the
                // selectedProperty
                selectedProperty.setDataDictionary(null);
            }
            setSelectedProjectName(selectedProperty.getName());

            // Read project classpath
            setClasspathListModel(selectedProperty);

            // Library and dictionary models and the dictionary itself are read only inside the SCM
            // branch, so a project without an SCM plugin shows none of them; errors here are
            // logged and the page still opens.
            if (StringUtils.isNotBlank(selectedProperty.getSelectedScmPluginName())) {
                try {
                    setSelectedScmPluginName(selectedProperty.getSelectedScmPluginName());
                    setSelectedScmPluginData(selectedProperty.getPluginDataFromXml(null, PluginType.scm, null, true));

                    // Update Map to use later when switching back and forth.
                    if ((getSelectedScmPluginName() != null)
                            && (getSelectedScmPluginData() != null))
                        getScmPluginDataMap().put(getSelectedScmPluginName(), getSelectedScmPluginData());

                    setLibraryListModel(selectedProperty);
                    setDictionaryListModel(selectedProperty);

                    // Read Data Dictionary
                    if (ProjectFilesHelper.getDictionaryFile(selectedProperty).canRead()) {
                        final Collection<DictionaryEntry> dictionaryEntries = getDataDictionaryService()
                                .retrieveAllEntries(selectedProperty);
                        final List<Message> msgs = getDataDictionaryService().discoverResourceEntries(selectedProperty, dictionaryEntries);
                        if (hasAnyErrorMessage(msgs))
                            convertMessages(msgs);
                        getDictionaryBean().setSelectedEntryList(dictionaryEntries);
                    }
                } catch (Exception e) {
                    // Scm plugin name or plugin data may be incorrect => log
                    // and continue
                    log.error(e.getMessage(), e);
                }
            }

            if (StringUtils.isNotBlank(selectedProperty.getSelectedArtifactPluginName())) {
                try {
                    setSelectedArtifactPluginName(selectedProperty.getSelectedArtifactPluginName());
                    setSelectedArtifactPluginData(selectedProperty.getPluginDataFromXml(null, PluginType.artifact, null, true));

                    // Update Map to use later when switching back and forth.
                    if ((getSelectedArtifactPluginName() != null)
                            && (getSelectedArtifactPluginData() != null))
                        getArtifactPluginDataMap().put(getSelectedArtifactPluginName(), getSelectedArtifactPluginData());
                } catch (Exception e) {
                    // Artifact plugin name or plugin data may be incorrect =>
                    // log and continue
                    log.error(e.getMessage(), e);
                }
            }

            // Preselects each group whose project list contains this project's name.
            for (ProjectGroup projectGroup : projectGroups) {
                for (final Object project : projectGroup.getProjects()) {
                    if (selectedProperty.getName().equals(project)) {
                        getSelectedProjectGroups().add(projectGroup);
                        break;
                    }
                }
            }

            setSelectedMigrationPluginName(selectedProperty.getSelectedMigrationPluginName());
        }

        return selectedProperty;
    }

    /**
     * Indicates if the user has chosen to create a deployment package when he
     * will deploy the project.
     * 
     * @return a <code>boolean</code> indicating if the user has chosen to create
     *         a deployment package
     */
    public boolean isCreateDeploymentPackage() {
        return createDeploymentPackage;
    }

    /**
     * Sets a <code>boolean</code> indicating if the user has chosen to create a
     * deployment package when he will deploy the project.
     * 
     * @param createDeploymentPackage
     *            a <code>boolean</code> indicating if the user has chosen to
     *            create a deployment package
     */
    public void setCreateDeploymentPackage(boolean createDeploymentPackage) {
        this.createDeploymentPackage = createDeploymentPackage;
    }

    /**
     * Reads nothing from disk itself; the orchestration is already part of the loaded project. It
     * logs each task and its parameters at debug level, and warns the user if walking the
     * orchestration throws.
     */
    public void readOrchestrationFile() {
        if (log.isDebugEnabled())
            log.debug("readOrchestrationFile");
        try {
            if (log.isDebugEnabled() && getOrchestration() != null) {
                for (MvTask task : getOrchestration().getBatchDefinition().getMvTasks().getTask()) {
                    log.debug("Data: " + task.getName() + " " + task.getClazz() + " " + task.getActive());
                    List<MvParam> params = task.getParameter();
                    for (MvParam param : params) {
                        log.debug("\t\tName: " + param.getName() + " Value: " + param.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // The orchestration could not be read => log and warn the user
            log.error("The orchestration file could not be loaded: " + ExceptionHelper.stack2string(e));
            addWarningMessage("The orchestration file could not be loaded", "An error occured when loading the orchestration file. Please check the logs to see the cause of the problem.");
        }
    }

    /**
     * Delegates to the selected project; null with no project.
     */
    public Orchestration getOrchestration() {
        if (getSelectedProject() != null)
            return getSelectedProject().getOrchestration();
        return null;
    }

    public void setOrchestration(Orchestration orchestration) {
        if (getSelectedProject() != null)
            getSelectedProject().setOrchestration(orchestration);
    }

    /**
     * Action listener for the up arrow.
     * 
     * @param event
     *            the event that triggered this action
     */
    public void moveUpActionListener(ActionEvent event) {
        if (log.isDebugEnabled())
            log.debug("moveUpActionListener");
        getOrchestrationDiagramManager().moveUpSelectedElement();
    }

    /**
     * Action listener for the down arrow.
     * 
     * @param event
     *            the event that triggered this action
     */
    public void moveDownActionListener(ActionEvent event) {
        if (log.isDebugEnabled())
            log.debug("moveDownActionListener");
        getOrchestrationDiagramManager().moveDownSelectedElement();
    }

    /**
     * Executed when the failure branch is changed, to redraw the diagram.
     */
    public void onChangeFailureBranch(AjaxBehaviorEvent event) {
        if (log.isDebugEnabled())
            log.debug("onChangeFailureBranch");
        getOrchestrationDiagramManager().resetModel();
    }

    /**
     * Indicates if the currently selected task is mandatory and cannot be deleted
     * from the orchestration.
     * 
     * @return <code>true</code> if the selected task is mandatory,
     *         <code>false</code> otherwise
     */
    public boolean isSelectedTaskMandatory() {
        return getOrchestrationDiagramManager().isSelectedElementMandatory();
    }

    /**
     * Indicates if the currently selected task can be moved up in the
     * orchestration.
     * 
     * @return <code>true</code> if the selected task can be moved up,
     *         <code>false</code> otherwise
     */
    public boolean isMoveUpEnabled() {
        return getOrchestrationDiagramManager().canMoveUpSelectedElement();
    }

    /**
     * Indicates if the currently selected task can be moved down in the
     * orchestration.
     * 
     * @return <code>true</code> if the selected task can be moved down,
     *         <code>false</code> otherwise
     */
    public boolean isMoveDownEnabled() {
        return getOrchestrationDiagramManager().canMoveDownSelectedElement();
    }

    /**
     * Returns the metadata for the currently selected task, or <code>null</code>
     * if no task is selected.
     * 
     * @return a <code>Task</code> with the metadata for the currently selected
     *         task, or <code>null</code> if no task is selected
     * 
     */
    public Task getSelectedTaskMetadata() {
        // The metadata is searched again only when the selected task's class differs from the
        // cached one; an unknown class caches null, and no selected task clears the cache.
        MvTask task = getOrchestrationDiagramManager().getSelectedTask();
        if (task != null) {
            // try to use selectedTaskMetadata buffered version
            if ((selectedTaskMetadata == null) || (!selectedTaskMetadata.getClassname().equals(task.getClazz()))) {
                Task foundTaskMetadata = null;
                for (Task taskMeta : getTasksMeta().getTask()) {
                    if (task.getClazz().equals(taskMeta.getClassname())) {
                        foundTaskMetadata = taskMeta;
                        break;
                    }
                }
                selectedTaskMetadata = foundTaskMetadata;
            }
        } else {
            selectedTaskMetadata = null;
        }

        return selectedTaskMetadata;
    }

    @Override
    protected String getEditActionForward() {
        return "/secured/administration/project/projectList";
    }

    @Override
    protected String getAddActionForward() {
        return "/secured/administration/project/projectList";
    }

    /**
     * Remove Selected parameter from current orchestration
     * 
     * @param param
     *            the parameter to be removed
     */
    public void removeParameterActionListener(MvParam param) {

        // Removes the parameter together with the extra values after it, stopping at the next main
        // value. Example: [a, a1, a2, b] with a1 and a2 extra values, removing a gives [b].
        // Removing an extra value also removes the extra values that follow it.
        log.debug("removeParameterActionListener");

        MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
        if (selectedTask != null) {
            // Remove the parameter together with the following ones, up to
            // the next main value parameter
            int index = selectedTask.getParameter().indexOf(param);
            if (index != -1) {
                if (index + 1 <= selectedTask.getParameter().size() - 1) {
                    List<MvParam> subList = selectedTask.getParameter().subList(index, selectedTask.getParameter().size());
                    Iterator<MvParam> iterator = subList.iterator();
                    while (iterator.hasNext()) {
                        final MvParam mvParam = iterator.next();
                        if (mvParam.isMainValue() && !((Object) mvParam).equals(param))
                            return;
                        iterator.remove();
                    }
                } else {
                    selectedTask.getParameter().remove(index);
                }
            }
        }
    }

    /**
     * Add Parameters selected from the pop-up list to current orchestration
     * 
     * @param event
     *            the event that triggered this action
     */
    public void addParameterActionListener(ActionEvent event) {

        // Adds each parameter picked in the pop-up with its default value (the text null counts as
        // no default), then the custom name if the task does not already have it; both inputs are
        // cleared afterwards.
        log.debug("addParameterActionListener");

        MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();

        if (selectedTask != null) {

            // Fixed parameters
            if (CollectionUtils.isNotEmpty(selectedParameters)) {
                for (String selectedParameterName : selectedParameters) {
                    final MvParam param = new MvParam();
                    final Parameter parameter = getParameter(selectedParameterName);
                    if (parameter != null) {
                        // MvParam object
                        param.setName(parameter.getName());
                        // A blank default leaves the new parameter without a value.
                        if (StringUtils.isNotBlank(parameter.getDefaultValue()) && !"null".equals(parameter.getDefaultValue())) {
                            param.setValue(parameter.getDefaultValue());
                        }
                        // Task object
                        selectedTask.getParameter().add(param);
                    }
                }
                selectedParameters.clear();
            }

            // Custom parameter
            if (StringUtils.isNotBlank(customParameterName)) {
                boolean alreadyExists = false;
                for (MvParam param : selectedTask.getParameter()) {
                    if (Strings.CS.equals(param.getName(), customParameterName)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (alreadyExists == false) {
                    final MvParam param = new MvParam();
                    param.setName(new String(customParameterName));
                    selectedTask.getParameter().add(param);
                }
                customParameterName = null;
            }
        }
    }

    /*
     * Orchestration Email Property Getters and Setters
     */

    public String getEmailNotificationAddress() {
        // Creates default email settings if the batch definition has none, then joins non-blank
        // addresses with "; ". Example: [A, blank, B] gives "A; B". Without an orchestration it
        // returns an empty string.
        if ((getOrchestration() != null) && (getOrchestration().getBatchDefinition() != null)) {
            checkEmailExists();
            final List<MvNotificationEmail> emailList = getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail();
            emailNotificationAddress = "";
            for (final MvNotificationEmail email : emailList) {
                if (!"".equals(email.getValue().trim()))
                    emailNotificationAddress += email.getValue().trim() + "; ";
            }
            // Trim the last "; "
            if (emailNotificationAddress.endsWith("; "))
                emailNotificationAddress = emailNotificationAddress.substring(0,
                        emailNotificationAddress.length() - 2);
            return emailNotificationAddress;
        } else
            return "";
    }

    /**
     * Defaults: empty host, sender and credentials, port 25, TLS false, and an empty notification
     * list.
     */
    private void checkEmailExists() {
        if (getOrchestration().getBatchDefinition().getMvEmail() == null) {
            // Create new EMAIL properties.
            final MvEmail mvEmail = new MvEmail();
            mvEmail.setNotifications(new MvNotifications());
            mvEmail.setEmailHost("");
            mvEmail.setEmailPort("25");
            mvEmail.setEmailTls(Boolean.FALSE.toString());
            mvEmail.setEmailSender("");
            mvEmail.setEmailCredentials("");
            getOrchestration().getBatchDefinition().setMvEmail(mvEmail);
        }

    }

    /**
     * Replaces the notification list only when the email block and its list already exist;
     * otherwise only the field is set.
     */
    public void setEmailNotificationAddress(String emailAddresses) {
        emailNotificationAddress = emailAddresses;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail().getNotifications() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail() != null)) {
            final List<MvNotificationEmail> emailList = getOrchestration().getBatchDefinition().getMvEmail().getNotifications().getEmail();
            emailList.clear();
            if (StringUtils.isNotBlank(emailNotificationAddress)) {
                // Splits on a semicolon with any following whitespace, or on whitespace alone, so
                // "A;B C" gives A, B and C; blank parts are skipped.
                final String[] emails = emailNotificationAddress.split("(;\\s*|\\s+)");
                for (final String emailAddress : emails) {
                    if (StringUtils.isNotBlank(emailAddress)) {
                        final MvNotificationEmail email = new MvNotificationEmail();
                        email.setValue(emailAddress.trim());
                        emailList.add(email);
                    }
                }
            }
        }
    }

    /**
     * Enabled when enableEmail is Y in either case; without the parameter block the last value set
     * on this bean is returned.
     */
    public boolean isEmailEnabled() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvParameters() != null)
                && (getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail() != null))
            emailEnabled = getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail().equalsIgnoreCase("Y");
        return emailEnabled;
    }

    /**
     * Written to the batch parameters as Y or N.
     */
    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvParameters() != null)) {
            if (this.emailEnabled)
                getOrchestration().getBatchDefinition().getMvParameters().setEnableEmail("Y");
            else
                getOrchestration().getBatchDefinition().getMvParameters().setEnableEmail("N");
        }
    }

    public String getEmailHost() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)) {
            checkEmailExists();
            emailHost = getOrchestration().getBatchDefinition().getMvEmail().getEmailHost();
            return emailHost;
        } else
            return "";
    }

    public void setEmailHost(String emailHost) {
        this.emailHost = emailHost;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailHost(this.emailHost);
    }

    public String getEmailPort() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)) {
            checkEmailExists();
            emailPort = getOrchestration().getBatchDefinition().getMvEmail().getEmailPort();
            return emailPort;
        } else
            return "";
    }

    public void setEmailPort(String emailPort) {
        this.emailPort = emailPort;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailPort(this.emailPort);
    }

    /**
     * Parsed with BooleanUtils; a missing or unrecognised value is false.
     */
    public Boolean getEmailTls() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null)) {
            checkEmailExists();
            emailTls = BooleanUtils.toBooleanObject(getOrchestration().getBatchDefinition().getMvEmail().getEmailTls());
            return BooleanUtils.isTrue(emailTls);
        } else
            return Boolean.FALSE;
    }

    public void setEmailTls(Boolean emailTls) {
        this.emailTls = emailTls;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailTls(String.valueOf(BooleanUtils.isTrue(this.emailTls)));
    }

    public String getEmailSender() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)) {
            checkEmailExists();
            emailSender = getOrchestration().getBatchDefinition().getMvEmail().getEmailSender();
            return emailSender;
        } else
            return "";
    }

    public void setEmailSender(String emailSender) {
        this.emailSender = emailSender;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailSender(this.emailSender);
    }

    public String getEmailCredentials() {
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)) {
            checkEmailExists();
            emailCredentials = getOrchestration().getBatchDefinition().getMvEmail().getEmailCredentials();
            return emailCredentials;
        } else
            return "";
    }

    public void setEmailCredentials(String emailCredentials) {
        this.emailCredentials = emailCredentials;
        if ((getOrchestration() != null)
                && (getOrchestration().getBatchDefinition() != null)
                && (getOrchestration().getBatchDefinition().getMvEmail() != null))
            getOrchestration().getBatchDefinition().getMvEmail().setEmailCredentials(this.emailCredentials);
    }

    /**
     * Returns the log4j log level for this project.
     * <p>
     * This information is read only when this method is called for the first time
     * for this project.
     * 
     * @return the log4j log level for this project
     * @see #setLog4jLevel(String)
     */
    public String getLog4jLevel() {
        if (log4jLevel == null) {
            log4jLevel = getProjectService().readProjectLogLevel(getSelectedProject());
        }
        return log4jLevel;
    }

    /**
     * Sets the log4j log level for this project.
     * 
     * @param log4jLevel
     *            the log4j log level for this project
     * @see #getLog4jLevel()
     */
    public void setLog4jLevel(String log4jLevel) {
        this.log4jLevel = log4jLevel;
    }

    /**
     * Level names offered in the log level drop-down.
     */
    public String[] getSupportedLogLevels() {
        return ProjectServiceImpl.supportedLogLevels;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Project";
    }

    @Override
    public String getSelectedPropertyKey() {
        if (getSelectedProperty() != null)
            return String.valueOf(getSelectedProperty().getName());
        else
            return null;
    }

    public String getCollectionTypeName() {
        return collectionTypeName;
    }

    public void setCollectionTypeName(String collectionTypeName) {
        this.collectionTypeName = collectionTypeName;
    }

    public String getPluginTypeName() {
        return pluginTypeName;
    }

    public void setPluginTypeName(String pluginTypeName) {
        this.pluginTypeName = pluginTypeName;
    }

    public void setOrchestrationFile(File orchestrationFile) {
        this.orchestrationFile = orchestrationFile;
    }

    public File getOrchestrationFile() {
        return orchestrationFile;
    }





   /**
    * Validates and prepares the plugin data when moving between wizard steps.
    */
   @Override
   public String onFlowProcess(FlowEvent event) {
      // Leaving the 'wizardGeneralTab' step
      if (event.getOldStep().equals("wizardGeneralTab") && event.getNewStep().equals("wizardScmTab")) {
         // When skipping, select the default plugins
         if (isSkip()) {
            // Skipping the wizard picks the default SCM and artifact plugins; the step does not
            // advance if either default could not be selected.
            selectDefaultScmPlugin();
            updateScmPluginDataXml();
            if (getSelectedScmPluginData() == null || getSelectedScmPluginName() == null) {
               return event.getOldStep();
            }

            selectDefaultArtifactPlugin();
            updateArtifactPluginDataXml();
            if (getSelectedArtifactPluginData() == null || getSelectedArtifactPluginName() == null) {
               return event.getOldStep();
            }
         }
      }

      // Leaving the 'wizardScmTab' step, validate the selected SCM plugin data
      if (event.getOldStep().equals("wizardScmTab") && event.getNewStep().equals("wizardArtifactTab")) {
         // Update SCM plugin data from wizard tab data
         updateScmPluginDataXml();

         // When skipping, select the default artifact plugin
         if (isSkip()) {
            selectDefaultArtifactPlugin();
            updateArtifactPluginDataXml();
            if (getSelectedArtifactPluginData() == null || getSelectedArtifactPluginName() == null) {
               return event.getOldStep();
            }
         }

         // Return the 'wizardScmTab' step if the validation is not successful.
         ProjectPluginPathValidator scmPluginPathValidator = new ScmPluginPathValidator(getSelectedScmPluginData());
         // Validation errors go to the SCM data panel of this wizard and the step stays the same.
         if (CollectionUtils.isNotEmpty(scmPluginPathValidator.getErrorMessages())) {
            for (String errorMsg : scmPluginPathValidator.getErrorMessages()) {
               FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId() + ":scmDataPanel", errorMsg);
            }
            return event.getOldStep();
         }
      }

      // Leaving the 'wizardArtifactTab' step, validate the selected Artifact plugin data
      if (event.getOldStep().equals("wizardArtifactTab") && event.getNewStep().equals("wizardFileSystemTab")) {
         // Update Artifact plugin data from wizard tab data
         updateArtifactPluginDataXml();

         // Return the 'wizardArtifactTab' step if the validation is not successful.
         ProjectPluginPathValidator artifactPluginPathValidator = new ArtifactPluginPathValidator(getSelectedArtifactPluginData());
         if (CollectionUtils.isNotEmpty(artifactPluginPathValidator.getErrorMessages())) {
            for (String errorMsg : artifactPluginPathValidator.getErrorMessages()) {
               FacesUtils.addErrorMessage(event.getComponent().getParent().getClientId() + ":artifactDataPanel", errorMsg);
            }
            return event.getOldStep();
         }
      }

      // On the 'wizardTargetTab' step, check the environment details
      // If not valid, remain on the step
      if (event.getOldStep().equals("wizardTargetTab") && event.getNewStep().equals("wizardTemplateTab")) {
         // validateEnvironment adds its own message to each missing field.
         if (!validateEnvironment(event.getComponent().getParent().getClientId())) {
            return event.getOldStep();
         }
      }

      // Perform the default behaviour.
      return super.onFlowProcess(event);
   }

   /**
    * All three blank is valid, since the first target is optional. Otherwise every blank field
    * gets its own message, so the user sees all missing fields at once.
    */
   private boolean validateEnvironment(String wizardComponentId) {
      // Only validate if any of them is filled
      if (StringUtils.isBlank(getServer()) && StringUtils.isBlank(getEnvironment()) && StringUtils.isBlank(getApplication())) {
         return true;
      }

      boolean valid = true;
      if (StringUtils.isBlank(getServer())) {
         FacesUtils.addErrorMessage(wizardComponentId + ":serverName", "Server Name is required!");
         valid = false;
      }

      if (StringUtils.isBlank(getEnvironment())) {
         FacesUtils.addErrorMessage(wizardComponentId + ":environmentName", "Installation Name is required!");
         valid = false;
      }

      if (StringUtils.isBlank(getApplication())) {
         FacesUtils.addErrorMessage(wizardComponentId + ":applicationName", "Configuration Name is required!");
         valid = false;
      }
      return valid;
   }

   ////////////////////////////////////////////////////////////////////////////////
   // TASK PARAMETER METHODS
   ////////////////////////////////////////////////////////////////////////////////

   public SelectableListDataModel<MvParam> getSelectableTasksParameters() {
      // Marks the first visible parameter of each name as the main value and later ones with the
      // same name as extra values of one multi-value field; hidden parameters keep their flag but
      // stay in the returned model. Example: [url, url, user] becomes main, extra, main.
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {

         // Update selection flag for model view
         Set<String> paramNames = new HashSet<>();
         List<MvParam> params = selectedTask.getParameter();

         for (MvParam param : params) {
            // If this parameter is hidden then ignore it
            if (!BooleanUtils.toBoolean(param.getHidden())) {
               if (paramNames.contains(param.getName())) {
                  param.setMainValue(false);
               } else {
                  paramNames.add(param.getName());
                  param.setMainValue(true);
               }
            }
         }

         // Return the selectable list
         return new SelectableListDataModel<>(params);
      }
      return null;
   }

   public SelectableListDataModel<MvEntry> getSelectableTasksEntries() {
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      // Null without a selected task.
      if (selectedTask != null) {
         return new SelectableListDataModel<>(selectedTask.getEntry());
      }
      return null;
   }

   public void addTaskEntryActionListener(ActionEvent event) {
      log.debug("addTaskEntryActionListener");

      // The entry type must be one of the names offered by getAllTaskEntryTypes; valueOf rejects
      // anything else with an exception.
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {
         // Validate first
         if (StringUtils.isBlank(getSelectedTaskEntryKey())) {
            addErrorMessage("Add Task Entry", "ERROR: Entry Key cannot be blank.");
            return;
         }

         // Then add
         MvEntry newEntry = new MvEntry();
         newEntry.setType(MvEntryType.valueOf(getSelectedTaskEntryType()));
         newEntry.setName(getSelectedTaskEntryKey());
         newEntry.setValue(getSelectedTaskEntryValue());
         selectedTask.getEntry().add(newEntry);

         // Finally clear data
         setSelectedTaskEntryType(null);
         setSelectedTaskEntryKey(null);
         setSelectedTaskEntryValue(null);
      }
   }

   public void removeTaskEntryActionListener(MvEntry entry) {
      log.debug("removeTaskEntryActionListener");

      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null) {
         selectedTask.getEntry().remove(entry);
      }
   }

   /**
    * An unchanged value passes. A blank one is rejected and the old value is put back as the
    * submitted value so the field shows it again.
    */
   public void validateTaskEntryKey(FacesContext context, UIComponent component, Object value) throws ValidatorException {
      if (log.isDebugEnabled()) {
         log.debug("validateTaskEntryKey");
      }

      // Obtain UIInputs..
      if (component instanceof UIInput) {
         UIInput inputText = (UIInput) component;

         // Get values
         if (log.isDebugEnabled()) {
            log.debug("Old value:" + inputText.getValue());
            log.debug("New value:" + value);
         }

         // Check if values are the same
         if (inputText.getValue().equals(value)) {
            return;
         }

         if (StringUtils.isBlank((String) value)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Task Entry Key", "ERROR: Entry Key cannot be blank."));
         }
      }
   }

   public void copyAllSelectedTaskEntries(ActionEvent event) {
      // Stores references, not copies, and clears the selection; paste then adds deep copies, so
      // pasted entries do not share state with the originals.
      if (CollectionUtils.isNotEmpty(getSelectedTaskEntries())) {
         // Copy and clear selected task entries
         setCopiedTaskEntries(new ArrayList<MvEntry>());
         for (MvEntry selectedEntry : getSelectedTaskEntries()) {
            getCopiedTaskEntries().add(selectedEntry);
         }
         getSelectedTaskEntries().clear();
      }
   }

   public void pasteAllSelectedTaskEntries(ActionEvent event) {
      if (log.isDebugEnabled()) {
         log.debug("pasteAllSelectedTaskEntries");
      }

      // Pasting empties the clipboard, so each copy can be pasted once.
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (CollectionUtils.isNotEmpty(getCopiedTaskEntries()) && selectedTask != null) {
         // Iterate and paste
         for (MvEntry copiedEntry : getCopiedTaskEntries()) {
            selectedTask.getEntry().add(DeepCopy.copyQuietly(copiedEntry));
         }
         // Finally clear data
         getCopiedTaskEntries().clear();

      }
   }

   public void removeAllSelectedTaskEntries(ActionEvent event) {
      if (log.isDebugEnabled()) {
         log.debug("removeAllSelectedTaskEntries");
      }
      // Removes each selected entry from the selected task through removeTaskEntryActionListener.
      if (CollectionUtils.isNotEmpty(getSelectedTaskEntries())) {
         // Remove only selected task entries
         for (MvEntry selectedEntry : getSelectedTaskEntries()) {
            removeTaskEntryActionListener(selectedEntry);
         }
      }
   }

   /**
    * Every entry type except UNKNOWN, labelled by its constant name.
    */
   public SelectItem[] getAllTaskEntryTypes() {
      if (log.isDebugEnabled()) {
         log.debug("getAllTaskEntryTypes");
      }
      List<SelectItem> items = new ArrayList<>();
      for (MvEntryType entryType : MvEntryType.values()) {
         if (!entryType.equals(MvEntryType.UNKNOWN)) {
            items.add(new SelectItem(entryType, entryType.name()));
         }
      }
      return items.toArray(new SelectItem[items.size()]);
   }

   ////////////////////////////////////////////////////////////////////////////////
   // GETTERS and SETTERS
   ////////////////////////////////////////////////////////////////////////////////

   public void setSelectedTaskEntry(MvEntry selectedTaskEntry) {
      this.selectedTaskEntry = selectedTaskEntry;
   }

   public MvEntry getSelectedTaskEntry() {
      return selectedTaskEntry;
   }

   public void setSelectedTaskEntryType(String selectedTaskEntryType) {
      this.selectedTaskEntryType = selectedTaskEntryType;
   }

   public String getSelectedTaskEntryType() {
      return selectedTaskEntryType;
   }

   public void setSelectedTaskEntryKey(String selectedTaskEntryKey) {
      this.selectedTaskEntryKey = selectedTaskEntryKey;
   }

   public String getSelectedTaskEntryKey() {
      return selectedTaskEntryKey;
   }

   public void setSelectedTaskEntryValue(String selectedTaskEntryValue) {
      this.selectedTaskEntryValue = selectedTaskEntryValue;
   }

   public String getSelectedTaskEntryValue() {
      return selectedTaskEntryValue;
   }

   public void setSelectedTaskEntries(List<MvEntry> selectedTaskEntries) {
      this.selectedTaskEntries = selectedTaskEntries;
   }

   public List<MvEntry> getSelectedTaskEntries() {
      return selectedTaskEntries;
   }

   public void setCopiedTaskEntries(List<MvEntry> copiedTaskEntries) {
      this.copiedTaskEntries = copiedTaskEntries;
   }

   public List<MvEntry> getCopiedTaskEntries() {
      return copiedTaskEntries;
   }

   public SelectItem[] getAvailableParameters() {
      // Offers the declared parameters the task does not have yet, labelled with readable text
      // from Functions.parameterToText; null when there is no task or no metadata.
      Task taskMetadata = getSelectedTaskMetadata();
      MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
      if (selectedTask != null && taskMetadata != null && taskMetadata.getParameters() != null && taskMetadata.getParameters().getParameter() != null) {
         List<Parameter> parameters = taskMetadata.getParameters().getParameter();
         List<SelectItem> paramNames = new ArrayList<>();

         List<MvParam> params = selectedTask.getParameter();
         boolean hasParameter;

         for (Parameter parameter : parameters) {
            String parameterName = parameter.getName();

            hasParameter = false;
            for (MvParam param : params) {
               if (parameterName.equals(param.getName())) {
                  hasParameter = true;
                  break;
               }
            }
            if (!hasParameter) {
               paramNames.add(new SelectItem(parameterName, Functions.parameterToText(parameterName)));
            }
         }

         return paramNames.toArray(new SelectItem[paramNames.size()]);
      }
      return null;
   }

   public void setSelectedParameters(List<String> selectedParameters) {
      this.selectedParameters = selectedParameters;
   }

   public String getParameterTooltip(MvParam mvParam) {
      // Parameters that belong to a dynamic parameter type are looked up in that type; all others
      // in the task metadata. The tooltip loses its last character through chop and any runs of
      // tabs; without tooltip text the parameter name is shown.
      Parameter parameter = (mvParam == null || !mvParam.isTypeParam() || mvParam.getParameterType() == null
         ? getParameter(mvParam) : mvParam.getParameterType().getParameter(mvParam));
      if (parameter != null) {
         if (StringUtils.isNotBlank(parameter.getToolTipText())) {
            return StringUtils.chop(parameter.getToolTipText())
               .replaceAll("\\t+", "");
         } else {
            return parameter.getName();
         }
      }
      return "";
   }

   public String getParameterOptional(MvParam mvParam) {
      // An unknown parameter is reported as optional, "true".
      Parameter parameter = getParameter(mvParam);
      if (parameter != null) {
         return parameter.getOptional();
      }
      return "true";
   }

   public String getParameterType(MvParam mvParam) {
      // An unknown parameter is treated as java.lang.String.
      Parameter parameter = (mvParam == null || !mvParam.isTypeParam() || mvParam.getParameterType() == null
         ? getParameter(mvParam) : mvParam.getParameterType().getParameter(mvParam));
      if (parameter != null) {
         return parameter.getType();
      }
      return "java.lang.String";
   }

   private Parameter getParameter(MvParam mvParam) {
      if (mvParam != null) {
         return getParameter(mvParam.getName());
      } else {
         return null;
      }
   }

   private Parameter getParameter(String type) {
      // Linear search by exact name in the selected task's metadata; a blank name or missing
      // metadata gives null.
      Task taskMetadata = getSelectedTaskMetadata();
      if (StringUtils.isNotEmpty(type) && taskMetadata != null && taskMetadata.getParameters() != null && taskMetadata.getParameters().getParameter() != null) {
         for (Parameter parameter : taskMetadata.getParameters().getParameter()) {
            if (StringUtils.isNotEmpty(type) && parameter.getName().equals(type)) {
               return parameter;
            }
         }
      }
      return null;
   }

   ////////////////////////////////////////////////////////////////////////////////
   // TASK NAME AND BRANCH METHODS
   ////////////////////////////////////////////////////////////////////////////////

   public void validateTaskName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
      // Besides the blank check, a new name must be unique among the diagram's task names.
      if (log.isDebugEnabled()) {
         log.debug("validateTaskName");
      }

      // Obtain UIInputs..
      if (component instanceof UIInput) {
         UIInput inputText = (UIInput) component;

         // Get values
         if (log.isDebugEnabled()) {
            log.debug("Old value:" + inputText.getValue());
            log.debug("New value:" + value);
         }

         // Check if values are the same
         if (inputText.getValue().equals(value)) {
            return;
         }

         if (StringUtils.isBlank((String) value)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Task Name", "ERROR: Task Name cannot be blank."));
         }

         if (!getOrchestrationDiagramManager().isTaskNameUnique((String) value)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Task Name", "ERROR: Task Name already exists."));
         }
      }
   }

   public void validateFailureBranchName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
      // On success the validator itself renames the references to the selected failure branch,
      // during validation and before the model is updated.
      if (log.isDebugEnabled()) {
         log.debug("validateFailureBranchName");
      }

      // Obtain UIInputs..
      if (component instanceof UIInput) {
         UIInput inputText = (UIInput) component;

         // Get values
         if (log.isDebugEnabled()) {
            log.debug("Old value:" + inputText.getValue());
            log.debug("New value:" + value);
         }

         // Check if values are the same
         if (inputText.getValue().equals(value)) {
            return;
         }

         String newFailureBranchName = (String) value;
         if (StringUtils.isBlank(newFailureBranchName)) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Failure Branch Name", "ERROR: Failure Branch Name cannot be blank."));
         }

         if (getOrchestrationDiagramManager().getFailureBranch(newFailureBranchName) != null) {
            inputText.setSubmittedValue(inputText.getValue());
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Edit Failure Branch Name", "ERROR: Failure Branch Name already exists."));
         } else {
            getOrchestrationDiagramManager().updateSelectedFailureBranchReferences(newFailureBranchName);
         }
      }
   }

   public void onAddNewFailureBranch(ActionEvent event) {
      if (log.isDebugEnabled()) {
         log.debug("onAddNewFailureBranch");
      }

      // New branches start with the name Failure; the manager handles uniqueness.
      getOrchestrationDiagramManager().addNewFailureBranch("Failure");
   }

   ////////////////////////////////////////////////////////////////////////////////
   // SCM METHODS
   ////////////////////////////////////////////////////////////////////////////////

   public boolean canManuallyUpdateFromScm() {
      // Any exception gives false.
      try {
         return getProjectService().canManuallyUpdateFromScm(getSelectedProject(), getScmHandler());
      } catch (Exception e) {
         return false;
      }
   }

   public void updateFromScm() {
      try {
         // Runs only for an existing project in edit or view mode, and only after the SCM data has
         // been written back into the project.
         if ((isEditMode() || isViewMode()) && getSelectedProperty() != null && updateScmPluginDataXml()) {
            List<Message> output = getProjectService().updateFromScm(getSelectedProject());
            convertMessages(output);
         }
      } catch (RapidDeployException e) {
         log.error(e.getMessage(), e);
         addErrorMessage("Update from Scm Error", "Error: " + e.getMessage());
      }
   }

   public boolean canManuallyCommitToScm() {
      try {
         return getProjectService().canManuallyCommitToScm(getSelectedProject(), getScmHandler());
      } catch (Exception e) {
         return false;
      }
   }

   public void commitToScm() {
      try {
         // Same preconditions as updateFromScm.
         if ((isEditMode() || isViewMode()) && getSelectedProperty() != null && updateScmPluginDataXml()) {
            List<Message> output = getProjectService().commitToScm(getSelectedProject());
            convertMessages(output);
         }
      } catch (RapidDeployException e) {
         log.error(e.getMessage(), e);
         addErrorMessage("Commit to Scm Error", "Error: " + e.getMessage());
      }
   }

   public boolean canManuallyResynchronise() {
      try {
         return getProjectService().canManuallyResynchronise(getSelectedProject(), getScmHandler());
      } catch (Exception e) {
         return false;
      }
   }

   public void resynchronise() {
      try {
         // Same preconditions as updateFromScm.
         if ((isEditMode() || isViewMode()) && getSelectedProperty() != null && updateScmPluginDataXml()) {
            List<Message> output = getProjectService().resynchronise(getSelectedProject());
            convertMessages(output);
         }
      } catch (RapidDeployException e) {
         log.error(e.getMessage(), e);
         addErrorMessage("Resyncronise Scm Error", "Error: " + e.getMessage());
      }
   }

   ////////////////////////////////////////////////////////////////////////////////
   // OTHER
   ////////////////////////////////////////////////////////////////////////////////

   @Override
   public void cancelActionListener(ActionEvent event) {
      // If we are importing, delete the uploaded import file
      if (this.isImportMode() && getImportFilePath() != null) {
         // The uploaded archive is removed so a cancelled import leaves no temporary file.
         FileServices.delete(new File(getImportFilePath()), false);
      }
      super.cancelActionListener(event);
   }

   // Defaults to the selected project name
   public String getRecipeName() {
      if (recipeName == null) {
         recipeName = getSelectedProjectName();
      }
      return recipeName;
   }

   public void setRecipeName(String recipeName) {
      this.recipeName = recipeName;
   }

   // Defaults to the selected project name
   public String getCookbookName() {
      if (cookbookName == null) {
         cookbookName = getSelectedProjectName();
      }
      return cookbookName;
   }

   public void setCookbookName(String cookbookName) {
      this.cookbookName = cookbookName;
   }

	/**
	 * Environment Name.
	 */

	/** The templates plugin. */

	/** The selected templates plugin name. */















	/**
	 * templatePluginValueChangeListener.
	 * 
	 * @param event Event
	 */
	public void templatePluginValueChangeListener(final ValueChangeEvent event) {
		// Unlike the SCM and artifact listeners, no data is cached per template name.
		if (event.getNewValue() == null) {
			return;
		}

		// "none" clears only the data; templatePlugin stays, but create() drops it because the
		// data is null.
		if (event.getNewValue().equals("none")) {
			this.setSelectedTemplatePluginData(null);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("templatePluginValueChangeListener");
		}

		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected Template Plugin: " + name);
		}

		try {
			changeTemplatePlugin(name);

			if (!isCreateMode() && !isImportMode()) {
				addWarningMessage("Plugin change warning", "The Template plugin type has been changed.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
		}
	}

	/**
	 * Always loads a fresh plugin and takes its default data, so edits made to another template's
	 * data are not kept.
	 */
	private void changeTemplatePlugin(final String name) {
		templatePlugin = (IPluginTemplate) loadPlugin(name, PluginType.template, null);

		if (templatePlugin != null) {
			// get and set new default values according to the name of the
			// plugin.
			final PluginData pluginData = templatePlugin.getPluginData();

			templatePlugin.setPluginData(pluginData);

			setSelectedTemplatePluginData(pluginData);
			setSelectedTemplatePluginName(name);
		}
	}

	/**
	 * @return the selectedTemplatePluginName
	 */
	public String getSelectedTemplatePluginName() {
		// in create or import mode without a selection, load the default
		// template plugin.
		if ((isCreateMode() || isImportMode()) && StringUtils.isBlank(selectedTemplatePluginName)) {
			// In create or import mode with no choice yet, reading the name loads the default
			// template plugin.
			final IPluginFunction plugin = getPluginService().getDefaultPluginByType(PluginType.template);

			if (plugin != null) {
				changeTemplatePlugin(plugin.getPluginName());
			}
		}

		return selectedTemplatePluginName;
	}

	/**
	 * @param selectedTemplatePluginName
	 *              the selectedTemplatePluginName to set
	 */
	public void setSelectedTemplatePluginName(final String selectedTemplatePluginName) {
		if (selectedTemplatePluginName != null) {
			this.selectedTemplatePluginName = selectedTemplatePluginName;
		}
	}

	/**
	 * Get the template plugin data.
	 * 
	 * @return the templatePluginData
	 */
	public PluginData getSelectedTemplatePluginData() {
		return selectedTemplatePluginData;
	}

	/**
	 * @param templatePluginData
	 *              the templatePluginData to set
	 */
	public void setSelectedTemplatePluginData(final PluginData templatePluginData) {
		this.selectedTemplatePluginData = templatePluginData;

		if (log.isDebugEnabled()) {
			if (templatePluginData != null) {
				log.debug("Selected Template PluginData: " + templatePluginData.getDisplayName());
			} else {
				log.debug("Selected Template PluginData: [Empty]");
			}
		}
	}

	/**
	 * getAllTemplatePlugins.
	 * 
	 * @return the template plugins
	 */
	public List<IPluginFunction> getAllTemplatePlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllTemplatePlugins");
		}
		try {
			return getPluginService().getPluginsByType(PluginType.template);
		} catch (Exception e) {
			log.error(e.getMessage(), e);

			return null;
		}
	}

	/**
	 * Copy child section.
	 *
	 * @param parentSectionKey -The parent section key
	 * @param sectionKey       -The child section key
	 */
	public void copySection(final String parentSectionKey, final String sectionKey) {
		// Acts on the selected template data, which must be set.
		this.selectedTemplatePluginData.copySection(parentSectionKey, sectionKey);
	}

	/**
	 * Remove child section.
	 *
	 * @param parentSectionKey -The parent section key
	 * @param sectionKey       -The child section key
	 */
	public void removeSection(final String parentSectionKey, final String sectionKey) {
		this.selectedTemplatePluginData.removeSection(parentSectionKey, sectionKey);
	}

	/**
	 * Gets the lazy node model.
	 *
	 * @return the lazy-node-model
	 */
	public LazyDataModel<SelectableNode> getLazyNodeModel() {
		return this.lazyNodeModel;
	}

	/**
	 * Method to implement auto-complete for the server input.
	 * 
	 * @param query the query to search by
	 * @return A list of server names starting with the query
	 */
	public List<String> completeServer(String query) {
		// Server display names are fetched once. When the typed prefix matches no server, the
		// environment suggestions are cleared so completeEnvironment offers nothing.
		if (log.isDebugEnabled()) {
			log.debug("completeServer -> query: " + query);
		}

		if (serverNames == null) {
			serverNames = getServerService().findAllServerDisplayNames();
		}

		List<String> result = new ArrayList<>(serverNames);

		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(result, new StartWithPredicate(query));

			if (result.isEmpty()) {
				environmentNames = null;
			}
		}

		return result;
	}

	/**
	 * Method called when a server is selected. Responsible for setting up the
	 * environment suggestions
	 * 
	 * @param event the triggering event
	 */
	public void onServerSelect(final SelectEvent<String> event) {

		// Suggests only environments on the chosen server where the user may create a project
		// environment.
		if (log.isDebugEnabled()) {
			log.debug("onServerSelect");
		}

		if (StringUtils.isNotBlank(event.getObject())) {
			environmentNames = new ArrayList<>();
			for (final Environment environment : getEnvironmentService()
					.loadEnvironmentsByServerDisplayName(event.getObject())) {
				if (getSecurityService().isCurrentUserAuthorized(getSelectedProject(), environment,
						Permissions.PROJECT_ENV_CREATE)) {
					this.environmentNames.add(environment.getName());
				}
			}
		}
	}

	/**
	 * Method to implement auto-complete for the environment input.
	 * 
	 * @param query the query to search by
	 * @return A list of environments on the selected server starting with the query
	 */
	public List<String> completeEnvironment(String query) {
		// Offers the environments prepared by onServerSelect, filtered by prefix; empty when no
		// server was selected.
		if (log.isDebugEnabled()) {
			log.debug("completeEnvironment -> query: " + query);
		}

		List<String> result = new ArrayList<>();

		if (environmentNames != null) {
			result.addAll(environmentNames);

			if (StringUtils.isNotBlank(query)) {
				CollectionUtils.filter(result, new StartWithPredicate(query));
			}
		}

		// Clearing the template name makes the next read of getSelectedTemplatePluginName in
		// create or import mode load the default template again.
		selectedTemplatePluginName = null;

		return result;
	}

	/**
	 * Reset the upgrade ID in order to support upgrade within edit page.
	 * 
	 */
	public void resetUpgradeId() {
		// Also redraws the upgrade dialog so it closes or changes to the all-projects form.
		setUpgradeId(null);
		setPurgePluginData(false);

		PrimeFaces.current().ajax().update(new String[] { "confirmUpgradeDialogId" });
	}

	/**
	 * @return the upgradeId
	 */
	public String getUpgradeId() {
		return this.upgradeId;
	}

	/**
	 * @param upgradeId the upgradeId to set
	 */
	public void setUpgradeId(final String upgradeId) {
		this.upgradeId = upgradeId;
	}

	public boolean isPurgePluginData() {
		return purgePluginData;
	}

	public void setPurgePluginData(boolean purgePluginData) {
		this.purgePluginData = purgePluginData;
	}

	/**
	 * Upgrade the specified Project Plugins.
	 * 
	 * @param event action event
	 */
	public void upgradeButtonActionListener(final ActionEvent event) {
		// With an upgrade id, migrates only the selected project and returns to its detail page,
		// copying the plugin names the migration set on the project; without one, upgrades every
		// project's plugins and returns to the list. Messages are saved across the redirect.
		String forwardPage;

		if (StringUtils.isNotBlank(getUpgradeId())) {

			convertMessages(getMigrationService().updateProject(getSelectedProject(), this.isPurgePluginData()));
			FacesUtils.saveFacesMessages();

			forwardPage = "/secured/administration/project/projectList";

			if ((getSelectedProject() != null) && StringUtils.isNotBlank(getSelectedProject().getName())) {
				forwardPage = "/secured/administration/project/projectDetail?id="
						+ URLEncoder.encodeQuietly(getSelectedProject().getName()) + "&pageMode=" + pageMode;

				setSelectedScmPluginName(getSelectedProject().getSelectedScmPluginName());
				setSelectedArtifactPluginName(getSelectedProject().getSelectedArtifactPluginName());
			}

			// The session request object is dropped so init reloads the project from the service.
			getSessionMap().remove("currentRequest");

			forward(null, forwardPage, true);
		} else {
			convertMessages(getMigrationService().upgradeProjectPlugins(this.isPurgePluginData()));
			FacesUtils.saveFacesMessages();

			forward(null, "/secured/administration/project/projectList", true);
		}

	}

	/**
	 * setScmHandler.
	 */
	public void setScmHandler(final IPluginScm scmHandler) {
		// Installs the handler on the project and records its plugin name as the project's SCM
		// plugin; a null handler clears the handler but keeps the name.
		if (getSelectedProject() != null) {
			getSelectedProject().setScmHandler(scmHandler);
			if (scmHandler != null) {
				getSelectedProject().setSelectedScmPluginName(scmHandler.getPluginName());
			}
		}
	}

	/**
	 * getScmHandler.
	 * 
	 * @return scm
	 */
	public IPluginScm getScmHandler() {
		// Resolved on every call; a failure is a logged warning and null.
		try {
			return CmHandlerFactory.getCmType(getSelectedProject());
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	/**
	 * setArtifactHandler.
	 */
	public void setArfifactHandler(final IPluginArtifact artifactHandler) {
		// Artifact counterpart of setScmHandler.
		if (getSelectedProject() != null) {
			getSelectedProject().setArtifactHandler(artifactHandler);

			if (artifactHandler != null) {
				getSelectedProject().setSelectedArtifactPluginName(artifactHandler.getPluginName());
			}
		}
	}

	/**
	 * getArtifactHandler.
	 * 
	 * @return artifactHandler
	 */
	public IPluginArtifact getArtifactHandler() {
		// Resolved on every call; a failure is a logged warning and null.
		try {
			return ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(getSelectedProject());
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		// The resource is passed to ResourceHandlerFactory before being stored; the returned value
		// is not used.
		ResourceHandlerFactory.getResourcePluginImpl(resource);
		this.resource = resource;
	}

	/**
	 * Show selected server resource associated with the Project.
	 * 
	 * @param event
	 */
	public void viewResource(final ActionEvent event) {
		// The resource name comes from the request parameter selectedResourceName and is looked up
		// in the cached global list.
		String resourceName = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
				.get("selectedResourceName");

		this.setResource(getMainResourceList().getResourceByName(resourceName));
	}

	private ResourceList getMainResourceList() {
		if (mainResourceList == null) {
			mainResourceList = getResourceService().getResourceList();
		}

		return mainResourceList;
	}

	/**
	 * Return LazyDataModel for the parameters element in the selected task
	 * metadata.
	 * 
	 * @return LazyDataModel for the parameters element in the selected task
	 *         metadata.
	 */
	public LazyDataModel<Parameter> getSelectedTaskMetadataParametersLazyModel() {
		// A new model is built on every call from the selected task's metadata; null without
		// metadata.
		Task taskMetadata = getSelectedTaskMetadata();

		if (taskMetadata != null && taskMetadata.getParameters() != null
				&& taskMetadata.getParameters().getParameter() != null) {
			return new ArrayListLazyDataModel<>("project-admin-task-parameters",
					taskMetadata.getParameters().getParameter());
		} else {
			return null;
		}
	}

	public void setAllProjectGroups(List<ProjectGroup> allProjectGroups) {
		this.allProjectGroups = allProjectGroups;
	}

	public List<ProjectGroup> getAllProjectGroups() {
		if (allProjectGroups == null) {
			// The view-mode flag is passed on the first call only; later calls reuse the list.
			this.allProjectGroups = getSecurityService().findAllProjectGroups(this.isViewMode());
		}
		return allProjectGroups;
	}

	public LazyDataModel<ProjectGroup> getAvailableProjectGroups() {
		return availableProjectGroups;
	}

	public void setAvailableProjectGroups(LazyDataModel<ProjectGroup> availableProjectGroups) {
		this.availableProjectGroups = availableProjectGroups;
	}

	public List<ProjectGroup> getSelectedProjectGroups() {
		return selectedProjectGroups;
	}

	public void setSelectedProjectGroups(List<ProjectGroup> selectedProjectGroup) {
		this.selectedProjectGroups = selectedProjectGroup;
	}

	/**
	 * Builds two branches under the root: Details with the group name, and Projects with one node
	 * per project name; null gives an empty tree.
	 */
	public void showProjectGroupDetails(final ProjectGroup projectGroup) {
		if (projectGroup != null) {
			setRoot(new DefaultTreeNode(new EnvironmentProperty("Project Group", "-")));

			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(
					new EnvironmentProperty("Details", "-"), getRoot());
			detailsNode.setExpanded(true);

			new DefaultTreeNode(new EnvironmentProperty("Name", projectGroup.getName()), detailsNode);

			TreeNode<EnvironmentProperty> projectsNode = new DefaultTreeNode(
					new EnvironmentProperty("Projects", "-"), getRoot());
			projectsNode.setExpanded(true);

			for (String projectName : projectGroup.getProjects()) {
				new DefaultTreeNode(new EnvironmentProperty("Project Name", projectName), projectsNode);
			}
		} else {
			setRoot(new DefaultTreeNode());
		}
	}

	/**
	 * @return the root node
	 */
	public TreeNode<EnvironmentProperty> getRoot() {
		return root;
	}

	/**
	 * @param root the root node
	 */
	public void setRoot(TreeNode<EnvironmentProperty> root) {
		this.root = root;
	}

	public StreamedContent getDownloadedProject() {
		try {
			// Exports the selected targets as a zip stream named after the project; the finally
			// block clears the target selection so the next download starts again from all
			// targets.
			InputStream is = getProjectService().exportProject(getSelectedProject(), getSelectedTargets2Download());
			return DefaultStreamedContent.builder().contentType("application/octet-stream")
					.name(getSelectedProject().getName() + ".zip").stream(() -> is).build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Download Project", "ERROR: " + e.getMessage());
			return null;
		} finally {
			this.setSelectedTargets2Download(null);
		}
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	/**
	 * Get the full path to the import file
	 * 
	 * @return the full path to the import file
	 */
	public String getImportFilePath() {
		return importFilePath;
	}

	/**
	 * Set the full path to the import file
	 * 
	 * @param importFilePath
	 */
	public void setImportFilePath(String importFilePath) {
		this.importFilePath = importFilePath;
	}

	/**
	 * upload Button submit listener.
	 * 
	 * @param event The Ajax event.
	 */
	@Override
	public void uploadButtonActionListener(final ActionEvent event) {
		log.debug("uploadButtonActionListerner");
		this.setUploadedFile(null);

		// On the project detail page only super users may upload; others get an error and
		// validation is marked failed for this request.
		if (FacesUtils.getRequestURL().contains("projectDetail.xhtml")
				&& (!com.jalvilia.rapiddeploy.web.security.SecurityUtil.isSuperUser())) {
			addErrorMessage("Upload Classpath Entry:",
					"Operation is not allowed, only super user can do this, Please contact admin user.");
			FacesContext.getCurrentInstance().validationFailed();
		}
	}

	/**
	 * Upload Project Classpath Entry.
	 */
	public void uploadEntry() {
		if (log.isDebugEnabled()) {
			log.debug("uploadEntry");
		}

		// Accepts one non-empty jar, refuses a file name already in the default classpath set
		// (compared without case), writes it to the project library directory, rebuilds the
		// classpath model, and always deletes the uploaded data afterwards.
		if ((this.getUploadedFile() == null) || StringUtils.isBlank(this.getUploadedFile().getFileName())
				|| (this.getUploadedFile().getSize() == 0)) {
			addErrorMessage("Upload Classpath Entry:", "Uploaded file is empty!!");
			return;
		}

		try {
			// only a super user can upload classpath entries
			if ((getSelectedProject() != null)
					&& com.jalvilia.rapiddeploy.web.security.SecurityUtil.isSuperUser()) {
				if (com.jalvilia.rapiddeploy.web.security.SecurityUtil.isSuperUser()) {
					// Only the last path element of the client's file name is kept.
					String fileName = new File(this.getUploadedFile().getFileName().trim()).getName();
					String fileExtension = FilenameUtils.getExtension(fileName);

					if (!fileExtension.matches("(?i)(jar)")) {
						addErrorMessage("Upload Classpath Entry:", "Only jar file extension is supported.");
						return;
					}

					for (ClasspathEntry classpathEntry : Classpath.getDefaultClasspathJars()) {
						if (Strings.CI.equals(classpathEntry.getFilename(), fileName)) {
							addErrorMessage("Upload Classpath Entry:",
									"File [" + fileName + "] already exists in project classpath.");
							return;
						}
					}

					// Both streams are closed in the inner finally even when the copy fails.
					InputStream is = this.getUploadedFile().getInputStream();
					FileOutputStream os = new FileOutputStream(
							RapidDeployFileServices.PROJ_LIB_DIR_PROP + File.separator + fileName);

					try {
						IOUtils.copy(is, os);
					} finally {
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}

					setClasspathListModel(this.getSelectedProject());

					addInfoMessage("Upload Classpath Entry: ", "File [" + fileName + "] was successfully uploaded.");
					return;
				}

				addErrorMessage("Upload Classpath Entry:",
						"Operation is not allowed, only super user can do this, Please contact admin user.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Upload Classpath Entry", "ERROR: " + e.getMessage());
		} finally {
			try {
				this.getUploadedFile().delete();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The upload Button into the Import Page.
	 * 
	 */
	public void upload() {
		// Copies the uploaded zip to a temporary file, extracts it as a project (through the
		// selected migration plugin when one is chosen), stores the project and the file path in
		// the session and forwards to the import wizard, whose init reads them back. On failure
		// the temporary file is deleted.
		if (log.isDebugEnabled()) {
			log.debug("upload");
		}

		if ((this.getUploadedFile() == null) || StringUtils.isBlank(this.getUploadedFile().getFileName())
				|| (this.getUploadedFile().getSize() == 0)) {
			addErrorMessage("Upload Project:", "Uploaded file is empty!!");
			return;
		}

		File tmpFile = null;

		try {
			String fileName = new File(this.getUploadedFile().getFileName().trim()).getName();
			String fileExtension = FilenameUtils.getExtension(fileName);

			if (!fileExtension.matches("(?i)(zip)")) {
				addErrorMessage("Upload Project:", "Only zip file extension is supported.");
				return;
			}

			String baseFileName = FilenameUtils.getBaseName(fileName);
			// The extension is used as the suffix without a dot, and createTempFile rejects a
			// prefix shorter than three characters, which ends up as an upload error.
			tmpFile = File.createTempFile(baseFileName, FilenameUtils.getExtension(fileName));

			InputStream is = this.getUploadedFile().getInputStream();
			FileOutputStream os = new FileOutputStream(tmpFile);

			try {
				IOUtils.copy(is, os);
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}

			Project exportedProject = getProjectService().extractExportedProject(new FileInputStream(tmpFile),
					baseFileName, getSelectedMigrationPlugin());

			// store the extracted project as the current request in the session
			if (getSelectedProperty() != null) {
				putOnSession("currentRequest", exportedProject);
			}

			// The path is stored so init can check that the importFilePath request parameter
			// matches it.
			putOnSession(IMPORT_FILE_PATH, FilenameUtils.separatorsToUnix(tmpFile.getAbsolutePath()));

			forward(null, "/secured/administration/project/projectImportWizardDetail", true, "pageMode="
					+ AbstractBackingBean.MODE.IMPORT + "&importFilePath="
					+ URLEncoder.encodeQuietly(FilenameUtils.separatorsToUnix(tmpFile.getAbsolutePath())));
		} catch (Exception e) {
			FileUtils.deleteQuietly(tmpFile);
			log.error(e.getMessage(), e);
			addErrorMessage("Upload Project", "ERROR: " + e.getMessage());
		} finally {
			try {
				this.getUploadedFile().delete();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}




    /**
     * Null when no migration plugin is chosen or the name resolves to a plugin of another kind.
     */
    private IPluginProjectMigration getSelectedMigrationPlugin(){
        if(StringUtils.isNotBlank(getSelectedMigrationPluginName())){
            IPluginFunction plugin = getPluginService().getPluginByNameAndTypeAndVersion(getSelectedMigrationPluginName(),
                    PluginType.projectMigration, null);
            if (plugin instanceof IPluginProjectMigration){
                return (IPluginProjectMigration) plugin;
            }
        }
        return null;
    }
    /**
     * List of all the available project environments from the chef server
     * @return
     */
    public List<String> listProjectEnvironments(){
        // Lists only for an existing project while the integration plugin is enabled; each name is
        // the detail text of a service message.
        List<String> projectEnvironments= new ArrayList<String>();
        // List only when chef plugin is enabled and an existing project has been selected
        if(!isCreateMode() && isChefPluginEnabled() &&
                getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
            List<Message> msgs = getProjectService().listProjectEnvironments(getSelectedProject().getName());
            for (Message msg : msgs) {
                projectEnvironments.add(msg.getDetail());
            }
            return projectEnvironments;
        }
        return projectEnvironments;
    }
    /**
     * Retrieve the dictionary bean
     * @return
     */
    public DictionaryBean getDictionaryBean() {
        // Always a ProjectDictionaryBean, created once per outer bean.
        if(dictionaryBean==null){
            dictionaryBean= new ProjectDictionaryBean();
        }
        return dictionaryBean;
    }
    /**
     * Validator for task target component
     * @param context
     * @param component
     * @param value
     * @throws ValidatorException
     */
    public void validateTargetForTask(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        // A target is accepted only if it is a known project target, the selected element can take
        // targets and the selected task does not already have it. Blank input and an empty target
        // list are rejected.
        if(log.isDebugEnabled()){
            log.debug("validateDictionaryEntryKey");
        }
        if(component instanceof UIInput){
            UIInput inputText= (UIInput)component;
            if(log.isDebugEnabled()){
                log.debug("Old value:"+inputText.getValue());
                log.debug("New value:"+value);
            }
            if(value!=null && !StringUtils.isBlank(value.toString())){
                List<String> targetNames= getOrchestrationTargetNames();
                if(!CollectionUtils.isEmpty(targetNames)) {
                    if (getOrchestrationTargetNames().contains(value.toString())) {
                        // Check is selected target allow to add target
                        if(getOrchestrationDiagramManager().canAddNewTargets()){
                            MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
                            List<MvTarget> selectedTaskEnvs= selectedTask.getTarget();
                            for(MvTarget target: selectedTaskEnvs){
                                if(target.getName().equals(value.toString())) {
                                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                                            "ERROR: Selected target has been already added to the selected task!"));
                                }
                            }
                        }else{
                            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                                    "ERROR: Selected target is not able to add targets!"));
                        }

                    } else {
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                                "ERROR: There is no target with the specified name!"));
                    }
                }else{
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                            "ERROR: There is no target with the specified name!"));
                }
            }else{
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Targets",
                        "ERROR: Select one of the target names!"));
            }
        }
    }
    /**
     * Validator for task condition component
     * @param context
     * @param component
     * @param value
     * @throws ValidatorException
     */
    public void validateConditionForTask(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        // Same checks as validateTargetForTask for condition names known to OrchestrationElement.
        if(log.isDebugEnabled()){
            log.debug("validateConditionForTask");
        }
        if(component instanceof UIInput){
            UIInput inputText= (UIInput)component;
            if(log.isDebugEnabled()){
                log.debug("Old value:"+inputText.getValue());
                log.debug("New value:"+value);
            }
            if(value!=null && !StringUtils.isBlank(value.toString())){
                List<String> conditionNames= OrchestrationElement.getConditionNames();
                if(!CollectionUtils.isEmpty(conditionNames)) {
                    if (conditionNames.contains(value.toString())) {
                        // Check is selected target allow for conditions
                        if(getOrchestrationDiagramManager().canAddNewConditions()){
                            MvTask selectedTask = getOrchestrationDiagramManager().getSelectedTask();
                            List<MvCondition> selectedTaskConditions= selectedTask.getCondition();
                            for(MvCondition condition: selectedTaskConditions){
                                if(condition.getName().equals(value.toString())) {
                                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                                            "ERROR: Selected condition has been already added to the selected task!"));
                                }
                            }
                        }else{
                            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                                    "ERROR: Selected condition can not be added!"));
                        }

                    } else {
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                                "ERROR: MvCondition name is not valid!"));
                    }
                }else{
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                            "ERROR: MvCondition name is not valid!"));
                }
            }else{
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Conditions",
                        "ERROR: Select one of the conditions!"));
            }
        }
    }
    /**
     * Used to store selected task parameter in order to enable dictionary
     * lookup for this parameter
     * @param selectedTaskParameter
     */
    public void setSelectedTaskParameter(MvParam selectedTaskParameter) {
        this.selectedTaskParameter = selectedTaskParameter;
    }
    /**
     * Retrieve selected task
     * parameter.
     * @return
     */
    public MvParam getSelectedTaskParameter() {
        return selectedTaskParameter;
    }
    /**
     * Event listener for searh dictionary by key action for taskParam
     * @param param
     */
    public void parameterSearchDictionaryKeys(MvParam param){
        // Links the dictionary dialog to this parameter only and unlinks any task entry, so
        // onDictionaryEntrySelect writes into one field.
        if(log.isDebugEnabled()){
            log.debug("parameterSearchDictionaryKeys");
        }
        setSelectedTaskParameter(param);
        setSelectedTaskEntry(null);
        getDictionaryBean().setSelectedEntry(null);
    }
    /**
     * Export parameter as dictionary entry
     * @param event
     */
    public void parameterExportAsDictionaryEntryAction(ActionEvent event){
        // Opens a new dictionary entry prefilled from the parameter: the key is the parameter name
        // turned into readable text, whitespace changed to underscores, upper-cased and wrapped in
        // the delimiters; the value is copied. Saving then writes the key back into the parameter.
        if(log.isDebugEnabled()){
            log.debug("parameterExportAsDictionaryEntryAction");
        }
        MvParam param= (MvParam)event.getComponent().getAttributes().get("param");
        if(param!=null){
            getDictionaryBean().onAddEntryActionListener(event);
            getDictionaryBean().setSelectedPropKey(startDelimiter+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(param.getName()).replaceAll("\\s" , "_").toUpperCase()+endDelimiter);
            getDictionaryBean().setSelectedPropValue(param.getValue());
            getDictionaryBean().setSelectedTaskParameter(param);
        }
    }

    /**
     * Add new field into list of multi-value param fields for the same
     * key
     * @param mvParam
     */
    public void addMultiValueField(MvParam mvParam){
        // Inserts a new extra value with the same name before the next main value after mvParam,
        // or at the end. Example: [a, a1, b] adding to a gives [a, a1, new, b]. Dynamic type
        // parameters use their type's list, others the selected task's list.
        if(log.isDebugEnabled()){
            log.debug("addMultiValueField");
        }
        if(mvParam!=null){
            List<MvParam> params= null;
            if(mvParam.isTypeParam() && mvParam.getParameterType()!=null){
               // Parameter type
               params= mvParam.getParameterType().getMvParams();
            }else{
                // Task
                if(getOrchestrationDiagramManager().getSelectedTask()!=null){
                    params= getOrchestrationDiagramManager().getSelectedTask().getParameter();
                }
            }
            if(params!=null) {
                MvParam newParam = new MvParam();
                newParam.setMainValue(false);
                newParam.setName(mvParam.getName());
                int index = params.indexOf(mvParam);
                if (index != -1) {
                    if(index+1==params.size()){
                        params.add(newParam);
                    }else{
                        for (int i = index + 1; i < params.size(); i++) {
                            if (params.get(i).isMainValue()) {
                                params.add(i, newParam);
                                break;
                            }else{
                                if(i==(params.size()- 1)){
                                    params.add(newParam);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove selected multi-value key
     * @param mvParam
     */
    public void removeMultiValueField(MvParam mvParam){
        // Removes only the given field, not the values after it.
        if(log.isDebugEnabled()){
            log.debug("removeMultiValueField");
        }
        if(mvParam!=null){
            List<MvParam> params= null;
            if(mvParam.isTypeParam() && mvParam.getParameterType()!=null){
                // Parameter Type
                params= mvParam.getParameterType().getMvParams();
            }else{
                // Task
                if(getOrchestrationDiagramManager().getSelectedTask()!=null){
                    params= getOrchestrationDiagramManager().getSelectedTask().getParameter();
                }
            }
            if(params!=null) {
                int index= params.indexOf(mvParam);
                if(index!=-1){
                    params.remove(index);
                }
            }
        }
    }
    /**
     * Search dictionary keys for entry
     * @param entry
     */
    public void taskEntrySearchDictionaryKeys(MvEntry entry){
        // Entry counterpart of parameterSearchDictionaryKeys.
        if(log.isDebugEnabled()){
            log.debug("taskEntrySearchDictionaryKeys");
        }
        setSelectedTaskParameter(null);
        setSelectedTaskEntry(entry);
        getDictionaryBean().setSelectedEntry(null);
    }
    /**
     * Export entry at task level to entry at dictionary level
     * @param event
     */
    public void taskEntryExportAsDictionaryEntryAction(ActionEvent event){
        // Key is the entry name upper-cased with whitespace changed to underscores, inside the
        // delimiters. Example: "db host" gives DB_HOST.
        if(log.isDebugEnabled()){
            log.debug("taskEntryExportAsDictionaryEntry");
        }
        MvEntry entry= (MvEntry)event.getComponent().getAttributes().get("tEntry");
        if(entry!=null){
            getDictionaryBean().onAddEntryActionListener(event);
            getDictionaryBean().setSelectedPropKey(startDelimiter+ entry.getName().toUpperCase().replaceAll("\\s" , "_")+endDelimiter);
            getDictionaryBean().setSelectedPropValue(entry.getValue());
            getDictionaryBean().setSelectedTaskEntry(entry);
        }
    }
    /**
     * Event listener for dictionary entry select
     * @param event
     */
    public void onDictionaryEntrySelect(SelectEvent<DictionaryEntry> event){
        // Appends the key to a non-blank value instead of replacing it, so keys can be combined
        // with text. Example: value "prefix-" plus key K gives "prefix-K". The link is cleared
        // after one write.
        if(log.isDebugEnabled()){
            log.debug("onDictionaryEntrySelect");
        }
        if(event!=null && event.getObject()!=null){
            if(getSelectedTaskParameter()!=null){
               MvParam param= getSelectedTaskParameter();
               if(StringUtils.isNotBlank(param.getValue())){
                  param.setValue(param.getValue()+ event.getObject().getKey());
               }else{
                   param.setValue(event.getObject().getKey());
               }
               setSelectedTaskParameter(null);
            }
            if(getSelectedTaskEntry()!=null){
                MvEntry entry= getSelectedTaskEntry();
                if(StringUtils.isNotBlank(entry.getValue())){
                    entry.setValue(entry.getValue()+ event.getObject().getKey());
                }else{
                    entry.setValue(event.getObject().getKey());
                }
                setSelectedTaskEntry(null);
            }
        }
    }
    /**
     * Listener for discover action on dictionary entries
     * @param event
     */
    public void discoverDictionaryActionListener(ActionEvent event){
        // Runs only for a project that already has a name; results are shown with details.
        if(log.isDebugEnabled()){
            log.debug("discoverDictionaryActionListener");
        }
        // Check is project valid already
        if(getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
             convertMessages(discoverDataDictionary(true));
        }
    }
    /**
     * Discover all dictionary entries for the selected project
     * @param showDetails
     * @return
     */
    private List<Message> discoverDataDictionary(boolean showDetails){
        // Discovers keys used by the project into the current entry list, then rebuilds the entry
        // table and clears the selection.
        if(log.isDebugEnabled()){
            log.debug("discoverDataDictionary");
        }
        List<Message> msgs= new ArrayList<Message>();
        // Check is project valid already
        if(getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
            msgs.addAll(getDataDictionaryService().discoverEntries(getSelectedProject(), getDictionaryBean().getSelectedEntryList(), showDetails));
            getDictionaryBean().setLazyEntryModel(null);
            getDictionaryBean().setSelectedEntry(null);
        }
        return msgs;
    }

    /**
     * Used to decide to retrieve data dictionary on project save
     * @param discoverDataDicitionaryOnSave
     */
    public void setDiscoverDataDictionaryOnSave(boolean discoverDataDicitionaryOnSave) {
        this.discoverDataDictionaryOnSave = discoverDataDicitionaryOnSave;
    }

    public boolean isDiscoverDataDictionaryOnSave() {
        return discoverDataDictionaryOnSave;
    }

    /**
     * Password entries always show the same fixed mask.
     */
    public String getDictionaryEntryValue(DictionaryEntry entry){
        if(entry!=null){
            return entry.isPassword()?"********":entry.getValue();
        }
        return null;
    }

    public boolean isTaskEntriesEnabled(){
        Task taskMetadata= getSelectedTaskMetadata();
        if(taskMetadata!=null){
            return taskMetadata.isPropertiesEnabled();
        }
        return false;
    }

    /**
     * Only String parameters flagged multi-value allow more than one field.
     */
    public boolean isParameterMultiValue(MvParam mvParam){
        Parameter parameter= mvParam!=null && mvParam.isTypeParam() && mvParam.getParameterType()!=null?
                mvParam.getParameterType().getParameter(mvParam): getParameter(mvParam);
        if(parameter!=null){
            // multi-value string allowed
            if(Strings.CS.equals(parameter.getType(), "java.lang.String") && parameter.isMultiValue()){
              return true;
            }
            return false;
        }
        return false;
    }

    /**
     * For java.util.List parameters, splits the allowed values on commas without trimming, so "A,
     * B" gives "A" and " B". Any other parameter gives the single value NONE.
     */
    public List<String> getAllowedValues(MvParam mvParam){
        Parameter parameter= mvParam!=null && mvParam.isTypeParam() && mvParam.getParameterType()!=null?
                mvParam.getParameterType().getParameter(mvParam): getParameter(mvParam);
        if(parameter!=null && Strings.CS.equals(parameter.getType(), "java.util.List")){
            String allowedValuesComaSeparated= parameter.getAllowedValues();
            String[] allowedValuesArray= allowedValuesComaSeparated.split(",");
            return Arrays.asList(allowedValuesArray);
        }
        return Arrays.asList("NONE");
    }
    /**
     * Provider for selected task categories
     * @return
     */
    public SelectItem[] getAllSelectedTaskCategories(){
        // Empty array without a selected task.
        if(log.isDebugEnabled()){
            log.debug("getAllSelectedTaskCategories");
        }
        List<SelectItem> items= new ArrayList<SelectItem>();
        MvTask selectedTask= getOrchestrationDiagramManager().getSelectedTask();
        if(selectedTask!=null){
            for(String category: Tasks.getTaskCategories(selectedTask.getClazz())){
                items.add(new SelectItem(category));
            }
        }
        return items.toArray(new SelectItem[items.size()]);
    }
    /**
     * Provider for selected task failure branches
     * @return
     */
    public SelectItem[] getAllSelectedTaskFailureBranches(){
        // The first option, None, has an empty value so a task can have no failure branch.
        if(log.isDebugEnabled()){
            log.debug("getAllSelectedTaskFailureBranches");
        }
        List<SelectItem> items= new ArrayList<SelectItem>();
        items.add(new SelectItem(StringUtils.EMPTY, "None"));
        for(MvFailureBranch failureBranch: getOrchestrationDiagramManager().getFailureBranches()){
            items.add(new SelectItem(failureBranch.getName()));
        }
        return items.toArray(new SelectItem[items.size()]);
    }
    /**
     * Set selected task diagram manager for display on dialog
     * @param selectedTaskDiagramManager
     */
    public void setSelectedTaskDiagramManager(OrchestrationDiagramManager selectedTaskDiagramManager) {
        this.selectedTaskDiagramManager = selectedTaskDiagramManager;
    }
    /**
     * The selected task diagram manager means the task diagram
     * manager that must be displayed only as an internal representation
     * of the selected task. Actually this diagram must be displayed only
     * when the selected task is a RunRDDeployment one.
     * @return
     */
    public OrchestrationDiagramManager getSelectedTaskDiagramManager() {
        return selectedTaskDiagramManager;
    }
    /**
     * Retrieve diagram manager for project. The
     * diagram manager must be created only once and than
     * must be user for each create request for selected project
     * @param project
     * @return
     */
    public OrchestrationDiagramManager getDiagramManager(Project project) {
        // One read-only diagram manager per project name, built from a cached project load. A load
        // failure is logged and gives null, and is tried again on the next call.
        if(project!=null && StringUtils.isNotBlank(project.getName())) {
            Map<String, OrchestrationDiagramManager> diagramManagersMap = getDiagramManagersMap();
            OrchestrationDiagramManager diagramManager = diagramManagersMap.get(project.getName());
            if (diagramManager == null) {
                try {
                    Project loadedProject = getLoadedProject(project.getName());
                    if (loadedProject != null) {
                        diagramManager = new OrchestrationDiagramManager(loadedProject, false, 0.8f);
                        diagramManagersMap.put(loadedProject.getName(), diagramManager);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            return diagramManager;
        }
        return null;
    }
    /**
     * Retrieve diagram managers map
     * @return
     */
    private Map<String, OrchestrationDiagramManager> getDiagramManagersMap() {
        if(diagramManagersMap ==null){
            diagramManagersMap= new HashMap<>();
        }
        return diagramManagersMap;
    }

    /**
     * Event listener for show selected task orchestration diagram action.
     * @param event
     */
    public void onShowSelectedTaskOrchestrationDiagram(ActionEvent event){
        // Check is allowed first
        if(canShowSelectedTaskOrchestrationDiagram()) {
            // Reads the projectName parameter of the selected run-deployment task, loads that
            // project and opens the task diagram dialog through a PrimeFaces script; an unknown
            // project name gives an error message.
            MvTask selectedTask= getOrchestrationDiagramManager().getSelectedTask();
            if(selectedTask!=null){
                // Try to extract the project name
                String projectName= null;
                for(MvParam param: selectedTask.getParameter()){
                    if(Strings.CS.equals(param.getName(), "projectName")){
                        projectName= param.getValue();
                        break;
                    }
                }
                if(StringUtils.isNotBlank(projectName)){
                        // Load the task project and show its diagram
                        try{
                            Project project= getProjectService().loadProjectByName(projectName, true, false, false);
                            setSelectedTaskDiagramManager(new OrchestrationDiagramManager(project, false));

                            PrimeFaces.current().executeScript("PF('taskDiagramDlg_widget').show()");
                        } catch (EmptyResultDataAccessException e) {
                            log.warn(e.getMessage());
                            addErrorMessage( "Show Orchestration Diagram", "Task project [" + projectName + "] not found!");
                        }
                }else{
                    addErrorMessage( "Show Orchestration Diagram", "Task project name is required!");
                }
            }

        }
    }
    /**
     * Check can show selected task orchestration diagram based on task class
     * @return
     */
    public boolean canShowSelectedTaskOrchestrationDiagram(){
        // Uses the field directly, so checking does not create a manager.
        if(orchestrationDiagramManager !=null){
            return orchestrationDiagramManager.isSelectedRunRDDeploymentTask();
        }
        return false;
    }

    public DiagramModel getSelectedTaskOrchestrationDiagramModel() {
        if(getSelectedTaskDiagramManager()!=null) {
            return getSelectedTaskDiagramManager().getModel();
        }else{
            return new DefaultDiagramModel();
        }
    }

    public float getSelectedTaskOrchestrationDiagramHeight() {
        // Dialog height is the inner diagram height less 10, or 10 without a diagram.
        if(getSelectedTaskDiagramManager()!=null){
            return getSelectedTaskDiagramManager().getHeight()- 10f;
        }else{
            return 10f;
        }
    }
    /**
     * Print preview of selected project orchestration diagram
     * @param event
     */
    public void onPrintDiagram(ActionEvent event){
        // Hands a fresh diagram of the selected project to the print page through the session key
        // Data4OrchestrationPrintingBean, replacing any earlier one.
        try {
            // Remove from session map
            getSessionMap().remove("Data4OrchestrationPrintingBean");

            // Create the print data item and store it in the session map
            OrchestrationTO item = new OrchestrationTO();
            item.setTitle(getSelectedProjectName());
            item.setDiagram(new OrchestrationDiagramManager(getSelectedProject(), false));
            getSessionMap().put("Data4OrchestrationPrintingBean", item);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Print Diagram", e);
            FacesUtils.saveFacesMessages();
        }
    }

    public Map<String, String> getCodeMirrorModes() {
        if(codeMirrorModes==null){
            codeMirrorModes = getGlobalConfig().getCodeMirrorModes();
        }
        return codeMirrorModes;
    }

    public void setSelectedTargets2Download(List<String> selectedTargets2Download) {
        this.selectedTargets2Download = selectedTargets2Download;
    }

    public List<String> getSelectedTargets2Download() {
        // Defaults to all available targets when nothing was chosen.
        if(selectedTargets2Download ==null){
            selectedTargets2Download= getAvailableTargets();
        }
        return selectedTargets2Download;
    }

    public List<String> getAvailableTargets(){
        // Asks the dictionary service on every call; empty for a project without a name.
        List<String> targets= new ArrayList<String>();
        if(getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())){
           targets.addAll(getDataDictionaryService().retrieveAllTargets(getSelectedProject()));
        }
        return targets;
    }

	
	

	
	
	

	/**
	 * Type checks on the dynamic parameter type, which getDynamicParameterType creates on first
	 * call.
	 */
	public boolean isAutocompleteParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("isAutocompleteParameterType");
		}
		DynamicParameterType parameterType = getDynamicParameterType(mvParam);
		return (parameterType instanceof AutocompleteParameterType);
	}
	
	public boolean isInputTextParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("isInputTextParameterType");
		}
		DynamicParameterType parameterType = getDynamicParameterType(mvParam);
		return (parameterType instanceof InputTextParameterType);
	}
	
	public boolean isDynamicParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("isDynamicParameterType");
		}
		if (getDynamicParameterType(mvParam) != null) {
			return true;
		}
		return false;
	}
	
	public boolean isMapParameterType(MvParam mvParam) {
		log.debug("isMapParameterType");
		DynamicParameterType parameterType = getDynamicParameterType(mvParam);
		return (parameterType instanceof MapParameterType);
	}
	
	public DynamicParameterType getDynamicParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("getDynamicParameterType");
		}
		return getDynamicParameterType(mvParam, false);
	}
	
	
	/**
	 * A parameter type object is created once per MvParam and stored on it. With reinit true, an
	 * existing object is initialised again with the current task and dictionary entries. Returns
	 * whatever type is stored on the parameter, which may be null when creation failed or the
	 * metadata type is not one of the program's classes.
	 */
	private DynamicParameterType getDynamicParameterType(MvParam mvParam, boolean reinit) {
		
		if (mvParam != null) {
			Parameter parameter = getParameter(mvParam);
			if (parameter != null) {
				if (mvParam.getParameterType() == null) {
					// Only the program's own parameter type classes are instantiated reflectively
					if (Strings.CS.contains(parameter.getType(), "jalvilia")) {
						try {
							DynamicParameterType parameterType = (DynamicParameterType) ReflectionUtils.createInstanceOfType(
									parameter.getType(), false);
							parameterType.init(parameter, getOrchestrationDiagramManager().getSelectedTask(), getDictionaryBean().getSelectedEntryList());
							mvParam.setParameterType(parameterType);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						} 
					}
				} else if (reinit) {
					mvParam.getParameterType().init(parameter, getOrchestrationDiagramManager().getSelectedTask(), getDictionaryBean().getSelectedEntryList());
				}
			}
			return mvParam.getParameterType();
		}
		
		return null;
	}
	

	
	/**
	 * Re-initialises the selected parameter's type, then marks main and extra values among its
	 * visible parameters the same way getSelectableTasksParameters does.
	 */
	public SelectableListDataModel<MvParam> getSelectedDynamicTypeParameters() {
		if (log.isDebugEnabled()) {
			log.debug("getSelectedDynamicTypeParameters");
		}
		Collection<MvParam> result = new ArrayList<MvParam>();
		if (getSelectedTaskParameter() != null) {
			DynamicParameterType parameterType = getDynamicParameterType(getSelectedTaskParameter(), true);
			if (parameterType != null) {
				Set<String> paramTypes = new HashSet<String>();
				Collection<MvParam> params = parameterType.getMvParams();
				for (MvParam param : params) {
					if (!BooleanUtils.toBoolean(param.getHidden())) {
						if (paramTypes.contains(param.getName())) {
							param.setMainValue(false);
						} else {
							paramTypes.add(param.getName());
							param.setMainValue(true);
						}
					}
				}
				result.addAll(params);
			}
		} 
		return new SelectableListDataModel<MvParam>(result);
	}
	
	/**
	 * Asks the type of the selected parameter to push its edited values back into the parameters.
	 */
	public void onApplyParameterConfig(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onApplyParameterConfig");
		}
		if (getSelectedTaskParameter() != null) {
			DynamicParameterType parameterType = getDynamicParameterType(getSelectedTaskParameter());
			if (parameterType != null) {
				parameterType.updateParameters();
			}
		}
	}
	
	/**
	 * Falls back to the "param" attribute of the clicked component when no parameter is selected;
	 * the selection is kept afterwards.
	 */
	public void onAddMapParameterEntry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onAddParameterEntry");
		}
		if (getSelectedTaskParameter() == null) {
			MvParam param = (MvParam) event.getComponent().getAttributes().get("param");
			if (param != null) {
				setSelectedTaskParameter(param);
			}
		}
		if (getSelectedTaskParameter() != null && isMapParameterType(getSelectedTaskParameter())) {
			MapParameterType parameterType = (MapParameterType) getDynamicParameterType(getSelectedTaskParameter());
			if (parameterType != null) {
				parameterType.addParameterEntry();
			}
		}
	}
	
	/**
	 * The key to remove comes from the "mapKey" attribute of the clicked component.
	 */
	public void onRemoveMapParameterEntry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onAddParameterEntry");
		}
		if (getSelectedTaskParameter() == null) {
			MvParam param = (MvParam) event.getComponent().getAttributes().get("param");
			if (param != null) {
				setSelectedTaskParameter(param);
			}
		}
		if (getSelectedTaskParameter() != null && isMapParameterType(getSelectedTaskParameter())) {
			MapParameterType parameterType = (MapParameterType) getDynamicParameterType(getSelectedTaskParameter());
			String mapKey = (String) event.getComponent().getAttributes().get("mapKey");
			if (parameterType != null) {
				parameterType.removeParameterEntry(mapKey);
			}
		}
	}
	
	public String getDictionaryResourceName() {
		return dictionaryResourceName;
	}

	public void setDictionaryResourceName(String dictionaryResourceName) {
		this.dictionaryResourceName = dictionaryResourceName;
	}

	public void onShowExportDictionaryDialog(ActionEvent event) {
		// Default resource name for an export, the project name plus "_Dictionary".
		setDictionaryResourceName(getSelectedProjectName() +"_Dictionary");
	}
	
	/**
	 * On success the dictionary pick list is rebuilt so the new resource appears.
	 */
	public void onExportDictionary(ActionEvent event) {
		if (convertMessagesAndReturn(getDataDictionaryService().exportToResource(getDictionaryResourceName(), getDictionaryBean().getSelectedEntryList()))) {
			setDictionaryListModel(getSelectedProject());
		}
	}
	/**
	 * Built once with the user's plans for this project; an unnamed project gets an empty model.
	 */
	public LazyDataModel<JobPlan> getSelectedProjectJobPlans() {
		if (selectedProjectJobPlans == null) {
			if (getSelectedProject() != null && StringUtils.isNotBlank(getSelectedProject().getName())) {
				selectedProjectJobPlans = new ArrayListLazyDataModel<JobPlan>("project-admin-job-plans",
						getJobPlanService().findMyPlansByProject(getSelectedProject().getName()));
			} else {
				selectedProjectJobPlans = new ArrayListLazyDataModel<JobPlan>("project-admin-job-plans");
			}
		}
		return selectedProjectJobPlans;
	}

	public void setSelectedProjectJobPlans(LazyDataModel<JobPlan> selectedProjectJobPlans) {
		this.selectedProjectJobPlans = selectedProjectJobPlans;
	}

	/**
	 * Without a saved plan the user's plan list is shown.
	 */
	public String redirectToJobPlanDetailForm(JobPlan jobPlan) {
		if (jobPlan != null && jobPlan.getId() != null) {
			return "/secured/job/job-plan-details?id=" + jobPlan.getId() + "&pageMode=" + this.pageMode + "&faces-redirect=true";
		} else {
			return "/secured/user/jobPlanList?faces-redirect=true";
		}
	}
	
	/**
	 * A blank name is ignored.
	 */
	public void enableDisableProject(String name) {
		if (StringUtils.isNotBlank(name)) {
			convertMessages(getProjectService().enableDisableProject(name));
		}
	}
	
	public List<IPluginFunction> getAllMigrationPlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllMigrationPlugins");
			log.debug("\tClassloader: " + getClass().getClassLoader());
		}
		try {
			return getPluginService().getPluginsByType(PluginType.projectMigration);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	
	public String getSelectedMigrationPluginName() {
		return selectedMigrationPluginName;
	}

	public void setSelectedMigrationPluginName(String selectedMigrationPluginName) {
		this.selectedMigrationPluginName = selectedMigrationPluginName;
	}
	

	/**
	 * If a node has been marked as disabled, show in red.
	 */
	public String getLinkColour (SelectableNode node) {
		// Disabled nodes are shown in red, all others in blue.
		if (node != null) {
			if (!node.isEnabled()) {
				return "red";
			}
		}
		return "blue";
	}
	
	/**
	 * Walks the node tree of the project's configuration files and collects the deployment
	 * components that still exist, caching the list per project name. Server and environment nodes
	 * are not listed; they only gate the walk into their children. A failure is logged, leaving
	 * this call's partial list uncached.
	 */
	public List<SelectableNode> getTargetNodes(Project project) {
		if (project != null && StringUtils.isNotBlank(project.getName())) {
			List<SelectableNode> targetsNodes = getTargetNodesMap().get(project.getName());
			if (targetsNodes == null) {
				targetsNodes = new ArrayList<SelectableNode>();
				try {
					Project loadedProject = getLoadedProject(project.getName());
					if (loadedProject != null) {
						List<SelectableNode> nodes = NodeFileReader.listNodes(loadedProject);
						if (nodes != null) {
							for (SelectableNode node : nodes) {
								createChildTreeNode(node, targetsNodes, loadedProject);
							}
						}
					}
					getTargetNodesMap().put(project.getName(), targetsNodes);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			return targetsNodes;
		}
		return null;
	}
	
	
	private Map<String, List<SelectableNode>> getTargetNodesMap() {
		if (targetNodesMap == null) {
			targetNodesMap = new HashMap<String, List<SelectableNode>>();
		}
		return targetNodesMap;
	}
	


	
	/**
	 * Recursion descends only through a server or environment that was found, after copying its
	 * enabled flag; one that is missing stops the walk below it and gives an invalid-target error.
	 * Components are added when they exist in the project.
	 */
	private void createChildTreeNode(SelectableNode child, List<SelectableNode> enabledNodes, Project project) {		
		SelectableNode selectedNode = null;
		if (child instanceof Server) {
			selectedNode = checkEnabledServer(child);
			checkNodeExists(child, project, selectedNode, "Server");
		} else if (child instanceof Environment) {
			selectedNode = checkEnabledEnvironment(child);
			checkNodeExists(child, project, selectedNode, "Installation");
		} else if (child instanceof DeploymentComponent) {
			if (findAvailableNode(child, project) != null) {
				enabledNodes.add(child);
			} 
		} else {
			if (log.isDebugEnabled()) {
				log.warn("Node: " + child + " is an unknown sub-type.");
			}
		}

		if (selectedNode != null &&  CollectionUtils.isNotEmpty(child.getChildren())) {
			for (SelectableNode childNode : child.getChildren()) {
				createChildTreeNode(childNode, enabledNodes, project);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Node: " + child.getSelectableNodeName() + " has no children.");
			}
		}
	}


	/**
	 * Copies the stored server's enabled flag onto the node; a missing server gives null.
	 */
	private SelectableNode checkEnabledServer(SelectableNode child) {
		try {
			Server server = getLoadedServer(child.getSelectableNodeName());
			child.setEnabled(server.isEnabled());
			return child;
		} catch (EmptyResultDataAccessException e) {
			log.warn(e.getMessage());
			return null;
		}
	}


	/**
	 * Also copies the environment type; null when the node has no parent or the environment is
	 * missing.
	 */
	private SelectableNode checkEnabledEnvironment(SelectableNode child) {
		if (child.getParent() != null) {
			try {
				Environment environment = getLoadedEnvironment(child.getSelectableNodeName(),  child.getParent().getSelectableNodeName());
				child.setEnabled(environment.isEnabled());
				if (child instanceof Environment) {
					((Environment)child).setEnvTypeName(environment.getEnvTypeName());
					((Environment)child).setEnvType(environment.getEnvType());
				}
				return child;
			} catch (EmptyResultDataAccessException e) {
				log.warn(e.getMessage());
			}
		}
		return null;
	}


	/**
	 * Reports an error only when the node was not found during the enabled check and cannot be
	 * found again.
	 */
	private void checkNodeExists(SelectableNode child, Project project, SelectableNode selectedNode, String type) {
		if (selectedNode == null) {
			SelectableNode availableNode = findAvailableNode(child, project);
			if (availableNode == null) {
				addErrorMessage("Invalid Target", "Invalid " + type.toLowerCase() + " name [" + child.getSelectableNodeName() + "] was found "
						+ "in a project configuration file name. Please run a discover operation on the project.");
			}
		}
	}
	
	
	/**
	 * Resolves a node to its stored object by kind: server by display name, environment by name
	 * and server, component by project, server, environment and name. Missing records and unknown
	 * kinds give null.
	 */
	private SelectableNode findAvailableNode(SelectableNode child, Project project) {
		if (log.isDebugEnabled()) {
			log.debug("findAvailableNode");
		}
		try {
			if (child == null) {
				return null;
			} else if (child instanceof Server) {
				return getLoadedServer(child.getSelectableNodeName());
			} else if (child instanceof Environment) {
				if (child.getParent() != null) {
					return getLoadedEnvironment(child.getSelectableNodeName(), child.getParent().getSelectableNodeName());
				} else {
					return null;
				}
			} else if (child instanceof DeploymentComponent) {
				if (child.getParent() != null && child.getParent().getParent() != null) {
					return getProjectService().loadDeploymentComponent(project.getName(), child.getParent().getParent().getSelectableNodeName(), 
							child.getParent().getSelectableNodeName(), child.getSelectableNodeName());
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (EmptyResultDataAccessException e) {
			log.warn(e.getMessage());
			return null;
		}
		
	}
	
	/**
	 * Cached per name for the life of the view; a failing load is not cached.
	 */
	private Project getLoadedProject(String projectName) {
		Project loadedProject = getLoadedProjectsMap().get(projectName);
		if (loadedProject == null) {
			loadedProject = getProjectService().loadProjectByName(projectName, true, false, false);
			getLoadedProjectsMap().put(projectName, loadedProject);
		}
		return loadedProject;
	}
	
	private Map<String, Project> getLoadedProjectsMap() {
		if (loadedProjectsMap == null) {
			loadedProjectsMap = new HashMap<String, Project>();
		}
		return loadedProjectsMap;
	}
	
	/**
	 * Cached per display name; a failing load is not cached.
	 */
	private Server getLoadedServer(String displayname) {
		Server loadedServer = getLoadedServersMap().get(displayname);
		if (loadedServer == null) {
			loadedServer = getServerService().loadServerByDisplayname(displayname, false, false);
			getLoadedServersMap().put(displayname, loadedServer);
		}
		return loadedServer;
	}
	
	private Map<String, Server> getLoadedServersMap() {
		if (loadedServersMap == null) {
			loadedServersMap = new HashMap<String, Server>();
		}
		return loadedServersMap;
	}
	
	/**
	 * Two-level cache: server display name, then environment name within it.
	 */
	private Environment getLoadedEnvironment(String environmentName, String serverDisplayName) {
		
		Map<String, Environment> environmentsMap = getLoadedEnvironmentsMap().get(serverDisplayName);
		if (environmentsMap == null) {
			environmentsMap =  new HashMap<String,Environment>();
			getLoadedEnvironmentsMap().put(serverDisplayName, environmentsMap);
		}
		Environment loadedEnvironment = environmentsMap.get(environmentName);
		if (loadedEnvironment == null) {
			loadedEnvironment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayName, false);
			environmentsMap.put(environmentName, loadedEnvironment);
		}
		return loadedEnvironment;
	}
	
	private Map<String, Map<String,Environment>> getLoadedEnvironmentsMap() {
		if (loadedEnvironmentsMap == null) {
			loadedEnvironmentsMap = new HashMap<String, Map<String,Environment>>();
		}
		return loadedEnvironmentsMap;
	}
	
	
	/**
	 * In create or import mode, when the plugin data XML can be updated, the last fields of each
	 * project plugin's data are modified to reflect the new project name.
	 */
	public void onProjectNameChange(ValueChangeEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onProjectNameChange");
		}
		// Only a real change between two non-blank names counts, and only in create or import
		// mode.
		if (event != null && event.getOldValue() != null && event.getNewValue() != null && 
				!StringUtils.isBlank(event.getOldValue().toString()) && 
				!StringUtils.isBlank(event.getNewValue().toString()) &&
				!Strings.CS.equals(event.getOldValue().toString(), event.getNewValue().toString())) {
			if (isCreateMode() || isImportMode()) {
				try {
					// Writes the current form data into the XML first, then replaces the old name
					// in the last fields of each plugin's data, reloads the selected data from the
					// XML, and drops the per-name caches and the project's handlers so they are
					// rebuilt with the new values.
					if (updatePluginDataXml()) {
						
						ProjectPlugins projectPlugins = getSelectedProject().getProjectPlugins();
						for (ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
							PluginServiceHelper.replaceLastFields(projectPlugin.getData(), event.getOldValue().toString(), event.getNewValue().toString(), false);
						}
						getSelectedProject().updatePluginData(projectPlugins);
						setSelectedScmPluginData(getSelectedProject().getPluginDataFromXml(null, PluginType.scm, null, true));
						setSelectedArtifactPluginData(getSelectedProject().getPluginDataFromXml(null, PluginType.artifact, null, true));
						getScmPluginDataMap().clear();
						getArtifactPluginDataMap().clear();
						getSelectedProject().clearProjectHandlers();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					addErrorMessage("Project Name", "ERROR: " + e.getMessage());
				}
			}
		} 
	}
	
	
	@Override
	public boolean isUploadEnabled() {
		// Allowed when a project is selected and allow.classpath.entry.upload is true, ignoring
		// case.
		if (getSelectedProject() != null && Boolean.TRUE.toString().equalsIgnoreCase(PropertyCache.getProperty("allow.classpath.entry.upload"))) {
			return true;
		}
		return false;
	}
	
}
