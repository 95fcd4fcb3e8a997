package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.NodeUnselectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * <p>
 * The backing bean used for selecting tasks from a category tree. This class
 * will be used as a view-scoped Spring aware managed bean in Spring container.
 * </p>
 * 
 */
@Component("selectTaskBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SelectTaskBean extends AbstractBackingBean {

	/**
	 * <p>
	 * Represents Serial Version ID for <code>SelectTaskBean</code> class
	 * for serialization purposes.
	 * </p>
	 */
	private static final long serialVersionUID = 8510236325390175646L;

	/**
	 * <p>
	 * Represents Log for <code>SelectTaskBean</code> class for debug and
	 * error purposes.
	 * </p>
	 */
	private static final Log log = LogFactory.getLog(SelectTaskBean.class);

	/**
	 * Class member variables
	 */
	private String filterValue;
	private TreeNode<?> root;
	private TreeNode<?> selectedNode;
	private Task selectedTask;
	private final ArrayList<String> categories = new ArrayList<String>();

	/**
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean#init()
	 */
	@Override
	protected void init() {
		// The page mode arrives as a request parameter; MODE.valueOf throws
		// IllegalArgumentException for a name that is not a MODE constant.
		final String pageMode = FacesContext.getCurrentInstance()
				.getExternalContext().getRequestParameterMap().get("pageMode");
		if (StringUtils.isNotBlank(pageMode)) {
			this.setPageMode(AbstractBackingBean.MODE.valueOf(pageMode));
		}
		// Create the list of categories (except REQUIRED) in alpha order.
		for (Task task : this.getTasksMeta().getTask()) {
			// The REQUIRED check ignores case, but the duplicate check is case-sensitive, so
			// "Deploy" and "deploy" become two categories.
			if (!task.getCategory().equalsIgnoreCase("REQUIRED")
					&& !this.categories.contains(task.getCategory())) {
				this.categories.add(task.getCategory());
			}
		}
		// The fields are kept across requests in view scope, but init() is expected to run once
		// per bean; a second run would not add duplicates, thanks to the contains check.
		Collections.sort(this.categories);
	}

	/**
	 * <p>
	 * Called when user clicks on the selected node in the tree.
	 * </p>
	 * @param event
	 *            <code>NodeSelectEvent</code> instance.
	 */
	public void onNodeSelect(NodeSelectEvent event) {
		if ((event != null) && (event.getTreeNode() != null)
				&& (event.getTreeNode().getData() != null)
				&& (event.getTreeNode().getData() instanceof Map.Entry)) {
			final Map.Entry<?, ?> taskEntry = (Map.Entry<?, ?>) event
					.getTreeNode().getData();
			// The entry value is the task's index in getAvailableTasks(), set when the tree was
			// built; a node without an Integer keeps the previous selection.
			if (taskEntry.getValue() instanceof Integer) {
				final Integer taskIndex = (Integer) taskEntry.getValue();
				this.selectedTask = this.getAvailableTasks().get(taskIndex);
			}
			if (log.isDebugEnabled()) {
				// If no task was ever selected, selectedTask is null here and this debug line
				// throws.
				log.debug("onNodeSelect - Selected Task: "
						+ this.selectedTask.getDefaultName());
			}
		} else {
			this.selectedTask = null;
		}
	}

	/**
	 * Called when user unselect the previously selected node.
	 * @param event
	 *            <code>NodeUnselectEvent</code>.
	 */
	public void onNodeUnselect(NodeUnselectEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onNodeUnselect");
		}
		this.selectedTask = null;
	}

	/**
	 * <p>
	 * This method will build the tree nodes
	 * @param parentNode
	 *            the parent node whose child needs to be built.
	 * @param parentCategory
	 *            the parent category.
	 * @param tasks
	 *            the tasks whose tree node needs to be build.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createChildTreeNodes(final TreeNode<?> parentNode,
			String parentCategory, final List<Task> tasks) {

		if (parentCategory == null) {
			// With no category given, the parent node's data is used as the category name.
			parentCategory = new String(parentNode.getData().toString());
		}

		final List<Task> categoryTasks = new ArrayList<Task>();
		for (Task task : tasks) {
			// Category matching here is case-sensitive and exact, unlike the REQUIRED exclusion in
			// init().
			if (task.getCategory().equals(parentCategory)) {
				categoryTasks.add(task);
			}
		}

		// Categories with no matching tasks get no node, so filtering also hides empty categories.
		if (CollectionUtils.isNotEmpty(categoryTasks)) {
			final TreeNode<?> categoryNode = new DefaultTreeNode("String",
					parentCategory, parentNode);
			// Each task node holds its name and its index in the available tasks.
			for (Task task : categoryTasks) {
				new DefaultTreeNode("Task", new AbstractMap.SimpleEntry(
						task.getDefaultName(),
						this.getAvailableTasks().indexOf(task)), categoryNode);
			}
			return;
		} else {
			return;
		}
	}

	/**
	 * Method which is responsible to build the Initial Tree Node.
	 * 
	 * @return the initial built tree node.
	 */
	private TreeNode<?> buildInitialTreeNode() {
		if (log.isDebugEnabled()) {
			log.debug("buildInitialTreeNode");
		}

		List<String> nodes = this.getAvailableCategories();
		List<Task> tasks = new ArrayList<Task>();
		if (StringUtils.isNotBlank(this.getFilterValue())) {
			for (Task task : this.getAvailableTasks()) {
				// The filter is a case-insensitive substring match against the whole text form of
				// the task, not just its name.
				if (Strings.CI.contains(BeanAuditer.toText(task),
						this.getFilterValue())) {
					tasks.add(task);
				}
			}
		} else {
			tasks.addAll(this.getAvailableTasks());
		}

		TreeNode<?> categoryNode = null;
		// getAvailableCategories() returns the categories field, which is never null, so a root is
		// always built here.
		if (nodes != null) {
			// The root carries null data; the category nodes hang directly under it.
			categoryNode = new DefaultTreeNode("Categories", null);

			if (log.isDebugEnabled()) {
				log.debug("Create root node for categories: "
						+ String.valueOf(categoryNode.getData()));
			}

			for (String node : nodes) {
				this.createChildTreeNodes(categoryNode, node, tasks);
			}
		}
		return categoryNode;
	}

	/**
	 * Sets the value used to filter the tasks in the tree.
	 */
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	/**
	 * Gets the value used to filter the tasks in the tree.
	 */
	public String getFilterValue() {
		return this.filterValue;
	}

	/**
	 * Sets the root node of the tree.
	 */
	public void setRoot(TreeNode<?> root) {
		this.root = root;
	}

	/**
	 * <p>
	 * Gets the initial built root node for the tree.
	 * </p>
	 * @return initially built root node for the tree.
	 */
	public TreeNode<?> getRoot() {
		if (this.root == null) {
			// Built lazily and cached; the filter buttons set root to null so the next read
			// rebuilds it with the current filter.
			this.root = this.buildInitialTreeNode();
		}
		return this.root;
	}

	/**
	 * <p>
	 * Gets the tree node for the selected task.
	 * </p>
	 * @return selected <code>TreeNode</code> instance for the tree.
	 */
	public TreeNode<?> getSelectedNode() {
		return this.selectedNode;
	}

	/**
	 * <p>
	 * Sets the tree node for the selected task.
	 * </p>
	 * @param selectedNode
	 *            selected <code>TreeNode</code> instance for the tree.
	 */
	public void setSelectedNode(TreeNode<?> selectedNode) {
		this.selectedNode = selectedNode;
	}

	/**
	 * <p>
	 * Gets the list of all available tasks categories.
	 * </p>
	 * @return <code>List</code> of all <code>String</code> instances as
	 *         Available Task Categories.
	 */
	public List<String> getAvailableCategories() {
		return this.categories;
	}

	/**
	 * <p>
	 * Gets the list of all available tasks.
	 * </p>
	 * @return <code>List</code> of all <code>Task</code> instances as
	 *         Available Tasks.
	 */
	public List<Task> getAvailableTasks() {
		return this.getTasksMeta().getTask();
	}

	/**
	 * <p>
	 * Gets the list of Available Task for given category.
	 * </p>
	 * @param category
	 *            selected category for getting Category wise Task.
	 * @return list of <code>Task</code> instances belongs to given category.
	 */
	public List<Task> getAvailableTasksByCategory(final String category) {
		final List<Task> categoryTasks = new ArrayList<Task>();
		if (StringUtils.isNotBlank(category)) {
			for (Task task : this.getAvailableTasks()) {
				if (category.equals(task.getCategory())) {
					categoryTasks.add(task);
				}
			}
			return categoryTasks;
		}
		return categoryTasks;
	}

	/**
	 * <p>
	 * Lazy Loads selected <code>Parameter</code> instances.
	 * </p>
	 * @return list of <code>Parameter</code> instances.
	 */
	public LazyDataModel<Parameter> getSelectedTaskParametersLazyModel() {
		if (this.getSelectedTask() != null
				&& this.getSelectedTask().getParameters() != null
				&& this.getSelectedTask().getParameters().getParameter() != null) {
			// A new model is built on every call; null is returned when the task or its parameter
			// list is missing.
			return new ArrayListLazyDataModel<Parameter>(
					"select-task-task-parameters", this.getSelectedTask()
							.getParameters().getParameter());
		}
		return null;
	}

	/**
	 * <p>
	 * Gets selected <code>Task</code> instance.
	 * </p>
	 * @return <code>Task</code> instance which is selected.
	 */
	public Task getSelectedTask() {
		if (this.selectedTask != null) {
			return this.selectedTask;
		} else {
			// Tree nodes hold Strings or Map.Entry values rather than Tasks, so this fallback only
			// applies to nodes built some other way.
			if ((this.getSelectedNode() != null)
					&& (this.getSelectedNode().getData() instanceof Task)) {
				this.selectedTask = (Task) this.getSelectedNode().getData();
				if (log.isDebugEnabled()) {
					log.debug("getSelectedTask: "
							+ this.selectedTask.getDefaultName());
				}
			}
			return this.selectedTask;
		}
	}

	/**
	 * Sets the selected task.
	 */
	public void setSelectedTask(Task selectedTask) {
		this.selectedTask = selectedTask;
	}

	/**
	 * <p>
	 * Fires when Task Filter Button is clicked.
	 * </p>
	 * @param e
	 *            instance of <code>ActionEvent</code>.
	 */
	public void onTaskFilterButton(ActionEvent e) {
		if (log.isDebugEnabled()) {
			log.debug("onTaskFilterButton");
		}

		// Reset the root so the tree is rebuilt with the filter
		this.setRoot(null);
	}

	/**
	 * <p>
	 * Fires when Clear Filter Button is Pressed.
	 * </p>
	 * @param e
	 *            instance of <code>ActionEvent</code>.
	 */
	public void onClearFilterButton(ActionEvent e) {
		if (log.isDebugEnabled()) {
			log.debug("onClearFilterButton");
		}
		this.setFilterValue(null);
		this.setRoot(null);
	}

	/**
	 * <p>
	 * Gets The Task Parameter Type.
	 * </p>
	 * @param taskParameter
	 *            <code>Parameter</code> instance.
	 * @return <code>String</code> value portion after last '.' in name type.
	 */
	public String getParameterType(Parameter taskParameter) {
		if (taskParameter != null
				&& StringUtils.isNotBlank(taskParameter.getType())) {
			final int lastIndex = taskParameter.getType().lastIndexOf('.');
			// A type without a dot is returned whole; e.g. "java.lang.String" gives "String" and
			// "int" stays "int".
			if (lastIndex < 0) {
				return taskParameter.getType();
			} else {
				// A trailing dot gives an empty string, because substring runs from lastIndex + 1
				// to the end.
				return taskParameter.getType().substring(lastIndex + 1,
						taskParameter.getType().length());
			}
		} else {
			return null;
		}
	}
}
