/*
 * Describes the cluster variant of the deployment template: it reports a fixed name and version
 * and opens three Python script resources from the cluster package on each call. Its setFlags
 * turns on two task parameters, installCluster and installServer, so one pass over the task's
 * parameter list enables both the cluster and the server steps.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.cluster;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.WebSphere9Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere9ClusterTemplate extends WebSphere9Template implements IPluginTemplate {

	/**
	 * The fixed serialVersionUID keeps existing serialized instances readable. Changing it makes
	 * earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 7961165502397890072L;

	public String getPluginName() {
		return "WebSphere 9.0 Cluster Template"; //$NON-NLS-1$
	}

	public String getPluginVersion() {
		return "5.2.0"; //$NON-NLS-1$
	}

	@Override
	public InputStream getTemplateFile() {
		// A missing resource returns null rather than an exception. The returned stream belongs to
		// the caller, who must close it.
		return WebSphere9ClusterTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/cluster/template_nd.py"); //$NON-NLS-1$
	}

	@Override
	public InputStream getDsFile() {
		return WebSphere9ClusterTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/cluster/template_ndpart.py"); //$NON-NLS-1$
	}
	
    @Override
    public InputStream getAEMFile() {
        return WebSphere9ClusterTemplate.class.getClassLoader().getResourceAsStream(
                "com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/cluster/template_nd_aem.py"); //$NON-NLS-1$
    }

	@Override
	protected void setFlags(MvTask task) {
		for (MvParam p : task.getParameter()) {
			// Names are matched exactly. If a name appears more than once, every occurrence is set
			// to "true", and names that are absent are skipped without error.
			if ("installCluster".equals(p.getName())) { //$NON-NLS-1$
				p.setValue("true"); //$NON-NLS-1$
			} else if ("installServer".equals(p.getName())) { //$NON-NLS-1$
				p.setValue("true"); //$NON-NLS-1$
			}
		}

	}

}
