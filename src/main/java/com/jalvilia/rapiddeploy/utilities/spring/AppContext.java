package com.jalvilia.rapiddeploy.utilities.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the server's Spring application context for code that Spring does not create (JSF beans,
 * plugins, static helpers). Declared as a bean in the root context, which hands itself over on start.
 */
public class AppContext implements ApplicationContextAware {

	private static volatile ApplicationContext context;

	public static ApplicationContext get() {
		return context;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}
}
