package com.jalvilia.rapiddeploy.domain;

import java.io.Serializable;
import java.util.List;

public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Severity severity;
	private final String summary;
	private final String detail;
	private final Throwable exception;

	public Message(Severity severity, String summary) {
		this(severity, summary, null, null);
	}

	public Message(Severity severity, String summary, String detail) {
		this(severity, summary, detail, null);
	}

	public Message(Severity severity, String summary, String detail, Throwable exception) {
		this.severity = severity;
		this.summary = summary;
		this.detail = detail;
		this.exception = exception;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getSummary() {
		return summary;
	}

	public String getDetail() {
		return detail;
	}

	public Throwable getException() {
		return exception;
	}

	public boolean isError() {
		return severity == Severity.ERROR || severity == Severity.FATAL;
	}

	public static boolean hasAnyError(List<Message> messages) {
		if (messages != null) {
			for (Message message : messages) {
				if (message.isError()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return severity + ": " + summary + (detail == null ? "" : " - " + detail);
	}
}
