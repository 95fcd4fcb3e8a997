package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The jars a project's orchestrations run with. A project without entries of its own runs with the
 * default jars: those in the library folders of this server.
 */
@XmlRootElement(name = "classpath")
@XmlAccessorType(XmlAccessType.FIELD)
public class Classpath implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "entry")
	private List<ClasspathEntry> classpathEntries = new ArrayList<>();

	public static ClasspathEntry[] getDefaultClasspathJars() {
		List<ClasspathEntry> jars = new ArrayList<>();
		for (String libDir : RapidDeployFileServices.getLibDirs()) {
			File[] files = new File(libDir).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			if (files != null) {
				for (File file : files) {
					jars.add(new ClasspathEntry(file.getAbsolutePath()));
				}
			}
		}
		return jars.toArray(new ClasspathEntry[jars.size()]);
	}

	public List<ClasspathEntry> getClasspathEntries() {
		return classpathEntries;
	}

	/**
	 * The default jars that are not on this classpath.
	 */
	public ClasspathEntry[] getNonClasspathFiles() {
		List<ClasspathEntry> jars = new ArrayList<>();
		for (ClasspathEntry jar : getDefaultClasspathJars()) {
			if (!classpathEntries.contains(jar)) {
				jars.add(jar);
			}
		}
		return jars.toArray(new ClasspathEntry[jars.size()]);
	}

	/**
	 * The classpath of the jars once copied into the server's build store, written for the server's
	 * operating system.
	 */
	public String getClasspathByArchitecture(Server server) {
		boolean windows = OsType.WINDOWS.toString().equalsIgnoreCase(server.getProduct());
		List<ClasspathEntry> jars = classpathEntries.isEmpty() ? List.of(getDefaultClasspathJars()) : classpathEntries;
		List<String> paths = new ArrayList<>();
		for (ClasspathEntry jar : jars) {
			paths.add(FileServices.separatorsToFileSystem(windows, server.getBuildStore() + "/" + jar.getFilename()));
		}
		return StringUtils.join(paths, windows ? ";" : ":");
	}
}
