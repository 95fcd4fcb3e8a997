/*
 * Supplies Kubernetes namespace names as autocomplete suggestions for a task parameter. The kube
 * config path is read with getTaskParameterValue under the key CONFIG_PATH_PARAMETER_NAME. The
 * names are fetched through K8sUtils and cached in fields together with that path, and are
 * refetched only when no list exists or the path differs. A failed fetch yields the single entry
 * "default".
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks.parameter;

import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import io.kubernetes.client.openapi.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NamespaceSelectionParameterType extends AbstractParameterType implements AutocompleteParameterType{
	private static final long serialVersionUID = -3061754408284780700L;
	private static final Log log = LogFactory.getLog(NamespaceSelectionParameterType.class);
	private static final String CONFIG_PATH_PARAMETER_NAME = "kubeConfigPathParameterName";
	/**
	 * Together with namespaceNames, this forms the cache: the list always belongs to the path last
	 * used to load it.
	 */
	private String kubeConfigPath;
	private List<String> namespaceNames;
	
	@Override
	public void updateParameters() {
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}
	
	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// The copy lets the filter remove entries without touching the cache. A blank query
		// returns every name.
		List<String> namespaceNames = new ArrayList<>(getNamespaceNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(namespaceNames, new StartWithPredicate(query));
		}

		return namespaceNames;
	}
	
	private List<String> getNamespaceNames() {
		String taskKubeConfigPath = getTaskParameterValue(CONFIG_PATH_PARAMETER_NAME);
		// StringUtils.equals treats two nulls as equal, so a null path is cached like any other
		// value.
		if (namespaceNames == null || !StringUtils.equals(taskKubeConfigPath, kubeConfigPath)) {
			try {
				// The list and path are assigned before the remote call, so after a failure the
				// "default" fallback stays cached for that path. No retry happens until the path
				// changes.
				this.namespaceNames = new ArrayList<>();
				this.kubeConfigPath = taskKubeConfigPath;
				
				ApiClient client = K8sUtils.getApiClient(kubeConfigPath);
				namespaceNames.addAll(K8sUtils.listNamespaceNames(client));
			} catch (Exception e) {
				namespaceNames.add("default");
				log.error(e.getMessage(), e);
			}
		}

		return namespaceNames;
	}

}
