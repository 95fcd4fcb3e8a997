package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.validator.ValidatorException;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.FlowEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.LazyDataModel;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

/**
 * This is the base for all CRUD actions in our application.
 * 
 */
public abstract class AbstractCrudBackingBean<T, V> extends AbstractBackingBean implements CrudInterface<T, V> {

	private static final long serialVersionUID = -6333238170942460550L;
	private static final Log log = LogFactory.getLog(AbstractCrudBackingBean.class);
	// fields
	protected static final String DEFAULT_CM_COMMENT = "RapidDeploy";

	// selected object
	protected T selectedProperty;

	// selected objects
	protected T[] selectedProperties;

	// selected object id
	protected String selectedPropertyId;

	private boolean skip;
	private boolean renderCancelButton = false;
	private boolean renderRequestButton = false;

	private String dialogClientId;
	private String masterDetailClientId;
	private LazyDataModel<V> lazyModel;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean#initBean()
	 */
	@Override
	public void initBean() {
		// no faces context available, nothing to initialise
		if (FacesContext.getCurrentInstance() == null)
			return;

		// Read before super.initBean() so the base initialisation can already see the id
		// parameter.
		selectedPropertyId = FacesUtils.getParameterString("id");

		// Brings back messages saved by saveFacesMessages before a forward, so they show on the
		// new page.
		FacesUtils.restoreFacesMessages();

		super.initBean();

		try {
			if (StringUtils.isNotBlank(FacesUtils.getParameterString("tabIndex")))
				setSelectedTabIndex(NumberFormat.getInstance().parse(FacesUtils.getParameterString("tabIndex")).intValue());
		} catch (Exception e) {
			setSelectedTabIndex(getDefaultTabIndex());
		}
	}

	protected int getDefaultTabIndex() {
		return 0;
	}

	/**
	 * Get selected property
	 * 
	 * @return
	 */
	public T getSelectedProperty() {
		return selectedProperty;
	}

	public void setSelectedTabIndex(Integer selectedTabIndex) {
		if (selectedTabIndex != null)
			FacesUtils.putObjectOnSession(FacesUtils.getRequestPathInfo().hashCode() + "." + getPageMode() + ".selectedTabIndex", selectedTabIndex);
		else
			FacesUtils.removeObjectFromSession(FacesUtils.getRequestPathInfo().hashCode() + "." + getPageMode() + ".selectedTabIndex");
	}

	public Integer getSelectedTabIndex() {
		return getSelectedTabIndex(String.valueOf(getPageMode()));
	}

	protected Integer getSelectedTabIndex(String mode) {
		// The session key combines the request path hash and the page mode, so each page and mode
		// keeps its own tab index; two paths whose hash codes match share one slot.
		Integer selectedTabIndex = (Integer) FacesUtils.getObjectFromSession(FacesUtils.getRequestPathInfo().hashCode() + "." + mode + ".selectedTabIndex");
		// Create mode always starts on the default tab and overwrites any stored index.
		if (selectedTabIndex == null || isCreateMode()) {
			selectedTabIndex = getDefaultTabIndex();
			setSelectedTabIndex(selectedTabIndex);
		}
		return selectedTabIndex;
	}

	public void onTabChangeListener(TabChangeEvent<?> event) {
		if (log.isDebugEnabled())
			log.debug("onTabChangeListener");

		int activeIndex = ((TabView) event.getComponent()).getActiveIndex();
		if (log.isDebugEnabled())
			log.debug("Active Tab Index: " + activeIndex);

		// -1 means no active tab; the stored index is left unchanged.
		if (activeIndex != -1)
			setSelectedTabIndex(activeIndex);
	}

	public void onTabChangeCommand(ActionEvent event) {
		if (log.isDebugEnabled())
			log.debug("onTabChangeCommand");

		String tabIndex = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("tabIndex");
		// isNumeric rejects signs and decimal points, so negative or fractional indexes are
		// ignored; very long digit strings still overflow parseInt and throw.
		if (StringUtils.isNotBlank(tabIndex) && StringUtils.isNumeric(tabIndex))
			setSelectedTabIndex(Integer.parseInt(tabIndex));
	}

	/**
	 * Get selected property type
	 * 
	 * @return
	 */
	public abstract String getSelectedPropertyType();

	/**
	 * Get selected property key
	 * 
	 * @return
	 */
	public abstract String getSelectedPropertyKey();

	/**
	 * Set selected property
	 * 
	 * @param selectedProperty
	 */
	public void setSelectedProperty(T selectedProperty) {
		if (log.isDebugEnabled())
			log.debug("in setSelectedProperty");

		setSelectedProperty(selectedProperty, false);
	}

	/**
	 * Set selected property
	 * 
	 * @param selectedProperty
	 * @param restoredFromSession
	 */
	protected void setSelectedProperty(T selectedProperty, boolean restoredFromSession) {
		if (log.isDebugEnabled())
			log.debug("in setSelectedProperty(property, restoredFromSession)");

		this.selectedProperty = setAdditionalObjectParams(selectedProperty, restoredFromSession);
	}

	/**
	 * Get selected properties
	 * 
	 * @return
	 */
	public T[] getSelectedProperties() {
		return selectedProperties;
	}

	/**
	 * Set selected properties
	 * 
	 * @param selectedProperties
	 */
	public void setSelectedProperties(T[] selectedProperties) {
		this.selectedProperties = selectedProperties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return selectedProperty == null ? "BackingBean [selectedObject=null, editMode=" + isEditMode() + "]" : "BackingBean [selectedObject=" + selectedProperty.toString() + ", editMode=" + isEditMode() + "]";
	}

	public boolean isRenderCancelButton() {
		return renderCancelButton;
	}

	public void setRenderCancelButton(boolean renderCancelButton) {
		this.renderCancelButton = renderCancelButton;
	}

	public boolean isRenderRequestButton() {
		return renderRequestButton;
	}

	public void setRenderRequestButton(boolean renderRequestButton) {
		this.renderRequestButton = renderRequestButton;
	}

	/**
	 * Action handler for editing a selected property.
	 * 
	 * @param event
	 */
	public void editPropertyActionListener(ActionEvent event) {
		try {
			if (update()) {
				doReset();
				doActionForward(getEditActionForward());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof ObjectOptimisticLockingFailureException)
				addErrorMessage("Record locking exception", "There was an error saving this record, it has been updated by another user.  Please reload this record and try again.");
			else
				addErrorMessage("Failed", e.getMessage());
		}
	}

	/**
	 * Action handler for editing a selected property.
	 * 
	 * @param mode
	 * @param paramKey
	 * @param paramValue
	 */
	public void editNoForwardProperty(String mode, String paramKey, String paramValue) {
		try {
			if (update()) {
				FacesUtils.saveFacesMessages(); // so messages don't get lost
												// after forward
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(paramKey, paramValue);
				toMode(mode, paramMap);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Failed", e.getMessage());
		}
	}

	/**
	 * Action handler for deleting a selected property.
	 * 
	 * @param event
	 */
	public void deletePropertyActionListener(ActionEvent event) {
		if (log.isDebugEnabled())
			log.debug("in deletePropertyActionListener");

		try {
			if (delete()) {
				doReset();
				doActionForward(getDeleteActionForward());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Failed", e.getMessage());
		}
	}

	/**
	 * Action handler for deleting the selected properties.
	 * 
	 * @param event
	 */
	public void deletePropertiesActionListener(ActionEvent event) {
		if (log.isDebugEnabled())
			log.debug("in deletePropertiesActionListener");

		if (!ArrayUtils.isEmpty(getSelectedProperties())) {
			// Each item becomes the selected property before delete(), because delete() works on
			// the current selection. An exception in delete() is reported and the loop goes on.
			for (T selectedProperty : getSelectedProperties()) {
				setSelectedProperty(selectedProperty);
				try {
					delete();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					addErrorMessage("Failed", e.getMessage());
				}
			}

			doReset();
			doActionForward(getDeleteActionForward());
		} else {
			addWarningMessage("Delete " + getSelectedPropertyType(), "No selection.");
		}
	}

	/**
	 * Action handler for adding a selected property.
	 * 
	 * @param event
	 */
	public void addPropertyActionListener(ActionEvent event) {
		if (log.isDebugEnabled())
			log.debug("in addPropertyActionListener");

		try {
			if (create()) {
				doReset();
				doActionForward(getAddActionForward());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Failed", e.getMessage());
		}
	}

	/**
	 * Action handler for adding a new property.
	 * 
	 * @param page
	 * @param mode
	 * @param paramKey
	 */
	public void addNoForwardProperty(String page, String mode, String paramKey) {
		try {
			if (create()) {
				String pathInfo = FacesUtils.getRequestPathInfo();
				FacesUtils.saveFacesMessages(); // so messages don't get lost
												// after forward
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(paramKey, getSelectedPropertyKey());
				// Keeps the directory part of the current path up to and including the last '/',
				// then appends the target page.
				toMode(pathInfo.substring(0, pathInfo.lastIndexOf('/') + 1) + page, mode, paramMap, null);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Failed", e.getMessage());
		}
	}

	/**
	 * A null target means no forward; every get...ActionForward returns null unless a subclass
	 * overrides it.
	 */
	protected void doActionForward(String toAction) {
		if (toAction != null) {
			FacesUtils.saveFacesMessages(); // so messages don't get lost after
											// forward
			forward(null, toAction, true);
		}
	}

	protected String getDeleteActionForward() {
		return null;
	}

	protected String getEditActionForward() {
		return null;
	}

	protected String getAddActionForward() {
		return null;
	}

	protected String getCancelActionForward() {
		return null;
	}

	public void cancelActionListener(ActionEvent event) {
		doReset();
		doActionForward(getCancelActionForward());
	}

	/**
	 * setPageMode(null) comes before reset() so a reset that fills in defaults sees no mode.
	 */
	protected void doReset() {
		setSelectedProperty(null);
		setSelectedProperties(null);
		setRenderCancelButton(true);
		setRenderRequestButton(true);
		setPageMode(null);
		reset();
	}

	/**
	 * @return the dialogClientId
	 */
	@Override
	public String getDialogClientId() {
		return dialogClientId;
	}

	/**
	 * @param dialogClientId
	 *            the dialogClientId to set
	 */
	@Override
	public void setDialogClientId(String dialogClientId) {
		this.dialogClientId = dialogClientId;
	}

	/**
	 * @return the masterDetailClientId
	 */
	@Override
	public String getMasterDetailClientId() {
		return masterDetailClientId;
	}

	/**
	 * @param masterDetailClientId
	 *            the masterDetailClientId to set
	 */
	@Override
	public void setMasterDetailClientId(String masterDetailClientId) {
		this.masterDetailClientId = masterDetailClientId;
	}

	/**
	 * @return skip
	 */
	public boolean isSkip() {
		return skip;
	}

	/**
	 * @param skip
	 */
	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	/**
	 * WizardFlow transition processing callback
	 * 
	 * @param event
	 * @return next step
	 */
	public String onFlowProcess(FlowEvent event) {
		log.debug("Current wizard step:" + event.getOldStep());
		log.debug("Next step:" + event.getNewStep());

		// A set skip flag jumps straight to the last wizard tab once and is then cleared.
		if (skip) {
			skip = false; // reset in case user goes back
			return "wizardLastTab";
		} else {
			return event.getNewStep();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LazyDataModel<V> getLazyPropertyModel() {
		return lazyModel;
	}

	public void setLazyPropertyModel(LazyDataModel<V> lazyModel) {
		this.lazyModel = lazyModel;
	}

	/**
	 * Add properties to session
	 */
	protected void addRequiredObjectsToSession() {
		// currentRequest
		if (getSelectedProperty() != null) {
			putOnSession("currentRequest", getSelectedProperty());
		}
		// mode
		if (getPageMode() != null) {
			putOnSession("pageMode", getPageMode());
		}
	}

	@SuppressWarnings("unchecked")
	protected void getRequiredObjectsFromSessionAndClear() {
		// remove, not get: the session entries are consumed once, so a later page load does not
		// restore them again.
		Object currentRequestObject = getSessionMap().remove("currentRequest");
		if (currentRequestObject != null) {
			boolean assignable = true;
			Class<T> selectedPropertyClazz = null;
			ParameterizedType parameterizedType = getParameterizedType(this.getClass());
			if (parameterizedType != null) {
				// Takes the first type argument of the nearest generic superclass, which here is
				// T; a subclass whose own superclass is generic with different arguments would
				// yield the wrong class.
				selectedPropertyClazz = (Class<T>) parameterizedType.getActualTypeArguments()[0];
				// The check asks whether the stored object's class is T or a subtype of T; any
				// other object gives false and is dropped with a warning.
				assignable = selectedPropertyClazz.isAssignableFrom(currentRequestObject.getClass());
			}
			if (assignable) {
				setSelectedProperty((T) currentRequestObject, true);
			} else {
				log.warn("Session object currentRequest expects class type [" + selectedPropertyClazz + "] instead of [" + currentRequestObject.getClass() + "]");
			}
		}
		Object pageModeObject = getSessionMap().remove("pageMode");
		if (pageModeObject != null) {
			// The stored pageMode must be a MODE; anything else fails the cast here.
			setPageMode((MODE) pageModeObject);
		}
	}

	private ParameterizedType getParameterizedType(Class<?> clazz) {
		if (clazz.getGenericSuperclass() instanceof ParameterizedType)
			return (ParameterizedType) clazz.getGenericSuperclass();
		else if (clazz.getSuperclass() != null)
			return getParameterizedType(clazz.getSuperclass());
		else
			return null;
	}

	/**
	 * Used to alert the user when a file path is not writeable
	 * 
	 * @param context
	 *            jsf context
	 * @param component
	 *            ui component
	 * @param value
	 *            value to be validated
	 */
	public void validateFileWrite(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		if (log.isDebugEnabled()) {
			log.debug("validateFileWrite");
		}

		if (value == null) {
			return;
		}

		FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "", "The file path is not writeable.");

		String path = null;
		File file = null;
		try {
			path = (String) value;
			file = new File(path);
		} catch (Exception e) {
			message.setSummary(e.getMessage());
			throw new ValidatorException(message);
		}

		// Passes if the file is writable, or its parent is a directory, or its parent is writable;
		// only when all three fail is the path rejected. The parent is taken from the absolute
		// path, so a bare file name is checked against the current directory.
		if ((file.canWrite() || file.getAbsoluteFile().getParentFile().isDirectory() || file.getAbsoluteFile().getParentFile().canWrite()) == false) {
			throw new ValidatorException(message);
		}
	}
	
	public abstract void setTitle();

	public abstract String getTitle();
	
	public boolean isUploadEnabled() {
		return false;
	}
	
	public void uploadButtonActionListener(ActionEvent event) {
	}
	
	public void toMode(String mode, String paramKey, String paramValue) {
		if (mode != null) {
			Map<String, String> paramMap = new HashMap<String, String>();
			if (StringUtils.isNotBlank(paramKey) && StringUtils.isNotBlank(paramValue))
				paramMap.put(paramKey, paramValue);
			toMode(mode, paramMap);
		}

	}

	public void toMode(String mode, Map<String, String> paramMap) {
		toMode(FacesUtils.getRequestPathInfo(), mode, paramMap, getSelectedTabIndex(mode));
	}

	private void toMode(String pathInfo, String mode, Map<String, String> paramMap, Integer selectedTabIndex) {
		if (mode != null) {
			StringBuilder sb = new StringBuilder();
			// Drops the extension from the path, so the path must contain a '.'; e.g.
			// "/app/env.xhtml" becomes "/app/env?pageMode=EDIT".
			sb.append(pathInfo.substring(0, pathInfo.lastIndexOf('.'))).append("?").append("pageMode").append("=").append(mode);
			if (paramMap != null) {
				for (Map.Entry<String, String> param : paramMap.entrySet()) {
					// Blank keys or values are skipped, and pageMode is always taken from the mode
					// argument, never from the map.
					if (StringUtils.isNotBlank(param.getKey()) && StringUtils.isNotBlank(param.getValue()) && !"pageMode".equals(param.getKey()))
						sb.append("&").append(param.getKey()).append("=").append(URLEncoder.encodeQuietly(param.getValue()));
				}
			}
			// A tabIndex given in the map takes priority over the stored tab index.
			if (selectedTabIndex != null && (paramMap == null || !paramMap.containsKey("tabIndex")))
				sb.append("&tabIndex=").append(selectedTabIndex);

			forward(null, sb.toString(), true);
		}

	}
	
	public void toMode(MODE mode, String paramKey, String paramValue) {
		if (mode != null)
			toMode(mode.name(), paramKey, paramValue);
	}

	public void toMode(MODE mode, Map<String, String> paramMap) {
		if (mode != null)
			toMode(mode.name(), paramMap);

	}
}
