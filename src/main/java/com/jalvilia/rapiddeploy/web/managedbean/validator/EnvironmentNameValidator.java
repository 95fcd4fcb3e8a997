/*
 * Validates an environment display name typed into a form: names already stored are accepted as
 * they are, and only new names go through the shared resource-name rules. The environment service
 * is fetched from the Spring context on each call rather than injected.
 */
package com.jalvilia.rapiddeploy.web.managedbean.validator;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.FacesValidator;
import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@FacesValidator("environmentNameValidator")
@Singleton
@Named("environmentNameValidator")
public class EnvironmentNameValidator implements Validator<Object> {

  @Override
  public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    if(value != null && !StringUtils.isBlank(value.toString())) { //Ignore empty value
      // A non-empty result means the name matches a stored environment, which then passes without
      // the rules; e.g. a stored name that breaks the current rules still validates.
      List<Environment> envs = getEnvironmentService().loadEnvironmentsByDisplayName(value.toString());

      //Only continue to do the name check if this item doesn't actually exist in the db
      if(CollectionUtils.isEmpty(envs)) {

        //Check generic resource name validation rules
        try {
          com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator.validate(value.toString());
        }catch (Exception e) {
          // The summary speaks of an installation name; the detail is the message of whatever
          // exception the rule check threw.
          throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
              "Installation name validation failed.", e.getMessage()));
        }

      }
    }
  }

  /**
   * The service is looked up by bean name on every call, so the validator holds no service state
   * of its own.
   */
  private EnvironmentService getEnvironmentService(){
    return AppContext.get().getBean("environmentService", EnvironmentService.class);
  }

}
