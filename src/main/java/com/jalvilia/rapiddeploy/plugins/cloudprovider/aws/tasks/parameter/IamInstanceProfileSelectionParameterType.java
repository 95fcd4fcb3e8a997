/*
 * Offers IAM instance profile names as autocomplete suggestions, fetched with the task's access
 * and secret keys and cached until either key changes. complete copies the cached list and narrows
 * the copy by the query.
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

public class IamInstanceProfileSelectionParameterType extends AbstractAwsSelectionParameterType {
	private static final long serialVersionUID = -2881096810664045285L;
	private static final Log log = LogFactory.getLog(IamInstanceProfileSelectionParameterType.class);
	private List<String> ipNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// Works on a copy because CollectionUtils.filter removes rejected elements in place, which
		// would otherwise shrink the cached list.
		List<String> keyPairNames = new ArrayList<>(getKeyPairNames());
		// A null, empty or whitespace-only query returns every cached name.
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(keyPairNames, new StartWithPredicate(query));
		}
		return keyPairNames;
	}

	private List<String> getKeyPairNames() {
		String taskAccessKey = getTaskParameterValue(ACCESS_KEY_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);
		// The region is not compared because listIamInstanceProfiles takes only the two keys;
		// Strings.CS.equals is case-sensitive and treats two nulls as equal.
		if (ipNames == null || !Strings.CS.equals(taskAccessKey, this.accessKey)
				|| !Strings.CS.equals(taskSecretKey, this.secretKey)) {
			this.accessKey = taskAccessKey;
			this.secretKey = taskSecretKey;
			// Stored before the fetch, so after an exception the empty list stays cached for these
			// keys and no retry happens until a key changes.
			this.ipNames = new ArrayList<>();
			try {
				this.ipNames.addAll(AWSUtils.listIamInstanceProfiles(
					this.accessKey, this.secretKey));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return this.ipNames;
	}
}
