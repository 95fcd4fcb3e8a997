package com.jalvilia.rapiddeploy.utilities.lang;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds jars to a running class loader: through its addURL method (URLClassLoader and subclasses) or,
 * for the JDK's application class loader, the method the JDK uses for agents. On Java 9 and later both
 * need the JVM option --add-opens java.base/java.net=ALL-UNNAMED or
 * --add-opens java.base/jdk.internal.loader=ALL-UNNAMED respectively.
 */
public class ClasspathUtils {

	private static final Set<String> ADDED = ConcurrentHashMap.newKeySet();

	public static void addFile(File file, ClassLoader classLoader) {
		if (isAlreadyAdded(file, classLoader)) {
			return;
		}
		try {
			URL url = file.toURI().toURL();
			Method addUrl = find(classLoader.getClass(), "addURL", URL.class);
			if (addUrl != null) {
				addUrl.setAccessible(true);
				addUrl.invoke(classLoader, url);
			} else {
				Method append = find(classLoader.getClass(), "appendToClassPathForInstrumentation", String.class);
				if (append == null) {
					throw new RapidDeployException("The class loader " + classLoader + " cannot take new jars.");
				}
				append.setAccessible(true);
				append.invoke(classLoader, file.getAbsolutePath());
			}
			ADDED.add(key(file, classLoader));
		} catch (MalformedURLException | ReflectiveOperationException | RuntimeException e) {
			throw new RapidDeployException("Cannot add " + file + " to the class path: " + e.getMessage(), e);
		}
	}

	/** True when the jar is on the class path of the loader (or of this JVM) already. */
	public static boolean isAlreadyAdded(File file, ClassLoader classLoader) {
		if (ADDED.contains(key(file, classLoader))) {
			return true;
		}
		try {
			URL url = file.toURI().toURL();
			if (classLoader instanceof URLClassLoader && Arrays.asList(((URLClassLoader) classLoader).getURLs()).contains(url)) {
				return true;
			}
		} catch (MalformedURLException e) {
			return false;
		}
		return Arrays.asList(System.getProperty("java.class.path", "").split(File.pathSeparator)).contains(file.getAbsolutePath());
	}

	private static String key(File file, ClassLoader classLoader) {
		return System.identityHashCode(classLoader) + ":" + file.getAbsolutePath();
	}

	private static Method find(Class<?> type, String name, Class<?> parameter) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, parameter);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
