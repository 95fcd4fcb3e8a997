/*
 * Converts between a Role and its name for a JSF component, keeping the last role rendered or
 * parsed in the view map under one key. getAsString stores the role there and returns its name.
 * getAsObject reuses that stored role when the submitted name matches, which saves a lookup on a
 * postback that keeps the same selection. Otherwise it loads the role by name through the security
 * service bean and stores the result, clearing the key when nothing is found.
 */
package com.jalvilia.rapiddeploy.faces.converter;

import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;

@FacesConverter(value="com.jalvilia.rapiddeploy.faces.converter.RoleConverter")
public class RoleConverter implements Converter<Role> {

	private static final String SELECTED_ROLE = "selected_role_converter";
	
	@Override
	public Role getAsObject(FacesContext facesContext, UIComponent uiComponent, String submittedValue) {
		// Passing false means no view map is created, so the result can be null and every access
		// below is guarded.
		Map<String, Object> viewMap = facesContext.getViewRoot().getViewMap(false);
		Role selectedRole = null;
		if (StringUtils.isNotBlank(submittedValue)) {
			if (viewMap != null) {
				selectedRole = (Role) viewMap.get(SELECTED_ROLE);
			}
			
			// Names are compared exactly, so a stored role with a different name falls through to
			// a fresh lookup.
			if (selectedRole != null && selectedRole.getName().equals(submittedValue)) {
				return selectedRole;
			}
			
			// A missing role surfaces as EmptyResultDataAccessException and becomes null, while
			// any other exception propagates to the caller.
			try {
				selectedRole = getSecurityService().loadRole(submittedValue, false, false, false, true);
				if (viewMap != null) {
					viewMap.put(SELECTED_ROLE, selectedRole);
				}
			} catch (EmptyResultDataAccessException e) {
				selectedRole = null;
				if (viewMap != null) {
					viewMap.remove(SELECTED_ROLE);
				}
			}
		}
		
		// A blank submission also reaches here with null and drops the stored role.
		if (selectedRole == null && viewMap != null) {
			viewMap.remove(SELECTED_ROLE);
		}
		
		return selectedRole;
	}

	@Override
	public String getAsString(FacesContext facesContext, UIComponent uiComponent, Role value) {
		if (value == null) {
			return "";
		}
		Role selectedRole = value;
		Map<String, Object> viewMap = facesContext.getViewRoot().getViewMap(false);
		
		if (viewMap != null) {
			viewMap.put(SELECTED_ROLE, selectedRole);
		}
		
		return selectedRole.getName();
	}
	
	
	
	/**
	 * The bean is fetched from the Spring context on every call rather than injected.
	 */
	protected SecurityService getSecurityService() {
		return AppContext.get().getBean("securityService", SecurityService.class);
	}
}
