/*
 * Request-scoped bean behind the chart printing view; each request's init takes the ChartNodeItem
 * another page left in the session and exposes it as the table.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("chartsPrintingBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ChartsPrintingBean extends AbstractBackingBean {

	public static final String CHARTS_DATA_SESSION_KEY = "Data4ChartsPrintingBean";
	private static final long serialVersionUID = -232589121841043657L;

	public ChartsPrintingBean() {
		FacesUtils.restoreFacesMessages();
	}

	@Override
	protected void init() {
		// remove, not get, so the handed-over data serves one request only; null or any other type
		// leaves the table unset.
		Object sessionObj = getSessionMap().remove(CHARTS_DATA_SESSION_KEY);
		if (sessionObj instanceof ChartNodeItem) {
			setTable((ChartNodeItem) sessionObj);
		}
	}

	private ChartNodeItem table;

	public ChartNodeItem getTable() {
		// Lazy empty fallback, so the view never receives null.
		if (table == null) {
			table = new ChartNodeItem();
		}
		return table;
	}

	public void setTable(ChartNodeItem table) {
		this.table = table;
	}


}
