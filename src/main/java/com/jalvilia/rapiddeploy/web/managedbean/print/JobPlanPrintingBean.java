/*
 * Request-scoped bean behind the job plan print view; init takes the JobPlanTO that another page
 * stored in the session and keeps it for this request's rendering.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("jobPlanPrintingBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class JobPlanPrintingBean extends AbstractBackingBean {

    public static final String JOBPLAN_DATA_SESSION_KEY = "Data4JobPlanPrintingBean";
    private static final long serialVersionUID = 8797263352304259325L;
	private JobPlanTO transferObject;

	public JobPlanPrintingBean() {
	}

	@Override
	protected void init() {
		// remove consumes the hand-over so a later request does not see stale data; any other type
		// is ignored.
		Object sessionObj = getSessionMap().remove(JOBPLAN_DATA_SESSION_KEY);
		if (sessionObj instanceof JobPlanTO) {
			setTransferObject((JobPlanTO) sessionObj);
		}
	}

	public JobPlanTO getTransferObject() {
		// Falls back to an empty transfer object so the view never receives null.
		if (transferObject == null) {
			transferObject = new JobPlanTO();
		}
		return transferObject;
	}

	public void setTransferObject(JobPlanTO transferObject) {
		this.transferObject = transferObject;
	}
}
