package com.jalvilia.rapiddeploy.domain.task;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task jar in a library directory and the concrete task classes it holds.
 */
public class Library implements Serializable {

	private static final long serialVersionUID = 2409786236633372046L;

	private static final Log log = LogFactory.getLog(Library.class);

	private final File file;

	private final List<String> classNames = new ArrayList<String>();

	private final transient List<Class<?>> classes = new ArrayList<Class<?>>();

	private final boolean orchestrationLibrary;

	public Library(File file) throws IOException {
		this.file = file;
		List<String> jarClassNames = new ArrayList<String>();
		try (JarFile jar = new JarFile(file)) {
			orchestrationLibrary = jar.getEntry(AbstractJalviLiaTask.class.getName().replace('.', '/') + ".class") != null;
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String entryName = entries.nextElement().getName();
				if (entryName.endsWith(".class") && !entryName.contains("$")) {
					jarClassNames.add(entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.'));
				}
			}
		}
		// The loader stays open, so the classes listed here can still resolve what they refer to.
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Library.class.getClassLoader());
		for (String className : jarClassNames) {
			try {
				Class<?> clazz = Class.forName(className, false, loader);
				if (AbstractJalviLiaTask.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
					classNames.add(className);
					classes.add(clazz);
				}
			} catch (Throwable e) {
				// A class whose dependencies are missing here cannot be a usable task.
				log.debug("Skipping class " + className + " of " + file.getName() + ": " + e);
			}
		}
	}

	public String getFileName() {
		return file.getName();
	}

	public File getFile() {
		return file;
	}

	public List<String> getClassNames() {
		return classNames;
	}

	public List<Class<?>> getClasses() {
		return classes;
	}

	/** True for the program's own jar, which holds the task framework; false for a custom task jar. */
	public boolean isRapidDeployOrchetrationLibrary() {
		return orchestrationLibrary;
	}
}
