/*
 * Validates a new resource name in two stages: first the shared domain resource-name rules, then a
 * lookup against the names already held in the resource library, fetched through the Spring
 * context. A null or blank value is rejected as mandatory rather than skipped.
 */
package com.jalvilia.rapiddeploy.web.managedbean.validator;

import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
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

@FacesValidator("resourceNameValidator")
@Singleton
@Named("resourceNameValidator")
public class ResourceNameValidator implements Validator<Object> {

  @Override
  public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    if(value != null && !StringUtils.isBlank(value.toString())) {
      //Check generic resource name rules
      try {
        com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator.validate(value.toString());
      }catch (Exception e) {
        // A rule failure stops validation here, so the library is read only for names that already
        // pass the rules.
        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
            "Resource name validation failed.", e.getMessage()));
      }
        //Check to see if the resource name already exists in the resource library
      ResourceList resourceList = getResourceService().getResourceList();
      for(String thisName : resourceList.getResourceNames()){
        // Matching is exact and case-sensitive, so "Db" passes when only "db" exists; the first
        // match ends validation with an error.
        if(thisName.equals(value.toString())){
          throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
              "Resource name validation failed.",
              "A resource with the name ["+value.toString()+"] already exists in the resource library.  Please try a different name."));
        }
      }

    }else{
      // Reached for null, empty or whitespace-only input.
      throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
          "Resource name validation failed.", "Resource name is mandatory."));
    }
  }

  private ResourceService getResourceService(){
    return AppContext.get().getBean("resourceService", ResourceService.class);
  }

}
