/*
 * Suggests image ids for autocomplete from AWSUtils.listImagesIds, cached per access key, secret
 * key and region. complete takes a copy of the cache and filters it with StartWithPredicate when
 * the query is not blank, so the cached list stays whole between calls.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks.parameter;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageSelectionParameterType extends AbstractAwsSelectionParameterType {
	private static final long serialVersionUID = 1732465184687416885L;	
	private static final Log log = LogFactory.getLog(ImageSelectionParameterType.class);
	private List<String> imagesIds;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// This local shadows the field; being a copy, it can be filtered in place without touching
		// the cache.
		List<String> imagesIds = new ArrayList<>(getImagesIds());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(imagesIds, new StartWithPredicate(query));
		}
		return imagesIds;
	}

	private List<String> getImagesIds() {
		String taskAccessKey = getTaskParameterValue(ACCESS_KEY_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);
		String taskRegionValue = getTaskParameterValue(REGION_PARAMETER_NAME);
		// Example: a list cached for keys A and S in region r1 is reused on a repeat call with the
		// same three values, while a call with region r2 fails the third comparison and triggers a
		// new fetch.
		if (imagesIds == null || !Strings.CS.equals(taskAccessKey, this.accessKey)
				|| !Strings.CS.equals(taskSecretKey, this.secretKey)
				|| !Strings.CS.equals(taskRegionValue, this.regionValue)) {
			this.accessKey = taskAccessKey;
			this.secretKey = taskSecretKey;
			this.regionValue = taskRegionValue;
			// Assigned before the fetch, so on an exception the empty list remains cached for
			// these values and is not retried until one of them changes.
			this.imagesIds = new ArrayList<>();
			try {
				this.imagesIds.addAll(AWSUtils.listImagesIds(this.accessKey, this.secretKey, this.regionValue));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return this.imagesIds;
	}
}
