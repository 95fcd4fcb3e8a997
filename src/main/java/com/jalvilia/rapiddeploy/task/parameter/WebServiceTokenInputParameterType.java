/*
 * Derives this parameter's value from the userName and password type parameters, encoding the
 * pair, username first, with WebServiceEncrypter on each update.
 */
package com.jalvilia.rapiddeploy.task.parameter;

import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.InputTextParameterType;
import com.jalvilia.rapiddeploy.domain.tool.WebServiceEncrypter;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to provide a web service token built from the user name and password type parameters.
 */
public class WebServiceTokenInputParameterType extends AbstractParameterType implements InputTextParameterType {

	private static final long serialVersionUID = 2854779299177698208L;

	private static final String USERNAME_RESOURCE = "userName";
	private static final String PASSWORD_RESOURCE = "password";

	@Override
	public void updateParameters() {
		String username = getTypeParameterValue(USERNAME_RESOURCE);
		String password = getTypeParameterValue(PASSWORD_RESOURCE);
		// If either value is blank, the existing parameter value is left unchanged rather than
		// cleared.
		if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
			setParameterValue(WebServiceEncrypter.encode(new String[]{username, password}));
		}
	}

	@Override
	public boolean isConfigurable() {
		// Unlike the selection types, this parameter reports itself as configurable.
		return true;
	}

}
