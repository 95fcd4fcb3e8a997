/*
 * Holds the property picked for viewing or editing and an edit flag; each setter also puts its
 * value into the JSF flash so the next request can read it.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import jakarta.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyBean {
	private static final Log log = LogFactory.getLog(PropertyBean.class);
	private EnvironmentProperty selectedProperty;
	private boolean editMode;

	@Override
	public String toString() {
		// Prints the key and value but masks values in password format, so secrets stay out of
		// logs.
		if (selectedProperty == null)
			return "PropertyBean [selectedProperty=null, editMode=" + editMode + "]";
		
		return "PropertyBean [selectedProperty=" + selectedProperty.getKey() + ":" 
				+ (selectedProperty.isPasswordFormat() ? "********"
						: selectedProperty.getValue()) + ", editMode=" + editMode + "]";
	}

	public EnvironmentProperty getSelectedProperty() {
		if (log.isDebugEnabled()) {
			log.debug("in getSelectedProperty");
		}
		return selectedProperty;
	}

	public void setSelectedProperty(EnvironmentProperty selectedProperty) {
		if (log.isDebugEnabled()) {
			log.debug("in setSelectedProperty");
		}
		this.selectedProperty = selectedProperty;
		// Needs an active FacesContext; calling it outside a faces request fails with
		// NullPointerException.
		FacesContext.getCurrentInstance().getExternalContext().getFlash().put("selectedProperty", this.selectedProperty);
	}

	/**
	 * Only logs; no property is removed.
	 */
	public void delete() {
		if (log.isDebugEnabled()) {
			log.debug("in delete");
		}
	}

	public boolean isEditMode() {
		if (log.isDebugEnabled()) {
			log.debug("in isEditMode");
		}
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		if (log.isDebugEnabled()) {
			log.debug("in setEditMode");
		}
		this.editMode = editMode;
		// Stored in the flash as a boxed Boolean under "editMode".
		FacesContext.getCurrentInstance().getExternalContext().getFlash().put("editMode", this.editMode);
	}
}
