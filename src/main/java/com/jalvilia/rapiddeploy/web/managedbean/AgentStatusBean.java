/*
 * View-scoped Spring bean behind an agent status page. Its lazy model loads invoker locators under
 * a fixed key, and create, update and delete all return false. On init it resets the selection to
 * a localhost locator. Only when a "currentRequest" object is on the session does it then restore
 * that object and the page mode from there.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.web.model.InvokerLocatorLazyDataModel;

import java.net.MalformedURLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("agentStatusBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AgentStatusBean extends AbstractCrudBackingBean<InvokerLocator, InvokerLocator> {

	private static final long serialVersionUID = -6402604369818407102L;
	private static final Log log = LogFactory.getLog(AgentStatusBean.class);

	public AgentStatusBean() {
		setLazyPropertyModel(new InvokerLocatorLazyDataModel("agent-status-invoker-locators"));
	}

	@Override
	protected void init() {
		// Reset runs first, so a locator restored from the session replaces the localhost default.
		reset();

		// With no currentRequest stored, any leftover pageMode stays on the session, since only
		// the restore call removes it.
		if (getSessionMap().get("currentRequest") != null) {
			getRequiredObjectsFromSessionAndClear();
		}
	}


	/**
	 * @return the selected invoker locator
	 */
	public InvokerLocator getSelectedInvokerLocator() {
		return getSelectedProperty();
	}

	/**
	 * @param InvokerLocator
	 *            the invoker locator to select
	 */
	public void setSelectedInvokerLocator(InvokerLocator InvokerLocator) {
		setSelectedProperty(InvokerLocator);
	}

	@Override
	public void reset() {
		// populate with default values
		try {
			// The constructor can throw MalformedURLException; on failure the error is logged and
			// the previous selection is kept.
			setSelectedProperty(new InvokerLocator("localhost"));
		} catch (MalformedURLException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean create() {
		return false;
	}

	@Override
	public boolean update() {
		return false;
	}

	@Override
	public boolean delete() {
		addWarningMessage("Agent selection", "Agents cannot be selected for view, edit or copy.");
		// Returning false makes deletePropertyActionListener skip its reset and forward, while
		// deletePropertiesActionListener still resets and forwards after its loop.
		return false;
	}

	/**
	 * Agents have no detail form; only a warning is shown.
	 * 
	 * @return always null
	 */
	@Override
	public String redirectToDetailForm() {
		addWarningMessage("Agent selection", "Agents cannot be selected for view, edit or copy.");
		return null;
	}

	@Override
	public void setTitle() {

	}


	@Override
	public String getTitle() {
		return "Add InvokerLocator";
	}


	@Override
	public InvokerLocator setAdditionalObjectParams(InvokerLocator selectedObject, boolean restoredFromSession) {
		return selectedObject;
	}

	@Override
	public String getSelectedPropertyType() {
		return "InvokerLocator";
	}

	@Override
	public String getSelectedPropertyKey() {
		// The key is the locator URI as text, or null with no selection; addNoForwardProperty
		// passes it as a forward parameter.
		return getSelectedProperty() != null ? String.valueOf(getSelectedProperty().getLocatorURI()) : null;
	}

}
