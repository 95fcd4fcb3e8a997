/*
 * Wraps a Faces resource so getURL returns the supplied classpath URL when it is non-null, and the
 * wrapped resource's URL otherwise.
 */
package com.jalvilia.rapiddeploy.faces.resource;

import java.net.URL;

import jakarta.faces.application.Resource;
import jakarta.faces.application.ResourceWrapper;

public class ClasspathResource extends ResourceWrapper {

	private URL classpathUrl;

	public ClasspathResource(Resource wrapped, URL classpathUrl) {
		super(wrapped);
		this.classpathUrl = classpathUrl;
	}

	@Override
	public URL getURL() {
		if (classpathUrl != null) {
			return classpathUrl;
		}

		return super.getURL();
	}
}
