/*
 * Streams a file in answer to a plain GET request, before the JSF view is restored. prepareUrl
 * records an EL expression string in a per-session set and builds a URL that carries it, base-64
 * encoded, in the rapiddeployStreamer parameter. On a later request, beforePhase decodes that
 * parameter, checks that the expression was recorded in the same session, resolves it to a
 * CurrentFile bean through FacesUtils and streams it. The session set is the only state the two
 * paths share, so prepareUrl must run in that session before the URL is requested.
 */
package com.jalvilia.rapiddeploy.faces.upload;

import com.jalvilia.rapiddeploy.faces.FacesUtils;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamPhaseListener implements PhaseListener {

	private static final long serialVersionUID = -8260022229570469693L;

	private static final String RAPIDDEPLOY_STREAMER = "rapiddeployStreamer";

	/**
	 * Session attribute key for the set of expression strings registered by prepareUrl.
	 */
	private static final String STREAMER_EXPRESSIONS = StreamPhaseListener.class.getName() + ".expressions";

	@Override
	public void afterPhase(final PhaseEvent pe) {
	}

	@Override
	public void beforePhase(final PhaseEvent pe) {
		if (!isRapidDeployStreamer()) {
			return;
		}
		// Only expressions registered in this session are evaluated. A decoded parameter that is
		// not in the set, or a request with no session, is ignored.
		if (!isPreparedStreamer()) {
			return;
		}
		CurrentFile currentFile = loadObject(CurrentFile.class);
		StreamCurrentFile.streamCurrentFile(currentFile);
	}

	@Override
	public PhaseId getPhaseId() {
		// Acting in beforePhase of RESTORE_VIEW means the file is streamed before any view is
		// restored.
		return PhaseId.RESTORE_VIEW;
	}

	private static <T> T loadObject(final Class<T> clazz) {
		String valueExpressionString = Base64Util.decode(FacesUtils.getParameterString(RAPIDDEPLOY_STREAMER));
		return FacesUtils.getManagedBean(valueExpressionString, clazz);
	}

	private static boolean isRapidDeployStreamer() {
		if (FacesUtils.getParameterString(RAPIDDEPLOY_STREAMER) != null) {
			return true;
		}
		return false;
	}

	private static boolean isPreparedStreamer() {
		ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
		// getSession(false) does not create a session, so this check never starts one, and a
		// request without a session cannot match.
		if (ctx.getSession(false) == null) {
			return false;
		}
		String valueExpressionString = Base64Util.decode(FacesUtils.getParameterString(RAPIDDEPLOY_STREAMER));
		return getStreamerExpressions(ctx).contains(valueExpressionString);
	}

	@SuppressWarnings("unchecked")
	private static Set<String> getStreamerExpressions(final ExternalContext ctx) {
		Map<String, Object> sessionMap = ctx.getSessionMap();
		Set<String> expressions = (Set<String>) sessionMap.get(STREAMER_EXPRESSIONS);
		if (expressions == null) {
			// putIfAbsent keeps a set that is already stored instead of replacing it, and the code
			// then uses that stored set, so registrations made through it are not lost.
			expressions = ConcurrentHashMap.newKeySet();
			Object existing = sessionMap.putIfAbsent(STREAMER_EXPRESSIONS, expressions);
			if (existing != null) {
				expressions = (Set<String>) existing;
			}
		}
		return expressions;
	}

	public static String prepareUrl(final String valueExpressionString) {
		ExternalContext ctx = FacesContext.getCurrentInstance().getExternalContext();
		getStreamerExpressions(ctx).add(valueExpressionString);
		// The URL targets the current servlet path with only this parameter, encoded by
		// Base64Util's URL-safe encoding.
		return ctx.getRequestContextPath() + ctx.getRequestServletPath() + "?rapiddeployStreamer=" + Base64Util.encode(valueExpressionString);
	}

}
