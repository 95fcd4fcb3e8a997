/*
 * Wraps a list for a selectable table, deriving each row key from BeanAuditer.toString of the
 * element and finding a row again by scanning the wrapped list for that key.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.faces.model.ListDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.primefaces.model.SelectableDataModel;

public class SelectableListDataModel<T> extends ListDataModel<T> implements SelectableDataModel<T> {
	public SelectableListDataModel(final List<T> list) {
		super(list);
	}

	public SelectableListDataModel(final Collection<T> collection) {
		this(new ArrayList<T>(collection));
	}

	@Override
	public String getRowKey(final T object) {
		if (object == null) {
			return null;
		}
		return BeanAuditer.toString(object);
	}

	/**
	 * Linear scan: when two elements give the same key the first in list order is returned, and an
	 * unknown key yields null.
	 */
	@Override
	public T getRowData(final String rowKey) {
		if ((getWrappedData() == null) || (rowKey == null) || rowKey.trim().equals("null")) {
			return null;
		}
		for (final Iterator iterator = ((List) getWrappedData()).iterator(); iterator.hasNext();) {
			final T object = (T) iterator.next();
			if (getRowKey(object).equals(rowKey)) {
				return object;
			}
		}

		return null;
	}
}
