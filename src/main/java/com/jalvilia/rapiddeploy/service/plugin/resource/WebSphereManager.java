/*
 * Gives read-only access to a resource whose file the handler provides. getFile and read both
 * return the handler's resource file, and canCheck, canEdit and canDelete all report false. check
 * and delete each answer with a single WARNING message without touching the disk. save always
 * throws RapidDeployException.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebSphereManager implements ResourceManager<File> {

	private final AbstractResourceHandler<?> resourceHandler;
	
	public WebSphereManager(AbstractResourceHandler<?> resourceHandler) {
		if (resourceHandler == null) {
			throw new IllegalArgumentException("resourceHandler is EMPTY!");
		}
		this.resourceHandler = resourceHandler;
	}
	
	@Override
	public File getFile() {
		return read();
	}

	@Override
	public File read() {
		return resourceHandler.getResourceFile();
	}

	@Override
	public boolean canCheck() {
		return false;
	}

	@Override
	public List<Message> check() {
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.WARNING, "Check " + resourceHandler.getSimpleName(),"Nothing to check on this resource."));
		return msgs;
	}

	@Override
	public boolean canEdit() {
		return false;
	}

	@Override
	public List<Message> save(File data) {
		// Unlike check and delete, save does not report through messages; callers that ignore
		// canEdit get a RapidDeployException.
		throw new RapidDeployException(resourceHandler.getSimpleName() + " does not support upload resource data feature!.");
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public List<Message> delete() {
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.WARNING, "Delete " + resourceHandler.getSimpleName(),"Nothing to delete on this resource."));
		return msgs;
	}
	
}
