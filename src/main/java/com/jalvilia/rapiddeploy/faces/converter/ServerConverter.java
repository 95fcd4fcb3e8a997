/*
 * Converts between a Server and its display name for a JSF component, keeping one Server in the
 * view map under a fixed key. getAsString stores the rendered server and returns its display name.
 * getAsObject returns the stored server unchanged when the submitted text equals its display name.
 * Otherwise it looks the server up by display name through the server service bean and stores the
 * result. A blank value or an empty lookup result yields null and removes the stored entry, so a
 * stale server is never matched later.
 */
package com.jalvilia.rapiddeploy.faces.converter;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;

@FacesConverter(value="com.jalvilia.rapiddeploy.faces.converter.ServerConverter")
public class ServerConverter implements Converter<Server> {
	private static final String SELECTED_SERVER = "selected_server_converter";
	
	@Override
	public Server getAsObject(FacesContext facesContext, UIComponent uiComponent, String submittedValue) {
		// Without an existing view map this is null and no caching happens.
		Map<String, Object> viewMap = facesContext.getViewRoot().getViewMap(false);
		
		Server selectedServer = null;
		if (StringUtils.isNotBlank(submittedValue)) {
			if (viewMap != null) {
				selectedServer = (Server) viewMap.get(SELECTED_SERVER);
			}
			
			// Matching is exact and case sensitive, so "Prod" does not reuse a stored "prod" and
			// triggers a lookup instead.
			if (selectedServer != null && selectedServer.getDisplayname().equals(submittedValue)) {
				return selectedServer;
			}
			
			// Only EmptyResultDataAccessException is treated as not found; other exceptions from
			// the service are not caught.
			try {
				selectedServer = getServerService().loadServerByDisplayname(submittedValue, false, false);
				if (viewMap != null) {
					viewMap.put(SELECTED_SERVER, selectedServer);
				}
			} catch (EmptyResultDataAccessException e) {
				selectedServer = null;
				if (viewMap != null) {
					viewMap.remove(SELECTED_SERVER);
				}
			}
		}
		
		// Covers the blank-input path, where no lookup was made.
		if (selectedServer == null && viewMap != null) {
			viewMap.remove(SELECTED_SERVER);
		}
		
		return selectedServer;
	}

	@Override
	public String getAsString(FacesContext facesContext, UIComponent uiComponent, Server value) {
		if (value == null) {
			return "";
		}
		
		Server selectedServer = value;
		Map<String, Object> viewMap = facesContext.getViewRoot().getViewMap(false);
		
		if (viewMap != null) {
			viewMap.put(SELECTED_SERVER, selectedServer);
		}
		
		return selectedServer.getDisplayname();
	}
	
	/**
	 * The service is fetched by bean name from the Spring context each time it is needed.
	 */
	protected ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}
}
