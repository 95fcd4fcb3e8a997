/*
 * Read-only resource manager for library files. read and getFile return the handler's local
 * resource file, or its resource link when the handler downloads on the target. check defers to
 * the handler's checkResource. save always throws, and delete only returns a warning without
 * touching any file.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryFileManager implements ResourceManager<File> {
	
	private final AbstractResourceHandler<?> resourceHandler;

	public LibraryFileManager(AbstractResourceHandler<?> resourceHandler) {
		if (resourceHandler == null) {
			throw new IllegalArgumentException("resourceHandler is EMPTY!");
		}
		this.resourceHandler = resourceHandler;
	}

	@Override
	public File getFile() {
		// Goes through read, so both methods make the same choice between the file and the link.
		return read();
	}

	@Override
	public File read() {
		if (!resourceHandler.isDownloadOnTarget()) {
			return resourceHandler.getResourceFile();
		}
		return resourceHandler.getResourceLink();
	}

	@Override
	public boolean canCheck() {
		return true;
	}
	
	@Override
	public List<Message> check() {
		return resourceHandler.checkResource();
	}

	@Override
	public boolean canEdit() {
		return false;
	}
	
	/**
	 * canEdit reports false, and calling save anyway throws rather than returning an error
	 * message.
	 */
	@Override
	public List<Message> save(File data) {
		throw new RapidDeployException(resourceHandler.getSimpleName() + " does not support upload resource data feature!.");
	}

	@Override
	public boolean canDelete() {
		return false;
	}
	
	@Override
	public List<Message> delete() {
		// canDelete reports false, yet delete still returns normally with one WARNING and removes
		// nothing.
		List<Message> msgs = new ArrayList<Message>();
		msgs.add(new Message(Severity.WARNING, "Delete " + resourceHandler.getSimpleName(), "Nothing to delete on this resource."));
		return msgs;
	}

}
