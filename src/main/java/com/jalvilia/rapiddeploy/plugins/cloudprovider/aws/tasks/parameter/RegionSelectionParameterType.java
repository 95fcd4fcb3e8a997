/*
 * Suggests AWS region names from AWSUtils.getRegions for autocomplete; the list is fetched once
 * per instance without credentials and filtered by the query in complete.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks.parameter;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegionSelectionParameterType extends AbstractAwsSelectionParameterType {
	private static final long serialVersionUID = -6169855298765464294L;
	private static final Log log = LogFactory.getLog(RegionSelectionParameterType.class);
	private List<String> regionNames;
	
	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// Copied because CollectionUtils.filter removes rejected names from the list in place.
		List<String> regionNames = new ArrayList<>(getRegionNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(regionNames, new StartWithPredicate(query));
		}
		return regionNames;
	}

	private List<String> getRegionNames() {
		// With no cache key the list is never refreshed once set; it is assigned before getRegions
		// runs, so if that call throws, the exception reaches the caller and later calls return
		// the empty list.
		if (this.regionNames == null) {
			this.regionNames = new ArrayList<>();
			this.regionNames.addAll(AWSUtils.getRegions());
		}
		return this.regionNames;
	}
}
