/*
 * Request-scoped bean behind the orchestration print view; init takes the OrchestrationTO another
 * page stored in the session and exposes it through getTransferObject.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("orchestrationPrintingBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OrchestrationPrintingBean extends AbstractBackingBean {

    public static final String ORCHESTRATION_DATA_SESSION_KEY = "Data4OrchestrationPrintingBean";
    private static final long serialVersionUID = 8797263352304259325L;
	private OrchestrationTO transferObject;

	public OrchestrationPrintingBean() {
	}

	@Override
	protected void init() {
		// remove makes the hand-over one-shot, so a reload does not reuse old data; a missing or
		// wrongly typed entry is ignored.
		Object sessionObj = getSessionMap().remove(ORCHESTRATION_DATA_SESSION_KEY);
		if (sessionObj instanceof OrchestrationTO) {
			setTransferObject((OrchestrationTO) sessionObj);
		}
	}

	public OrchestrationTO getTransferObject() {
		// Lazily creates an empty transfer object, so the view gets a non-null value when nothing
		// was handed over.
		if (transferObject == null) {
			transferObject = new OrchestrationTO();
		}
		return transferObject;
	}

	public void setTransferObject(OrchestrationTO item) {
		this.transferObject = item;
	}
}
