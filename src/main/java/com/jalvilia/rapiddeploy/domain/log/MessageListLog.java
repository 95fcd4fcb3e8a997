package com.jalvilia.rapiddeploy.domain.log;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * A log that adds what it is given at info level and above to a message list, with the log name as
 * summary; debug and trace output is dropped.
 */
public class MessageListLog implements Log {

	private final String name;
	private final List<Message> messages;

	public MessageListLog(String name, List<Message> messages) {
		this.name = name;
		this.messages = messages;
	}

	private void add(Severity severity, Object message, Throwable t) {
		messages.add(new Message(severity, name, String.valueOf(message), t));
	}

	@Override
	public void debug(Object message) {
	}

	@Override
	public void debug(Object message, Throwable t) {
	}

	@Override
	public void trace(Object message) {
	}

	@Override
	public void trace(Object message, Throwable t) {
	}

	@Override
	public void info(Object message) {
		add(Severity.INFO, message, null);
	}

	@Override
	public void info(Object message, Throwable t) {
		add(Severity.INFO, message, t);
	}

	@Override
	public void warn(Object message) {
		add(Severity.WARNING, message, null);
	}

	@Override
	public void warn(Object message, Throwable t) {
		add(Severity.WARNING, message, t);
	}

	@Override
	public void error(Object message) {
		add(Severity.ERROR, message, null);
	}

	@Override
	public void error(Object message, Throwable t) {
		add(Severity.ERROR, message, t);
	}

	@Override
	public void fatal(Object message) {
		add(Severity.FATAL, message, null);
	}

	@Override
	public void fatal(Object message, Throwable t) {
		add(Severity.FATAL, message, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	@Override
	public boolean isTraceEnabled() {
		return false;
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public boolean isFatalEnabled() {
		return true;
	}
}
