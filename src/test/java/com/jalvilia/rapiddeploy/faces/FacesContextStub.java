package com.jalvilia.rapiddeploy.faces;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.el.ExpressionFactory;
import jakarta.el.ValueExpression;
import jakarta.faces.application.Application;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.application.NavigationHandler;
import jakarta.faces.application.ProjectStage;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.Flash;
import jakarta.faces.context.PartialViewContext;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A Faces request for the tests that call the screen beans and the JSF helpers outside a servlet container: the
 * current FacesContext with its request parameters, session, view, flash and messages kept in plain maps, the
 * application's "msg" bundle, the web application's manifest, and bean names resolved from the server's Spring
 * context as the faces-config's EL resolver does. Navigation and redirects are recorded by the
 * mocks (navigation, external) for the test to verify. Call release() when done.
 */
public final class FacesContextStub {

	public final FacesContext context = mock(FacesContext.class);
	public final ExternalContext external = mock(ExternalContext.class);
	public final NavigationHandler navigation = mock(NavigationHandler.class);
	public final PartialViewContext partial = mock(PartialViewContext.class);
	public final HttpServletRequest request = mock(HttpServletRequest.class);
	public final HttpSession session = mock(HttpSession.class);
	public final Map<String, String> parameters = new HashMap<String, String>();
	public final Map<String, Object> sessionMap = new HashMap<String, Object>();
	public final Map<String, Object> requestMap = new HashMap<String, Object>();
	public final Map<String, Object> viewMap = new HashMap<String, Object>();
	public final Map<String, Object> flashMap = new HashMap<String, Object>();
	public final Map<String, List<FacesMessage>> messages = new LinkedHashMap<String, List<FacesMessage>>();

	public FacesContextStub() throws Exception {
		Application application = mock(Application.class);
		UIViewRoot viewRoot = mock(UIViewRoot.class);
		Flash flash = mock(Flash.class);
		ServletContext servletContext = mock(ServletContext.class);

		when(context.getApplication()).thenReturn(application);
		when(context.getExternalContext()).thenReturn(external);
		when(context.getPartialViewContext()).thenReturn(partial);
		when(context.getViewRoot()).thenReturn(viewRoot);
		doAnswer(i -> messages.computeIfAbsent(i.getArgument(0), k -> new ArrayList<FacesMessage>()).add(i.getArgument(1)))
				.when(context).addMessage(any(), any());
		when(context.getClientIdsWithMessages()).thenAnswer(i -> new ArrayList<String>(messages.keySet()).iterator());
		when(context.getMessages(any())).thenAnswer(i -> messages.get(i.getArgument(0)).iterator());

		ExpressionFactory expressions = mock(ExpressionFactory.class);
		when(application.getExpressionFactory()).thenReturn(expressions);
		when(expressions.createValueExpression(any(), anyString(), any())).thenAnswer(i -> {
			String name = ((String) i.getArgument(1)).replaceAll("^#\\{|\\}$", "");
			return mock(ValueExpression.class, call -> "getValue".equals(call.getMethod().getName()) ? AppContext.get().getBean(name) : null);
		});
		when(application.getNavigationHandler()).thenReturn(navigation);
		when(application.getResourceBundle(context, "msg")).thenReturn(ResourceBundle.getBundle("messages", Locale.ENGLISH));
		when(application.getDefaultLocale()).thenReturn(Locale.ENGLISH);
		when(application.getProjectStage()).thenReturn(ProjectStage.Production);
		when(viewRoot.getViewMap()).thenReturn(viewMap);
		when(viewRoot.getLocale()).thenReturn(Locale.ENGLISH);
		when(viewRoot.getViewId()).thenReturn("/public/welcome.xhtml");

		when(external.getRequestParameterMap()).thenReturn(parameters);
		when(external.getSessionMap()).thenReturn(sessionMap);
		when(external.getRequestMap()).thenReturn(requestMap);
		when(external.getFlash()).thenReturn(flash);
		when(external.getRequest()).thenReturn(request);
		when(external.getContext()).thenReturn(servletContext);
		when(external.getRequestContextPath()).thenReturn("/ctx");
		when(external.getSession(false)).thenReturn(session);
		when(flash.put(anyString(), any())).thenAnswer(i -> flashMap.put(i.getArgument(0), i.getArgument(1)));
		when(flash.get(any())).thenAnswer(i -> flashMap.get(i.getArgument(0)));
		when(request.getParameter(anyString())).thenAnswer(i -> parameters.get(i.getArgument(0)));
		when(request.getScheme()).thenReturn("http");
		when(request.getServerName()).thenReturn("127.0.0.1");
		when(request.getServerPort()).thenReturn(80);
		when(request.getRequestURI()).thenReturn("/ctx/ui/secured/user/preferences.xhtml");
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://127.0.0.1/ctx/ui/secured/user/preferences.xhtml"));
		when(servletContext.getResourceAsStream(eq("/META-INF/MANIFEST.MF")))
				.thenAnswer(i -> new FileInputStream("src/main/webapp/META-INF/MANIFEST.MF"));

		Setter.set(context);
	}

	/** All messages of the request, whatever component they belong to. */
	public List<FacesMessage> allMessages() {
		List<FacesMessage> all = new ArrayList<FacesMessage>();
		messages.values().forEach(all::addAll);
		return all;
	}

	public void release() {
		Setter.set(null);
	}

	private abstract static class Setter extends FacesContext {
		static void set(FacesContext context) {
			setCurrentInstance(context);
		}
	}
}
