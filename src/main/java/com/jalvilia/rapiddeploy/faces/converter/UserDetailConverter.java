/*
 * Converts between a UserDetail and its username for a JSF component, keeping one UserDetail in
 * the view map under a fixed key. getAsString stores the rendered user and returns the username.
 * getAsObject returns the stored user unchanged when its username equals the submitted text, and
 * otherwise loads the user by username through the user service bean and stores it. Any exception
 * during that lookup is treated as no user found, so conversion yields null and the stored entry
 * is removed rather than the error propagating.
 */
package com.jalvilia.rapiddeploy.faces.converter;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@FacesConverter(value = "com.jalvilia.rapiddeploy.faces.converter.UserDetailConverter")
public class UserDetailConverter implements Converter<UserDetail> {

	private static final String SELECTED_USER = "selected_user_converter";
	
	@Override
	public UserDetail getAsObject(FacesContext facesContext, UIComponent uiComponent, String submittedValue) {
		// The view map is not created here, so it may be null and all cache use is skipped.
		Map<String, Object> viewMap = facesContext.getViewRoot().getViewMap(false);
		
		UserDetail selectedUserDetails = null;
		
		if (StringUtils.isNotBlank(submittedValue)) {
			if (viewMap != null) {
				selectedUserDetails = (UserDetail) viewMap.get(SELECTED_USER);
			}
			
			// For example, a stored user "alice" and submission "alice" return the stored object
			// with no service call.
			if (selectedUserDetails != null && selectedUserDetails.getUsername().equals(submittedValue)) {
				return selectedUserDetails;
			}
			
			// Unlike the other converters, the catch here takes any Exception, so service failures
			// also turn into null.
			try {
				selectedUserDetails = getUserService().loadUserDetailByUsername(submittedValue, false);
				if (viewMap != null) {
					viewMap.put(SELECTED_USER, selectedUserDetails);
				}
			} catch (Exception e) {
				selectedUserDetails = null;
				if (viewMap != null) {
					viewMap.remove(SELECTED_USER);
				}
			}
		}
		
		// Handles blank input, which never enters the lookup branch.
		if (selectedUserDetails == null && viewMap != null) {
			viewMap.remove(SELECTED_USER);
		}
		
		return selectedUserDetails;
	}

	@Override
	public String getAsString(FacesContext facesContext, UIComponent uiComponent, UserDetail value) {
		if (value == null) {
			return "";
		}
		
		UserDetail selectedUserDetails = value;
		Map<String, Object> viewMap = facesContext.getViewRoot().getViewMap(false);
		
		if (viewMap != null) {
			viewMap.put(SELECTED_USER, selectedUserDetails);
		}
		
		return selectedUserDetails.getUsername();
	}

	protected UserService getUserService() {
		return AppContext.get().getBean("userService", UserService.class);
	}
}
