/*
 * Checks an application name entered in a form against the shared domain resource-name rules and
 * turns any failure into a JSF error message.
 */
package com.jalvilia.rapiddeploy.web.managedbean.validator;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.FacesValidator;
import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

@FacesValidator("applicationNameValidator")
@Singleton
@Named("applicationNameValidator")
public class ApplicationNameValidator implements Validator<Object> {

  @Override
  public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    // Null or blank input is accepted without any check, so a required-field rule has to come from
    // elsewhere; toString() lets a value of any type through.
    if(value != null && !StringUtils.isBlank(value.toString())) {
      try {
        com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator.validate(value.toString());
      }catch (Exception e) {
        // Any exception from the domain check, checked or unchecked, becomes a ValidatorException
        // whose detail is that exception's message.
        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
            "Application name validation failed.", e.getMessage()));
      }
    }
  }

}
