package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.xml.AbstractXmlObject;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A data dictionary file: the entries, sorted by key, and the targets it declares.
 */
@XmlRootElement(name = "dataDictionary")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataDictionary extends AbstractXmlObject<DataDictionary> {
	private static final long serialVersionUID = 1L;

	@XmlTransient
	private String filePath;
	@XmlElement(name = "target")
	private TreeSet<String> targets = new TreeSet<>();
	@XmlElement(name = "entry")
	private TreeSet<DictionaryEntry> entries = new TreeSet<>();

	public DataDictionary() {
	}

	public DataDictionary(String filePath) {
		this.filePath = filePath;
	}

	public static DataDictionary load(String filePath) {
		DataDictionary dictionary;
		try {
			dictionary = XMLFileToObjectReader.xmlToObject(DataDictionary.class, new File(filePath));
		} catch (Exception e) {
			throw new RapidDeployException("Cannot read the data dictionary [" + filePath + "]: " + e.getMessage(), e);
		}
		dictionary.filePath = filePath;
		return dictionary;
	}

	public void writeFile() {
		try {
			ObjectToXMLFileWriter.objectToXml(this, new File(filePath));
		} catch (Exception e) {
			throw new RapidDeployException("Cannot write the data dictionary [" + filePath + "]: " + e.getMessage(), e);
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void setPathName(String filePath) {
		this.filePath = filePath;
	}

	public SortedSet<DictionaryEntry> getEntries() {
		return entries;
	}

	public DictionaryEntry getEntry(String key) {
		for (DictionaryEntry entry : entries) {
			if (entry.getKey().equals(key)) {
				return entry;
			}
		}
		return null;
	}

	public Set<String> getTargets() {
		return targets;
	}

	public void addTarget(String target) {
		targets.add(target);
	}

	public boolean hasTarget(String target) {
		return targets.contains(target);
	}

	/** The entries as properties with their project values. */
	public List<EnvironmentProperty> getProperties() {
		return getProperties(null);
	}

	/** The entries as properties with the values of the target. */
	public List<EnvironmentProperty> getProperties(String target) {
		List<EnvironmentProperty> properties = new ArrayList<>();
		for (DictionaryEntry entry : entries) {
			properties.add(entry.toProperty(target));
		}
		return properties;
	}

	/** Registers the target's password values with the log masker, so logs never show them. */
	public void registerMaskedValues(String target) {
		for (DictionaryEntry entry : entries) {
			entry.registerMaskedValue(target);
		}
	}
}
