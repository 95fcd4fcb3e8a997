/*
 * Keeps the full table contents in memory and serves PrimeFaces lazy requests from that list. Each
 * count or load filters a copy by case-insensitive substring match, and load also sorts the copy
 * with LazySorter on a possibly nested bean property and cuts out the requested page. The add and
 * remove methods keep the row count equal to the list size, while count and load replace it with
 * the filtered size. Row keys are the BeanAuditer text of each bean, and looking a row up by key
 * scans the whole list.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.SortOrder;

/**
 * This Abstract Class extends {@link AbstractLazyDataModel} This is the base class for all the lazy data models in the app
 * that do their operations on a List.
 * 
 * 
 * @param <T>
 * 
 */
public abstract class AbstractListLazyDataModel<T> extends AbstractLazyDataModel<T> {

	private static final long serialVersionUID = 788961428405053076L;

	/**
	 * Compares beans by the value of the (possibly nested) sort field.
	 * 
	 * @param <S>
	 */
	public static class LazySorter<S> implements Comparator<S> {

		private final String sortField;
		private final SortOrder sortOrder;

		public LazySorter(String sortField, SortOrder sortOrder) {
			this.sortField = sortField;
			this.sortOrder = sortOrder;
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(S arg0, S arg1) {
			try {
				// Null or UNSORTED makes every pair equal, so the stable Collections.sort leaves
				// the order unchanged.
				if (sortOrder == null || sortOrder.equals(SortOrder.UNSORTED)) {
					return 0;
				}

				Object value1 = getBeanValue(arg0, sortField);
				Object value2 = getBeanValue(arg1, sortField);
				// A null value sorts before any non-null value, so in ascending order rows with a null
				// sort value come first.
				int value = value2 == null ? (value1 == null ? 0 : 1) : -1;
				// Both values non-null: Comparable values use their own ordering, and other values
				// compare by their toString text.
				if (value1 != null && value2 != null) {
					if (value1 instanceof Comparable) {
						value = ((Comparable) value1).compareTo(value2);
					} else {
						value = value1.toString().compareTo(value2.toString());
					}
				}
				if (sortOrder.equals(SortOrder.ASCENDING)) {
					return value;
				} else if (sortOrder.equals(SortOrder.DESCENDING)) {
					// Descending negates the ascending result, which also moves null values to the
					// end.
					return -1 * value;
				}
				return value;
			} catch (Exception e) {
				// Reflection failures and mismatched Comparable types surface as an unchecked
				// exception, which aborts the sort.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * The full, unfiltered rows; the list is never replaced, only mutated, and subclasses reach it
	 * through getDataList.
	 */
	private final List<T> dataList = new ArrayList<T>();

	public AbstractListLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	public AbstractListLazyDataModel(String dataModelId, Collection<T> collection) {
		super(dataModelId);
		addAll(collection);
	}

	public void addAll(Collection<T> collection) {
		getDataList().addAll(collection);
		setRowCount(getDataList().size());
	}
	
	public void add(T obj) {
		getDataList().add(obj);
		setRowCount(getDataList().size());
	}

	public void removeAll(Collection<T> collection) {
		getDataList().removeAll(collection);
		setRowCount(getDataList().size());
	}
	
	public void remove(T obj) {
		getDataList().remove(obj);
		setRowCount(getDataList().size());
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.model.AbstractLazyDataModel#count()
	 */
	@Override
	public int count() {
		setRowCount(filterItems(filters, getDataList()).size());
		return getRowCount();
	}

	/**
	 * @see com.jalvilia.rapiddeploy.web.model.AbstractLazyDataModel#load(int, int)
	 */
	@Override
	public List<T> load(int first, int pageSize) {
		// filterItems always returns a new list, so the sort below never reorders dataList.
		List<T> lazyDataList = filterItems(filters, getDataList());
		sortItems(sortField, sortOrder, lazyDataList);

		int dataSize = lazyDataList.size();
		setRowCount(dataSize);

		return paginateItems(first, pageSize, dataSize, lazyDataList);
	}

	public static <T> List<T> filterItems(Map<String, Object> filters, List<T> dataList) {
		List<T> lazyDataList = new ArrayList<T>();
		if (filters != null && !filters.isEmpty()) {
			for (T obj : dataList) {
				boolean match = true;
				for (Iterator<String> it = filters.keySet().iterator(); it.hasNext();) {
					try {
						String filterProperty = it.next();
						Object filterValue = filters.get(filterProperty);
						String fieldValue = String.valueOf(getBeanValue(obj, filterProperty));

						// A filter matches when its text, ignoring case, is contained in
						// String.valueOf of the property, so filter "dev" keeps a row whose value
						// is "Dev-Server"; the first filter that fails rejects the row.
						if (filterValue == null || fieldValue.toLowerCase().contains(filterValue.toString().toLowerCase())) {
							match = true;
						} else {
							match = false;
							break;
						}
					} catch (Exception e) {
						match = false;
					}
				}

				if (match) {
					lazyDataList.add(obj);
				}
			}
		} else {
			lazyDataList.addAll(dataList);
		}
		return lazyDataList;
	}

	public static <T> void sortItems(String sortField, SortOrder sortOrder, List<T> lazyDataList) {
		if (sortField != null && sortOrder != null && !sortOrder.equals(SortOrder.UNSORTED)) {
			Collections.sort(lazyDataList, new LazySorter<>(sortField, sortOrder));
		}
	}

	public static <T> List<T> paginateItems(int first, int pageSize, int dataSize, List<T> lazyDataList) {
		// Example: 25 rows, page size 10 and first 20 ask for rows 20 to 30; index 25 throws, and
		// the fallback returns rows 20 to 24. With a page size of zero, or when all rows fit one
		// page, the whole list is returned whatever first is.
		if (pageSize > 0 && dataSize > pageSize) {
			try {
				return getSubList(lazyDataList, first, first + pageSize);
			} catch (IndexOutOfBoundsException e) {
				// Last page holds fewer items than the page size
				return getSubList(lazyDataList, Math.min(first, dataSize), dataSize);
			}
		} else {
			return lazyDataList;
		}
	}

	/**
	 * Copies the range into a new list rather than returning a subList view.
	 */
	private static <T> List<T> getSubList(List<T> data, int fromIndex, int toIndex) {
		List<T> subList = new ArrayList<>();
		for (int index = fromIndex; index < toIndex; index++) {
			subList.add(data.get(index));
		}

		return subList;
	}

	/**
	 * Reads a bean property; dotted names are resolved as nested properties.
	 */
	public static Object getBeanValue(Object bean, String fieldName) throws Exception {
		Object obj = null;
		if (bean != null && StringUtils.isNotEmpty(fieldName)) {
			// Splits at the first dot only: "server.name" reads server, then recurses on "name"; a
			// null intermediate value or an empty name yields null.
			String[] fieldNames = fieldName.split("\\.", 2);
			obj = ReflectionUtils.getBeanValue(bean, fieldNames[0]);
			if (fieldNames.length > 1 && obj != null) {
				obj = getBeanValue(obj, fieldNames[1]);
			}
		}

		return obj;
	}

	public String getRowKey(T object) {
		if (object == null) {
			return null;
		}
		return BeanAuditer.toString(object);
	}

	/**
	 * @see org.primefaces.model.LazyDataModel#getRowData(java.lang.String)
	 */
	@Override
	public T getRowData(String rowKey) {
		// The text "null" is refused, and the first bean whose key matches wins, so beans with
		// equal BeanAuditer text cannot be told apart.
		if (getDataList() != null && rowKey != null && !rowKey.trim().equals("null")) {
			for (T object : getDataList()) {
				if (getRowKey(object).equals(rowKey)) {
					return object;
				}
			}
		}

		return null;
	}

	protected void clear() {
		getDataList().clear();
		setRowCount(0);
	}

	/**
	 * @return the dataList
	 */
	protected List<T> getDataList() {
		return dataList;
	}
}
