/*
 * Gives a list-backed table model that can be filled from a collection when it is built.
 */
package com.jalvilia.rapiddeploy.web.model;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

public class ArrayListLazyDataModel<T> extends AbstractListLazyDataModel<T> {
	
	private static final long serialVersionUID = 788961428405053076L;

	public ArrayListLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	public ArrayListLazyDataModel(String dataModelId, Collection<T> collection) {
		super(dataModelId);
		// A null or empty collection leaves the model empty instead of failing in addAll.
		if (CollectionUtils.isNotEmpty(collection)) {
			addAll(collection);
		}
	}
}
