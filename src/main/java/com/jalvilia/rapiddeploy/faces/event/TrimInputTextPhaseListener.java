/*
 * Runs before the update model values phase, walking the component tree from the view root depth
 * first and replacing each string value held by an HtmlInputText with its trimmed form, so the
 * trimmed text is what gets pushed into the model.
 */
package com.jalvilia.rapiddeploy.faces.event;

import jakarta.faces.component.UIComponent;
import jakarta.faces.component.html.HtmlInputText;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;

import java.util.List;

/**
 * Trim all UI component String values.
 * Handle common case of input ignoring spaces before and after String
 */
public class TrimInputTextPhaseListener implements PhaseListener {
	private static final long serialVersionUID = -6350946038263539731L;
	
	@Override
	public void afterPhase(PhaseEvent event) {
		// NOP
	}

	@Override
	public void beforePhase(PhaseEvent event) {
		FacesContext context = event.getFacesContext();
		if(context != null && context.getViewRoot() != null) {
			trimUIInputStrings(context.getViewRoot().getChildren());
		}
	}
	
	/**
	 * Only children lists are walked, so components placed in facets are not visited.
	 */
	private void trimUIInputStrings(List<UIComponent> children) {
		if (children != null) {
			for (UIComponent child : children) {
				if (child != null) {
					if (child instanceof HtmlInputText) {
						HtmlInputText input = ((HtmlInputText) child);
						Object value = input.getValue();
						// Non-string values, such as those already converted to numbers, are left
						// untouched; a value of only spaces becomes an empty string, not null.
						if (value != null && value instanceof String) {
							input.setValue( ((String)value).trim() );				
						}	
					}
					
					// Recursion continues into every child with children, whether or not it is an
					// input.
					if (child.getChildCount() > 0) {
						trimUIInputStrings(child.getChildren());
					}
				}	
			}
		}
	}


	@Override
	public PhaseId getPhaseId() {
		return PhaseId.UPDATE_MODEL_VALUES;
	}
}
