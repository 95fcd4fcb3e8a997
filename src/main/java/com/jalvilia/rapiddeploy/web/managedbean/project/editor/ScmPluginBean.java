/*
 * Links the project editor to the project's source-control plugin. At init it restores the
 * selected plugin name and that plugin's stored data. It lists the plugins that may be chosen, and
 * runs update, commit and resynchronise through the project service. The availability checks
 * return false on any exception. The actions turn a RapidDeployException into a faces error
 * message.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.faces.application.FacesMessage;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("scmPluginBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ScmPluginBean extends AbstractPluginBean<IPluginScm> implements
		Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Log log = LogFactory.getLog(ScmPluginBean.class);

	@Override
	protected void init() {
		// Set before super.init() and before getPluginDataFromXml below reads it.
		pluginType = PluginType.scm;
		super.init();
		// Any failure, including a missing project, is only logged, and the bean keeps whatever
		// was set before it.
		try {
			setSelectedPluginName(getProject().getSelectedScmPluginName());
			// selected plugin data stored in the project
			setSelectedPluginData(getProject().getPluginDataFromXml(
					null, 
					pluginType,
					null, 
					true));
			// if selected plugin data exist then let's make sure it is used
			if (getSelectedPluginName() != null && getSelectedPluginData() != null) {
				// Replaces any entry already held under the selected name with the data stored in
				// the project.
				getPluginDataMap().put(getSelectedPluginName(),
						getSelectedPluginData());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void setHandler(IPluginScm plugin) {
		// Does nothing without a project. A null plugin clears the handler but keeps the recorded
		// plugin name.
		if (getProject() != null) {
			getProject().setScmHandler(plugin);
			if(plugin != null){
				getProject().setSelectedScmPluginName(plugin.getPluginName());
			}
		}
	}
	
	@Override
	protected IPluginScm getHandler() {
		// The handler is resolved from the project on every call; any factory exception is logged
		// as a warning and gives null.
		try {
			return CmHandlerFactory.getCmType(getProject());
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	@Override
	public List<IPluginFunction> getAllPlugins() {
		// When the project already has an SCM plugin and "show.all.scm.plugins" is not "true"
		// (Boolean.valueOf reads a missing or other value as false), only plugins sharing the name
		// part before the first space stay. With "Git 2.0" selected, "Git 1.5" gives prefix "Git"
		// and stays, while "Subversion 1.8" is removed.
		try {
			List<IPluginFunction> plugins = getPluginService()
					.getPluginsByType(pluginType);
			
			//if project already has scm plugin then only list the same plugin to allow change of version
			if(!StringUtils.isBlank(getProject().getSelectedScmPluginName()) && !Boolean.valueOf(PropertyCache.getProperty("show.all.scm.plugins"))){	
				Iterator<IPluginFunction> iterator = plugins.iterator();
				while(iterator.hasNext()){
					IPluginFunction plugin = iterator.next();
					// A name with no space makes indexOf return -1, so substring throws and the
					// catch below returns null for the whole list.
					String pluginNameNoVersion = 
						plugin.getPluginName().substring(0, plugin.getPluginName().indexOf(" "));
					if(!getProject().getSelectedScmPluginName().startsWith(pluginNameNoVersion)){
						iterator.remove();
					}
				}
			}
			// select default if none defined
			if (StringUtils.isBlank(getSelectedPluginName())) {
				IPluginFunction plugin = getPluginService()
						.getDefaultPluginByType(pluginType);
				if (plugin != null) {
					// A null event is passed because this selection is made by code, not by a page
					// event.
					changePlugin(null, plugin.getPluginName());
				}
			}

			return plugins;
		} catch (Exception e) {
			// Any failure is logged and gives a null list.
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Any exception is logged and reported as false.
	 */
	public boolean canManuallyUpdateFromScm(){
		try{
			return getProjectService().canManuallyUpdateFromScm(getProject(), getHandler());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Runs only when a project exists and updateScmPluginDataXml returns true. The service's
	 * messages are passed to convertMessages. Only RapidDeployException is caught here; other
	 * exceptions propagate.
	 */
	public void updateFromScm() {
		try {
			if (getProject() != null && updateScmPluginDataXml()) {
				 List<Message> output = getProjectService().updateFromScm(
						getProject());
				 convertMessages(output);
			}
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR,
					"Update from Scm Error", "Error: " + e.getMessage());
		}
	}
	
	public boolean canManuallyCommitToScm(){
		try{
			return getProjectService().canManuallyCommitToScm(getProject(), getHandler());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
	}

	public void commitToScm() {
		try {
			if (getProject() != null && updateScmPluginDataXml()) {
				 // Same guard and message handling as updateFromScm.
				 List<Message> output = getProjectService().commitToScm(getProject());
				 convertMessages(output);
			}
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR,
					"Commit to Scm Error", "Error: " + e.getMessage());
		}
	}
	
	public boolean canManuallyResynchronise() {
		try{
			return getProjectService().canManuallyResynchronise(getProject(), getHandler());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	public void resynchronise() {
		try {
			if (getProject() != null && updateScmPluginDataXml()) {
				 // Same guard and message handling as updateFromScm.
				 List<Message> output = getProjectService().resynchronise(getProject());
				 convertMessages(output);
			}
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR,
					"Resyncronise Scm Error", "Error: " + e.getMessage());
		}
	}

}
