package com.jalvilia.rapiddeploy.faces.resource;

import java.io.File;
import java.net.URL;

import jakarta.faces.application.Resource;
import jakarta.faces.application.ResourceHandler;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.util.FileUtils;
import org.primefaces.application.resource.PrimeResourceHandler;

/**
 * A ResourceHandler that overrides {@link ResourceHandler#createResource(String)} to return an instance of
 * {@link ClasspathResource} with the classpath equivalent URL of the getResource().
 */
public class RapidDeployResourceHandler extends PrimeResourceHandler {
	
	private static final Log log = LogFactory.getLog(RapidDeployResourceHandler.class);

	private String applicationPath = null;

	public RapidDeployResourceHandler(ResourceHandler wrapped) {
		super(wrapped);
	}

	/**
	 * Overridden to return wrapped classpath resource.
	 * 
	 * @param resourceName
	 *            name of the jsf resource
	 */
	@Override
	public Resource createResource(String resourceName) {
		return wrapResource(super.createResource(resourceName));
	}

	/**
	 * Overridden to return wrapped classpath resource.
	 * 
	 * @param resourceName
	 *            name of the jsf resource
	 * @param libraryName
	 *            name of the jsf library
	 */
	@Override
	public Resource createResource(String resourceName, String libraryName, String contentType) {
		return wrapResource(super.createResource(resourceName, libraryName, contentType));
	}

	/**
	 * Overridden to return wrapped classpath resource.
	 * 
	 * @param resourceName
	 *            name of the jsf resource
	 * @param libraryName
	 *            name of the jsf library
	 */
	@Override
	public Resource createResource(String resourceName, String libraryName) {
		return wrapResource(super.createResource(resourceName, libraryName));
	}

	/**
	 * Overridden to return wrapped classpath resource.
	 * 
	 * @param resourceId
	 *            the resource id
	 */
	@Override
	public Resource createResourceFromId(String resourceId) {
		return wrapResource(super.createResourceFromId(resourceId));
	}

	/**
	 * Checks the resource. If the resource is inside the application path then this method tries to resolve the
	 * resource getResource() using the classpath and returns a wrapped instance of type {@link ClasspathResource} with
	 * the modified URL. Otherwise the original resource is returned.
	 * 
	 * @param resource
	 *            a JSF created resource
	 * @return the wrapped resource instance with the classpath URL
	 */
	private Resource wrapResource(Resource resource) {
		// Only resources whose URL path lies under the web app's real directory are redirected to
		// a classpath copy.
		String appPath = getApplicationPath();
		String rsrcPath = getResourcePath(resource);
		if (appPath != null && rsrcPath != null && FilenameUtils.directoryContains(appPath, rsrcPath)) {
			try {
				// Example: app path /srv/app and resource /srv/app/css/a.css give
				// META-INF/css/a.css; separators are forced to '/' because class loader names use
				// them.
				String classpathResourcePath = FilenameUtils.separatorsToUnix("META-INF/"
						+ FileUtils.getRelativePath(new File(appPath), new File(rsrcPath)));

				URL classpathResourceURL = Thread.currentThread().getContextClassLoader()
						.getResource(classpathResourcePath);

				if (classpathResourceURL != null) {
					return new ClasspathResource(resource, classpathResourceURL);
				} else {
					// Without a classpath copy, the original resource is kept.
					return resource;
				}
			} catch (Exception e) {
				// Any failure is logged and the unwrapped resource is returned, so rendering
				// continues.
				log.error(e.getMessage(), e);
			}
		}

		return resource;
	}

	/**
	 * Tries to obtain the resource path.
	 * 
	 * @param resource
	 *            a JSF resource
	 * @return the resource path or null if no path was found
	 */
	private String getResourcePath(Resource resource) {
		// Null resources and resources without a URL yield null, so they are never wrapped.
		if (resource == null || resource.getURL() == null) {
			return null;
		} else {
			return resource.getURL().getPath();
		}
	}

	/**
	 * Returns the application path or null if there was an error while resolving the path.
	 * 
	 * @return the web application path
	 */
	private String getApplicationPath() {
		// Resolved once and cached. It stays null, and is retried on each call, when the context
		// is not a ServletContext or getRealPath returns null.
		if (applicationPath == null) {
			Object context = FacesContext.getCurrentInstance().getExternalContext().getContext();
			if (context instanceof ServletContext) {
				applicationPath = ((ServletContext) context).getRealPath("/");
			}
		}
		return applicationPath;
	}

}
