/*
 * Pages, filters and sorts a fixed in-memory list of SelectableNode objects for a lazy table;
 * filter and sort keys pick whether a node's own name, its parent's or its grandparent's is read.
 * Each load copies the list, filters and sorts the copy, stores the filtered size as the row
 * count, then cuts out the page. count only reports the value stored by the latest load.
 * getRowData resolves keys against the full unfiltered list.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class SelectableNodeLazyDataModel extends AbstractLazyDataModel<SelectableNode> {
	private static final long serialVersionUID = 3689720069379936597L;
	private static final Log log = LogFactory.getLog(SelectableNodeLazyDataModel.class);
	/**
	 * The source list is never changed here; every load works on a copy.
	 */
	private final List<SelectableNode> nodes;
	private static final String PARENT_FILTER_KEY = "parent.";
	private static final String APP_FILTER_KEY = "selectableNodeName";
	/**
	 * These resolve to 'parent.selectableNodeName' (ENV), 'parent.parent.selectableNodeName'
	 * (SERVER) and 'parent.envTypeName' (ENV_TYPE), the paths from a node up its parents.
	 */
	private static final String ENV_FILTER_KEY = PARENT_FILTER_KEY + APP_FILTER_KEY;
	private static final String SERVER_FILTER_KEY = PARENT_FILTER_KEY + ENV_FILTER_KEY;
	private static final String ENV_TYPE_FILTER_KEY = PARENT_FILTER_KEY + "envTypeName";

	public SelectableNodeLazyDataModel(final String dataModelId, final List<SelectableNode> nodes) {
		super(dataModelId);
		this.nodes = nodes;
	}

	/**
	 * No lookup is made, so the value changes only when load runs again.
	 */
	@Override
	public int count() {
		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	@Override
	public List<SelectableNode> load(final int first, final int pageSize) {
		// Get values from datasource
		List<SelectableNode> lazyNodesList = new ArrayList<>(nodes);
		// Apply filters
		lazyNodesList = filterNodes(lazyNodesList);
		// Apply sort
		sortNodes(lazyNodesList);

		final int dataSize = lazyNodesList.size();

		this.setRowCount(lazyNodesList.size());
		log.debug("Current Row Count: " + getRowCount());

		// When the page runs past the end, the slice is cut to the remainder. Example: 25 rows,
		// page size 10, first=20 gives rows 20 to 24.
		if (pageSize > 0 && dataSize > pageSize) {
			// Slicing happens only when there is more than one page; with dataSize at most
			// pageSize the whole list is returned whatever first is.
			try {
				return lazyNodesList.subList(first, first + pageSize);
			} catch (final IndexOutOfBoundsException e) {
				// Reached when first + pageSize passes the end; the min keeps first in range, so a
				// first past the end gives an empty page.
				return lazyNodesList.subList(Math.min(first, dataSize), dataSize);
			}
		}

		return lazyNodesList;
	}

	/**
	 * Sorts in place by the upper-cased name at the level picked by sortField. An unrecognised
	 * sortField, or UNSORTED, makes every pair compare equal, and because Collections.sort is
	 * stable the filtered order stays.
	 */
	private void sortNodes(final List<SelectableNode> nodes) {
		if (this.sortField != null) {
			log.debug("sortField: " + this.sortField);

			Collections.sort(nodes, new Comparator<SelectableNode>() {

				@Override
				public int compare(final SelectableNode o1, final SelectableNode o2) {

					if (SelectableNodeLazyDataModel.this.sortOrder != null
							&& SelectableNodeLazyDataModel.this.sortOrder.equals(SortOrder.UNSORTED)) {
						return 0;
					}
					int returnVal = 0;

					// Example: sortField 'parent.parent.selectableNodeName' orders by grandparent
					// name, so 'alpha' comes before 'Beta' whatever the case.
					if (SelectableNodeLazyDataModel.this.sortField.equals(SERVER_FILTER_KEY)) {
						returnVal = o1.getParent().getParent().getSelectableNodeName().toUpperCase().compareTo(
								o2.getParent().getParent().getSelectableNodeName().toUpperCase());
					} else if (SelectableNodeLazyDataModel.this.sortField.equals(ENV_FILTER_KEY)) {
						returnVal = o1.getParent().getSelectableNodeName().toUpperCase()
								.compareTo(o2.getParent().getSelectableNodeName().toUpperCase());
					} else if (SelectableNodeLazyDataModel.this.sortField.equals(ENV_TYPE_FILTER_KEY)) {
						returnVal = ((Environment) o1.getParent()).getEnvTypeName().toUpperCase()
								.compareTo(((Environment) o2.getParent()).getEnvTypeName().toUpperCase());
					} else if (SelectableNodeLazyDataModel.this.sortField.equals(APP_FILTER_KEY)) {
						returnVal = o1.getSelectableNodeName().toUpperCase()
								.compareTo(o2.getSelectableNodeName().toUpperCase());
					}

					// DESCENDING negates the result; any other order keeps it ascending.
					if (SelectableNodeLazyDataModel.this.sortOrder.equals(SortOrder.ASCENDING)) {
						return returnVal;
					} else if (SelectableNodeLazyDataModel.this.sortOrder.equals(SortOrder.DESCENDING)) {
						return -returnVal;
					} else {
						return returnVal;
					}
				}

			});
		}

	}

	/**
	 * Keeps a node only when every recognised filter matches as a case-insensitive substring of
	 * the name at that level; entries with a null key or value, or an unknown key, are skipped.
	 * Example: {'selectableNodeName': 'web'} keeps 'WebApp' and 'myweb' but drops 'api'.
	 */
	private List<SelectableNode> filterNodes(final List<SelectableNode> nodes) {
		if (this.filters != null && !this.filters.isEmpty()) {
			final List<SelectableNode> filteredNodes = new ArrayList<SelectableNode>();

			for (final SelectableNode selectableNode : nodes) {
				boolean match = true;

				for (final Map.Entry<String, Object> element : this.filters.entrySet()) {
					log.debug("filters key: " + element.getKey() + ", value " + element.getValue());
					final String key = element.getKey();
					final Object value = element.getValue();

					if (key == null || value == null) {
						continue;
					}

					String nodeName = null;

					if (key.equals(SERVER_FILTER_KEY)) {
						nodeName = selectableNode.getParent().getParent().getSelectableNodeName();
					} else if (key.equals(ENV_FILTER_KEY)) {
						nodeName = selectableNode.getParent().getSelectableNodeName();
					} else if (key.equals(ENV_TYPE_FILTER_KEY)) {
						nodeName = ((Environment) selectableNode.getParent()).getEnvTypeName();
					} else if (key.equals(APP_FILTER_KEY)) {
						nodeName = selectableNode.getSelectableNodeName();
					}

					if (nodeName != null) {
						if (!nodeName.toLowerCase().contains(value.toString().toLowerCase())) {
							match = false;
							// One failing filter drops the node, so the remaining filters are not
							// checked.
							break;
						} else {
							match = true;
						}
					}
				}

				if (match) {
					filteredNodes.add(selectableNode);
				}
			}

			return filteredNodes;
		} else {
			return nodes;
		}

	}

	@Override
	public String getRowKey(final SelectableNode object) {
		if (object == null) {
			return null;
		}
		return BeanAuditer.toString(object);
	}

	/**
	 * Because the full source list is searched, a key still resolves after filters hide its node;
	 * the first matching node wins.
	 */
	@Override
	public SelectableNode getRowData(final String rowKey) {
		if ((this.nodes == null) || (rowKey == null) || rowKey.trim().equals("null")) {
			return null;
		}
		for (final Iterator<SelectableNode> iterator = this.nodes.iterator(); iterator.hasNext();) {
			final SelectableNode object = iterator.next();
			if (getRowKey(object).equals(rowKey)) {
				return object;
			}
		}

		return null;
	}

}
