/*
 * Backs the admin pages that list, create, edit and delete custom orchestration tasks, edit each
 * task's parameters and manage the task library jar files. Tasks live in the registry list
 * returned by getTasksMeta(). create, update and delete change that list in memory, then write the
 * whole registry back with Tasks.saveCustomTaskRegistry. Parameter edits go through separate
 * scalar form fields and are copied into Parameter objects only by the add and save listeners. A
 * category tree is built lazily from the registry and cached in root until delete clears it.
 * Uploaded jars are written into the lib folder under the MV_HOME system property.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.task.Libraries;
import com.jalvilia.rapiddeploy.domain.task.Library;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Parameters;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.TasksLazyDataModel;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.application.NavigationHandler;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.validator.ValidatorException;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.NodeUnselectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Registered as viewTasksAdminBean in the "view" scope; the target-class proxy lets longer-lived
 * beans hold a reference that resolves to the current view's instance.
 */
@Component(value = "viewTasksAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ViewTasksAdminBean extends AbstractCrudBackingBean<Task, Task> {

    private static final long serialVersionUID = -7725245339798028197L;
    /**
     * A single outcome that getEditActionForward and getAddActionForward both return.
     */
    private static final String SUCCESS_ACTION_FORWARD = "/secured/administration/task/view-tasks";
    private static final Log log = LogFactory.getLog(ViewTasksAdminBean.class);


    /**
     * Starts as an empty Libraries, so getLibraries() still returns an object when loading in the
     * constructor throws IOException.
     */
    private Libraries libraries = new Libraries();
    /**
     * Keeps category names distinct and in String.compareTo order, where uppercase comes before
     * lowercase, so "CUSTOM" sorts ahead of "build". Each name gets one tree branch.
     */
    private final Set<String> categories = new TreeSet<>(new Comparator<>()
    {
        @Override
        public int compare(String o1, String o2) {
            return o1.compareTo(o2);
        }
    });
    /**
     * Cached tree returned by getRoot; null means it must be rebuilt, which delete forces.
     */
    private TreeNode<?> root;
    private TreeNode<?> selectedNode;
    private String selectedHelpText;

    /**
     * The selectedParameter* fields are the form's working copy of one parameter. They are filled
     * by setSelectedParameter and written back only by addTaskParameterActionListener or
     * saveTaskParameterActionListener.
     */
    private AbstractBackingBean.MODE selectedParameterPageMode;
    private String selectedParameterName;
    private String selectedParameterType;
    private String selectedParameterDefaultValue;
    private boolean selectedParameterOptional;
    private String selectedParameterToolTipText;


    private UploadedFile uploadedFile;
    private Library selectedLibrary;

    /**
     * Each of these models is replaced with a new one whenever its source list changes, rather
     * than being updated in place.
     */
    private LazyDataModel<Parameter> selectedTaskParametersLazyModel;
    private LazyDataModel<Library> librariesLazyModel;
    private LazyDataModel<Class<?>> selectedLibraryClassNamesLazyModel;

    /**
     * Every lazy model starts empty so a page never reads null, even if loading the libraries
     * fails.
     */
    public ViewTasksAdminBean() {
        super();

        setLazyPropertyModel(new TasksLazyDataModel("view-tasks-admin-tasks"));
        setSelectedTaskParametersLazyModel(new ArrayListLazyDataModel<>("view-tasks-admin-task-parameters"));
        setLibrariesLazyModel(new ArrayListLazyDataModel<Library>("view-tasks-admin-libraries"));
        setSelectedLibraryClassNamesLazyModel(new ArrayListLazyDataModel<Class<?>>("view-tasks-admin-libraries-class-names"));


        try {
            setLibraries( Libraries.getLibraries());
            // When the loaded Libraries or its list is null, the empty libraries model set above
            // stays in place.
            if(nonNull(getLibraries()) && nonNull(getLibraries().getLibrary()))
            {
                setLibrariesLazyModel(
                        new ArrayListLazyDataModel<>("view-tasks-admin-libraries", getLibraries().getLibrary()));
            }
        } catch (IOException e) {
            // The error is only logged, so the bean is still built, with no libraries listed.
            log.error(e.getMessage(), e);
        }

    }

    /**
     * Picks the task to show. An id is looked up only when no "currentRequest" is on the session;
     * when one is there, the session branch wins. In create mode, the task then gets the CUSTOM
     * category.
     */
    @Override
    protected void init(){

        log.debug("init");
        reset();

        if (nonNull(this.selectedPropertyId)
            && isNull(getSessionMap().get("currentRequest")))
        {
            // Linear search by exact default name, stopping at the first match; with no match the
            // selection is left as it was.
            for(Task task : getTasksMeta().getTask())
            {
                if(task.getDefaultName().equals(selectedPropertyId))
                {
                    setSelectedProperty(task);
                    break;
                }
            }

        }else if (nonNull(getSessionMap().get("currentRequest"))){
            // Taken when create or update has put the task under "currentRequest" through
            // putSelectedPropertyOnSession.
            getRequiredObjectsFromSessionAndClear();
        }

        if (this.isCreateMode()){
            if(isNull(getSelectedTask()))
                setSelectedTask(new Task());

            // Tasks made on this page are always CUSTOM, which isSelectedCustomTask and the tree's
            // CUSTOM branch depend on.
            getSelectedTask().setCategory("CUSTOM");
        }

    }

    /**
     * Formats the help text, appends the task, saves the whole registry, then puts the task on the
     * session. The task is appended before saving, so if the save throws, the in-memory list still
     * holds it. The method then shows an error and returns false.
     */
    @Override
    public boolean create(){
        log.debug("create");
        boolean retVal = false;
        try {
            Task selectedTask = getSelectedTask();
            // Must run before the save so the stored help text carries the <p/> markers that
            // setSelectedHelpText strips again.
            doFormatOnHelpText(selectedTask);
            getTasksMeta().getTask().add(selectedTask);
            log.debug("Task ["+getSelectedTask().getDefaultName() +"] was added.");
            Tasks.saveCustomTaskRegistry(getTasksMeta());
            log.debug("Task list was saved.");
            putSelectedPropertyOnSession();
            retVal = true;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Error creating Orchestration Task", e.getMessage());

        }
        return retVal;
    }

    /**
     * Finds the registry entry by default name and copies classname, category, help text and
     * parameters onto it. The name itself is the key and is not copied. When nothing matches, no
     * entry changes, yet the registry is still saved and true is returned.
     */
    @Override
    public boolean update(){
        log.debug("update");
        boolean retVal = false;
        try {
            Task selectedTask = getSelectedTask();
            doFormatOnHelpText(selectedTask);
            for (Task task : getTasksMeta().getTask())
            {
                if(task.getDefaultName().equals(selectedTask.getDefaultName()))
                {
                    task.setClassname(selectedTask.getClassname());
                    task.setCategory(selectedTask.getCategory());
                    task.setHelpText(selectedTask.getHelpText());
                    task.setParameters(selectedTask.getParameters());

                    log.debug("Task [" + selectedTask.getDefaultName() +"] was updated.");
                    break;
                }
            }

            Tasks.saveCustomTaskRegistry(getTasksMeta());
            log.debug("Task list was saved.");
            putSelectedPropertyOnSession();
            retVal =true;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Error saving Orchestration Task", e.getMessage());

        }
        return retVal;
    }

    /**
     * Removes every entry with the selected default name, since the loop does not break, so
     * duplicates all go. It then saves and swaps in a plain list model over the registry. Only
     * IOException is caught, so other exceptions reach the caller.
     */
    @Override
    public boolean delete(){

        try {
            Iterator<Task> itr = getTasksMeta().getTask().iterator();

            while (itr.hasNext())
            {
                Task task = itr.next();
                if(task.getDefaultName().equals(getSelectedTask().getDefaultName())) {
                    itr.remove();
                    log.debug("Task ["+ getSelectedTask().getDefaultName() +"] was removed from list.");
                    // Clears the cached tree so the next getRoot rebuilds it without the removed
                    // task and with fresh indexes.
                    root =null;
                }
            }

            Tasks.saveCustomTaskRegistry(getTasksMeta());
            setLazyPropertyModel(
                    new ArrayListLazyDataModel<>("view-tasks-admin-tasks", getTasksMeta().getTask()));

            log.debug("Task list was saved.");
            return true;

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Error deleting Orchestration Task", e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing but log; init still calls it first.
     */
    @Override
    public void reset(){
        log.debug("reset");
    }

    @Override
    public Task setAdditionalObjectParams(Task selectedProperty, boolean restoredFromSession) {
        log.debug("setAdditionalObjectParams");
        if(nonNull(selectedProperty)) {
            if (!restoredFromSession){
                log.debug("Selected Task was cloned.");
                Task clonedTask = (Task) selectedProperty.clone();
                setSelectedHelpText(clonedTask.getHelpText());
                setSelectedTaskParametersLazyModel((clonedTask));
                return clonedTask;
            }else{
                setSelectedHelpText(selectedProperty.getHelpText());
                setSelectedTaskParametersLazyModel((selectedProperty));
                return selectedProperty;
            }
        }

        return new Task();
    }

    @Override
    public String redirectToDetailForm() {
        log.debug("redirectToDetailForm");

        StringBuilder redirect = new StringBuilder("/secured/administration/task/taskDetail?faces-redirect=true");
        this.addRequiredObjectsToSession();

        if (nonNull(getSelectedProperty()) && nonNull(getSelectedProperty().getDefaultName())) {
            redirect
                    .append("&id=")
                    .append(URLEncoder.encodeQuietly(getSelectedProperty().getDefaultName()));
        }
        redirect
                .append("&pageMode=")
                .append(pageMode);
        return redirect.toString();
    }

    @Override
    public void setTitle() {

    }

    /**
     * Fixed text, whatever the page mode.
     */
    @Override
    public String getTitle() {
        return "Add Task";
    }

    @Override
    protected String getEditActionForward() {
        return SUCCESS_ACTION_FORWARD;
    }

    @Override
    protected String getAddActionForward() {
        return SUCCESS_ACTION_FORWARD;
    }
    @SuppressWarnings("unused")
    private void putSelectedPropertyOnSession(){
        // add to session
        getSessionMap().put("currentRequest", getSelectedTask());
    }

    @SuppressWarnings("unused")
    public boolean isSelectedCustomTask() {
        if (isNull(getSelectedTask()) || isNull(getSelectedTask().getCategory()))
            return false;
        else if(getSelectedTask().getCategory().equals("CUSTOM"))
            return true;
        else
            return false;
    }

    /**
     * Aliases the inherited selected property, so both names point to the same task.
     */
    public Task getSelectedTask(){

        return getSelectedProperty();
    }

    public void setSelectedTask(Task task){
        setSelectedProperty(task);
    }

    /**
     * Builds the parameter model from the task's list, or an empty model when the Parameters or
     * its list is null. The task itself must not be null.
     */
    public void setSelectedTaskParametersLazyModel(Task selectedTask)
    {
        if (nonNull(selectedTask.getParameters()) && nonNull(selectedTask.getParameters().getParameter()))
        {
            setSelectedTaskParametersLazyModel(
                new ArrayListLazyDataModel<>(
                    "view-tasks-admin-task-parameters", selectedTask.getParameters().getParameter()));
        }
        else
        {
            setSelectedTaskParametersLazyModel(
                    new ArrayListLazyDataModel<>("view-tasks-admin-task-parameters"));
        }
    }
    public void setSelectedTaskParametersLazyModel(LazyDataModel<Parameter> selectedTaskParametersLazyModel) {
        this.selectedTaskParametersLazyModel = selectedTaskParametersLazyModel;
    }

    public LazyDataModel<Parameter> getSelectedTaskParametersLazyModel() {
        return selectedTaskParametersLazyModel;
    }

    @SuppressWarnings("unused")
    private Set<String> getCategories() {
        return categories;
    }

    @SuppressWarnings("unused")
    public void onNodeSelect(NodeSelectEvent event){
        log.debug("onNodeSelect");

        if (event.getTreeNode().getData() instanceof Map.Entry<?, ?>)
        {
            Map.Entry<?, ?> taskEntry = (Map.Entry<?, ?>) event.getTreeNode().getData();
            if (taskEntry.getValue() instanceof Integer)
            {
                Integer taskIndex = (Integer) taskEntry.getValue();
                setSelectedTask(getTasksMeta().getTask().get(taskIndex));
            }

            log.debug("Selected Task: "+getSelectedTask().getDefaultName());
        }
    }

    @SuppressWarnings("unused")
    public void onNodeUnselect(NodeUnselectEvent event){

        log.debug("onNodeUnselect");
        setSelectedTask(null);
    }

    /**
     * Adds one category node under the parent, then a task node for each registry task whose
     * category equals it. With tasks [A:build, B:CUSTOM, C:build], the "build" node gets A with
     * index 0 and C with index 2. A null category name falls back to the parent's data as a
     * string.
     */
    private void createChildTreeNodes(TreeNode<?> parentNode, String parentCategory){
        if(isNull(parentCategory))
        {
            parentCategory = parentNode.getData().toString();
        }

        TreeNode<?> categoryNode  = new DefaultTreeNode("String", parentCategory, parentNode);
        for (int index = 0; index < getTasksMeta().getTask().size(); index++) {
            Task task = getTasksMeta().getTask().get(index);
            if (task.getCategory().equals(parentCategory))
            {
                log.debug("    Found child node: " + task.getDefaultName());
                createNode(categoryNode, task.getDefaultName(), index);
            }
        }
    }

    /**
     * Data is a SimpleEntry of task name to registry index, the shape onNodeSelect expects.
     */
    private TreeNode<?> createNode(TreeNode<?> parentNode, String taskName, Integer taskIndex){
        TreeNode<?> newNode = new DefaultTreeNode("Task", new AbstractMap.SimpleEntry<>(taskName,taskIndex),parentNode);
        log.debug("Created Task Node: Entry Key: "+taskName +" Entry Value: "+taskIndex);
        return newNode;
    }

    /**
     * The root node has type "Categories" and null data, with one child node for each collected
     * category. getCategories() returns the final field, so a root is always built.
     */
    private TreeNode<?> buildInitialTreeNode(){
        log.debug("buildInitialTreeNode");

        TreeNode<?> categoryNode = null;
        if(nonNull(getCategories()))
        {
            categoryNode = new DefaultTreeNode("Categories", null);
            log.debug("Create root node for categories: " + categoryNode.getData());
            for (String node: getCategories())
                createChildTreeNodes(categoryNode, node);
        }

        return categoryNode;
    }

    @SuppressWarnings("unused")
    public TreeNode<?> getRoot(){
        log.debug("getRoot");

        if(isNull(root))
        {
            getCategories().clear();
            for (Task task : getTasksMeta().getTask())
            {
                getCategories().add(task.getCategory());
            }

            getCategories().add("CUSTOM");
            root = buildInitialTreeNode();
        }

        log.debug("getRoot: "+root.getData());
        return root;
    }

    @SuppressWarnings("unused")
    public TreeNode<?> getSelectedNode() {
        log.debug("getSelectedNode");
        return selectedNode;
    }
    @SuppressWarnings("unused")
    public void setSelectedNode(TreeNode<?> selectedNode) {
        log.debug("setSelectedNode");
        this.selectedNode = selectedNode;
    }

    @SuppressWarnings("unused")
    public String getSelectedHelpText() {

        return selectedHelpText;
    }

    /**
     * Strips the <p/> markers that doFormatOnHelpText adds, so a stored "a\n<p/>b" is edited as
     * "a\nb".
     */
    public void setSelectedHelpText(String selectedHelpText) {
        if (nonNull(selectedHelpText) && selectedHelpText.contains("<p/>"))
            this.selectedHelpText = selectedHelpText.replaceAll("<p/>", "");
        else
            this.selectedHelpText = selectedHelpText;

    }
    /**
     * Inverse of setSelectedHelpText: puts <p/> after every newline, so "a\nb" is stored as
     * "a\n<p/>b". It reads the form field, not the task's own text; when the field is null, the
     * task's help text is left as it was.
     */
    private void doFormatOnHelpText(Task selectedTask)
    {
        if(nonNull(selectedHelpText))
            selectedTask.setHelpText(selectedHelpText.replaceAll("\n", "\n<p/>"));

    }

    /**
     * Copies a parameter into the form fields. Its optional string counts as true only when it
     * equals "true" ignoring case, so "TRUE" gives true and "yes" or null give false. A null
     * parameter blanks every field for a new entry.
     */
    public void setSelectedParameter (Parameter selectedParameter){
        log.debug("in setSelectedParameter");

        if(nonNull(selectedParameter))
        {
            log.debug("SelectedParameter: "+ selectedParameter.toString());
            setSelectedParameterName(selectedParameter.getName());
            setSelectedParameterType(selectedParameter.getType());
            setSelectedParameterDefaultValue(selectedParameter.getDefaultValue());
            setSelectedParameterOptional(Boolean.TRUE.toString().equalsIgnoreCase(selectedParameter.getOptional()));
            setSelectedParameterToolTipText(selectedParameter.getToolTipText());
        }
        else
        {
            log.debug("SelectedParameter: null");
            setSelectedParameterName("");
            setSelectedParameterType("");
            setSelectedParameterDefaultValue("");
            setSelectedParameterOptional(false);
            setSelectedParameterToolTipText("");
        }

    }

    public AbstractBackingBean.MODE getSelectedParameterPageMode() {
        return selectedParameterPageMode;
    }

    public void setSelectedParameterPageMode(AbstractBackingBean.MODE selectedParameterPageMode) {
        this.selectedParameterPageMode = selectedParameterPageMode;
    }

    public boolean isSelectedParameterViewMode() {
        // With a null mode, this and the edit and create checks all return false.
        return nonNull(selectedParameterPageMode) && AbstractBackingBean.MODE.VIEW.compareTo(selectedParameterPageMode) == 0;
    }

    public boolean isSelectedParameterEditMode() {
        return nonNull(selectedParameterPageMode) && AbstractBackingBean.MODE.EDIT.compareTo(selectedParameterPageMode) == 0;
    }

    public boolean isSelectedParameterCreateMode() {
        return nonNull(selectedParameterPageMode) && AbstractBackingBean.MODE.CREATE.compareTo(selectedParameterPageMode) == 0;
    }

    public String getSelectedParameterName() {
        return selectedParameterName;
    }

    public void setSelectedParameterName(String selectedParameterName) {
        this.selectedParameterName = selectedParameterName;
    }

    public String getSelectedParameterType() {
        return selectedParameterType;
    }

    public void setSelectedParameterType(String selectedParameterType) {
        this.selectedParameterType = selectedParameterType;
    }

    public String getSelectedParameterDefaultValue() {
        return selectedParameterDefaultValue;
    }

    public void setSelectedParameterDefaultValue(String selectedParameterDefaultValue) {
        this.selectedParameterDefaultValue = selectedParameterDefaultValue;
    }

    public boolean isSelectedParameterOptional() {
        return selectedParameterOptional;
    }

    public void setSelectedParameterOptional(boolean selectedParameterOptional) {
        this.selectedParameterOptional = selectedParameterOptional;
    }

    public String getSelectedParameterToolTipText() {
        return selectedParameterToolTipText;
    }

    public void setSelectedParameterToolTipText(String selectedParameterToolTipText) {
        this.selectedParameterToolTipText = selectedParameterToolTipText;
    }

    public Libraries getLibraries() {
        return libraries;
    }

    public void setLibraries(Libraries libraries) {
        this.libraries = libraries;
    }

    @SuppressWarnings({"unused", "MissingTypedDiamond"})
    public Library getSelectedLibrary() {
        return selectedLibrary;
    }



    /**
     * Rebuilds the class model from the library's classes when it has class names; a null library
     * or null class names give an empty model.
     */
    public void setSelectedLibrary(Library selectedLibrary) {
        this.selectedLibrary = selectedLibrary;
        log.debug("Selected Library:"+ selectedLibrary);
        if ( nonNull(selectedLibrary) && nonNull(selectedLibrary.getClassNames()))
        {
            setSelectedLibraryClassNamesLazyModel(
                new ArrayListLazyDataModel<>(
                    "view-tasks-admin-libraries-class-names", selectedLibrary.getClasses()));
        }
        else
        {
            setSelectedLibraryClassNamesLazyModel(new ArrayListLazyDataModel<Class<?>>("view-tasks-admin-libraries-class-names"));
        }
    }

    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }

    @SuppressWarnings("unused")
    public void setUploadedFile(UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    @SuppressWarnings("unused")
    public void upload(){
        log.debug("upload");
        if(nonNull(getUploadedFile()) && !StringUtils.isBlank(getUploadedFile().getFileName()) && getUploadedFile().getSize() != 0)
        {
            // Keeps only the last path segment after trimming, so "dir/tasks.jar" becomes
            // "tasks.jar" and the file cannot be placed outside the lib folder by its name.
            String  fileName = new File(getUploadedFile().getFileName().trim()).getName();
            String fileExtension = FilenameUtils.getExtension(fileName);

            // matches needs the whole extension to be "jar" in any case: "Tasks.JAR" passes, while
            // "tasks.zip" or a name with no extension (an empty extension) fail.
            if(!fileExtension.matches("(?i)(jar)"))
            {
                addErrorMessage("Library Upload:", "Library extension is not supported.");
                return;
            }
            if(isNull(System.getProperty("MV_HOME")))
            {
                addErrorMessage("Library Upload:", "MV_HOME property is not set.");
                return;
            }
            File libDir = new File( System.getProperty("MV_HOME") + File.separator + "lib");

            if (!libDir.exists())
            {
               addErrorMessage("Library Upload:", "Library directory ["+libDir+"] does not exist.");
                return;
            }
            if(!libDir.canRead() || !libDir.canWrite())
            {
                addErrorMessage("Library Upload:", "Library directory ["+libDir+"] does not have read/write permissions.");
                return;
            }

            // Compares names ignoring case, so "Tasks.jar" blocks a later "tasks.jar".
            for(Library library: getLibraries().getLibrary())
            {
                if(Strings.CI.equals(library.getFileName(),fileName))
                {
                    addErrorMessage("Library Upload:", "Library file already exist.");
                    return;
                }
            }

            File libFile = new File(libDir.getAbsolutePath() + File.separator + fileName );
            try
            {
                FileServices.writeStreamToFile(libFile, getUploadedFile().getInputStream());
                // The file is checked only after it is written; one that is not a task jar is
                // removed again, so the lib folder keeps only accepted jars.
                if(RapidDeployFileServices.isTaskJarFile(libFile))
                {
                    getLibraries().addLibrary(libFile);
                    addInfoMessage("Library Uploaded: ", uploadedFile.getFileName());
                }
                else
                {
                    libFile.delete();
                    addErrorMessage("Library Upload:", "Invalid library file format.");
                }
            }catch (IOException e){
                log.error(e.getMessage(), e);
                addErrorMessage("Library Upload:", "IO Error: "+e.getMessage());

            }finally {
                // Runs whether the write worked or not, so the upload's copy is always discarded
                // once this stage is reached.
                try {
                    getUploadedFile().delete();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        else
        {
            addErrorMessage("Library Upload:", "Uploaded file is empty!!");

        }
    }


    /**
     * Tries to remove the selected library and reports its true or false result, or any exception,
     * as a message. The selection is cleared on every path before moving to the delete action
     * forward.
     */
    public void deleteLibraryFileActionListener(ActionEvent event){


        log.debug("in deleteLibraryActionListener");
        if (nonNull(selectedLibrary))
        {
            try {
                if (getLibraries().removeLibrary(selectedLibrary)) {
                    addInfoMessage("Success", "The library: " + selectedLibrary.getFileName() + " was deleted.");
                } else {
                    addErrorMessage("Failed", "The library: " + selectedLibrary.getFileName() + " could not be deleted.");
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Failed", e.getMessage());
            }

        }
        else
        {
            addErrorMessage("Failed","There is no selected Library.");
        }
        this.setSelectedLibrary(null);

        // Navigate programmatically to the delete action forward
        FacesContext context = FacesContext.getCurrentInstance();
        NavigationHandler nav = context.getApplication().getNavigationHandler();
        nav.handleNavigation(context, null, this.getDeleteActionForward());
    }

    /**
     * Requires a non-blank name that no registry task already has. Blankness is tested on the
     * trimmed text, but uniqueness uses the raw value and a case-sensitive equals, so "deploy " is
     * not a duplicate of "deploy".
     */
    public void validateDefaultName(FacesContext context, UIComponent component,
                                    Object value) throws ValidatorException {
        log.debug("validateDefaultName");

        if(isNull(value) || value.toString().trim().isEmpty())
            throw new ValidatorException(
                    new FacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "",
                            "Default Name is required!"));

        // Let's see if the name is already taken
        for(Task task : getTasksMeta().getTask())
        {
            if(task.getDefaultName().equals(value))
            {

                throw new ValidatorException(
                        new FacesMessage(
                                FacesMessage.SEVERITY_ERROR,
                                "",
                                "Default Name already exists!"));
            }
        }
    }

    /**
     * Accepts a class name only when a library that is not the orchestration library lists it
     * among its class names. With no libraries, every value fails.
     */
    public void validateClassname(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        log.debug("validateClassname");

        if(isNull(value) || value.toString().trim().isEmpty())
            throw new ValidatorException(
                    new FacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "",
                            "Class Name is required!"));

        // Let's see if class is already in a library file
        for(Library library: getLibraries().getLibrary())
        {
            if(!library.isRapidDeployOrchetrationLibrary() && library.getClassNames().contains(value))
                return; // we found the class name of the tasks is valid

        }

        // we could not find the classname on the libraries
        throw new ValidatorException(
                new FacesMessage(
                        FacesMessage.SEVERITY_ERROR,
                        "",
                        "Custom Task Class not found on libraries repository!"));
    }

    /**
     * Clears the selection so the next page starts from no task.
     */
    public void onAddTaskActionListener(ActionEvent event){
        log.debug("onAddTaskActionListener");
        setSelectedTask(null);

    }


    /**
     * Blanks the parameter form fields for a new entry.
     */
    public void onAddTaskParameterActionListener(ActionEvent event){
        log.debug("onAddTaskParameterActionListener");
        setSelectedParameter(null);

    }

    /**
     * Requires a non-blank name not already used by a parameter of the selected task; with no
     * Parameters yet, any non-blank name passes. The selected task must not be null.
     */
    public void validateSelectedParameterName(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        log.debug("validateSelectedParameterName");

        if(isNull(value) || value.toString().trim().isEmpty())
            throw new ValidatorException(
                    new FacesMessage(
                            FacesMessage.SEVERITY_ERROR,
                            "",
                            "Parameter Name is required!"));

        // Let's see if the param is already taken
        if(nonNull(getSelectedTask().getParameters()))
        {
            for(Parameter param : getSelectedTask().getParameters().getParameter())
            {
                if(param.getName().equals(value))
                {

                    throw new ValidatorException(
                            new FacesMessage(
                                    FacesMessage.SEVERITY_ERROR,
                                    "",
                                    "Parameter Name already exists!"));
                }
            }
        }
    }

    /**
     * Creates the task's Parameters on first use, then appends a parameter built from the form.
     * Optional is stored as "true" or "false", which setSelectedParameter reads back. The model is
     * rebuilt over the updated list.
     */
    public void addTaskParameterActionListener(ActionEvent event) {
        log.debug("addTaskParameterActionListener");

        if(isNull(getSelectedTask().getParameters()))
            getSelectedTask().setParameters(new Parameters());

        Parameter newParameter = new Parameter();
        newParameter.setName(getSelectedParameterName());
        newParameter.setType(getSelectedParameterType());
        newParameter.setDefaultValue(getSelectedParameterDefaultValue());
        newParameter.setOptional(String.valueOf(isSelectedParameterOptional()));
        newParameter.setToolTipText(getSelectedParameterToolTipText());

        getSelectedTask().getParameters().getParameter().add(newParameter);
        setSelectedTaskParametersLazyModel(
            new ArrayListLazyDataModel<>(
                "view-tasks-admin-task-parameters",
                getSelectedTask().getParameters().getParameter()));

        log.debug("Parameter [" + newParameter.getName()+" was added.]");
    }

    /**
     * The name is the lookup key and cannot be changed here. Only the first parameter with that
     * name is updated; with no match, nothing changes.
     */
    public void saveTaskParameterActionListener(ActionEvent event)
    {
        log.debug("saveTaskParameterActionListener");
        for (Parameter param  : getSelectedTask().getParameters().getParameter())
        {
            if(param.getName().equals(getSelectedParameterName()))
            {
                param.setType(getSelectedParameterType());
                param.setDefaultValue(getSelectedParameterDefaultValue());
                param.setOptional(String.valueOf(isSelectedParameterOptional()));
                param.setToolTipText(getSelectedParameterToolTipText());

                log.debug("Parameter [" + param.getName()+"] was updated.");
                break;
            }
        }
    }

    /**
     * Removes only the first parameter with the form's name, then rebuilds the model; with no
     * match, the list is unchanged.
     */
    public void deleteTaskParameterActionListener(ActionEvent event){
        log.debug("deleteTaskParameterActionListener");

        Iterator<Parameter> itr = getSelectedTask().getParameters().getParameter().iterator();

        while (itr.hasNext())
        {
            Parameter param = itr.next();
            if(param.getName().equals(getSelectedParameterName())) {

                itr.remove();
                log.debug("Parameter ["+ param.getName() +"] was removed from list.");
                break;
            }
        }

        setSelectedTaskParametersLazyModel(
                new ArrayListLazyDataModel<>(
                        "view-tasks-admin-task-parameters",
                        getSelectedTask().getParameters().getParameter()));
    }


    @Override
    public String getSelectedPropertyType() {
        return "Task";
    }

    @Override
    public String getSelectedPropertyKey() {

        if(nonNull(getSelectedProperty()))
            return String.valueOf(getSelectedProperty().getDefaultName());
        else
            return null;
    }

    public void setLibrariesLazyModel(LazyDataModel<Library> librariesLazyModel) {
        this.librariesLazyModel = librariesLazyModel;
    }

    public LazyDataModel<Library> getLibrariesLazyModel() {
        return librariesLazyModel;
    }

    public void setSelectedLibraryClassNamesLazyModel(LazyDataModel<Class<?>> selectedLibraryClassNamesLazyModel) {
        this.selectedLibraryClassNamesLazyModel = selectedLibraryClassNamesLazyModel;
    }

    public LazyDataModel<Class<?>> getSelectedLibraryClassNamesLazyModel() {
        return selectedLibraryClassNamesLazyModel;
    }
}
