package com.jalvilia.rapiddeploy.web.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.primefaces.model.SortOrder;

/**
 * List-backed lazy model that keeps selected rows above unselected ones, on first load and after
 * sorting.
 */
public abstract class SelectableArrayListLazyDataModel<T> extends AbstractListLazyDataModel<T> {
	private static final long serialVersionUID = 788961428405053076L;

	public SelectableArrayListLazyDataModel(final String dataModelId) {
		super(dataModelId);
	}

	public SelectableArrayListLazyDataModel(final String dataModelId, final Collection<T> collection) {
		super(dataModelId);
		addAll(collection);
	}

	@Override
	public List<T> load(final int first, final int pageSize) {
		// Put selected at top of data grid
		if (CollectionUtils.isNotEmpty(getSelectedList())) {
			// Reorders the shared data list in place so selected items come first. Equality
			// decides membership, so duplicates follow the same rule.
			final List<T> unselectedList = new ArrayList<>(getDataList());
			unselectedList.removeAll(getSelectedList());
			getDataList().retainAll(getSelectedList());
			getDataList().addAll(unselectedList);
		}

		// Save sortField and sortOrder in order to get sorted data after having put the selected on
		// the top
		final String sortField = super.sortField;
		final SortOrder sortOrder = super.sortOrder;

		// The sort is cleared before the super load so the parent does not re-sort and undo the
		// selected-first order; the saved values are restored below only as local variables.
		super.sortField = null;
		super.sortOrder = SortOrder.UNSORTED;

		// The whole data list is split and sorted before paging, so ordering holds across pages.
		// get sorted data and then put selected on top of data
		if (sortField != null && sortOrder != null && !sortOrder.equals(SortOrder.UNSORTED)) {
			// unselected
			final List<T> unselectedList = new ArrayList<>(getDataList());
			unselectedList.removeAll(getSelectedList());
			// selected
			getDataList().retainAll(getSelectedList());
			// sort
			Collections.sort(getDataList(), new LazySorter(sortField, sortOrder));
			Collections.sort(unselectedList, new LazySorter(sortField, sortOrder));
			// join selected and unselected
			getDataList().addAll(unselectedList);
		}
		return super.load(first, pageSize);
	}

	/**
	 * Put selected data on top of data grid load (startup and sorting)
	 */
	public abstract List<T> getSelectedList();
}
