/*
 * Validates a server display name and applies the shared domain resource-name rules only when no
 * server has that name yet. The server service comes from the Spring context on each call.
 */
package com.jalvilia.rapiddeploy.web.managedbean.validator;

import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.FacesValidator;
import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;

@FacesValidator("serverNameValidator")
@Singleton
@Named("serverNameValidator")
public class ServerNameValidator implements Validator<Object> {

  @Override
  public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    if(value != null && !StringUtils.isBlank(value.toString())) { //Ignore empty value

      try {
        // A normal return means a server already has this name, and the value passes unchecked;
        // any exception other than EmptyResultDataAccessException propagates out of the validator.
        getServerService().loadServerByDisplayname(value.toString(), false, false);
      }catch(EmptyResultDataAccessException e){
        //No server with this name exists yet, so check the generic resource name rules
        try {
          com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator.validate(value.toString());
        }catch (Exception validationException) {
          // The detail of the error is the message of the rule check's exception.
          throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
              "Server name validation failed.", validationException.getMessage()));
        }
      }
    }
  }

  private ServerService getServerService(){
    return AppContext.get().getBean("serverService", ServerService.class);
  }

}
