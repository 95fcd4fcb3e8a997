package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.jar.Attributes;

import org.apache.commons.lang3.StringUtils;

/**
 * A jar on a project's classpath, by its path on this server. Entries are equal by path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClasspathEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlValue
	private String path;

	ClasspathEntry() {
	}

	public ClasspathEntry(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public File getFile() {
		return new File(path);
	}

	public String getFilename() {
		return getFile().getName();
	}

	/**
	 * The jars the manifest Class-Path of this jar names that exist, relative to the jar's folder.
	 */
	public List<File> getDependencies() {
		List<File> dependencies = new ArrayList<>();
		String classPath;
		try {
			classPath = ManifestUtil.readManifestAttributeByKey(getFile(), Attributes.Name.CLASS_PATH.toString());
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read the manifest of [" + path + "]: " + e.getMessage(), e);
		}
		for (String dependency : StringUtils.split(StringUtils.defaultString(classPath))) {
			File file = new File(getFile().getParentFile(), dependency);
			if (file.isFile()) {
				dependencies.add(file);
			}
		}
		return dependencies;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClasspathEntry && Objects.equals(path, ((ClasspathEntry) obj).path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}

	@Override
	public String toString() {
		return path;
	}
}
