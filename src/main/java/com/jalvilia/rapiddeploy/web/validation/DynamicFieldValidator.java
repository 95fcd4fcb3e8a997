/*
 * Validates a dynamic plugin field's input in two stages: first the field's own rules, then, when
 * the component carries a "validatorId" attribute, the inherited delegating validation. A template
 * section that is present and disabled skips both stages.
 */
package com.jalvilia.rapiddeploy.web.validation;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.FacesValidator;
import jakarta.faces.validator.ValidatorException;

/**
 * Provides validation to the dynamic fields by {@link DynamicField#validate(Object)} method.
 *
 */
@FacesValidator(value="dynamicFieldValidator")
public class DynamicFieldValidator extends AbstractDelgatingValidator {

	/**
	 * @see jakarta.faces.validator.Validator#validate(FacesContext, UIComponent, Object)
	 */
	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		PluginTemplateSection section = (PluginTemplateSection)component.getAttributes().get("section");
		// A missing "section" attribute does not skip validation; only a section that is present
		// and disabled does.
		if(section != null && !section.isEnabled()) {
			return ;
		}
		DynamicField field = (DynamicField)component.getAttributes().get("field");
		if(field != null) {
			try {
				field.validate(value);
			}catch (ValidationException ve) {
				// The domain exception's message becomes the detail text under a fixed summary, so
				// the user sees the field's own reason.
				throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Field validation error", ve.getMessage()));
			}
		}
		// The inherited check runs only after the field's own check has passed, because a failure
		// there has already thrown.
		if (component.getAttributes().get("validatorId") != null) {
			try {
				super.validate(context, component, value);
			}catch (ValidatorException ve) {
				throw new ValidatorException(ve.getFacesMessages());
			}
		}
	}

}
