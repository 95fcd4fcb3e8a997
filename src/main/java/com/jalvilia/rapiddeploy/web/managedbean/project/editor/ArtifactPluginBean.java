/*
 * Artifact-repository variant of the plugin bean. init fixes the type to artifact and seeds the
 * selection and cache from the project, while setHandler and getHandler link the chosen plugin to
 * the project's artifact handler.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("artifactPluginBean")
@Scope(value="view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ArtifactPluginBean extends AbstractPluginBean<IPluginArtifact> implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Log log = LogFactory.getLog(AbstractPluginBean.class);
	
	protected void init() {
		
		// Must be set before the lookups below, which take it as the plugin type.
		pluginType = PluginType.artifact;
		
		super.init();
		
		try {
			// Seeds the name from the project and the data from the XML, then caches them together
			// so reselecting the current plugin returns this data. Any exception, including one
			// from a null project, is only logged and leaves the selection empty.
			setSelectedPluginName(this.getProject().getSelectedArtifactPluginName());
			setSelectedPluginData(this.getProject().getPluginDataFromXml(null, pluginType, null, true));
			if(getSelectedPluginName() != null && getSelectedPluginData() != null) {
				getPluginDataMap().put(getSelectedPluginName(), getSelectedPluginData());
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void setHandler(IPluginArtifact plugin) {
		if(getProject() != null) {
			getProject().setArtifactHandler(plugin);
			if(plugin != null) {
				getProject().setSelectedArtifactPluginName(plugin.getPluginName());
			}
		}
	}
	
	@Override
	protected IPluginArtifact getHandler() {
		try {
			return ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(getProject());
		}
		catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}
}
