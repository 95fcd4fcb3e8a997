/*
 * Checks that the parent of an entered log directory exists, so the directory itself may be new
 * but must sit under an existing folder. Null or blank input is not checked.
 */
package com.jalvilia.rapiddeploy.web.managedbean.validator;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.FacesValidator;
import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

@FacesValidator("logDirectoryValidator")
@Singleton
@Named("logDirectoryValidator")
public class LogDirectoryValidator implements Validator<Object> {

  @Override
  public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
    if(value != null && !StringUtils.isBlank(value.toString())) {

      String  pathToCheck = value.toString();

      // Only one trailing separator is stripped, e.g. "/var/log/app/" becomes "/var/log/app",
      // whose parent "/var/log" is what gets checked.
      if(pathToCheck.endsWith(OsUtils.getFileSep())){
        pathToCheck = pathToCheck.substring(0, pathToCheck.length()-1);
      }

      File projectsFolder = new File(pathToCheck);
      //Relative paths have no parent of their own, so resolve them first
      File parentFolder = projectsFolder.getAbsoluteFile().getParentFile();

      // A path with no parent is accepted, and exists() does not check that the parent is a
      // directory or is writable.
      if (parentFolder != null && !parentFolder.exists()) {
        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
            "Log directory validation failed.", "Log directory doesn't exist"));

      }
    }
  }
}
