package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.Message;

import java.util.List;

public interface EnvironmentPromotionService {

	List<Message> createOrUpdateDataDictionaryVariable(String projectName, String serverName, String environmentName,
			String applicationName, String key, String value, boolean encrypt);

	List<Message> createOrUpdateDataDictionaryVariableNoSCM(String projectName, String serverName, String environmentName,
			String applicationName, String key, String value, boolean encrypt);
}
