package com.jalvilia.rapiddeploy.faces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.faces.event.SecurityPhaseListener;
import com.jalvilia.rapiddeploy.web.exception.RdExceptionHandler;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.application.ViewExpiredException;
import jakarta.faces.context.ExceptionHandler;
import jakarta.faces.event.ExceptionQueuedEvent;
import jakarta.faces.event.ExceptionQueuedEventContext;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.lifecycle.Lifecycle;
import jakarta.servlet.RequestDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The rules of the JSF set-up that need no server: navigation outcomes, what an expired session or an anonymous
 * request meets, and where an action that throws ends.
 */
public class FacesRulesTest {

	private FacesContextStub faces;

	@Before
	public void startRequest() throws Exception {
		faces = new FacesContextStub();
		SecurityContextHolder.clearContext();
	}

	@After
	public void endRequest() {
		faces.release();
	}

	@Test
	public void outcomesCarryTheirParametersAndOneRedirectFlag() {
		assertEquals("/secured/administration/project/projectDetail?id=7&tabIndex=2&faces-redirect=true",
				FacesUtils.outcomeBuilder("/secured/administration/project/projectDetail").addParam("id", "7").addParam("tabIndex", "2")
						.facesRedirect().facesRedirect().build());

		Bean bean = new Bean();
		bean.forward("/secured/user/jobPlanList?tabIndex=1", "id=5");
		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/user/jobPlanList?tabIndex=1&faces-redirect=true&id=5");
		bean.forward("/public/welcome?faces-redirect=true", "id=5");
		verify(faces.navigation).handleNavigation(faces.context, null, "/public/welcome?faces-redirect=true&id=5");
		bean.forward(null, "id=5");
		verifyNoMoreInteractions(faces.navigation);
	}

	@Test
	public void aPostToTheLoginViewAfterTheSessionExpiredGoesBackToTheLoginPageWithTheReason() throws Exception {
		RequestDispatcher dispatcher = mock(RequestDispatcher.class);
		when(faces.request.getRequestDispatcher(anyString())).thenReturn(dispatcher);
		when(faces.external.getRequestPathInfo()).thenReturn("/login.html");
		when(faces.context.getViewRoot()).thenReturn(null);
		when(faces.session.isNew()).thenReturn(true);
		faces.parameters.put("user_name", "admin");

		restoreView();

		ArgumentCaptor<String> url = ArgumentCaptor.forClass(String.class);
		verify(faces.request).getRequestDispatcher(url.capture());
		assertTrue(url.getValue(), url.getValue().startsWith("/login.html?"));
		assertTrue(url.getValue(), url.getValue().contains("errorMsg=Your%20session%20has%20expired."));
		assertTrue(url.getValue(), url.getValue().contains("user_name=admin"));
		verify(dispatcher).forward(faces.request, null);
		verify(faces.context).responseComplete();
	}

	@Test
	public void aLiveSessionOrAnotherViewIsLeftAlone() throws Exception {
		when(faces.context.getViewRoot()).thenReturn(null);
		when(faces.external.getRequestPathInfo()).thenReturn("/login.html");
		faces.parameters.put("user_name", "admin");
		restoreView();

		when(faces.external.getSession(false)).thenReturn(null);
		when(faces.external.getRequestPathInfo()).thenReturn("/public/welcome.xhtml");
		restoreView();

		verify(faces.request, never()).getRequestDispatcher(anyString());
		verify(faces.external, never()).redirect(anyString());
	}

	@Test
	public void anAnonymousAjaxRequestOfASecuredViewIsSentToTheLoginPage() throws Exception {
		when(faces.partial.isAjaxRequest()).thenReturn(true);
		when(faces.external.getRequestPathInfo()).thenReturn("/secured/user/preferences.xhtml");

		restoreView();

		verify(faces.external).redirect("/ctx/login.html");
		@SuppressWarnings("unchecked")
		Map<String, List<FacesMessage>> saved = (Map<String, List<FacesMessage>>) faces.sessionMap.get("facesMessages");
		assertEquals("Your session has expired. Please log in again.", saved.get(null).get(0).getSummary());
	}

	@Test
	public void anActionThatThrowsEndsOnTheSystemErrorPage() {
		ExceptionHandler parent = mock(ExceptionHandler.class);
		List<ExceptionQueuedEvent> events = new ArrayList<ExceptionQueuedEvent>();
		events.add(new ExceptionQueuedEvent(new ExceptionQueuedEventContext(faces.context, new IllegalStateException("no such project"))));
		when(parent.getUnhandledExceptionQueuedEvents()).thenReturn(events);
		when(faces.context.getCurrentPhaseId()).thenReturn(PhaseId.INVOKE_APPLICATION);

		new RdExceptionHandler(parent).handle();

		verify(faces.navigation).handleNavigation(faces.context, null, "/public/error/system?faces-redirect=true");
		assertEquals("no such project", faces.flashMap.get("rdExceptionMessage"));
		assertEquals("/public/welcome.xhtml", faces.flashMap.get("viewId"));
		assertTrue(events.isEmpty());
		verify(parent).handle();
	}

	@Test
	public void anExpiredViewEndsOnTheErrorPageWithTheExpiredSessionMessage() {
		ExceptionHandler parent = mock(ExceptionHandler.class);
		List<ExceptionQueuedEvent> events = new ArrayList<ExceptionQueuedEvent>();
		events.add(new ExceptionQueuedEvent(new ExceptionQueuedEventContext(faces.context, new ViewExpiredException("/secured/dashboard.xhtml"))));
		when(parent.getUnhandledExceptionQueuedEvents()).thenReturn(events);
		when(faces.context.getCurrentPhaseId()).thenReturn(PhaseId.RESTORE_VIEW);

		new RdExceptionHandler(parent).handle();

		assertEquals("The session: /secured/dashboard.xhtml has expired.", faces.flashMap.get("additional"));
	}

	private void restoreView() {
		new SecurityPhaseListener().beforePhase(new PhaseEvent(faces.context, PhaseId.RESTORE_VIEW, mock(Lifecycle.class)));
	}

	private static class Bean extends AbstractBackingBean {
		private static final long serialVersionUID = 1L;

		@Override
		protected void init() {
		}

		void forward(String url, String params) {
			forward(null, url, true, params);
		}
	}
}
