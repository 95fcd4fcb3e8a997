package com.jalvilia.rapiddeploy.domain.task;

import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The task jars found in the library directories.
 */
public class Libraries implements Serializable {

	private static final long serialVersionUID = -7312839557064935307L;

	private final List<Library> library = new ArrayList<Library>();

	public static Libraries getLibraries() throws IOException {
		Libraries libraries = new Libraries();
		for (String libDir : RapidDeployFileServices.getLibDirs()) {
			File[] jars = new File(libDir).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			if (jars != null) {
				for (File jar : jars) {
					if (RapidDeployFileServices.isTaskJarFile(jar)) {
						libraries.addLibrary(jar);
					}
				}
			}
		}
		return libraries;
	}

	public List<Library> getLibrary() {
		return library;
	}

	public void addLibrary(File file) throws IOException {
		library.add(new Library(file));
	}

	/** Deletes the jar; the library leaves the list only when its file is gone. */
	public boolean removeLibrary(Library lib) {
		return lib.getFile().delete() && library.remove(lib);
	}
}
