package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.log.LogMasker;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Custom RapidDeploy Pattern Layout for a Log4J Pattern.  Passes formatted log messages through LogMasker
 */
public class MaskingPatternLayout extends PatternLayout {

	public MaskingPatternLayout(String pattern) {
		super(pattern);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.log4j.PatternLayout#format(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	public String format(LoggingEvent event) {
		// Masking runs on the fully formatted line, so text added by the pattern passes through
		// LogMasker along with the message.
		return (LogMasker.mask(super.format(event)));
	}
}
