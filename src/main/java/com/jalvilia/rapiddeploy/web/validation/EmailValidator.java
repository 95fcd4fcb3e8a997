/*
 * Checks the email notification inputs of a project form, but only while the "emailEnabled"
 * checkbox in the same view is selected. The address pattern is built once, when the class loads.
 * validate finds any enclosing TabView to prefix component ids, looks up the checkbox, and then
 * picks a rule by comparing the validated component's client id with the prefixed ids. The rules
 * are: a list of recipient addresses, a single sender address, a non-blank SMTP host, or a single
 * address for any other component.
 */
package com.jalvilia.rapiddeploy.web.validation;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.html.HtmlSelectBooleanCheckbox;
import jakarta.faces.context.FacesContext;
import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.component.tabview.TabView;

/**
 * Validates the email notification fields of a project.
 * 
 *
 */
public class EmailValidator implements Validator<Object> {
	
	// The email regex pattern initialized with property "email.validation.regex", 
	// if the property is blank, initialized with the default pattern
	private static Pattern pattern;

    static {
        // The property is read only once, in this static block, so a later change to it is not
        // seen by this class.
        String expression = PropertyCache.getProperty("email.validation.regex");
        if (StringUtils.isBlank(expression)) {
        	// The default pattern
            expression="^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
        }
        // The pattern is case-insensitive, so the default pattern's A-Z classes also accept
        // lowercase letters.
        pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    }

    /**
     * @see jakarta.faces.validator.Validator#validate(FacesContext, UIComponent, Object)
     */
	@Override
	public void validate(FacesContext facesContext, UIComponent component, Object value) throws ValidatorException {
		UIComponent container = FacesUtils.findParent(component, TabView.class);
		// For example, a TabView with client id "form:tabs" gives the prefix "form:tabs:", and the
		// checkbox is looked up as "form:tabs:emailEnabled". With no TabView, the bare id is used.
		String baseId = (container != null)? container.getClientId() + ":" : "";
		
		// Validation only applies when email notification is enabled
		HtmlSelectBooleanCheckbox emailEnabledCheckbox = 
				(HtmlSelectBooleanCheckbox)facesContext.getViewRoot()
					.findComponent(baseId + "emailEnabled");

		// A missing checkbox stops validation with a fatal message instead of skipping it
		// silently.
		if (emailEnabledCheckbox == null) {
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_FATAL, "Email not valid",
					"Email checkbox component not found in the current view."));
		}

		if(emailEnabledCheckbox.isSelected()) {
			String clientId = component.getClientId();
	    	String enteredValue = (String) value;
	    	
	    	if((baseId + "emailNotificationAddress").equals(clientId)) {
				if (StringUtils.isNotBlank(enteredValue)) {
					String[] emails = enteredValue.split(";");
					for (String emailAddress : emails) {
						validateEmailAddress(emailAddress.trim(), "Notification Email Address: ");
					}
				}else {
					// A blank value is still matched, as an empty string. With the default pattern
					// it fails, because the pattern needs at least one character before "@".
					validateEmailAddress("", "Notification Email Address: ");
				}
			} else if((baseId + "emailSender").equals(clientId)) {
				if (StringUtils.isNotBlank(enteredValue)) {
					validateEmailAddress(enteredValue.trim(), "Email Sender Address: ");
				}else {
					validateEmailAddress("", "Email Sender Address: ");
				}
			} else if((baseId + "emailHost").equals(clientId)) {
				if(StringUtils.isBlank(enteredValue)) {
					FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "SMTP host not valid",
							"SMTP host " + enteredValue + " not valid");
		    		throw new ValidatorException(facesMsg);
				}
			} else {
				validateEmailAddress(enteredValue.trim(), "");
			}
		} 		
	}

	/**
	 * Validates the specified email address.
	 * 
	 * @param emailAddress the email address to validate.
	 * @param emailLabel the label prefixed to the error message.
	 */
	private void validateEmailAddress(String emailAddress, String emailLabel) {
		// matches() must match the whole string, so any extra text around a valid address makes it
		// fail.
		if(!pattern.matcher(emailAddress).matches()) {
    		FacesMessage facesMsg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Email not valid",
    				emailLabel + "Email " + emailAddress + " not valid");
    		throw new ValidatorException(facesMsg);
		}
	}
}
