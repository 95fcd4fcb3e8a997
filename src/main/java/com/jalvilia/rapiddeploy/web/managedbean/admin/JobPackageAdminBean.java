/*
 * Backs the view-scoped package administration pages for one selected project: listing, creating,
 * uploading, editing, deleting, promoting and downloading deployment packages, and comparing two
 * package archives entry by entry. Everything hangs off the selected project: setSelectedProject
 * resolves the artifact repository handler and the project root, and getLoadedPackages fills the
 * built and promoted lists from that handler and caches them until setLoadedPackages(null) clears
 * the cache. For comparison, each side is either a loaded package or the "PROJECT VERSION" pseudo
 * package, which comparePackages builds by zipping the project's SCM sources and resources into a
 * temporary file. The differences become a PrimeFaces tree whose leaves can show their content or
 * a diff, or be copied back into the project root. Navigation methods pass the project through the
 * session map and return redirect outcomes, usually to the packages tab of the project detail
 * page.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.artifactrepository.AbstractArtifactRepositoryHandler;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.NaturalOrderComparator;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.diff.ComparisonResult;
import com.jalvilia.rapiddeploy.utilities.diff.ZipFilesComparator;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.ProjectSelector;
import com.jalvilia.rapiddeploy.web.model.DeploymentPackageLazyDataModel;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.AjaxBehaviorEvent;
import jakarta.faces.event.ValueChangeEvent;
import jakarta.faces.model.SelectItem;
import jakarta.faces.validator.ValidatorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.util.Callbacks;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered under the name the pages use and kept per JSF view; the class-based scoped proxy lets
 * singleton collaborators hold a reference that resolves to the current view's instance. As a
 * ProjectSelector it also supplies the project list, completion and selection used by the project
 * picker.
 */
@Component("jobPackageAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class JobPackageAdminBean extends AbstractCrudBackingBean<DeploymentPackage, DeploymentPackage> implements ProjectSelector {

  /**
   * Leaf label colours in the comparison tree: salmon for REMOVED, sea green for ADDED and dark
   * gray for UNCHANGED; CHANGED uses a goldenrod value declared inside buildTreeTableNode.
   */
  private static final String SALMON = "#FA8072";
  private static final String SEAGREEN = "#2E8B57";
  private static final String DARKGRAY = "#A9A9A9";
  /**
   * Diff view modes; viewtype starts as SIDEBYSIDE, and only an exact INLINE value makes
   * showDifferences pass true as the inline flag to the diff script.
   */
  private static final String SIDEBYSIDE = "sidebyside";
  private static final String INLINE = "inline";
  /**
   * Appended to every redirect to the project detail page so it opens on the packages tab.
   */
  private static final String PROJECT_PKGS_TAB_INDEX_PARAM = "&tabIndex=5";
  /**
   * Session key holding the page mode the project detail page had when it opened this bean;
   * setPageMode stores it and redirectToPackageList consumes it so the user returns in that mode.
   */
  private static final String SOURCE_MODE = "sourceMode";
  private static final String PACKAGE_NAME = "packageName";
  /**
   * Pseudo package name that stands for the project's current sources: it heads the package
   * selectors outside create mode, marks a comparison side to be built by createProjectPackage,
   * and names the temporary zip that method writes.
   */
  private static final String PROJECT_VERSION = "PROJECT VERSION";

  private static final long serialVersionUID = -6402604369818407102L;

  private static final Log log = LogFactory.getLog(JobPackageAdminBean.class);

  /**
   * Project list for the picker; stays null until loadProjects fills it and is then reused for the
   * life of the view.
   */
  private Collection<Project> projects = null;
  private Project selectedProject = null;
  /**
   * Artifact repository plugin of the selected project; only setSelectedProject assigns it, so it
   * stays null until a project resolves, and every listing, upload, validation and download goes
   * through it.
   */
  private IPluginArtifact repositoryHandler;

  /**
   * Environment type names cached on first use by getAllEnvironmentTypes.
   */
  private List<String> environmentTypes = null;

  /* Package upload parameters */
  private String uploadedPackageName;
  private UploadedFile uploadedFile;

  /* Package comparison parameters */
  private String leftPackageName;
  /**
   * Left side of a comparison: leftPackageName is the selector label (a package's toString or
   * PROJECT_VERSION), leftPackage the resolved package, leftSideFileName its streamer URL and
   * leftData the entry text read for a diff; the right-side fields mirror these.
   */
  private DeploymentPackage leftPackage;
  private String leftSideFileName;
  private String leftData;
  private String rightPackageName;

  private DeploymentPackage rightPackage;
  private String rightSideFileName;
  private String rightData;
  /**
   * Diff layout chosen in the page; clearComparison resets it to side by side.
   */
  private String viewtype = SIDEBYSIDE;
  /**
   * Reset to null by clearComparison; the diff script itself reads the context size from a
   * client-side field whose id comes from a component attribute.
   */
  private String contextSize;

  /**
   * Root of the comparison tree; null means no comparison is shown, and the selector change
   * handlers use a non-null root to decide whether to rerun the comparison.
   */
  private TreeNode<ComparisonNodeData> comparisonRoot;

  /**
   * Title and text of the single-entry content dialog filled by showContent.
   */
  private String selectedEntryLabel;
  private String selectedEntryData;

  /**
   * Cache of the packages currently listed; it points at either builtPackages or promotedPackages
   * depending on fromPromotionStore, and null means the next getLoadedPackages call reloads both
   * lists.
   */
  private List<DeploymentPackage> loadedPackages = null;
  private List<DeploymentPackage> builtPackages = null;
  private List<DeploymentPackage> promotedPackages = null;

  /* Project Files */
  private String archiveRoot;
  /**
   * Entry chosen by onSelectPackageFile and later copied into the project by onGetPackageFile.
   */
  private String selectedEntryPath = null;
  
  /**
   * Selects which store feeds loadedPackages; setSelectedProject sets it back to false, the built
   * packages, on every project change.
   */
  private boolean fromPromotionStore = false;

  /**
   * Hands this bean to the lazy table model together with the table identifier string, so the
   * model can page through the packages the bean provides.
   */
  public JobPackageAdminBean() {
    this.setLazyPropertyModel(new DeploymentPackageLazyDataModel(this, "job-package-admin-deployment-packages"));
  }

  /**
   * After the base class restores the mode, a view-mode request that names both a package and a
   * project is upgraded to EDIT, but only when the current user holds PROJECT_PKG_EDIT on that
   * project; otherwise the restored mode stands.
   */
  @Override
  protected void restorePageMode() {
    super.restorePageMode();
    // Switch to EDIT mode when the request names a package and the user may edit it
    if (isViewMode() && StringUtils.isNotBlank(FacesUtils.getParameterString(PACKAGE_NAME)) && StringUtils.isNotBlank(FacesUtils.getParameterString("projectName"))) {
      // Both request values go into one map so the authorization check and toMode receive the same
      // package and project names.
      Map<String, String> paramMap = new HashMap<String, String>();
      paramMap.put(PACKAGE_NAME, FacesUtils.getParameterString(PACKAGE_NAME));
      paramMap.put("projectName", FacesUtils.getParameterString("projectName"));
      if (this.getSecurityService().isCurrentUserAuthorized(paramMap.get("projectName"), null, Permissions.PROJECT_PKG_EDIT)) {
        this.toMode(AbstractBackingBean.MODE.EDIT, paramMap);
      }

    }
  }

  /**
   * Asks the service to create a package for the selected project, passing null instead of the
   * selected package, unlike createArchive. The package cache is cleared before the messages are
   * converted, so the next read lists the new package; convertMessagesAndReturn supplies the
   * result, and any exception, including a missing selected project, becomes an error message and
   * false.
   */
  public boolean createDeploymentPackage() {
    try {
      List<Message> msgs = new ArrayList<Message>();
      msgs.addAll(this.getDeploymentPackageService().createDeploymentPackage(this.getSelectedProject().getName(), null));
      this.setLoadedPackages(null);
      return this.convertMessagesAndReturn(msgs);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      this.addErrorMessage("Package Creation failed", e.getMessage() + " " + e.getCause());
    }
    return false;
  }

  /**
   * Resolves the project in a fixed order of sources, then the package. The sources are a session
   * hand-off, the view map, the projectAdminBean's selection and finally the projectName request
   * parameter. In create mode a suggested next package is prepared, and otherwise a package named
   * in the request is picked from the loaded list.
   */
  @Override
  protected void init() {
    reset();
    getRequiredObjectsFromSessionAndClear();
    // remove, not get, so a project handed over by redirectToDetailForm or redirectToWizardForm is
    // used by one view only and does not leak into later pages.
    Project selectedProject = (Project) this.getSessionMap().remove("selectedProject");
    if (selectedProject == null) {
      selectedProject = (Project) this.getViewMap().get("project");
    }
    if (selectedProject == null) {
      ProjectAdminBean projectAdminBean = FacesUtils.<ProjectAdminBean>getManagedBean("projectAdminBean", ProjectAdminBean.class);
      if (projectAdminBean != null) {
        selectedProject = projectAdminBean.getSelectedProject();
      }
    }

    if (selectedProject != null) {
      this.setSelectedProject(selectedProject);
    } else {
      // Fall back to the project named in the request
      String projectName = FacesUtils.getParameterString("projectName");
      if (StringUtils.isNotBlank(projectName)) {
        try {
          try {
            log.debug(this.getViewMap().keySet());
            ProjectAdminBean projectAdminBean = FacesUtils.<ProjectAdminBean>getManagedBean("projectAdminBean", ProjectAdminBean.class);
            if (projectAdminBean != null) {
              this.setSelectedProject(projectAdminBean.getSelectedProject());
            }

            if (this.getSelectedProject() == null) {
              // Loads by the URL-decoded name only when the other bean had no project selected;
              // the three boolean flags are passed through to the project service as they are.
              this.setSelectedProject(this.getProjectService().loadProjectByName(URLDecoder.decodeQuietly(projectName), false, false, true));
            }
          } catch (IllegalArgumentException e) {
            this.setSelectedProject(this.getProjectService().loadProjectByName(URLDecoder.decodeQuietly(projectName), false, false, true));
            log.error(e.getMessage(), e);
            this.addErrorMessage("Error", e.getMessage());
          }
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          this.addErrorMessage("Error", e.getMessage());
        }
      }
    }

    // A create-mode page starts with a suggested package: a copy of the newest package with its
    // last number incremented, or a fresh package when none exist; this needs the repository
    // handler, which only a resolved project provides.
    if (getRepositoryHandler() != null && isCreateMode()) {
      setSelectedProperty(getNextPackage());
    }

    // Select the package named in the request
    if (getSelectedProperty() == null && StringUtils.isNotBlank(FacesUtils.getParameterString(PACKAGE_NAME))) {
      String packageName = FacesUtils.getParameterString(PACKAGE_NAME);
      // Uses exact, case-sensitive name equality; the first match wins, and when nothing matches
      // the selection stays null.
      for (DeploymentPackage deploymentPackage : this.getLoadedPackages()) {
        if (deploymentPackage.getPackagename().equals(packageName)) {
          setSelectedProperty(deploymentPackage);
          break;
        }
      }
    }
  }

  public DeploymentPackage getSelectedPackage() {
    return this.getSelectedProperty();
  }

  public void setSelectedPackage(DeploymentPackage deploymentPackage) {
    setSelectedProperty(deploymentPackage);
  }

  /**
   * Intentionally empty; init calls it first, so any per-view reset logic belongs here.
   */
  @Override
  public void reset() {
  }

  /**
   * Create saves the selected package through createArchive.
   */
  @Override
  public boolean create() {
    return createArchive();
  }

  /**
   * Sends the edited package info to the service; the package cache is cleared only when no error
   * message came back, and the messages are shown in both cases.
   */
  @Override
  public boolean update() {
    List<Message> msgs = this.getDeploymentPackageService().updateDeploymentPackageInfo(this.getSelectedProject().getName(), this.getSelectedProperty());
    if (!this.hasAnyErrorMessage(msgs)) {
      this.setLoadedPackages(null);
      this.convertMessages(msgs);
      return true;
    } else {
      this.convertMessages(msgs);
      return false;
    }
  }

  /**
   * After an edit the user returns to the project's packages tab, in the mode recorded in
   * SOURCE_MODE when there is one.
   */
  @Override
  protected String getEditActionForward() {
    return redirectToPackageList();
  }

  /**
   * Passes the selected package to the service and returns true when no error message came back.
   * Unlike createDeploymentPackage it leaves loadedPackages untouched, and exceptions are shown
   * with their cause appended to the message.
   */
  private boolean createArchive() {
    try {
      List<Message> msgs = new ArrayList<Message>();
      msgs.addAll(this.getDeploymentPackageService().createDeploymentPackage(this.getSelectedProject().getName(), this.getSelectedProperty()));
      this.convertMessages(msgs);
      return !this.hasAnyErrorMessage(msgs);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      this.addErrorMessage("Package Creation failed", e.getMessage() + " " + e.getCause());
      return false;
    }
  }

  @Override
  public void deletePropertyActionListener(ActionEvent event) {
    // Comparison state is cleared before deleting, so no comparison side refers to a package about
    // to be deleted; the bulk variant below does the same.
    this.clearComparison(event);
    super.deletePropertyActionListener(event);
  }

  @Override
  public void deletePropertiesActionListener(ActionEvent event) {
    this.clearComparison(event);
    super.deletePropertiesActionListener(event);
  }

  @Override
  public boolean delete() {
    List<Message> msgs = new ArrayList<Message>();
    // Deletes the selected package in the selected project; as in update, the cache is cleared
    // only on success and the messages are shown either way.
    msgs.addAll(this.getDeploymentPackageService().deleteDeploymentPackage(this.getSelectedProject().getName(), this.getSelectedProperty()));
    if (!this.hasAnyErrorMessage(msgs)) {
      this.setLoadedPackages(null);
      this.convertMessages(msgs);
      return true;
    } else {
      this.convertMessages(msgs);
      return false;
    }
  }

  @Override
  public String redirectToDetailForm() {
    log.debug("redirectToDetailForm");
    // The project is also placed under "selectedProject", which init removes on the detail view;
    // the outcome carries the package name, page mode and project name as request parameters for
    // that view's init.
    this.addRequiredObjectsToSession();

    this.putOnSession("selectedProject", this.selectedProject);

    return new String("/secured/administration/package/jobPackageDetail?faces-redirect=true&packageName="
        + this.getSelectedPackage().getPackagename() + "&pageMode=" + pageMode + "&projectName="
        + this.selectedProject.getName());
  }

  /**
   * When this is the project detail page and no source mode has been recorded yet, the current
   * mode is saved to the session before it changes, so redirectToPackageList can restore it; a
   * null current mode records nothing.
   */
  @Override
  public void setPageMode(AbstractBackingBean.MODE mode) {
    if (FacesUtils.getRequestPathInfo().startsWith("/secured/administration/project/projectDetail") && this.getSessionMap().get(SOURCE_MODE) == null
        && this.getPageMode() != null) {
      this.getSessionMap().put(SOURCE_MODE, this.getPageMode().toString());
    }
    super.setPageMode(mode);
  }

  /**
   * Refuses with an error message and a null outcome, keeping the user on the page, when no
   * project is selected; otherwise it hands the project over through the session like
   * redirectToDetailForm.
   */
  public String redirectToWizardForm() {
    if (this.selectedProject == null) {
      addErrorMessage("Project selection", "A project must be selected to use the wizard.");
      return null;
    } else {
      this.addRequiredObjectsToSession();
      this.putOnSession("selectedProject", this.selectedProject);
      return "/secured/administration/package/jobPackageWizardDetail?faces-redirect=true&pageMode="
          + this.getPageMode() + "&projectName=" + this.selectedProject.getName();
    }
  }

  @Override
  public void setTitle() {
  }

  @Override
  public String getTitle() {
    return "Add Package";
  }

  /**
   * No extra parameters are needed; the package is returned unchanged whether or not it came from
   * the session.
   */
  @Override
  public DeploymentPackage setAdditionalObjectParams(DeploymentPackage selectedProperty, boolean restoredFromSession) {
    return selectedProperty;
  }

  @Override
  public void setProjects(Collection<Project> projects) {
    if (log.isDebugEnabled() && projects != null) {
      log.debug("Projects returned: " + projects.size());
    }
    this.projects = projects;
  }

  @Override
  public Collection<Project> getProjects() {
    if (log.isDebugEnabled() && projects != null) {
      log.debug("Projects returned: " + projects.size());
    }
    return projects;
  }

  /**
   * Each project change looks up the repository handler and the project root in separate try
   * blocks, so a failure in one does not skip the other. Failures are reported only outside create
   * mode, and the previous handler or root then stays in place. A null project changes only the
   * field. The loaded package cache is not cleared here.
   */
  @Override
  public void setSelectedProject(Project selectedProject) {
    if (log.isDebugEnabled()) {
      log.debug("setSelectedProject: " + selectedProject);
    }
    this.selectedProject = selectedProject;
    if (selectedProject != null) {
      try {
        setRepositoryHandler(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(selectedProject));
      } catch (Exception e) {
        if (!isCreateMode()) {
          log.error(e.getMessage(), e);
          this.addErrorMessage("Could not get artifact repository associated with this project.", ExceptionUtils.getRootCauseMessage(e));
        }
      }
      try {
        archiveRoot = ProjectFilesHelper.getProjectRoot(selectedProject);
      } catch (Exception e) {
        if (!isCreateMode()) {
          log.error(e.getMessage(), e);
          this.addErrorMessage("Could not get CM handler associated with this project.", ExceptionUtils.getRootCauseMessage(e));
        }
      }
      setFromPromotionStore(false);
    }
  }

  @Override
  public Project getSelectedProject() {
    return this.selectedProject;
  }

  /**
   * Fetches all projects once per view; later calls reuse the list until setProjects replaces it.
   */
  @Override
  public void loadProjects() {
    if (this.getProjects() == null) {
      this.setProjects(this.getProjectService().findAll(true));
    }
  }

  /**
   * Builds the name list from getProjects, so loadProjects must have run first; a null or empty
   * query returns every name, and any other query keeps only the names StartWithPredicate accepts
   * for it.
   */
  @Override
  public List<String> completeProject(String query) {
    if (log.isDebugEnabled()) {
      log.debug("comnpleteProject -> query: " + query);
    }
    List<String> projectsNames = new ArrayList<String>();
    for (Project project : this.getProjects()) {
      projectsNames.add(project.getName());
    }

    if (!StringUtils.isEmpty(query)) {
      CollectionUtils.filter(projectsNames, new StartWithPredicate(query));
    }

    return projectsNames;
  }

  /**
   * Suggests the next package. With no project, or no loaded packages, it returns a new jar
   * package named from the handler's archive identifier and tagged with the current store flag.
   * Otherwise it sorts a copy of the list with NaturalOrderComparator, reverses it so index 0 is
   * the highest, and deep-copies that package so renaming it cannot alter the cached list. A
   * failure in incrementLastNumeric is only logged, and the copy keeps the original name.
   */
  private DeploymentPackage getNextPackage() {
    if (selectedProject == null) {
      return new DeploymentPackage(getRepositoryHandler().getArchiveIdentifier(), ArchiveType.jar, fromPromotionStore);
    }
    List<DeploymentPackage> deploymentPackList = new ArrayList<DeploymentPackage>(getLoadedPackages());
    Collections.sort(deploymentPackList, new NaturalOrderComparator());
    Collections.reverse(deploymentPackList);
    if (deploymentPackList.isEmpty()) {
      return new DeploymentPackage(getRepositoryHandler().getArchiveIdentifier(), ArchiveType.jar, fromPromotionStore);
    } else {
      DeploymentPackage deploymentPackage = DeepCopy.copy(deploymentPackList.get(0));
      if (log.isDebugEnabled()) {
        log.debug("Original Package Name: " + deploymentPackage.getPackagename());
      }
      try {
        deploymentPackage.setPackagename(com.jalvilia.rapiddeploy.utilities.lang.StringUtils.incrementLastNumeric(deploymentPackage.getPackagename()));
      } catch (Exception e) {
        log.error("Number format exception: ", e);
      }
      if (log.isDebugEnabled()) {
        log.debug("New Package Name: " + deploymentPackage.getPackagename());
      }
      return deploymentPackage;
    }
  }

  /**
   * Lazily loads built and promoted packages together and points the cache at the list matching
   * fromPromotionStore. promotedPackages is first aimed at the new empty list, so if loading
   * throws, both the cache and the promoted list stay empty instead of null, the error is
   * reported, and nothing reloads until the cache is cleared again.
   */
  public List<DeploymentPackage> getLoadedPackages() {
    if (this.loadedPackages == null) {
      if (log.isDebugEnabled()) {
        log.debug("Loading Packages");
      }
      this.loadedPackages = new ArrayList<DeploymentPackage>();
      promotedPackages = loadedPackages;
      if (this.selectedProject != null) {
        try {
          builtPackages = loadPackages(false);
          promotedPackages = loadPackages(true);
          
          if (isFromPromotionStore()) {
            this.loadedPackages = promotedPackages;
          } else {
            this.loadedPackages = builtPackages;
          }          
          
        } catch (Exception e) {
          // Could not get packages
          log.error(e.getMessage(), e);
          this.addErrorMessage("Could not get artifact repository associated with this project: " + selectedProject.getName()
              + ".  Please check the artifact repository settings.", ExceptionUtils.getRootCauseMessage(e));
        }
      }
    }
    return this.loadedPackages;
  }

  /**
   * Labels are each package's toString, the same text the change handlers and isPromotedPackage
   * compare against; PROJECT_VERSION heads the list except in create mode, and an empty cache
   * yields just that entry or nothing.
   */
  public SelectItem[] getLoadedPackageNames() {
    if (log.isDebugEnabled()) {
      log.debug("getLoadedPackageNames");
    }
    List<DeploymentPackage> loadedPkgs = getLoadedPackages();
    List<SelectItem> items = new ArrayList<SelectItem>();
    if (!isCreateMode()) {
      items.add(new SelectItem(PROJECT_VERSION));
    }
    if (CollectionUtils.isNotEmpty(loadedPkgs)) {
      for (DeploymentPackage pkg : loadedPkgs) {
        items.add(new SelectItem(pkg.toString()));
      }
    }

    return items.toArray(new SelectItem[items.size()]);
  }
  
  /**
   * Each listed package is given the handler so later file operations on it can reach the
   * repository; an empty or null list is returned as the handler gave it.
   */
  private List<DeploymentPackage> loadPackages(boolean promotionStore) {
    List<DeploymentPackage> packages = getRepositoryHandler().listDeploymentPackages(promotionStore);
    if (CollectionUtils.isNotEmpty(packages)) {
      for (DeploymentPackage pkg : packages) {
        pkg.setRepositoryHandler(getRepositoryHandler());
      }

      return packages;
    }
    return packages;
  }

  /**
   * Matches by case-sensitive toString against the promoted list from the last load, so packages
   * listed before a reload are judged against the current promoted list.
   */
  public boolean isPromotedPackage(DeploymentPackage deploymentPackage) {
    if (CollectionUtils.isNotEmpty(promotedPackages)) {
      for (DeploymentPackage promotedPackage : promotedPackages) {
        if (Strings.CS.equals(deploymentPackage.toString(), promotedPackage.toString())) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  public void setLoadedPackages(List<DeploymentPackage> loadedPackages) {
    this.loadedPackages = loadedPackages;
  }

  /**
   * The loop stops at gzip, so only ArchiveType constants declared before gzip are offered;
   * reordering the enum changes this list.
   */
  public SelectItem[] getAllArchiveTypes() {
    if (log.isDebugEnabled()) {
      log.debug("getAllArchiveTypes");
    }
    List<SelectItem> items = new ArrayList<SelectItem>();

    for (ArchiveType g : ArchiveType.values()) {
      if (g.equals(ArchiveType.gzip)) {
        break;
      }
      items.add(new SelectItem(g, g.name()));
    }

    return items.toArray(new SelectItem[items.size()]);
  }

  /**
   * Returns to the project detail page's packages tab with the encoded project name as id, storing
   * the project under "currentRequest". The page mode comes from the consumed SOURCE_MODE entry,
   * or else from whether this bean is in view mode; without a project name the outcome is null and
   * the user stays on the page.
   */
  public String redirectToPackageList() {
    String projectName = null;
    if (this.getSelectedProject() != null && this.getSelectedProject().getName() != null) {
      projectName = URLEncoder.encodeQuietly(this.getSelectedProject().getName());
    }

    if (projectName != null) {
      this.getSessionMap().put("currentRequest", this.getSelectedProject());
      String sessionSourceMode = (String) this.getSessionMap().remove(SOURCE_MODE);
      String pageMode = sessionSourceMode != null ? sessionSourceMode : (this.isViewMode() ? AbstractBackingBean.MODE.VIEW.toString() : AbstractBackingBean.MODE.EDIT.toString());

      return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName
          + "&pageMode=" + pageMode + PROJECT_PKGS_TAB_INDEX_PARAM;

    } else {
      return null;
    }
  }

  @Override
  public boolean isUploadEnabled() {
    // Upload requires a selected project and the "allow.package.upload" property equal to "true",
    // ignoring case; any other value, or a missing property, disables it.
    if (this.selectedProject != null && Boolean.TRUE.toString().equalsIgnoreCase(PropertyCache.getProperty("allow.package.upload"))) {
      return true;
    }
    return false;
  }

  public String getUploadedPackageName() {
    return this.uploadedPackageName;
  }

  public void setUploadedPackageName(String uploadedPackageName) {
    this.uploadedPackageName = uploadedPackageName;
  }

  public UploadedFile getUploadedFile() {
    return this.uploadedFile;
  }

  public void setUploadedFile(UploadedFile uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

  /**
   * Stores an uploaded archive in the project's build store. The order is: a non-empty file, a
   * supported extension, a build store directory that exists and can be read and written, a name
   * the plugin accepts, and a name not already listed. Only then is the file written, and the
   * cache is cleared so it shows up.
   */
  public void upload() {
    log.debug("upload");
    if (selectedProject == null) {
      this.addErrorMessage("Package Upload:", "Project is no selected!!");
      return;
    }
    if (this.getUploadedFile() != null && !StringUtils.isBlank(getUploadedFile().getFileName()) && getUploadedFile().getSize() != 0) {
      // new File(...).getName() keeps only the final path segment, so a browser that sends a full
      // client path still yields a bare file name.
      String fileName = new File(this.getUploadedFile().getFileName().trim()).getName();
      String fileExtension = FilenameUtils.getExtension(fileName);
      // A case-insensitive whole-string match against six extensions; a name without an extension
      // gives an empty string and is rejected.
      if (!fileExtension.matches("(?i)(tar|zip|jar|war|ear|rar)")) {
        this.addErrorMessage("Package Upload:", "Package extension is not supported.");
        return;
      }
      String buildStore = this.getRepositoryHandler().getLocalRepositoryRoot();

      File buildStoreDirectory = new File(buildStore);
      if (!buildStoreDirectory.exists()) {
        this.addErrorMessage("Package Upload:", "Project build store [" + buildStoreDirectory + "] does not exist.");
        return;
      }
      if (!buildStoreDirectory.isDirectory()) {
        this.addErrorMessage("Package Upload:", "Project build store [" + buildStoreDirectory + "] is not a directory.");
        return;
      }
      if (!buildStoreDirectory.canRead() || !buildStoreDirectory.canWrite()) {
        this.addErrorMessage("Package Upload:", "Project build store [" + buildStoreDirectory + "] does not have read/write permissions.");
        return;
      }

      // An explicit name from the form wins; otherwise the base file name is used. For example,
      // "app-1.2.war" with a blank form name becomes package "app-1.2", written as
      // "<store>/app-1.2.war".
      String packageName = StringUtils.isNotBlank(this.getUploadedPackageName()) ? this.getUploadedPackageName() : FilenameUtils.getBaseName(fileName);

      if (!getRepositoryHandler().validateArchiveName(packageName)) {
        this.addErrorMessage("Package Upload:", "Package name is not valid for the current plugin.");
        return;
      }

      // The duplicate check compares the name without extension against the currently listed
      // store, so "app-1.2.zip" is refused when package "app-1.2" already exists.
      for (DeploymentPackage pkg : this.getLoadedPackages()) {
        if (pkg.getPackagename().equals(packageName)) {
          this.addErrorMessage("Package Upload:", "Package already exists on project build store.");
          return;
        }
      }

      File packageFile = new File(buildStore + File.separator + packageName + "." + fileExtension);
      try {
        FileServices.writeStreamToFile(packageFile, this.getUploadedFile().getInputStream());
        this.addInfoMessage("Package Upload: ", "Package " + packageName + " was successfully uploaded.");
        this.setLoadedPackages(null);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        this.addErrorMessage("Package Upload:", "IO Error: " + e.getMessage());
      } finally {
        try {
          // The finally block removes the uploaded temporary file whether the write succeeded or
          // failed; a failure to delete it is only logged.
          this.getUploadedFile().delete();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
    } else {
      this.addErrorMessage("Package Upload:", "Uploaded file is empty!!");
    }

  }

  /**
   * Pre-fills the upload dialog's name: the suggested next package name for a selected project, or
   * otherwise the handler's archive identifier, which needs a handler already in place.
   */
  @Override
  public void uploadButtonActionListener(ActionEvent event) {
    log.debug("uploadButtonActionListerner");
    if (selectedProject != null) {
      this.setUploadedPackageName(this.getNextPackage().getPackagename());
    } else {
      this.setUploadedPackageName(this.getRepositoryHandler().getArchiveIdentifier());
    }
  }

  @Override
  public String getSelectedPropertyType() {
    return "Package";
  }

  /**
   * The package's toString serves as its key, the same text used in selector labels and file
   * names.
   */
  @Override
  public String getSelectedPropertyKey() {
    if (this.getSelectedProperty() != null) {
      return String.valueOf(this.getSelectedProperty());
    }
    return null;
  }

  /**
   * Rejects a null or empty name, then any name longer than 50 characters (51 fails, 50 passes
   * on). With a project selected, the plugin must accept the name and no listed package may have
   * it exactly; without a project only the length rules apply.
   */
  public void validatePackageName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    if (value == null || value.toString().isEmpty()) {
      throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Name is required!"));
    }
    String url = value.toString();
    if (url.length() <= 50) {
      if (this.getSelectedProject() != null) {
        if (!getRepositoryHandler().validateArchiveName(value.toString())) {
          throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Package name does not conform to plugin standards."));
        }
        for (DeploymentPackage pkg : this.getLoadedPackages()) {
          if (pkg.getPackagename().equals(value)) {
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Package name already exists on project buildstore."));
          }
        }
      }
    } else {
      throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "Name must be less than 50 characters"));
    }
  }

  /**
   * Same target as redirectToPackageList but ignores the stored SOURCE_MODE, deriving the mode
   * only from whether this bean is in view mode.
   */
  @Override
  protected String getAddActionForward() {
    String projectName = null;
    if (this.getSelectedProject() != null && this.getSelectedProject().getName() != null) {
      projectName = URLEncoder.encodeQuietly(this.getSelectedProject().getName());
    }

    if (projectName != null) {
      this.getSessionMap().put("currentRequest", this.getSelectedProject());
      return "/secured/administration/project/projectDetail?faces-redirect=true&id="
          + projectName + "&pageMode=" + (this.isViewMode() ? AbstractBackingBean.MODE.VIEW : AbstractBackingBean.MODE.EDIT)
          + PROJECT_PKGS_TAB_INDEX_PARAM;
    } else {
      return null;
    }
  }

  public IPluginArtifact getRepositoryHandler() {
    return repositoryHandler;
  }

  public void setRepositoryHandler(IPluginArtifact repositoryHandler) {
    this.repositoryHandler = repositoryHandler;
  }

  public void setComparisonRoot(TreeNode<ComparisonNodeData> comparisonRoot) {
    this.comparisonRoot = comparisonRoot;
  }

  public TreeNode<ComparisonNodeData> getComparisonRoot() {
    return this.comparisonRoot;
  }

  /**
   * Resets every comparison field, including the view type back to side by side, so the next
   * comparison starts with no sides chosen.
   */
  public void clearComparison(ActionEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("clearComparison");
    }
    setLeftPackageName(null);
    setLeftPackage(null);
    setLeftData(null);
    setLeftSideFileName(null);
    setRightPackageName(null);
    setRightPackage(null);
    setRightSideFileName(null);
    setRightData(null);
    setComparisonRoot(null);
    setViewtype(SIDEBYSIDE);
    setContextSize(null);
    setSelectedEntryLabel(null);
    setSelectedEntryData(null);
  }

  /**
   * Runs a comparison. It clears the old tree and texts, rejects identical side names, builds the
   * PROJECT VERSION package for the right side and then the left when that side has none yet,
   * requires a streamer URL on each side, and rejects identical URLs. It then adds one tree path
   * per result entry under a fresh root. Because identical names are rejected first, at most one
   * side is ever the project version, so at most one temporary zip is built per call.
   */
  public void comparePackages(ActionEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("comparePackages");
    }
    setComparisonRoot(null);
    setLeftData(null);
    setRightData(null);

    try {
      if (getLeftPackageName().equals(getRightPackageName())) {
        this.addWarningMessage("Packages Comparison", "Left and Right Packages selected are the same.");
        return;
      }

      // Creating Right package if needed
      if (Strings.CS.equals(getRightPackageName(), PROJECT_VERSION) && getRightPackage() == null) {
        DeploymentPackage projectPkg = createProjectPackage(getSelectedProject());
        if (projectPkg != null) {
          setRightPackage(projectPkg);
          setRightSideFileName(packageSelection(getRightPackage()));
        }
      }

      if (StringUtils.isEmpty(getRightSideFileName())) {
        this.addErrorMessage("Packages Comparison", "Right Side Package is not selected!");
        return;
      }

      // Creating Left package if needed
      if (Strings.CS.equals(getLeftPackageName(), PROJECT_VERSION) && getLeftPackage() == null) {
        DeploymentPackage projectPkg = createProjectPackage(getSelectedProject());
        if (projectPkg != null) {
          setLeftPackage(projectPkg);
          setLeftSideFileName(packageSelection(getLeftPackage()));
        }
      }

      if (StringUtils.isEmpty(getLeftSideFileName())) {
        this.addErrorMessage("Packages Comparison", "Left Side Package is not selected!");
        return;
      }

      if (getLeftSideFileName().equals(getRightSideFileName())) {
        this.addWarningMessage("Packages Comparison", "Left and Right Packages selected are the same.");
        return;
      }

      // Tree root
      setComparisonRoot(new DefaultTreeNode(new ComparisonNodeData("Root", "", "", "", false)));

      // Compares the two package files on disk, which selectLeftPackage, selectRightPackage or
      // createProjectPackage must have set.
      ZipFilesComparator comparator = new ZipFilesComparator(getLeftPackage().getPackageFile(), getRightPackage().getPackageFile());
      ComparisonResult result = comparator.getDifferences();

      // Browsing the results map
      for (Map.Entry<String, Map.Entry<ComparisonResult.ResultType, ZipEntry[]>> entry : result.getResultMap().entrySet()) {
        // The key contains the path string, and the value contains the ResultType object and the
        // corresponding ZipEntry array
        buildTreeTableNode(entry.getKey(), entry.getKey(), // Same for entry path and node path
            entry.getValue().getKey(), getComparisonRoot(), entry.getValue().getValue());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Any failure, including a missing side package, leaves either no tree or a partly built one
      // and shows the exception as an error.
      this.addErrorMessage("Packages Comparison", e);
    }
  }

  /**
   * Builds a jar package named after the selected project that holds the project's current state.
   * It zips the SCM-listed sources, copied into a temporary directory with their relative paths
   * kept, and then appends resource files grouped by their in-zip path. Returns null when the
   * project is null; the temporary directory is removed in finally even on failure, and a failure
   * to remove it is only logged.
   */
  private DeploymentPackage createProjectPackage(Project project) throws FileExistsException, RapidDeployException, RapidDeployBusinessException, IOException, ArchiveException {
    DeploymentPackage pkg = null;
    File tempRoot = null;
    try {
      if (project != null) {
        pkg = new DeploymentPackage(getSelectedProject().getName(), ArchiveType.jar, false);
        pkg.setRepositoryHandler(getRepositoryHandler());
        Map<String, List<File>> resourceFilesMap = new HashMap<String, List<File>>();
        Set<Resource> selectedResources = project.getResourceList().getResources();
        if (selectedResources != null && !selectedResources.isEmpty()) {
          resourceFilesMap.putAll(AbstractArtifactRepositoryHandler.convertResourcesToMap(selectedResources));
        }
        
        // Create packageFile in the current user's folder of the tmp dir
        File pkgFile = new File(OsUtils.getTmpDir() + File.separator + getCurrentUsername() + File.separator + PROJECT_VERSION);
        // Creates the per-user temp folder and removes a zip left by an earlier comparison, so the
        // archive is always rebuilt from the current sources.
        pkgFile.getParentFile().mkdirs();
        FileUtils.deleteQuietly(pkgFile);
        pkg.setPackageFile(pkgFile.getAbsolutePath());

        // create zip from project root
        IPluginScm scm = CmHandlerFactory.getCmType(project);
        tempRoot = FileServices.createTempDirectory();
        String projRoot = scm.getRoot();
        for (String sourceFile : scm.listSources()) {
          File srcFile = new File(projRoot + File.separator + sourceFile);
          File destFile = new File(tempRoot + File.separator + sourceFile);
          FileUtils.copyFile(srcFile, destFile);
        }
        ZipArchiveFileHelper.zipFolder(tempRoot.getAbsolutePath(), pkgFile.getAbsolutePath(), false, true);
        
        // add resources in Zip
        for (Map.Entry<String, List<File>> entry : resourceFilesMap.entrySet()) {
          // The key contains the path string, and the value contains the List of File objects
          ZipArchiveFileHelper.addFilesToZip(pkgFile, entry.getValue(), entry.getKey());
        }
        return pkg;
      }
    } finally {
      if (tempRoot != null) {
        try {
         FileUtils.deleteDirectory(tempRoot);
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }        
      }
    }
    return pkg;
  }

  /**
   * Adds one result path to the tree by splitting at the first "/" and recursing with the
   * remainder, reusing a child folder of the same name under the parent. For "WEB-INF/lib/a.jar"
   * it creates or reuses WEB-INF, then lib, then adds leaf "a.jar" that keeps the full path as its
   * entry path. A directory entry such as "dir/" leaves an empty remainder, which the blank check
   * skips, so it produces only its folder node.
   */
  private void buildTreeTableNode(String entryPath, String nodePath, ComparisonResult.ResultType resultType, TreeNode<ComparisonNodeData> parent, ZipEntry... entries) {
    // If nodePath contains '/', then we have a directory node
    int endIndex = nodePath.substring(0).indexOf("/");

    if (endIndex != -1) { // Directory node

      String folderName = nodePath.substring(0, endIndex);

      // Browsing children of the parent node to check if
      // the current folderNode exists, and therefore doesn't need creation
      TreeNode<ComparisonNodeData> folderNode = null;
      for (TreeNode<ComparisonNodeData> childNode : parent.getChildren()) {
        if (childNode.getData() instanceof ComparisonNodeData && childNode.getData().getName().equals(folderName)) {
          folderNode = childNode;
          break;
        }
      }

      // folderNode's corresponding TreeNode does not exist
      if (folderNode == null) {
        // New folders are created expanded so the whole tree is visible at once.
        folderNode = new DefaultTreeNode(new ComparisonNodeData(folderName, "", "Folder", "Black", false), parent);
        // expand all folders
        folderNode.setExpanded(true);
      }

      ComparisonNodeData folderData = folderNode.getData();
      if (folderData.getType().equals("Folder"))
      {
        // Recursively build the following TreeNodes
        buildTreeTableNode(entryPath, nodePath.substring(endIndex + 1), resultType, folderNode, entries);
      } else
      {
        buildTreeTableNode(entryPath, nodePath.substring(endIndex + 1), resultType, folderNode, entries);
      }

    } else { // Files on the last level

      // Leaf size text uses entry 0 alone, or "left <-> right" when two entries came back; for
      // example 2048 and 3072 bytes divide to 2.0 and 3.0 KB before SIZE_FORMATTER formats them.
      if (StringUtils.isNotBlank(nodePath) && entries != null) {
        boolean changed = !resultType.equals(ComparisonResult.ResultType.UNCHANGED);
        String colour = DARKGRAY; // default is UNCHANGED
        if (resultType.equals(ComparisonResult.ResultType.ADDED)) { // Check the proper colour for all labels
          colour = SEAGREEN;
        } else if (resultType.equals(ComparisonResult.ResultType.REMOVED)) {
          colour = SALMON;
        } else if (resultType.equals(ComparisonResult.ResultType.CHANGED)) {
          final String GOLDENROD = "#DAA520";
          colour = GOLDENROD;
        }
        // Changed leaves get a type such as "File (ADDED)"; isPackageFileSelectable searches this
        // text for the result type name.
        String type = changed ? "File (" + resultType + ")" : "File";

        if (entries.length > 1) {
          new DefaultTreeNode(new ComparisonNodeData(nodePath, ComparisonNodeData.SIZE_FORMATTER.format(entries[0].getSize() / 1024d) + " KB <-> "
              + ComparisonNodeData.SIZE_FORMATTER.format(entries[1].getSize() / 1024d) + " KB", type, colour, changed, entryPath), parent);
        } else {
          new DefaultTreeNode(new ComparisonNodeData(nodePath, ComparisonNodeData.SIZE_FORMATTER.format(entries[0].getSize() / 1024d) + " KB", type, colour, changed,
              entryPath), parent);
        }
      }
    }
  }

  public void setSelectedEntryLabel(String selectedEntryLabel) {
    this.selectedEntryLabel = selectedEntryLabel;
  }

  public String getSelectedEntryLabel() {
    return selectedEntryLabel;
  }

  public void setSelectedEntryData(String selectedEntryData) {
    this.selectedEntryData = selectedEntryData;
  }

  public String getSelectedEntryData() {
    return selectedEntryData;
  }

  /**
   * Shows one entry in a dialog. The entry is read from the left package, or from the right when
   * the left zip lacks it. An IllegalAccessException from the reader is shown as binary content,
   * and the dialog is opened by script using the widget name the component passes in its
   * attributes.
   */
  public void showContent(ActionEvent event) {

    String selectedEntryPath = (String) event.getComponent().getAttributes().get("selectedEntryPath");
    if (StringUtils.isNotBlank(selectedEntryPath)) {
      String dialogWidget = (String) event.getComponent().getAttributes().get("dialogWidget");
      try {
        try {
          setSelectedEntryLabel(selectedEntryPath);
          String packageFile = getLeftPackage().getPackageFile();
          if (!ZipArchiveFileHelper.checkEntryFromZipFile(packageFile, selectedEntryPath)) {
            packageFile = getRightPackage().getPackageFile();
          }
          setSelectedEntryData(ZipArchiveFileHelper.readEntryContent(packageFile, selectedEntryPath));
        } catch (IllegalAccessException e) {
          setSelectedEntryData("Binary File content.");
        }
        // Open Dialog
        PrimeFaces.current().executeScript("PF('" + dialogWidget + "').show();");
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        this.addErrorMessage("Packages Comparison", e);
      }
    } else {
      this.addErrorMessage("Packages Comparison", "No entry file selected to show!");
    }
  }

  public String getSelectedEntryPath() {
    return selectedEntryPath;
  }

  public void setSelectedEntryPath(String selectedEntryPath) {
    this.selectedEntryPath = selectedEntryPath;
  }

  /**
   * An entry can be copied into the project only when one side is PROJECT VERSION and the node has
   * an entry path and is not inside an embedded zip. When the left is the project version, nodes
   * whose type mentions REMOVED are excluded; when the right is, nodes mentioning ADDED are;
   * comparisons between two real packages allow nothing.
   */
  public boolean isPackageFileSelectable(ComparisonNodeData node) {
    if (node == null || StringUtils.isBlank(node.getEntryPath()) || node.isZipEmbeddedFile()) {
      return false;
    }
    if (Strings.CS.equals(getLeftPackageName(), PROJECT_VERSION) || Strings.CS.equals(getRightPackageName(), PROJECT_VERSION)) {
      // One side is project Version
      if (Strings.CS.equals(getLeftPackageName(), PROJECT_VERSION) && Strings.CS.contains(node.getType(), ComparisonResult.ResultType.REMOVED.toString())) {
        return false;
      }
      if (Strings.CS.equals(getRightPackageName(), PROJECT_VERSION) && Strings.CS.contains(node.getType(), ComparisonResult.ResultType.ADDED.toString())) {
        return false;
      }
      return true;
    }

    return false;
  }

  /**
   * Records the chosen entry and makes the package side the selected package: the right when the
   * left is PROJECT VERSION, otherwise the left. If that zip lacks the entry, or reading it fails,
   * an error is added and the JSF context is marked as failed validation.
   */
  public void onSelectPackageFile(ActionEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("onSelectPackageFile");
    }
    String selectedEntryPath = (String) event.getComponent().getAttributes().get("selectedEntryPath");
    if (StringUtils.isNotBlank(selectedEntryPath)) {
      setSelectedEntryPath(selectedEntryPath);
      // Make sure that we select the packageFile which has the entry if any
      if (Strings.CS.equals(getLeftPackageName(), PROJECT_VERSION)) {
        this.setSelectedPackage(getRightPackage());
      } else {
        this.setSelectedPackage(getLeftPackage());
      }
      try {
        if (!ZipArchiveFileHelper.checkEntryFromZipFile(getSelectedPackage().getPackageFile(), getSelectedEntryPath())) {
          this.addErrorMessage("Packages Comparison", "Selected file [" + selectedEntryPath + "] does NOT exist in package file [" + getSelectedPackage() + "].");
          FacesContext.getCurrentInstance().validationFailed();
        }
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        this.addErrorMessage("Packages Comparison", e);
        FacesContext.getCurrentInstance().validationFailed();
      }
    }
  }

  /**
   * Copies the selected entry from the selected package into the project root at the same relative
   * path, replacing an existing file. The target must resolve inside the root, and both streams
   * are closed in finally whatever happens.
   */
  public void onGetPackageFile(ActionEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("onGetPackageFile");
    }
    if (StringUtils.isNotBlank(getSelectedEntryPath()) && getSelectedPackage() != null) {
      InputStream is = null;
      OutputStream os = null;
      try {
        String projectRoot = ProjectFilesHelper.getProjectRoot(getSelectedProject());
        // The path is rebuilt from the project root freshly read for the project, not from
        // archiveRoot, with separators converted for the running platform.
        File projectFile = new File(FilenameUtils.separatorsToSystem(projectRoot + File.separator + selectedEntryPath));
        if (!isInsideDirectory(new File(FilenameUtils.separatorsToSystem(projectRoot)), projectFile)) {
          this.addErrorMessage("Packages Comparison", "File [" + selectedEntryPath + "] is outside of the project root.");
          return;
        }
        is = ZipArchiveFileHelper.readEntryFromZipFile(getSelectedPackage().getPackageFile(), getSelectedEntryPath());
        boolean alreadyExist = projectFile.exists();
        if (alreadyExist) {
          FileServices.delete(projectFile);
        }
        os = new FileOutputStream(projectFile);
        IOUtils.copy(is, os);
        this.addInfoMessage("Packages Comparison",
            "File [" + selectedEntryPath + "] was " + (alreadyExist ? "replaced" : "copied") + " in this project from package [" + getSelectedPackage() + "].");
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        this.addErrorMessage("Packages Comparison", e);
      } finally {
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(os);
      }
    } else {
      this.addErrorMessage("Packages Comparison", "No entry file selected to copy or replace!");
    }

  }

  /**
   * Reads the selected entry from both packages into leftData and rightData, with binary entries
   * replaced by a fixed text. It then runs the page's diff script, which reads those texts and the
   * context size from client fields whose ids the component passes, and opens the dialog.
   */
  public void showDifferences(ActionEvent event) {

    String selectedEntryPath = (String) event.getComponent().getAttributes().get("selectedEntryPath");
    if (StringUtils.isNotBlank(selectedEntryPath)) {
      String leftDataId = (String) event.getComponent().getAttributes().get("leftDataId");
      String rightDataId = (String) event.getComponent().getAttributes().get("rightDataId");
      String diffTextId = (String) event.getComponent().getAttributes().get("diffTextId");
      String diffOutputTextId = (String) event.getComponent().getAttributes().get("diffOutputTextId");
      String dialogWidget = (String) event.getComponent().getAttributes().get("dialogWidget");
      String contextSizeId = (String) event.getComponent().getAttributes().get("contextSizeId");
      try {
        String selectedFilename = selectedEntryPath.substring(selectedEntryPath.lastIndexOf("/") + 1);
        try {
          setLeftData(ZipArchiveFileHelper.readEntryContent(getLeftPackage().getPackageFile(), selectedEntryPath, 100));
        } catch (IllegalAccessException e) {
          setLeftData("Binary File content.");
        }

        try {
          setRightData(ZipArchiveFileHelper.readEntryContent(getRightPackage().getPackageFile(), selectedEntryPath, 100));
        } catch (IllegalAccessException e) {
          setRightData("Binary File content.");
        }

        // Titles combine the entry's file name with each package file name, escaped because they
        // sit inside single-quoted script strings; the last argument is true only for the inline
        // view.
        PrimeFaces.current().executeScript("rddifflib.createDiffTable($(PrimeFaces.escapeClientId('" + leftDataId + "')).val(), $(PrimeFaces.escapeClientId('" + rightDataId
            + "')).val(),'" + diffTextId + "', '" + diffOutputTextId + "', $(PrimeFaces.escapeClientId('" + contextSizeId + "')).val(),'" + escapeJs(selectedFilename) + " ("
            + escapeJs(getLeftPackage().getPackageFileName()) + ")','" + escapeJs(selectedFilename) + " (" + escapeJs(getRightPackage().getPackageFileName()) + ")'," + (Strings.CS.equals(getViewtype(), INLINE) ? "true"
            : "false") + ");");

        PrimeFaces.current().executeScript("PF('" + dialogWidget + "').show();");
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        this.addErrorMessage("Packages Comparison", e);
      }
    } else {
      this.addErrorMessage("Packages Comparison", "No entry file selected to show!");
    }
  }

  // Checks that a file resolves to a location below the given directory
  private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // A separator is appended before the prefix test so "/proj" does not accept "/proj2/x";
    // canonical paths also resolve ".." and links, so "/proj/../q/x" becomes "/q/x" and is
    // refused.
    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(basePrefix);
  }

  // Escapes a value placed inside a single-quoted JavaScript string
  private static String escapeJs(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again: "it's" becomes "it\'s" and "a\b" becomes "a\\b".
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
  }

  public String getLeftPackageName() {
    return leftPackageName;
  }

  public void setLeftPackageName(String leftPackageName) {
    this.leftPackageName = leftPackageName;
  }

  /**
   * On a left selector change, PROJECT VERSION clears the left package so comparePackages rebuilds
   * it, and any other label is matched by toString against the loaded packages and selected. The
   * comparison is rerun only if one was showing and the label was handled; an unmatched label
   * changes nothing.
   */
  public void onChangeLeftPackageName(AjaxBehaviorEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("onChangeLeftPackageName");
    }
    boolean comparePkgs = false;
    if (Strings.CS.equals(getLeftPackageName(), PROJECT_VERSION)) {
      comparePkgs = getComparisonRoot() != null;
      setComparisonRoot(null);
      setRightData(null);
      setLeftData(null);
      setLeftPackage(null);
      setLeftSideFileName(null);
      setLeftPackageName(PROJECT_VERSION);
    } else {
      if (CollectionUtils.isNotEmpty(getLoadedPackages())) {
        for (DeploymentPackage pkg : getLoadedPackages()) {
          if (Strings.CS.equals(pkg.toString(), getLeftPackageName())) {
            comparePkgs = getComparisonRoot() != null;
            selectLeftPackage(pkg);
            break;
          }
        }
      }
    }
    if (comparePkgs) {
      comparePackages(null);
    }
  }

  public void setLeftPackage(DeploymentPackage leftPackage) {
    this.leftPackage = leftPackage;
  }

  public DeploymentPackage getLeftPackage() {
    return leftPackage;
  }

  /**
   * Sets the left package and aims its package file at the local repository root plus its
   * toString, so the comparator and readers open the local copy. A null package clears the left
   * name and URL, and an unset right side defaults to PROJECT VERSION so one choice is enough to
   * compare.
   */
  public void selectLeftPackage(DeploymentPackage pkg) {
    if (log.isDebugEnabled()) {
      log.debug("selectLeftPackage");
    }
    setComparisonRoot(null);
    setRightData(null);
    setLeftData(null);

    setLeftPackage(pkg);
    if (getLeftPackage() != null) {
      // Ensure selectedPackages have local Build store Root
      getLeftPackage().setPackageFile(getRepositoryHandler().getLocalRepositoryRoot() + File.separator + getLeftPackage().toString());
      setLeftPackageName(getLeftPackage().toString());
      setLeftSideFileName(packageSelection(getLeftPackage()));
    } else {
      setLeftPackageName(null);
      setLeftSideFileName(null);
    }
    if (getRightPackageName() == null) {
      setRightSideFileName(null);
      setRightPackageName(PROJECT_VERSION);
    }
  }

  public String getLeftSideFileName() {
    if (log.isDebugEnabled()) {
      log.debug("getLeftSideFileName");
    }
    return leftSideFileName;
  }

  public void setLeftSideFileName(String leftSideFileName) {
    this.leftSideFileName = leftSideFileName;
  }

  public String getLeftData() {
    return leftData;
  }

  public void setLeftData(String leftData) {
    this.leftData = leftData;
  }

  public String getRightPackageName() {
    return rightPackageName;
  }

  public void setRightPackageName(String rightPackageName) {
    this.rightPackageName = rightPackageName;
  }

  /**
   * Mirror of onChangeLeftPackageName for the right selector.
   */
  public void onChangeRightPackageName(AjaxBehaviorEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("onChangeRightPackageName");
    }
    boolean comparePkgs = false;
    if (Strings.CS.equals(getRightPackageName(), PROJECT_VERSION)) {
      comparePkgs = getComparisonRoot() != null;
      setComparisonRoot(null);
      setRightData(null);
      setLeftData(null);
      setRightPackage(null);
      setRightSideFileName(null);
      setRightPackageName(PROJECT_VERSION);
    } else {
      if (CollectionUtils.isNotEmpty(getLoadedPackages())) {
        for (DeploymentPackage pkg : getLoadedPackages()) {
          if (Strings.CS.equals(pkg.toString(), getRightPackageName())) {
            comparePkgs = getComparisonRoot() != null;
            selectRightPackage(pkg);
            break;
          }
        }
      }
    }

    if (comparePkgs) {
      comparePackages(null);
    }
  }

  public void setRightPackage(DeploymentPackage rightPackage) {
    this.rightPackage = rightPackage;
  }

  public DeploymentPackage getRightPackage() {
    return rightPackage;
  }

  /**
   * Mirror of selectLeftPackage; an unset left side defaults to PROJECT VERSION.
   */
  public void selectRightPackage(DeploymentPackage pkg) {
    if (log.isDebugEnabled()) {
      log.debug("selectRightPackage");
    }
    setComparisonRoot(null);
    setLeftData(null);
    setRightData(null);

    setRightPackage(pkg);
    if (getRightPackage() != null) {
      // Ensure selectedPackages have local Build store Root
      getRightPackage().setPackageFile(getRepositoryHandler().getLocalRepositoryRoot() + File.separator + getRightPackage().toString());
      setRightPackageName(getRightPackage().toString());
      setRightSideFileName(packageSelection(getRightPackage()));
    } else {
      setRightPackageName(null);
      setRightSideFileName(null);
    }
    if (getLeftPackageName() == null) {
      setLeftSideFileName(null);
      setLeftPackageName(PROJECT_VERSION);
    }
  }

  public String getRightSideFileName() {
    if (log.isDebugEnabled()) {
      log.debug("getRightSideFileName");
    }
    return rightSideFileName;
  }

  public void setRightSideFileName(String rightSideFileName) {
    this.rightSideFileName = rightSideFileName;
  }

  public String getRightData() {
    return rightData;
  }

  public void setRightData(String rightData) {
    this.rightData = rightData;
  }

  public String getViewtype() {
    return viewtype;
  }

  public void setViewtype(String viewtype) {
    this.viewtype = viewtype;
  }

  public String getContextSize() {
    return this.contextSize;
  }

  public void setContextSize(String contextSize) {
    this.contextSize = contextSize;
  }

  /**
   * Streamer URL for a package under the application URI, with project and package names
   * URL-encoded; comparePackages only checks that it is non-empty and that the two sides differ.
   */
  private String packageSelection(DeploymentPackage pkg) {
    if (log.isDebugEnabled()) {
      log.debug("packageSelection");
    }

    return FacesUtils.getApplicationUri() + "/ws/streamer/package/" + URLEncoder.encodeQuietly(this.getSelectedProject().getName()) + "/"
        + URLEncoder.encodeQuietly(pkg.toString());
  }

  public String getArchiveRoot() {
    return archiveRoot;
  }

  public void setArchiveRoot(String archiveRoot) {
    this.archiveRoot = archiveRoot;
  }

  public boolean isFromPromotionStore() {
    return fromPromotionStore;
  }

  public void setFromPromotionStore(boolean fromBuildStore) {
    this.fromPromotionStore = fromBuildStore;
  }

  /**
   * Switches the listed store without reloading, using the lists from the last load; anything
   * other than "true", ignoring case, selects the built store. If the chosen list was never
   * loaded, the cache becomes null and the next read reloads both.
   */
  public void onChangePkgsSource(ValueChangeEvent event) {
    if (selectedProject != null && event.getNewValue() != null) {
      this.setFromPromotionStore(Boolean.parseBoolean(event.getNewValue().toString()));
      if (isFromPromotionStore()) {
        loadedPackages = promotedPackages;
      } else {
        loadedPackages = builtPackages;
      }
    }
  }

  /**
   * A refresh clears the package cache and all comparison state; a null event does nothing.
   */
  public void onRefreshPkgs(ActionEvent event) {
    if (event != null) {
      this.setLoadedPackages(null);
      clearComparison(event);
    }
  }
  
  /**
   * Works on a copy of the cached names, so filtering for one query never shrinks the cache; an
   * empty query returns them all.
   */
  public List<String> completeTargetType(String query) {
    if (log.isDebugEnabled()) {
      log.debug("completeEnvType -> query: " + query);
    }
    List<String> envTypes = new ArrayList<String>(this.getAllEnvironmentTypes());

    if (!StringUtils.isEmpty(query)) {
      CollectionUtils.filter(envTypes, new StartWithPredicate(query));
    }

    return envTypes;
  }

  public List<String> getAllEnvironmentTypes() {
    if (log.isDebugEnabled()) {
      log.debug("getAllEnvironmentTypes");
    }
    // Loaded once per view from the security service and never refreshed.
    if (environmentTypes == null) {
      environmentTypes = new ArrayList<>();
      
      for (EnvType envType : getSecurityService().findAllEnvTypes(true)) {
        environmentTypes.add(envType.getName());
      }
      
    }
    return environmentTypes;
  }  

  /**
   * Requests promotion of the selected package by name through the job service and shows the
   * returned messages; exceptions, including a missing selection, become an error message.
   */
  public void promotePropertyActionListener(ActionEvent event) {
    if (log.isDebugEnabled()) {
      log.debug("in promotePropertyActionListener");
    }

    try {
      this.convertMessages(
          this.getJobService().requestPackagePromotion(this.getSelectedProject().getName(), getSelectedPackage().getPackagename()));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      this.addErrorMessage("Promotion Failed", "ERROR: " + e.getMessage());
    }
  }

  /**
   * Without a repository handler, promotion and deletion are both reported as unavailable.
   */
  public boolean canPluginPromotePackage() {
    if (getRepositoryHandler() != null) {
      return getRepositoryHandler().canPromoteArchive();
    }
    return false;
  }

  public boolean canDeletePackage() {
    if (getRepositoryHandler() != null) {
      return getRepositoryHandler().canDeleteArchive();
    }
    return false;
  }
  
  /**
   * Streams the selected package from the local repository root, named by its toString, as a
   * generic binary download; with no selection it returns null, and an open failure is shown as an
   * error with a null result.
   */
  public StreamedContent getDownloadedPackage() {
    try {
      if (getSelectedPackage() == null) return null;
      
      InputStream is = new FileInputStream(getRepositoryHandler().getLocalRepositoryRoot() + File.separator + getSelectedPackage().toString()); 
      return DefaultStreamedContent.builder()
                                   .contentType("application/octet-stream")
                                   .name(getSelectedPackage().toString())
                                   .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> is)
                                   .build();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      this.addErrorMessage("Download Package", "ERROR: " + e.getMessage());
      return null;
    }
  }
}
