/*
 * Request-scoped bean behind the operations view print page; init takes the OperationsViewTO that
 * another page stored in the session, removing it so it serves one request only.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("operationsViewPrintingBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OperationsViewPrintingBean extends AbstractBackingBean {

    public static final String OPERATION_VIEW_DATA_SESSION_KEY = "Data4OperationViewPrintingBean";
    private static final long serialVersionUID = 8797263352304259325L;
    private OperationsViewTO transferObject;

	public OperationsViewPrintingBean() {
	}

	@Override
	protected void init() {
        Object sessionObj = getSessionMap().remove(OPERATION_VIEW_DATA_SESSION_KEY);
        // Null or any other type leaves transferObject unset.
        if (sessionObj instanceof OperationsViewTO) {
            setTransferObject((OperationsViewTO) sessionObj);
        }
    }

    /**
     * Unlike the job plan and orchestration beans, this returns null when nothing was handed over.
     */
    public OperationsViewTO getTransferObject() {
        return transferObject;
    }

    public void setTransferObject(OperationsViewTO transferObject) {
        this.transferObject = transferObject;
    }
}
