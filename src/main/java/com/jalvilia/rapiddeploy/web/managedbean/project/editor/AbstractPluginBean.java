/*
 * Backs a JSF plugin picker in the project editor, where subclasses set pluginType and implement
 * setHandler/getHandler. The class keeps the selected plugin name, its PluginData and a per-name
 * cache of PluginData. A selection change flows from pluginValueChangeListener to changePlugin,
 * which takes data from the cache, then from the project XML, and only then loads the plugin and
 * translates the previously stored data into it. updateScmPluginDataXml later writes the selected
 * data back to the project XML through a freshly loaded plugin. getAllPlugins lists the plugins of
 * the type and, when no name is selected, first selects the service default.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.event.ValueChangeEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPluginBean<T extends IPluginFunction> extends AbstractProjectEditorBean implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(AbstractPluginBean.class);
	
	/**
	 * Created lazily by getPluginService; loadPlugin and getAllPlugins read this field directly,
	 * and getAllPlugins returns null while it is unset.
	 */
	private IPluginService pluginService;
	
	private String selectedPluginName;
	private PluginData selectedPluginData;
	
	/**
	 * Keyed by plugin name, so reselecting a plugin already chosen in this view reuses the same
	 * PluginData object instead of rebuilding it.
	 */
	private final Map<String, PluginData> pluginDataMap = new HashMap<>();
	
	/**
	 * Assigned by the subclass init; it is passed as the type to every service and XML lookup
	 * here.
	 */
	protected PluginType pluginType;
	
	protected void init() {
		// Nothing to initialize here plugin handler and plugin data not set here yet
	}
	
	public String getSelectedPluginName() {
		return selectedPluginName;
	}

	/**
	 * Null is ignored, so the "none" branch of pluginValueChangeListener clears the data but keeps
	 * the last name.
	 */
	public void setSelectedPluginName(String selectedPluginName) {
		if(selectedPluginName != null) {
			this.selectedPluginName = selectedPluginName;
		}
	}

	public PluginData getSelectedPluginData() {
		return selectedPluginData;
	}

	public void setSelectedPluginData(PluginData pluginData) {
		this.selectedPluginData = pluginData;
		if(log.isDebugEnabled()) {
			if(pluginData != null) {
				log.debug("Selected PluginData: " + pluginData.getDisplayName());
			}
			else {
				log.debug("Selected PluginData: [Empty]");
			}
		}
	}
	
	public Map<String, PluginData> getPluginDataMap() {
		return pluginDataMap;
	}

	/**
	 * Callers here always pass a null version. Template plugins get the two-argument init with a
	 * null second argument, and every other type, including a null pluginType, gets init(project).
	 * Returns null when not found, without initializing anything.
	 */
	protected IPluginFunction loadPlugin(String name, String version) {
		
		IPluginFunction plugin = pluginService.getPluginByNameAndTypeAndVersion(name, pluginType, version);
		if(plugin != null) {
			if(pluginType != null && pluginType.equals(PluginType.template)) {
				plugin.init(this.getProject(), null);
			}
			else {
				plugin.init(this.getProject());
			}
			if(log.isDebugEnabled()) {
				log.debug("Loaded Plugin: " + plugin.getPluginName() + " " + String.valueOf(plugin.getPluginType()) + " " + plugin.getPluginData().toString());
			}
		}
		return plugin;
	}

	public void pluginValueChangeListener(ValueChangeEvent event) {
		
		// A null selection is ignored, while "none" clears the selected data.
		if(event.getNewValue() == null) {
			return;
		}
		
		if(event.getNewValue().equals("none")) {
			setSelectedPluginData(null);
			setSelectedPluginName(null);
			return;
		}
		
		String oldName = (String)event.getOldValue();
		String name = (String)event.getNewValue();

		if(log.isDebugEnabled()) {
			log.debug("Selected Plugin: " + name);
		}
		
		// Any failure in changePlugin is logged and shown as an error message instead of escaping
		// the listener.
		try {
			changePlugin(oldName, name);
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Plugin change alert", "Error: " + e.getMessage());
		}
	}
	
	/**
	 * Lookup order is cache, then project XML for this name, then plugin load. For a switch from
	 * "a" to "b" with neither source holding "b", it loads b, reads the type's stored data (null
	 * name, true flag), translates a's data into b's defaults, caches it under "b", selects the
	 * name and sets the handler. When data comes from the cache or the XML, the name and handler
	 * are left unchanged. A null translation leaves the selected data null.
	 */
	protected void changePlugin(String oldName, String name) {
		
		PluginData pluginData = getPluginDataMap().get(name);
		if(pluginData == null) {
			pluginData = this.getProject().getPluginDataFromXml(name, pluginType, null, false);
		}
		if(pluginData == null) {
			
			T plugin = (T) loadPlugin(name, null);
			if(plugin != null) {
				pluginData = plugin.getPluginData();
				
				PluginData oldPluginData = this.getProject().getPluginDataFromXml(null, pluginType, null, true);
				pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);
				if(pluginData != null) {
					this.getPluginDataMap().put(name, pluginData);
					setSelectedPluginName(name);
					setHandler(plugin);
				}
			}
		}
		setSelectedPluginData(pluginData);
	}

	/**
	 * Returns false and queues an error when no data is selected or the plugin can't be loaded.
	 * When data is selected but no name is, it returns true without writing. Password fields are
	 * encrypted before the data reaches the plugin that updates the project XML.
	 */
	protected boolean updateScmPluginDataXml() {
		
		if(getSelectedPluginData() != null) {
    		if(this.getSelectedPluginName() != null) {
    			T plugin = (T) loadPlugin(getSelectedPluginName(), null);
    			if(plugin == null) {
    				FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Plugin Selection", "Error, " + pluginType + " tool not found.");
    				return false;
    			}
    			plugin.setPluginData(PluginServiceHelper.encryptPasswordFields(getSelectedPluginData()));
    			
    			getProject().updateXmlfromPlugin(plugin);
    			
				setHandler(plugin);
    		}
    	}
		else {
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Plugin Selection", "Plugin tool is not selected.  Please select an " + pluginType + " option and populate it's mandatory data fields.");
			return false;
		}
		return true;
	}

	/**
	 * When no name is selected, it selects the service default through changePlugin as a side
	 * effect. Returns null both when the service is unset and on any exception.
	 */
	public List<IPluginFunction> getAllPlugins() {
		
		try {
			if(pluginService == null) {
				return null;
			}
			if(StringUtils.isBlank(getSelectedPluginName())) {
				IPluginFunction plugin = pluginService.getDefaultPluginByType(pluginType);
				if(plugin != null) {
					changePlugin(null, plugin.getPluginName());
				}
			}
			return pluginService.getPluginsByType(pluginType);
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	protected abstract void setHandler(T plugin);
	protected abstract T getHandler();

	protected IPluginService getPluginService() {
		if(pluginService == null) {
			pluginService = PluginServiceFactory.createPluginService();
		}
		return pluginService;
	}
}
