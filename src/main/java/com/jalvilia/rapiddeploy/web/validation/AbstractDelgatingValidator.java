package com.jalvilia.rapiddeploy.web.validation;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;

/**
 * Hands the value on to the validator whose id the component names in its "validatorId" attribute.
 */
public abstract class AbstractDelgatingValidator implements Validator<Object> {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		String validatorId = (String) component.getAttributes().get("validatorId");
		context.getApplication().createValidator(validatorId).validate(context, component, value);
	}
}
