/*
 * Base for web service endpoints that log in from an authorization token, run the requested work
 * and return its messages or failures as an HTML page. callService and callObjectService follow
 * the same path: login, then the callable, then logout in a finally block. Login failures become
 * 401, a missing entity or user becomes 404, and other exceptions become 500 with an HTML reason.
 * convertMessages picks the status and convertMessagesToHtml builds the page, which reads the
 * injected request for its stylesheet URL.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.tool.WebServiceEncrypter;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.HtmlUtils;

public abstract class AbstractWebService extends AbstractService {
	
	// -----------------------------------------
	// Variables

	protected static final String APPLICATION_JAVA_ARCHIVE = "application/java-archive";
	protected static final String APPLICATION_ZIP_ARCHIVE = "application/zip";
	
	/**
	 * Injected request; supplies the scheme, host, port and context path for the stylesheet link.
	 */
	@Autowired
	protected HttpServletRequest req;
	
	private static final Log log = LogFactory.getLog(AbstractWebService.class);
	/**
	 * Filled by the first getServerUrl call and reused for every later call on this instance.
	 */
	private String serverUrl  = null;

	// -----------------------------------------
	// Utilities

	protected void login(String authorization) {
		
		String[] userDetails = null;
		
		try {
			// The decoded array is expected to hold the user name at index 0 and the password at
			// index 1; any decoding exception becomes a 401 carrying the root cause message.
			userDetails = WebServiceEncrypter.decode(authorization);
		}
		catch(Exception e) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to decode authorisation token: " + ExceptionUtils.getRootCauseMessage(e));
		}
		
		// A null result, or one with fewer than two entries, falls to the else branch and its 401.
		if(userDetails != null && userDetails.length > 1) {
			try {
				super.login(userDetails[0], userDetails[1]);
			}
			catch (AuthenticationException e) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to login: " + ExceptionUtils.getRootCauseMessage(e));
			}
		}
		else {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to login: Invalid user / password values.");
		}
	}
	
	protected String getServerUrl() {
		if(serverUrl == null) {
			StringBuffer url = new StringBuffer();
			url.append(req.getScheme()).append("://").append(req.getServerName()).append(':').append(req.getServerPort());
			serverUrl = url.toString();
		}
		return serverUrl;
	}
	
	protected ResponseEntity<String> callService(String authorization, String title, Callable<List<Message>> callable) {
		
		try {
			login(authorization);
			// convertMessages returns 200 or 400 depending on whether any returned message is an
			// error.
			return convertMessages(title, callable.call());
		}
		catch (ResponseStatusException e) {
			// Rethrown unchanged so a 401 from login, or a status chosen by the callable, is not
			// wrapped into a 500.
			throw e;
		} catch (EmptyResultDataAccessException e) {
			throw notFound(title, e);
		} catch (UsernameNotFoundException e) {
			throw notFound(title, e);
		} catch (Exception e) {
			log.error("Error calling web service: " + title, e);
			List<Message> msgs = new ArrayList<>();
			msgs.add(new Message(Severity.ERROR, title, e.getMessage(), e));
			// The HTML page becomes the exception's reason, holding the message and its stack
			// trace.
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, convertMessagesToHtml(title, msgs), e);
		} finally {
			// Runs after success and after every failure, including a failed login.
			super.logout();
		}
	}
	
	/**
	 * Same flow as callService, but the callable builds the whole response, so no message
	 * conversion happens on success.
	 */
	protected ResponseEntity<?> callObjectService(String authorization, String title, Callable<ResponseEntity<?>> callable) throws Exception{
		
		try {
			login(authorization);
			return callable.call();
		}
		catch (ResponseStatusException e) {
			throw e;
		} catch (EmptyResultDataAccessException e) {
			throw notFound(title, e);
		} catch (UsernameNotFoundException e) {
			throw notFound(title, e);
		} catch (Exception e) {
			log.error("Error calling web service: " + title, e);
			List<Message> msgs = new ArrayList<>();
			msgs.add(new Message(Severity.ERROR, title, e.getMessage(), e));
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, convertMessagesToHtml(title, msgs), e);
		} finally {
			super.logout();
		}
	}

	/**
	 * Returns the exception instead of throwing it, so callers can write throw notFound(...) and
	 * end that branch.
	 */
	private ResponseStatusException notFound(String title, Exception e) {
		log.warn("Web service " + title + " — entity not found: " + e.getMessage());
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.ERROR, title, e.getMessage(), e));
		return new ResponseStatusException(HttpStatus.NOT_FOUND, convertMessagesToHtml(title, msgs), e);
	}
	
	protected ResponseEntity<String> convertMessages(String title, List<Message> msgs) {
		
		// The first error message returns a 400, but the page still lists every message, not only
		// the errors.
		for(Message message : msgs) {
			if(message.isError()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.TEXT_HTML).body(convertMessagesToHtml(title, msgs));
			}
		}
		
		return ResponseEntity.ok().contentType(MediaType.TEXT_HTML).body(convertMessagesToHtml(title, msgs));
	}
	
	protected String convertMessagesToHtml(String title, List<Message> msgs) {

		StringBuffer buf = new StringBuffer();

		// A null or empty list yields an empty string, so convertMessages then sends an empty
		// body.
		if(msgs != null && !msgs.isEmpty()) {
			buf.append("<html><head><title>")
			.append(escapeHtml(title)).append("</title>")
			.append("<link href=\"").append(escapeHtml(getServerUrl()));
			buf.append(escapeHtml(req.getContextPath()) + "/ui/jakarta.faces.resource/components.css?ln=primefaces\" rel=\"stylesheet\" type=\"text/css\" />");
			buf.append("</head><body>");
			buf.append("<div style=\"border-bottom: 0.1em solid black; display: block; height: 30px; margin-bottom: 1em; margin-top: 0.5em; position: relative; width: 100%;\">")
			.append("<h2>").append(escapeHtml(title)).append("</h2>")
			.append("</div>");

			// Sections appear in the order fatal, error, warn, info; the info section covers both
			// INFO and OK. A message with any other severity appears in no section.
			buf.append(generateMessageHTML("fatal", getAllMessagesWithSeverity(msgs, Severity.FATAL)));
			buf.append(generateMessageHTML("error", getAllMessagesWithSeverity(msgs, Severity.ERROR)));
			buf.append(generateMessageHTML("warn", getAllMessagesWithSeverity(msgs, Severity.WARNING)));
			buf.append(generateMessageHTML("info", getAllMessagesWithSeverity(msgs, Severity.INFO, Severity.OK)));

			buf.append("</body></html>");
		}

		return buf.toString();
	}

	private String generateMessageHTML(String css, List<Message> msgs) {

		StringBuffer buf = new StringBuffer();

		if(msgs != null && !msgs.isEmpty()) {
			buf.append("<div class=\"ui-messages ui-widget\" aria-live=\"polite\">");
			buf.append("<div class=\"ui-messages-").append(css).append(" ui-corner-all\"><ul>");

			for(Message message : msgs) {
				buf.append("<li><span class=\"ui-messages-").append(css).append("-summary\">").append(escapeHtml(message.getSummary())).append("</span>");
				buf.append("<br/><span class=\"ui-messages-").append(css).append("-detail\">").append(escapeHtml(message.getDetail())).append("</span>");
				if(message.getException() != null) {
					// The stack trace is escaped too, so angle brackets in exception text cannot
					// break the markup.
					buf.append("<br/><span class=\"ui-messages-").append(css).append("-detail\">").append(escapeHtml(ExceptionHelper.stack2string(message.getException()))).append("</span>");
				}
				buf.append("</li>");
			}

			buf.append("</ul></div></div>");
		}

		return buf.toString();
	}

	private static String escapeHtml(Object value) {
		// A null value becomes the literal "null" without escaping; anything else goes through
		// HtmlUtils, so "<b>" becomes "&lt;b&gt;".
		return value == null ? String.valueOf(value) : HtmlUtils.htmlEscape(String.valueOf(value));
	}

	private List<Message> getAllMessagesWithSeverity(List<Message> msgs, Severity... sevs) {
		List<Message> sevMsgs = new ArrayList<>();
		for(Message message : msgs) {
			// A message is added once for each matching entry in sevs, so a severity passed twice
			// would list its messages twice.
			for(Severity severity : sevs) {
				if(severity.equals(message.getSeverity())) {
					sevMsgs.add(message);
				}
			}
		}
		return sevMsgs;
	}

	protected byte[] readBytesAndClose(File file) throws IOException {
		// The stream opened here is closed by the InputStream overload.
		return readBytesAndClose(new FileInputStream(file));
	}
	
	protected byte[] readBytesAndClose(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			IOUtils.copy(is, baos);
			return baos.toByteArray();
		}
		finally {
			// Both streams are closed even when the copy throws; closeQuietly suppresses errors
			// raised while closing.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(baos);
		}
	}
}
