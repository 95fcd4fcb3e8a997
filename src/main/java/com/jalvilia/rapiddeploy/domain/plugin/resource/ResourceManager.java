package com.jalvilia.rapiddeploy.domain.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;

import java.io.File;
import java.util.List;

/**
 * Reads, checks, saves and deletes the content behind a resource.
 */
public interface ResourceManager<T> {

	File getFile();

	T read();

	boolean canCheck();

	List<Message> check();

	boolean canEdit();

	List<Message> save(T data);

	boolean canDelete();

	List<Message> delete();
}
