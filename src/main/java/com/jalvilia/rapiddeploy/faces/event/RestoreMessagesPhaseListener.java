/*
 * Before each render response phase of a full, non-AJAX request, restores faces messages saved
 * earlier through FacesUtils, so messages queued before a redirect, such as the session warning
 * saved by SecurityPhaseListener, appear on the next full page.
 */
package com.jalvilia.rapiddeploy.faces.event;

import com.jalvilia.rapiddeploy.faces.FacesUtils;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;

public class RestoreMessagesPhaseListener implements PhaseListener {
	private static final long serialVersionUID = 3155274957860150331L;
	
	@Override
	public void afterPhase(PhaseEvent event) {
		// NOP
	}
	
	@Override
	public void beforePhase(PhaseEvent event) {
		FacesContext facesContext = event.getFacesContext();
		// AJAX requests are skipped and leave the saved messages in place for the next full
		// request.
		if (!facesContext.getPartialViewContext().isAjaxRequest()) {
			FacesUtils.restoreFacesMessages();
		}
	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RENDER_RESPONSE;
	}
}
