/*
 * Holds every blackout entry in a list for a table, keyed by entry name.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;

public class BlackoutLazyDataModel extends AbstractListLazyDataModel<BlackoutEntry>  {
	private static final long serialVersionUID = 694854083576431418L;

	public BlackoutLazyDataModel(String dataModelId) {
		super(dataModelId);
		// Entries are read once here; later changes show up only after reload.
		addAll(getBlackoutService().retrieveAllEntries());
	}
	
	@Override
	public String getRowKey(BlackoutEntry blackoutEntry) {
		if (blackoutEntry != null && blackoutEntry.getName() != null) {
			return blackoutEntry.getName();
		}
		return null;
	}
	
	public void reload() {
		// The list is cleared first so the entries are not doubled when they are added back.
		super.clear();
		super.addAll(getBlackoutService().retrieveAllEntries());
	}
}
