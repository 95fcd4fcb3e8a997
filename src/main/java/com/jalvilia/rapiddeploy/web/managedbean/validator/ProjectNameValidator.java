/*
 * Applies the shared domain resource-name rules to a project name and reports any breach as a JSF
 * error message.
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

@FacesValidator("projectNameValidator")
@Singleton
@Named("projectNameValidator")
public class ProjectNameValidator implements Validator<Object> {

  @Override
  public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    // Null or blank values skip the check entirely.
    if(value != null && !StringUtils.isBlank(value.toString())) {
      //Check generic resource name validation rules
      try {
        // Any exception thrown here is caught, unchecked ones included, and its message becomes
        // the detail of the error shown to the user.
        com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator.validate(value.toString());
      }catch (Exception e) {
        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
            "Project name validation failed.", e.getMessage()));
      }
    }
  }
}
